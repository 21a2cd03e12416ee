/*
 * Carries the single "type" string of the authentication entry, read-only once loaded.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

public final class Authentication extends BaseConfigEntity {

    @PListField("type")
    private String type;

    public final String getType() {
        return type;
    }
}
