package com.torronix.edge.node.jfr;

import com.torronix.enterprise.edgenode.ToggleFeature;
import com.torronix.obfuscation.KeepName;

/**
 * Edge-node feature that controls the JFR recording handler.
 *
 * <p>When disabled, the {@code download-jfr} and {@code jfr-mark} endpoints respond with 404.
 */
@KeepName
public interface JfrRecordingFeature extends ToggleFeature {}
