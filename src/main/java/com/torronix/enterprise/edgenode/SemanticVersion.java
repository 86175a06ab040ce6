/*
 * A version in the form MAJOR.MINOR.PATCH with an optional "-pre.release" part and an optional
 * "+build" part, such as "1.4.0" or "1.5.0-rc.1". Versions order by number, a pre-release before
 * its release, and pre-release identifiers one by one (numeric ones by value and before
 * alphanumeric ones); the build part is ignored. The text "unknown" parses to UNKNOWN, which
 * orders before every other version; any other text that is not a version throws
 * NumberFormatException.
 */
package com.torronix.enterprise.edgenode;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemanticVersion implements Comparable<SemanticVersion> {

    public static final SemanticVersion UNKNOWN = new SemanticVersion(-1, -1, -1, List.of(), "unknown");

    private static final String IDENTIFIERS = "[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*";
    private static final Pattern VERSION = Pattern.compile(
            "(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-(" + IDENTIFIERS + "))?(?:\\+" + IDENTIFIERS + ")?");
    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    private final int major;
    private final int minor;
    private final int patch;
    private final List<String> preRelease;
    private final String text;

    private SemanticVersion(int major, int minor, int patch, List<String> preRelease, String text) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.text = text;
    }

    public static SemanticVersion parse(String text) {
        if (UNKNOWN.text.equals(text)) {
            return UNKNOWN;
        }
        Matcher matcher = VERSION.matcher(text);
        if (!matcher.matches()) {
            throw new NumberFormatException("Not a semantic version: " + text);
        }
        // Integer.parseInt throws NumberFormatException for a number beyond an int.
        List<String> preRelease = matcher.group(4) == null ? List.of() : List.of(matcher.group(4).split("\\."));
        return new SemanticVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), preRelease, text);
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public boolean isLowerThan(SemanticVersion other) {
        return compareTo(other) < 0;
    }

    public String toVersionString() {
        return text;
    }

    @Override
    public int compareTo(SemanticVersion other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(patch, other.patch);
        }
        if (result != 0 || preRelease.equals(other.preRelease)) {
            return result;
        }
        // A release has no pre-release identifiers and follows all of its pre-releases.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return preRelease.isEmpty() ? 1 : -1;
        }
        for (int i = 0; i < Math.min(preRelease.size(), other.preRelease.size()); i++) {
            result = compareIdentifiers(preRelease.get(i), other.preRelease.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(preRelease.size(), other.preRelease.size());
    }

    private static int compareIdentifiers(String a, String b) {
        boolean aNumeric = NUMERIC.matcher(a).matches();
        boolean bNumeric = NUMERIC.matcher(b).matches();
        if (aNumeric && bNumeric) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        if (aNumeric != bNumeric) {
            return aNumeric ? -1 : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public String toString() {
        return text;
    }
}
