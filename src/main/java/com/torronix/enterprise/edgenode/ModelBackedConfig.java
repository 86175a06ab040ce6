/*
 * A config interface C whose values live in a model M that Jackson reads from the config file
 * and that implements C; MB is the model's builder. Such a type is marked with ConfigModel.
 */
package com.torronix.enterprise.edgenode;

public interface ModelBackedConfig<C extends ModelBackedConfig<C, M, MB>, M extends C, MB> {
}
