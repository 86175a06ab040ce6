/*
 * A profile of the node's JFR recording: the event types it records, and whether it is enabled.
 * JfrRecordings enables the events of every enabled registered profile, and only those.
 */
package com.torronix.enterprise.edgenode;

import java.util.List;
import java.util.function.Consumer;

import jdk.jfr.Event;

public record JfrProfileConfig(List<Class<? extends Event>> events, Profile profile, boolean enabled) {

    public enum Profile {
        /**
         * Records only events that carry no data of the builds.
         */
        SANITIZED_PROFILE
    }

    public static JfrProfileConfig of(Consumer<Builder> body) {
        Builder builder = new Builder();
        body.accept(builder);
        return new JfrProfileConfig(List.copyOf(builder.events), builder.profile, builder.enabled);
    }

    public static final class Builder {
        private List<Class<? extends Event>> events = List.of();
        private Profile profile;
        private boolean enabled;

        public Builder events(List<Class<? extends Event>> events) {
            this.events = events;
            return this;
        }

        public Builder profile(Profile profile) {
            this.profile = profile;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
