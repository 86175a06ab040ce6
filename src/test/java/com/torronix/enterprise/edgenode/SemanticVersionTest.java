/*
 * Checks SemanticVersion parsing and ordering. Each text in the list must sort strictly below the
 * next, and build metadata must not affect comparison. "unknown" parses to a flagged version below
 * every numeric one, and malformed text throws NumberFormatException.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SemanticVersionTest {

    @Test
    void ordersByNumbersThenPreRelease() {
        // Neighbouring pairs each test one rule. Numbers compare numerically (1.2.0 < 1.10.0,
        // beta.2 < beta.11). A pre-release ranks below its release. A shorter pre-release ranks
        // below a longer one with the same prefix (alpha < alpha.1). A numeric identifier ranks
        // below an alphanumeric one (alpha.1 < alpha.beta).
        var ordered = List.of("unknown", "0.9.9", "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta",
                "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0", "1.0.1", "1.2.0", "1.10.0", "2.0.0");
        for (int i = 1; i < ordered.size(); i++) {
            var lower = SemanticVersion.parse(ordered.get(i - 1));
            var higher = SemanticVersion.parse(ordered.get(i));
            assertTrue(lower.isLowerThan(higher), lower + " < " + higher);
            assertFalse(higher.isLowerThan(lower), higher + " >= " + lower);
        }
        assertEquals(0, SemanticVersion.parse("1.4.0+build.7").compareTo(SemanticVersion.parse("1.4.0")));
        assertFalse(SemanticVersion.parse("1.4.0").isLowerThan(SemanticVersion.parse("1.4.0")));
    }

    @Test
    void unknownIsFlagged() {
        assertTrue(SemanticVersion.parse("unknown").isUnknown());
        assertFalse(SemanticVersion.parse("1.4.0").isUnknown());
    }

    @Test
    void rejectsTextThatIsNoVersion() {
        // Rejected cases are empty text, two or four parts, a prefix, a leading zero, an empty
        // pre-release, a space, and a component above int's maximum of 2147483647.
        for (String text : new String[] {"", "1.4", "1.4.0.1", "v1.4.0", "1.04.0", "1.4.0-", "1.0 beta", "1.99999999999.0"}) {
            assertThrows(NumberFormatException.class, () -> SemanticVersion.parse(text), text);
        }
    }
}
