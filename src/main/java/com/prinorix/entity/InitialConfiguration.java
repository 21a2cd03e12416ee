/*
 * Carries the app configuration sent by the server: menu, sections, authentication, categories,
 * services, requests, forms, scheme, routing protocol and refresh interval. Its lookups wrap
 * absent data in an Optional or an empty map, so callers need no null checks. preprocess uses a
 * reflective resolver to resolve field references inside each request, form and section. Those
 * references stay unresolved until preprocess runs.
 */
package com.prinorix.entity;

import com.prinorix.manager.configuration.Authentication;
import com.prinorix.manager.configuration.Category;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Request;
import com.prinorix.manager.configuration.Scheme;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Service;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.plist.ReflectiveReferenceResolver;
import com.prinorix.manager.configuration.plist.ReflectiveReferenceResolverFactory;
import com.prinorix.network.Preprocessable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

/**
 * Router
 *
 * Initial config from the server for app.
 */
public class InitialConfiguration implements Preprocessable {
    /**
     * Only the first element is exposed, as the user info.
     */
    private UserInfo[] objects;

    private Map<String, String> messagesOn;

    @SerializedName("routing_protocol")
    public String routingProtocol;

    /**
     * List of app menu items with name, route(path) and routing params.
     */
    public List<MenuItem> menu;

    /**
     * List of app's views items with name, route(path) and routing params.
     */
    public List<Section> sections;

    /**
     * Authentication obj
     */
    public Authentication authentication;

    /**
     * Map of app's categories
     */
    public Map<String, Category> categories;

    /**
     * Map of app's services
     */
    public Map<String, Service> services;

    /**
     * Map of app's requests
     */
    public Map<String, Request> requests;

    /**
     * Map of app's forms
     */
    public Map<String, Form> forms;

    /**
     * Scheme config
     */
    public Scheme scheme;


    @SerializedName("refresh_interval")
    public Integer refreshInterval;

    /**
     * Looks up the service keyed "video"; a missing map or entry gives an empty Optional.
     */
    public Optional<Service> getVideoService() {
        return findService("video");
    }

    public Optional<Service> getRadioService() {
        return findService("radio");
    }

    public Optional<UserInfo> getUserInfo() {
        return Optional.ofNullable(objects != null && objects.length > 0 ? objects[0] : null);
    }

    /**
     * Returns an immutable empty map when the server sent none.
     */
    public Map<String, String> getMessagesOn() {
        return messagesOn != null ? messagesOn : Collections.emptyMap();
    }

    private Optional<Service> findService(String serviceName) {
        Service service = null;
        // The map and the name may each be null, and either case gives an empty Optional, as does
        // a name with no entry.
        if (services != null && serviceName != null) {
            service = services.get(serviceName);
        }
        return Optional.ofNullable(service);
    }

    @Override
    public void preprocess() {
        // One resolver instance serves all three groups, and a null group is skipped rather than
        // failing.
        final ReflectiveReferenceResolver resolver = ReflectiveReferenceResolverFactory.createResolver();
        if (requests != null) {
            for (Request request : requests.values()) {
                resolver.resolveFieldReferencesForObject(request);
            }
        }
        if (forms != null) {
            for (Form form : forms.values()) {
                resolver.resolveFieldReferencesForObject(form);
            }
        }
        if (sections != null) {
            for (Section section : sections) {
                resolver.resolveFieldReferencesForObject(section);
            }
        }
    }
}
