/*
 * How a build client describes itself: its name, such as "maven-extension" or "sbt-plugin", and
 * its version.
 */
package com.torronix.enterprise.edgenode;

import java.util.Arrays;
import java.util.Locale;

public record ClientDescriptor(String name, String version) {

    /**
     * Whether the name holds the word, case aside: "sbt-maven-resolver" names both "sbt" and
     * "maven".
     */
    boolean names(String word) {
        return Arrays.asList(name.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")).contains(word);
    }
}
