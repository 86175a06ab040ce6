/*
 * Builds a JFR profile config when the class loads, with MarkEvent as its only event under the
 * sanitized profile and enabled. It hands that config to JfrRecordings when register is called.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;

/**
 * Registers a dedicated `sanitized` profile that only records {@link MarkEvent} events.
 */
public class SanitizedProfileRegistrar {

    static final JfrProfileConfig profileConfig = JfrProfileConfig.of(builder -> builder
            .events(List.of(MarkEvent.class))
            .profile(JfrProfileConfig.Profile.SANITIZED_PROFILE)
            .enabled(true)
    );

    public static void register() {
        JfrRecordings.registerProfile(profileConfig);
    }
}
