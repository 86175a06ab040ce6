/*
 * Keeps the evicted-miss tracker across restarts. On service stop, a blocking operation writes the
 * tracker's removed entries, byte records, per-hour histogram, requested target and footer to a
 * temporary file. It takes a CRC-32 of the bytes, syncs the file and moves it over the snapshot
 * file. At startup, restoreSnapshot first reads the fixed-size footer and histogram by positional
 * reads and derives the byte record count from the remaining length. It then streams the whole
 * file once to feed the tracker's restore handle and to verify the CRC. The volatile restored flag
 * refuses writes until a restore attempt has ended, and the lock keeps concurrent writers from
 * sharing the temporary file.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ratpack.exec.Blocking;
import ratpack.service.Service;
import ratpack.service.StartEvent;
import ratpack.service.StopEvent;

/**
 * Writes the {@link EvictedMissTracker} to a snapshot file ({@value #FILE_NAME}) when the
 * service stops and loads it back in {@link #restoreSnapshot()}.
 *
 * <p>The writer skips the write while the restore has not finished and when the tracker
 * holds nothing new since the last write. It writes a temporary file and moves it over the
 * snapshot file with an atomic move, so a failed write keeps the previous file. The restore
 * accepts a file only when its length, magic number, format version, hour, histogram and
 * CRC-32 checks pass; a file that fails a check is deleted.
 *
 * <p><b>File format</b>, big-endian:
 * <pre>
 * HEADER
 *   magic              int       MAGIC_NUMBER
 *   version            int       1 or 2; version 1 has no TARGET
 * ENTRIES, one per removed entry
 *   hash               long
 *   size               long
 * BYTE RECORDS
 *   hash               long
 *   size               long
 * HISTOGRAM, ordered by hour
 *   hour               long
 *   entries            int       the entries of all records add up to entryCount
 * TARGET                        version 2 only:
 *   target             long      -2 or greater; -2 stands for no target
 *   changeHour         long      an hour, or Long.MIN_VALUE
 * FOOTER
 *   newestMapHour      long      an hour, or Long.MIN_VALUE
 *   entryCount         int       the number of ENTRIES records
 *   hourMapSize        int       the number of HISTOGRAM records
 *   crc                int       the CRC-32 of the file before this field
 * </pre>
 */
@Singleton
public class MissTrackerSnapshot implements Service {

    private static final Logger log = LoggerFactory.getLogger(MissTrackerSnapshot.class);

    // the name of the snapshot file in the data directory
    static final String FILE_NAME = "evicted-miss-tracker.bin";
    /**
     * Sits in the same directory as the snapshot file (see the constructor), so the final move
     * stays within one directory; a leftover from an interrupted write is truncated by the next
     * write.
     */
    private static final String TMP_FILE_NAME = FILE_NAME + ".tmp";

    // magic number
    static final int MAGIC_NUMBER = 0x45564D54;
    /**
     * Every write uses this version; the restore also accepts LEGACY_FORMAT_VERSION files, which
     * have no TARGET record.
     */
    static final int FORMAT_VERSION = 2;
    private static final int LEGACY_FORMAT_VERSION = 1;

    // appended to the warnings of a failed restore
    private static final String RESTORE_CAVEAT = "For the next 7 days, "
                                                 + "recentlyEvictedMissCount and recentlyEvictedMissBytes "
                                                 + "undercount misses on entries the Edge removed before "
                                                 + "it started. recentlyEvictedMissBytes can also add the "
                                                 + "bytes of an entry a second time when it already "
                                                 + "counted them before the Edge started.";

    /**
     * Magic number plus version: 4 + 4 = 8 bytes.
     */
    private static final int HEADER_SIZE = 2 * Integer.BYTES;
    /**
     * newestMapHour, entryCount, hourMapSize and crc: 8 + 4 + 4 + 4 = 20 bytes, with the CRC as
     * the last 4.
     */
    private static final int FOOTER_SIZE = Long.BYTES + 2 * Integer.BYTES + Integer.BYTES;
    // the TARGET record, version 2 only
    private static final int TARGET_RECORD_SIZE = 2 * Long.BYTES;
    /**
     * 12 bytes per histogram record; with MAX_MAP_RECORDS, the histogram buffer the restore
     * allocates is at most 65,536 × 12 = 786,432 bytes.
     */
    private static final int MAP_RECORD_SIZE = Long.BYTES + Integer.BYTES;  // hour + entries
    private static final int ENTRY_SIZE = 2 * Long.BYTES;                   // hash + size
    private static final int BYTE_RECORD_SIZE = 2 * Long.BYTES;             // hash + size
    private static final int BUFFER_SIZE = 64 * 1024;

