/*
 * An amount of storage in bytes. Text takes a whole number and a unit, B or a binary unit (KiB,
 * MiB, GiB), with nothing in between, such as "64KiB"; toString writes the same form with the
 * largest unit that divides the size exactly, so parse(size.toString()) gives the size back.
 */
package com.torronix.enterprise.java.storage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StorageSize {

    public static final StorageSize ZERO = new StorageSize(0);

    private static final Pattern TEXT = Pattern.compile("(\\d+)(B|KiB|MiB|GiB)");
    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB"};

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    /**
     * The message names the rejected text and the accepted form, as picocli shows it to the user.
     */
    public static StorageSize parse(String text) {
        Matcher matcher = TEXT.matcher(text);
        if (matcher.matches()) {
            try {
                long shift = 10L * indexOfUnit(matcher.group(2));
                long amount = Long.parseLong(matcher.group(1));
                if (amount <= Long.MAX_VALUE >> shift) {
                    return new StorageSize(amount << shift);
                }
            } catch (NumberFormatException tooLarge) {
                // a number beyond a long is rejected below
            }
        }
        throw new IllegalArgumentException("Invalid size '" + text
                + "': expected a whole number followed by B, KiB, MiB or GiB, such as 64KiB");
    }

    public static StorageSize ofBytes(long bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("A size cannot be negative: " + bytes);
        }
        return new StorageSize(bytes);
    }

    public static StorageSize ofKibibytes(long kibibytes) {
        return ofBytes(Math.multiplyExact(kibibytes, 1024L));
    }

    /**
     * Decimal megabytes: 1 MB is 1,000,000 bytes.
     */
    public static StorageSize ofMegabytes(long megabytes) {
        return ofBytes(Math.multiplyExact(megabytes, 1_000_000L));
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Throws ArithmeticException for a size above Integer.MAX_VALUE bytes.
     */
    public int getBytesAsInt() {
        return Math.toIntExact(bytes);
    }

    public int compare(StorageSize other) {
        return Long.compare(bytes, other.bytes);
    }

    private static int indexOfUnit(String unit) {
        for (int i = 0; ; i++) {
            if (UNITS[i].equals(unit)) {
                return i;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageSize other && bytes == other.bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }

    @Override
    public String toString() {
        int unit = 0;
        long amount = bytes;
        while (unit < UNITS.length - 1 && amount != 0 && amount % 1024 == 0) {
            amount /= 1024;
            unit++;
        }
        return amount + UNITS[unit];
    }
}
