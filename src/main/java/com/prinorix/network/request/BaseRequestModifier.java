/*
 * Base for request modifiers that apply only to a fixed set of request ids, plus a factory that
 * wraps a consumer as such a modifier.
 */
package com.prinorix.network.request;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import java8.util.function.Consumer;

public abstract class BaseRequestModifier implements RequestModifier {

    private final Set<String> requestIds = new HashSet<>();

    protected BaseRequestModifier(String... requestIds) {
        // Duplicate ids collapse into one entry. With no ids given, shouldBeApplied is false for
        // every request.
        this.requestIds.addAll(Arrays.asList(requestIds));
    }

    @Override
    public boolean shouldBeApplied(String requestId) {
        return requestIds.contains(requestId);
    }

    /**
     * The consumer runs on every prototype whose request id is among the given ones.
     */
    public static RequestModifier forRequestConsumer(Consumer<RequestPrototype> requestConsumer, String... requestIds) {
        return new BaseRequestModifier(requestIds) {
            @Override
            public void modifyRequest(RequestPrototype prototype) {
                requestConsumer.accept(prototype);
            }
        };
    }
}