    // the upper bound of the HISTOGRAM records the restore accepts
    private static final int MAX_MAP_RECORDS = 65_536;

    // serialises the writers of the snapshot file
    private final Object lock = new Object();

    private final Path snapshotFile;
    private final Path tempFile;
    private final EvictedMissTracker tracker;

    /**
     * Counts failed writes and failed restores alike, including restores whose file fails a check
     * and is deleted.
     */
    private final Counter failureCounter;

    // Set once the restore has finished; until then the writer leaves the file as it is,
    // because the restore still has to read it.
    private volatile boolean restored;

    /**
     * Guice entry point, which places the snapshot file in the data directory of the EdgeLayout.
     */
    @Inject
    MissTrackerSnapshot(EdgeLayout layout, EvictedMissTracker tracker, PrometheusMeterRegistry meterRegistry) {
        this(layout.dataDir().resolve(FILE_NAME), tracker, meterRegistry);
    }

    // takes the snapshot file directly
    MissTrackerSnapshot(Path file, EvictedMissTracker tracker, MeterRegistry meterRegistry) {
        this.snapshotFile = file;
        this.tempFile = file.resolveSibling(TMP_FILE_NAME);
        this.tracker = tracker;
        this.failureCounter = Counter.builder("edge.capacity.miss.tracker.snapshot.failures")
            .description("Number of snapshot file writes and restores of the miss tracker that failed since the node started")
            .register(meterRegistry);
    }

    @Override
    public void onStart(StartEvent event) {
        Blocking.op(this::restoreSnapshot).then();
    }

    @Override
    public void onStop(StopEvent event) {
        // Runs writeSnapshot as a Ratpack blocking operation, so the file I/O stays off the
        // event-loop thread; then() starts the operation, and writeSnapshot handles its own
        // failures.
        Blocking.op(this::writeSnapshot).then();
    }

    /**
     * Writes the snapshot of the tracker to a temporary file and replaces the previous
     * snapshot file with an atomic move. A failed write keeps the previous snapshot file.
     * When the restore has not finished or the tracker holds nothing new since the last
     * write, the method writes nothing.
     */
    public void writeSnapshot() {
        if (!restored) {  // the writer would overwrite the file that the restore still has to read
            log.info("The Edge did not write the miss tracker to {} because the restore has not finished. " +
                     "The file stays as it is.", snapshotFile);
            return;
        }
        // Only one writer at a time uses tempFile; a second caller waits here and then rechecks
        // hasChangesSinceLastWrite under the lock.
        synchronized (lock) {
            if (!tracker.hasChangesSinceLastWrite()) {
                log.debug("The Edge did not write the miss tracker to {} because it holds nothing new " +
                          "since the last write.", snapshotFile);
                return;
            }
            long started = System.nanoTime();
            try {
                // Any failure from here on leaves snapshotFile untouched, because only the move on
                // the next line replaces it.
                var summary = writeTempFile();
                // ATOMIC_MOVE makes the rename all or nothing; an IOException from it, such as
                // when the file system cannot move atomically, is handled below like a failed
                // write.
                Files.move(tempFile, snapshotFile, StandardCopyOption.ATOMIC_MOVE);
                log.debug("The Edge wrote {} removed entries and {} records of bytes already counted from the miss tracker to {} in {} ms.",
                        summary.removedEntries(),
                        summary.byteRecords(),
                        snapshotFile, elapsedMillis(started));
            } catch (IOException | RuntimeException e) {
                // the previous snapshot file stays in place
                tracker.markSnapshotFailed();
                failureCounter.increment();
                // Removes the partial temporary file; deleteQuietly only logs its own failure, so
                // the warning below is still written.
                deleteQuietly(tempFile);
                log.warn("The Edge could not write the miss tracker to {}. It keeps the previous file, if any.",
                        snapshotFile, e);
            }
        }
    }

    /**
     * Loads the snapshot of the tracker, if the file exists. A file that fails a check is
     * deleted. Either way, later writes may replace the file.
     */
    public void restoreSnapshot() {
        // restoreFromFile catches IOException and RuntimeException itself, so only an Error can
        // escape, and the finally opens writes even then.
        try {
            restoreFromFile();
        } finally {
            restored = true;  // restored or failed, writes may replace the file from now on
        }
    }

