/*
 * The node's one JFR recording. It records the events of the registered enabled profiles and runs
 * while JfrRecordingFeature is on: Switch starts and stops it as the configuration file turns the
 * feature on and off, and stops it with the server. dump reads the events of a time range.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.edge.node.jfr.JfrRecordingFeature;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import ratpack.service.Service;
import ratpack.service.StopEvent;

public final class JfrRecordings {

    private static final List<JfrProfileConfig> profiles = new CopyOnWriteArrayList<>();
    private static @Nullable Recording recording;

    private JfrRecordings() {
    }

    public static void registerProfile(JfrProfileConfig profileConfig) {
        profiles.add(profileConfig);
    }

    public static synchronized boolean isActive() {
        return recording != null && recording.getState() == RecordingState.RUNNING;
    }

    /**
     * The recorded events from start to end (either open when null), empty when nothing is
     * recording or the range holds no data.
     */
    public static synchronized Optional<InputStream> dump(@Nullable Instant start, @Nullable Instant end) throws IOException {
        if (!isActive()) {
            return Optional.empty();
        }
        // A running recording cannot be read: the events so far are read from a stopped copy,
        // which closing the stream discards.
        Recording snapshot = recording.copy(true);
        InputStream stream = snapshot.getStream(start, end);
        if (stream == null) {
            snapshot.close();
            return Optional.empty();
        }
        return Optional.of(new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    snapshot.close();
                }
            }
        });
    }

    static synchronized void start() {
        if (recording != null) {
            return;
        }
        Recording started = new Recording();
        started.setName("edge-node");
        profiles.stream()
            .filter(JfrProfileConfig::enabled)
            .flatMap(profile -> profile.events().stream())
            .forEach(started::enable);
        started.start();
        recording = started;
    }

    static synchronized void stop() {
        if (recording != null) {
            recording.close();
            recording = null;
        }
    }

    @Singleton
    static final class Switch implements Service {
        private final JfrRecordingFeature feature;

        @Inject
        Switch(JfrRecordingFeature feature, ConfigurationService configurationService) {
            this.feature = feature;
            apply();
            configurationService.addListener(this::apply);
        }

        private void apply() {
            if (feature.isEnabled()) {
                start();
            } else {
                stop();
            }
        }

        @Override
        public void onStop(StopEvent event) {
            stop();
        }
    }
}
