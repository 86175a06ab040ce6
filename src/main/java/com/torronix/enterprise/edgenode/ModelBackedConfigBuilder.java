/*
 * The nested builder type of a ModelBackedConfig C; MB is the builder of its model.
 */
package com.torronix.enterprise.edgenode;

public interface ModelBackedConfigBuilder<C, MB> {
}