    private void restoreFromFile() {
        // A missing file is the normal first start: neither the failure counter nor
        // markSnapshotFailed is touched.
        if (Files.notExists(snapshotFile)) {
            return;  // nothing to restore
        }
        long started = System.nanoTime();
        // Try-with-resources closes the channel before any catch clause runs, so the delete below
        // works on a closed file.
        try (var channel = FileChannel.open(snapshotFile, StandardOpenOption.READ)) {
            readSnapshot(channel);
            log.info("The Edge restored the miss tracker from {} in {} ms.", snapshotFile, elapsedMillis(started));
        } catch (CheckFailedException checkFailure) {
            // a file that failed a check is deleted
            failureCounter.increment();
            // CheckFailedException extends IOException, so this clause must come before the
            // general one; only format failures delete the file, while plain I/O errors leave it
            // for the next write to replace.
            tracker.markSnapshotFailed();
            deleteQuietly(snapshotFile);
            log.warn("The Edge deleted the miss tracker snapshot file {} because its {} check failed. " +
                     "The tracker starts with no entries. " + RESTORE_CAVEAT, snapshotFile, checkFailure.getMessage());
        } catch (IOException | RuntimeException e) {
            // the file stays; the next write replaces it
            failureCounter.increment();
            tracker.markSnapshotFailed();
            log.warn("The Edge could not read the miss tracker snapshot file {}. The tracker starts with no entries. " +
                     "The next write replaces the file. " + RESTORE_CAVEAT, snapshotFile, e);
        }
    }

    /** A check of the format of the restored file has failed. */
    static final class CheckFailedException extends IOException {
        CheckFailedException(String check) {
            super(check);
        }
    }

