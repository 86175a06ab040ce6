/*
 * Marks a ModelBackedConfig: its section is read into the model type (the second type argument
 * of ModelBackedConfig), which implements the config interface.
 */
package com.torronix.enterprise.edgenode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigModel {
}
