/*
 * Tests image prefix validation, and how MissTrackerSnapshot restores a snapshot file. The
 * snapshot cases write hand-built files with chosen header and target values. Each case then
 * checks whether restore left the file in place and whether the failure counter rose.
 */
package com.torronix.enterprise.edgenode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyAndSnapshotRulesTest {

    @TempDir
    Path dir;

    @Test
    void prefixesAreValidKeysEndingInASlashWithoutDotOrEmptySegments() {
        // Dot segments other than exactly '.' and '..' are allowed, as is the listed punctuation.
        // 512 'a/' segments, 1024 characters in all, is the longest valid case shown.
        for (String valid : List.of("img/app/", "x/..y/.z/.../", "a-b_c~:@+=%/", "a/".repeat(512))) {
            assertFalse(ImagePrefixes.isInvalid(valid), valid);
        }
        // Refused: an empty segment, a '.' or '..' segment, a space, and the 1026 character prefix
        // that is one segment past the longest valid case.
        for (String invalid : List.of("img//", "./", "img/../", "img app/", "a/".repeat(512) + "b/")) {
            assertTrue(ImagePrefixes.isInvalid(invalid), invalid);
        }
    }

    @Test
    void restoreDeletesAFileThatFailsAHeaderOrTargetCheckAndAcceptsTheLegacyVersion() throws Exception {
        int magic = MissTrackerSnapshot.MAGIC_NUMBER;
        // Version 1 is kept with no target values, and version 2 is kept with -2 then
        // Long.MIN_VALUE. A wrong magic, version 3, or either target value changed gets the file
        // deleted.
        assertRestored(true, magic, 1);
        assertRestored(true, magic, 2, -2, Long.MIN_VALUE);
        assertRestored(false, magic + 1, 2, -2, Long.MIN_VALUE);
        assertRestored(false, magic, 3);
        assertRestored(false, magic, 2, -3, Long.MIN_VALUE);
        assertRestored(false, magic, 2, -2, 1L << 22);
    }

    private void assertRestored(boolean kept, int magic, int version, long... target) throws Exception {
        // Size: two header ints, the target longs, then 20 bytes made of a Long.MIN_VALUE, two
        // zero ints and the CRC32 int (8 + 4 + 4 + 4).
        var file = ByteBuffer.allocate(2 * Integer.BYTES + target.length * Long.BYTES + 20).putInt(magic).putInt(version);
        for (long value : target) {
            file.putLong(value);
        }
        file.putLong(Long.MIN_VALUE).putInt(0).putInt(0);
        var crc = new CRC32();
        // The checksum covers every byte written before it, so each deleted file fails on its
        // header or target values, not on the checksum.
        crc.update(file.array(), 0, file.position());
        Path path = dir.resolve(MissTrackerSnapshot.FILE_NAME);
        Files.write(path, file.putInt((int) crc.getValue()).array());
        var registry = new SimpleMeterRegistry();
        new MissTrackerSnapshot(path, new EvictedMissTracker(1000, registry, Clock.systemUTC()), registry).restoreSnapshot();
        assertEquals(kept, Files.exists(path));
        // A kept file means no failure was counted, and a deleted one means exactly one.
        assertEquals(kept ? 0 : 1, registry.get("edge.capacity.miss.tracker.snapshot.failures").counter().count());
    }
}