    /**
     * Checks every size taken from the header and footer before reading any record, so corrupt
     * counts fail as a length check instead of driving large reads; any CheckFailedException from
     * here makes restoreFromFile delete the file.
     */
    private void readSnapshot(FileChannel channel) throws IOException {
        long fileSize = channel.size();
        if (fileSize < HEADER_SIZE) {
            throw new CheckFailedException("length");
        }
        var header = readFully(channel, 0, HEADER_SIZE);
        if (header.getInt() != MAGIC_NUMBER) {
            throw new CheckFailedException("magic number");
        }
        int version = header.getInt();
        if (version != FORMAT_VERSION && version != LEGACY_FORMAT_VERSION) {
            throw new CheckFailedException("format version");
        }
        // TARGET RECORD, version 2 only: the format version 1 does not include it
        int targetSize = version == FORMAT_VERSION ? TARGET_RECORD_SIZE : 0;
        // Minimum lengths: 8 + 16 + 20 = 44 bytes for version 2, and 8 + 20 = 28 for version 1.
        if (fileSize < HEADER_SIZE + targetSize + FOOTER_SIZE) {
            throw new CheckFailedException("length");
        }
        // The footer is read from the end first, because its counts locate every other section.
        var footer = readFully(channel, fileSize - FOOTER_SIZE, FOOTER_SIZE);
        long newestMapHour = footer.getLong();
        int entryCount = footer.getInt();
        int mapRecordCount = footer.getInt();
        // Negative counts can only come from a corrupt file, and the histogram cap bounds the
        // buffer allocated below.
        if (entryCount < 0 || mapRecordCount < 0 || mapRecordCount > MAX_MAP_RECORDS) {
            throw new CheckFailedException("length");
        }

        // Long.MIN_VALUE stands for no hour
        long expectedNewestHour = newestMapHour == Long.MIN_VALUE ? newestMapHour : requireHour(newestMapHour, "newest dropped ");
        // Long arithmetic; the result is at most 786,432, so the int cast for the read below
        // cannot overflow.
        long mapSize = (long) mapRecordCount * MAP_RECORD_SIZE;
        // the byte records fill the space between the entries and the histogram
        long byteRecordBytes = fileSize - HEADER_SIZE - (long) entryCount * ENTRY_SIZE - mapSize - targetSize - FOOTER_SIZE;
        // The byte records take what is left. Example for version 2 with entryCount 3,
        // mapRecordCount 2 and fileSize 148: 148 − 8 − 48 − 24 − 16 − 20 = 32 bytes, which is 2
        // byte records. A negative remainder, or one that is not a multiple of 16, means the
        // counts and the length disagree.
        if (byteRecordBytes < 0 || byteRecordBytes % BYTE_RECORD_SIZE != 0) {
            throw new CheckFailedException("length");
        }
        long byteRecordCount = byteRecordBytes / BYTE_RECORD_SIZE;
        // A version 1 file has no target, so it restores as -2 (no target) with Long.MIN_VALUE as
        // the change hour.
        var requestedTarget = targetSize == 0
                ? new EvictedMissTracker.RequestedTarget(-2L, Long.MIN_VALUE)
                : readTarget(channel, fileSize - FOOTER_SIZE - targetSize);
        // The histogram sits directly before TARGET, or directly before the footer in version 1.
        var mapBytes = readFully(channel, fileSize - FOOTER_SIZE - targetSize - mapSize, (int) mapSize);
        var entriesInMap = new Long2IntOpenHashMap();
        // Summed as a long, so many large per-hour counts cannot wrap before the comparison with
        // entryCount.
        long entriesInMapSum = 0;
        for (int i = 0; i < mapRecordCount; i++) {
            long hour = requireHour(mapBytes.getLong(), "");
            int entries = mapBytes.getInt();
            // A duplicate hour overwrites the earlier value, which the size check below then
            // catches.
            entriesInMap.put(hour, entries);
            entriesInMapSum += entries;
        }
        // Per-hour counts must add up to entryCount, each hour must appear once, and no count may
        // be negative. Example: the records (10, 2) and (10, 1) leave a map of size 1 against
        // mapRecordCount 2, and the check fails.
        if (entriesInMapSum != entryCount || entriesInMap.size() != mapRecordCount
                || entriesInMap.values().intStream().anyMatch(count -> count < 0)) {
            throw new CheckFailedException("length");
        }

        // reads the entries and the byte records as a stream while computing the CRC of the file
        var crc = new CRC32();
        // Positional reads do not move the channel position; rewinding to 0 makes the stream start
        // at the magic number, so the header is part of the CRC.
        channel.position(0);
        var fileIn = new DataInputStream(new CheckedInputStream(new BufferedInputStream(Channels.newInputStream(channel), BUFFER_SIZE), crc));
        // Skipping through CheckedInputStream still reads the bytes, so the skipped header updates
        // the CRC.
        fileIn.skipNBytes(HEADER_SIZE);

        // The records go to the handle returned by startRestore, which ends either with complete()
        // once the CRC matches or with discard() on any failure.
        var restore = tracker.startRestore(entriesInMap, expectedNewestHour);
        try {
            for (int i = 0; i < entryCount; i++) {
                // Hash first, then size, in the order writeSlice writes them.
                restore.addEntry(fileIn.readLong(), fileIn.readLong());
            }
            for (long i = 0; i < byteRecordCount; i++) {
                restore.addByteRecord(fileIn.readLong(), fileIn.readLong());
            }
            // the CRC covers everything before the CRC field
            fileIn.skipNBytes(mapSize + targetSize + FOOTER_SIZE - Integer.BYTES);
            // Taken before readInt, because reading the CRC field also feeds its 4 bytes into the
            // checksum.
            int expectedCrc = (int) crc.getValue();
            if (fileIn.readInt() != expectedCrc) {
                throw new CheckFailedException("CRC");
            }
            // Reached only after the CRC matched, so records that fail verification are never
            // completed.
            restore.complete(requestedTarget.target(), requestedTarget.changeHour());
        } catch (IllegalStateException e) {
            // the tracker rejected the restored entries
            restore.discard();
            // Becomes a check failure, so restoreFromFile deletes the file; this clause must come
            // before the RuntimeException clause below.
            throw new CheckFailedException("entries");
        } catch (IOException | RuntimeException e) {
            // This also catches the CRC CheckFailedException thrown above, which is rethrown
            // unchanged and still leads to deletion; other IOExceptions leave the file in place.
            restore.discard();
            throw e;
        }
    }

    /**
     * @return the requested target recorded by a version 2 snapshot
     */
    private static EvictedMissTracker.RequestedTarget readTarget(FileChannel channel, long offset) throws IOException {
        var buffer = readFully(channel, offset, TARGET_RECORD_SIZE);
        long target = buffer.getLong();
        long changeHour = buffer.getLong();
        // -2 stands for no target; lower values are invalid
        if (target < -2L) {
            throw new CheckFailedException("requested target");
        }
        // A change hour of Long.MIN_VALUE passes as it is; any other value must be a valid hour,
        // checked under the name "change hour".
        return new EvictedMissTracker.RequestedTarget(target, changeHour == Long.MIN_VALUE ? changeHour : requireHour(changeHour, "change "));
    }

