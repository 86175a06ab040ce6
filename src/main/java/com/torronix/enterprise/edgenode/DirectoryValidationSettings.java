/*
 * How EdgeLayout validates directories: the time it may take and whether an existing configuration
 * file must be writable.
 */
package com.torronix.enterprise.edgenode;

import java.time.Duration;

public record DirectoryValidationSettings(Duration timeout, boolean requireWritableConfigFile) {

    public static DirectoryValidationSettings of(Duration timeout, boolean requireWritableConfigFile) {
        return new DirectoryValidationSettings(timeout, requireWritableConfigFile);
    }
}
