/*
 * Event handing the loaded InitialConfiguration to subscribers; AuthenticationEventListener reads
 * the user info from it.
 */
package com.prinorix.event;

import com.prinorix.entity.InitialConfiguration;

public class InitialConfigurationLoadedEvent {
    private final InitialConfiguration configuration;

    public InitialConfigurationLoadedEvent(InitialConfiguration configuration) {
        this.configuration = configuration;
    }

    public InitialConfiguration getConfiguration() {
        return configuration;
    }
}
