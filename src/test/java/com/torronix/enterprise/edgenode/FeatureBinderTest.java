/*
 * Tests features declared through FeatureBinder: their default state, toggling at runtime from the
 * config file, and conditions on the config. Each test binds an EdgeLayout over a temp dir and
 * lets FeatureBinder bind a ToggleFeature subinterface. The injector then hands out instances
 * whose state is read through isEnabled and isDisabled.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.OptionalBinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureBinderTest {

    /**
     * Empty subinterfaces; FeatureBinder provides the implementations that the injector returns.
     */
    interface RecordingFeature extends ToggleFeature {
    }

    interface ProductionFeature extends ToggleFeature {
    }

    @TempDir
    Path dataDir;

    @Test
    void toggleableFeatureFollowsFileEdits() throws Exception {
        EdgeLayout layout = EdgeLayout.create(dataDir, Optional.empty(), DirectoryValidationSettings.of(Duration.ofSeconds(10), false));
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EdgeLayout.class).toInstance(layout);
                FeatureBinder.of(RecordingFeature.class, binder(), builder -> builder.disabledByDefault().toggleableAtRuntime());
            }
        });
        // The same instance is checked before and after the reload, so a toggleable feature's
        // state is read live rather than fixed at injection.
        RecordingFeature feature = injector.getInstance(RecordingFeature.class);
        assertTrue(feature.isDisabled());

        // The file is written only after injection, and reload makes the service read it again.
        // 'recording' under features is the key this test uses for RecordingFeature.
        Files.writeString(layout.configFile(), "{\"features\": {\"recording\": true}}");
        injector.getInstance(ConfigurationService.class).reload();

        assertTrue(feature.isEnabled());
    }

    @Test
    void failedConditionDisablesFeature() throws Exception {
        EdgeLayout layout = EdgeLayout.create(dataDir, Optional.empty(), DirectoryValidationSettings.of(Duration.ofSeconds(10), false));
        Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EdgeLayout.class).toInstance(layout);
                // Environment is bound to DEV through OptionalBinder, and the condition below
                // reads it through descriptor.config().environment.
                OptionalBinder.newOptionalBinder(binder(), Environment.class).setBinding().toInstance(Environment.DEV);
                FeatureBinder.of(ProductionFeature.class, binder(), builder -> builder
                        .enabledByDefault()
                        .enabledIf(descriptor -> descriptor.config().environment == Environment.PROD));
                // Without a condition the default holds, which shows that a failed condition
                // affects only its own feature.
                FeatureBinder.of(RecordingFeature.class, binder(), builder -> builder.enabledByDefault());
            }
        });

        assertFalse(injector.getInstance(ProductionFeature.class).isEnabled());
        assertTrue(injector.getInstance(RecordingFeature.class).isEnabled());
    }
}
