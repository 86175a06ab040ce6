/*
 * Checks that config records bound through ConfigBinder read their own section of the layout's
 * JSON config file and fall back to defaults field by field. Each test builds an EdgeLayout over a
 * temporary data dir and may write the config file. It then builds a Guice injector whose module
 * binds that layout and asks ConfigBinder for WebClientConfig and Node2NodeReplicationConfig. The
 * file is always written before the injector is created.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.torronix.buildcache.common.replication.Node2NodeReplicationConfig;
import com.torronix.edge.node.http.client.WebClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigBinderTest {

    @TempDir
    Path dataDir;

    @Test
    void missingFileGivesDefaults() throws Exception {
        // No config file is written here, so the 60 second response timeout can come only from the
        // defaults.
        Injector injector = injector(layout());

        assertEquals(Duration.ofSeconds(60), injector.getInstance(WebClientConfig.class).responseTimeout());
    }

    @Test
    void presentSectionOverridesAndMissingSectionGivesDefaults() throws Exception {
        EdgeLayout layout = layout();
        // Only responseTimeout in the webClient section is set, and PT5S is the ISO-8601 form of
        // five seconds. idleTimeout and the whole replication section are absent.
        Files.writeString(layout.configFile(), "{\"webClient\": {\"responseTimeout\": \"PT5S\"}}");
        Injector injector = injector(layout);

        WebClientConfig webClient = injector.getInstance(WebClientConfig.class);
        assertEquals(Duration.ofSeconds(5), webClient.responseTimeout());
        assertEquals(Duration.ofSeconds(60), webClient.idleTimeout());
        // maxConcurrentPreemptiveCopies is read as a field, and the file has no section for this
        // config, so 4 is its default value.
        assertEquals(4, injector.getInstance(Node2NodeReplicationConfig.class).maxConcurrentPreemptiveCopies);
    }

    private EdgeLayout layout() throws DirectoryValidationException {
        return EdgeLayout.create(dataDir, Optional.empty(), DirectoryValidationSettings.of(Duration.ofSeconds(10), false));
    }

    /**
     * Binds the given layout, so the config bindings resolve against this test's temporary data
     * dir.
     */
    private static Injector injector(EdgeLayout layout) {
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EdgeLayout.class).toInstance(layout);
                ConfigBinder.bindConfig(binder(), WebClientConfig.class);
                ConfigBinder.bindConfig(binder(), Node2NodeReplicationConfig.class);
            }
        });
    }
}
