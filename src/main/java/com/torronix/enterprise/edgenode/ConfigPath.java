/*
 * The place of a config type's section in the configuration file, as a JSON pointer. A type
 * without it is read from the section named after it (see ConfigurationService).
 */
package com.torronix.enterprise.edgenode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigPath {

    String path();
}
