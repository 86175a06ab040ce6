/*
 * Ratpack service that keeps ConfigurationService in step with the configuration file: from
 * start to stop it reads the file again every second, so edits apply without a restart. A read
 * that fails is logged and the last good content stays in use.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.ExecController;
import ratpack.service.Service;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

@Singleton
public class ConfigurationLoader implements Service {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationLoader.class);

    private final ConfigurationService configurationService;
    private volatile ScheduledFuture<?> polling;

    @Inject
    public ConfigurationLoader(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public void onStart(StartEvent event) {
        polling = event.getRegistry().get(ExecController.class).getExecutor()
            .scheduleWithFixedDelay(this::reload, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onStop(StopEvent event) {
        ScheduledFuture<?> running = polling;
        if (running != null) {
            running.cancel(false);
        }
    }

    private void reload() {
        try {
            configurationService.reload();
        } catch (RuntimeException e) {
            log.warn("Configuration file not applied: {}", e.getMessage());
        }
    }
}
