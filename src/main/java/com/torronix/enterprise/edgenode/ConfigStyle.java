/*
 * The Immutables style of the node's configuration types: default methods are attributes with
 * defaults that a builder may override.
 */
package com.torronix.enterprise.edgenode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.immutables.value.Value;

@Target({ElementType.TYPE, ElementType.PACKAGE})
@Retention(RetentionPolicy.CLASS)
@Value.Style(defaultAsDefault = true)
public @interface ConfigStyle {
}