    /**
     * A positional read may return fewer bytes than asked, so the loop resumes at position plus
     * the bytes read so far; -1 means the end of the file.
     */
    private static ByteBuffer readFully(FileChannel channel, long position, int length) throws IOException {
        var buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new CheckFailedException("length");  // a file shorter than the checks assume
            }
        }
        // flip makes the buffer readable from index 0 up to length.
        return buffer.flip();
    }

    /**
     * The counts reported in the debug log of a successful write.
     */
    record WriteSummary(int removedEntries, int byteRecords) {}

    /**
     * Writes the contents of the tracker to the temporary file, shard by shard.
     *
     * @return the removed entries and the byte records included in the written file
     */
    private WriteSummary writeTempFile() throws IOException {
        // collectRemovedEntries fills this with the number of entries per hour, and it becomes the
        // HISTOGRAM.
        var entriesInMap = new Long2IntOpenHashMap();
        int removedEntries = 0;
        int byteRecords = 0;
        var crc = new CRC32();
        // TRUNCATE_EXISTING discards a leftover from an earlier failed write.
        try (var channel = FileChannel.open(tempFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            // CheckedOutputStream sits under the buffer, so the CRC includes bytes only once
            // BufferedOutputStream has flushed them.
            var fileOut = new DataOutputStream(new BufferedOutputStream(new CheckedOutputStream(Channels.newOutputStream(channel), crc), BUFFER_SIZE));
            fileOut.writeInt(MAGIC_NUMBER);
            fileOut.writeInt(FORMAT_VERSION);

            // One Slice is reused for all 512 collect calls.
            var slice = new EvictedMissTracker.Slice();

            // ENTRIES of each of the 256 shards; also counts the entries per hour for the HISTOGRAM
            for (int shard = 0; shard < EvictedMissTracker.SHARDS; shard++) {
                tracker.collectRemovedEntries(shard, slice, entriesInMap);
                writeSlice(fileOut, slice);
                removedEntries += slice.count;
            }
            // BYTE RECORDS of each of the 256 shards
            for (int shard = 0; shard < EvictedMissTracker.SHARDS; shard++) {
                tracker.collectByteRecords(shard, slice);
                writeSlice(fileOut, slice);
                byteRecords += slice.count;
            }

            // HISTOGRAM, ordered by hour
            long[] hours = entriesInMap.keySet().toLongArray();
            // Sorted ascending, which keeps the histogram ordered by hour.
            Arrays.sort(hours);
            for (long hour : hours) {
                fileOut.writeLong(hour);
                fileOut.writeInt(entriesInMap.get(hour));
            }
            // TARGET
            EvictedMissTracker.RequestedTarget target = tracker.requestedTarget();
            fileOut.writeLong(target.target());
            fileOut.writeLong(target.changeHour());

            // FOOTER
            fileOut.writeLong(tracker.newestHour());
            fileOut.writeInt(removedEntries);
            // The number of distinct hours, which is the number of HISTOGRAM records just written.
            fileOut.writeInt(hours.length);
            // Pushes every buffered byte through CheckedOutputStream, so crc.getValue() covers all
            // that was written; without this flush the CRC would miss the buffered tail.
            fileOut.flush();
            fileOut.writeInt((int) crc.getValue());
            fileOut.flush();
            // Forces contents and metadata to storage before the caller moves the file into place.
            channel.force(true);
        }
        return new WriteSummary(removedEntries, byteRecords);
    }

    /**
     * Each pair of hash and size takes 16 bytes; entries and byte records share this layout.
     */
    private static void writeSlice(DataOutputStream out, EvictedMissTracker.Slice slice) throws IOException {
        for (int i = 0; i < slice.count; i++) {
            out.writeLong(slice.hashes[i]);
            out.writeLong(slice.sizes[i]);
        }
    }

    /**
     * @return the value, if it is a valid hour between 0 and 2^22 - 1
     */
    private static long requireHour(long value, String fieldPrefix) throws CheckFailedException {
        // 4,194,303 is 2^22 − 1; the prefix names the field in the failure message, for example
        // "change hour".
        if (value < 0 || value > 4_194_303L) {
            throw new CheckFailedException(fieldPrefix + "hour");
        }
        return value;
    }

    private static long elapsedMillis(long startedNanos) {
        // Integer division truncates, so a write of 1.9 ms logs as 1 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000;
    }

    /**
     * Best effort: a failed delete is logged and never thrown, so it cannot hide the error being
     * handled.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException deleteFailed) {
            log.warn("The Edge could not delete {}.", path, deleteFailed);
        }
    }
}
