/*
 * Builds the reflective reference resolver from the current theme, the constants and the
 * application instance, then registers the device thumbnail size as an override for the
 * "content_thumb_width" key.
 */
package com.prinorix.manager.configuration.plist;

import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.ConfigurationManager;

public class ReflectiveReferenceResolverFactory {

    public static ReflectiveReferenceResolver createResolver() {
        ReflectiveReferenceResolverImpl resolver = new ReflectiveReferenceResolverImpl(ConfigurationManager.getTheme(),
                ConfigurationManager.getConstants(), App.getInstance());
        resolver.registerOverride("content_thumb_width", new DeviceInfo(App.getInstance()).getThumbnailSize());
        return resolver;
    }

}
