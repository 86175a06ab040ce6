/*
 * Checks StorageSize parsing of counts with a B, KiB, MiB or GiB suffix, the quoted input in its
 * rejection messages, comparison by byte count, and a toString that parses back to an equal size.
 */
package com.torronix.enterprise.java.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StorageSizeTest {

    @Test
    void parsesBinaryUnits() {
        assertEquals(512, StorageSize.parse("512B").getBytes());
        assertEquals(StorageSize.ofKibibytes(8), StorageSize.parse("8KiB"));
        assertEquals(1L << 20, StorageSize.parse("1MiB").getBytes());
        // 10 × 2^30 = 10737418240 bytes, beyond int range, so sizes are held as longs.
        assertEquals(10L << 30, StorageSize.parse("10GiB").getBytes());
    }

    @Test
    void rejectsTextThatIsNoSize() {
        // Rejected cases are no digits, no unit, the decimal unit KB, a space, a negative, a
        // fraction, and 9999999999GiB, whose byte count (about 1.07e19) exceeds Long.MAX_VALUE.
        for (String text : new String[] {"ten", "10", "10KB", "10 KiB", "-1KiB", "1.5MiB", "9999999999GiB"}) {
            var e = assertThrows(IllegalArgumentException.class, () -> StorageSize.parse(text), text);
            assertTrue(e.getMessage().contains("'" + text + "'"));
        }
    }

    @Test
    void comparesByBytes() {
        // Units do not matter: 1024KiB and 1MiB are both 1048576 bytes, so they compare equal.
        assertTrue(StorageSize.parse("1024KiB").compare(StorageSize.parse("1MiB")) == 0);
        assertTrue(StorageSize.parse("8KiB").compare(StorageSize.parse("64KiB")) < 0);
        assertTrue(StorageSize.parse("1MiB").compare(StorageSize.parse("8KiB")) > 0);
    }

    @Test
    void toStringUsesLargestExactUnitAndParsesBack() {
        // toString picks the largest unit that divides the bytes exactly. 1024 KiB becomes 1MiB,
        // 1025 KiB stays KiB, and 1000 bytes is no multiple of 1024, so it stays B.
        assertEquals("1MiB", StorageSize.ofKibibytes(1024).toString());
        assertEquals("1025KiB", StorageSize.ofKibibytes(1025).toString());
        assertEquals("1000B", StorageSize.ofBytes(1000).toString());
        assertEquals(StorageSize.ofBytes(1000), StorageSize.parse(StorageSize.ofBytes(1000).toString()));
    }
}
