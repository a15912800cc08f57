/*
 * Turns a parsed Tombstone into one JSON object on an output stream and derives two SHA-1 crash
 * signatures from the crashing thread's backtrace. write emits the top-level fields in a fixed
 * order and hands each section to a private writer. Every writer shares the same serializer, and
 * each closes every object or array it opens before returning, so sections nest correctly when
 * called in sequence. Lists are written with an explicit comma before every element after the
 * first; most empty lists and empty or zero optional values are left out rather than written
 * empty. formatHex and hex provide the lowercase hex text used for addresses, register values and
 * digests.
 */
package com.jalvibex.library.ndk.tombstone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ndk.tombstone.core.BacktraceFrame;
import com.jalvibex.library.ndk.tombstone.core.Cause;
import com.jalvibex.library.ndk.tombstone.core.CrashDetail;
import com.jalvibex.library.ndk.tombstone.core.FD;
import com.jalvibex.library.ndk.tombstone.core.HeapObject;
import com.jalvibex.library.ndk.tombstone.core.LogBuffer;
import com.jalvibex.library.ndk.tombstone.core.LogMessage;
import com.jalvibex.library.ndk.tombstone.core.MemoryError;
import com.jalvibex.library.ndk.tombstone.core.MemoryMapping;
import com.jalvibex.library.ndk.tombstone.core.Register;
import com.jalvibex.library.ndk.tombstone.core.Signal;
import com.jalvibex.library.ndk.tombstone.core.Tombstone;
import com.jalvibex.library.ndk.tombstone.core.TombstoneThread;
import com.jalvibex.library.shared.serialization.json.JalvibexJsonSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Serializes a parsed {@link Tombstone} into the JSON exception format.
 */
public final class TombstoneConverter
{
    /**
     * Lowercase hex digits indexed by a nibble value from 0 to 15; used by both formatHex and hex.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Only static methods exist, so instances are never needed.
     */
    private TombstoneConverter()
    {
    }

    /**
     * Writes the JSON exception object to {@code out}.
     * <p>
     * Includes a {@code log_buffers} array only when {@code includeLogBuffers} is
     * {@code true}.
     *
     * @param tombstone tombstone payload.
     * @param crashTimeMs crash timestamp in milliseconds.
     * @param appBuildUuid app build UUID (may be {@code null}).
     * @param includeLogBuffers whether to attach the {@code log_buffers} field.
     * @param out destination stream. Not closed.
     * @throws IOException if writing to the stream fails.
     */
    public static void write(
            final @NonNull Tombstone tombstone,
            final long crashTimeMs,
            final @Nullable String appBuildUuid,
            final boolean isHandled,
            final boolean includeLogBuffers,
            final @NonNull OutputStream out) throws IOException
    {
        // The single serializer that every section writer below appends to, so the order of the
        // calls in this method is the order of keys in the output.
        final JalvibexJsonSerializer s = new JalvibexJsonSerializer(out);

        s.startObject();

        s.putKeyValue("timestamp", crashTimeMs);
        // The first key of an object is written without the trailing boolean and each later key
        // passes true; keep that pattern when adding or reordering keys here or in the writers
        // below.
        s.putKeyValue("isHandled", isHandled, true);
        if (appBuildUuid != null) {
            s.putKeyValue("buildUuid", appBuildUuid, true);
        }

        s.putKeyValue("exception_type", "Native", true);

        // The signatures array always holds exactly two hex strings, fine first and coarse second.
        final Signatures sigs = computeSignatures(tombstone);
        s.startArrayWithKey("signatures", true);
        s.putRawValue(sigs.fine);
        s.putComma();
        s.putRawValue(sigs.coarse);
        s.endArray();

        // With no signal the "signal" object is left out, and computeSignatures hashes 0 as the
        // signal number instead.
        if (tombstone.signal != null) {
            writeSignal(s, tombstone.signal);
        }

        if (!tombstone.abortMessage.isEmpty()) {
            s.putKeyValue("abort_message", tombstone.abortMessage, true);
        }

        writeCauses(s, tombstone.causes);
        writeCrashDetails(s, tombstone.crashDetails);
        writeProcess(s, tombstone);
        // "threads" is always written, as an empty array if the map is empty, while
        // "guest_threads" appears only when it has entries; both use the same crashing tid to mark
        // the crashing thread.
        writeThreads(s, "threads", tombstone.threads, tombstone.tid);
        if (!tombstone.guestThreads.isEmpty()) {
            writeThreads(s, "guest_threads", tombstone.guestThreads, tombstone.tid);
        }
        writeMemoryMappings(s, tombstone.memoryMappings);
        writeOpenFds(s, tombstone.openFds);
        // writeLogBuffers also writes nothing when the list is empty, so the key can be missing
        // even when the flag is true.
        if (includeLogBuffers) {
            writeLogBuffers(s, tombstone.logBuffers);
        }

        s.putKeyValue("page_size", tombstone.pageSize, true);
        s.putKeyValue("has_been_16kb_mode", tombstone.hasBeen16kbMode, true);

        s.endObject();
        // Flushes buffered output; out stays open for the caller to close.
        s.flushStream();
    }

    /**
     * Computes both fine and coarse signatures for {@code tombstone}.
     * <p>
     * The fine signature hashes file name and relative pc of each crashing-thread
     * frame; the coarse one hashes file name and function name.
     *
     * @param tombstone tombstone payload.
     * @return both signatures.
     */
    public static @NonNull Signatures computeSignatures(final @NonNull Tombstone tombstone)
    {
        // Two independent digests are fed in parallel so one pass over the frames yields both
        // signatures.
        final MessageDigest fineDigest = newSha1();
        final MessageDigest coarseDigest = newSha1();

        // Header bytes go into both digests.
        final int signalNumber = (tombstone.signal != null) ? tombstone.signal.number : 0;
        // The signal number is hashed as its decimal text, so signal 11 contributes the two bytes
        // "11" followed by '|'.
        final byte[] numberBytes = Integer.toString(signalNumber).getBytes(StandardCharsets.UTF_8);
        fineDigest.update(numberBytes);
        coarseDigest.update(numberBytes);
        fineDigest.update((byte) '|');
        coarseDigest.update((byte) '|');

        // The crashing thread is looked up by the tombstone tid; if no thread has that key only
        // the header is hashed, so every such tombstone with the same signal gets the same pair of
        // signatures.
        final TombstoneThread crashed = tombstone.threads.get(tombstone.tid);
        if (crashed != null) {
            for (final BacktraceFrame bt : crashed.backtrace) {
                // Only the part after the last '/' is hashed, so the same library loaded from
                // different directories gives the same signature; these bytes are reused by both
                // digests.
                final byte[] filenameBytes = basename(bt.fileName).getBytes(StandardCharsets.UTF_8);

                fineDigest.update(filenameBytes);
                fineDigest.update((byte) '+');
                fineDigest.update(formatHex(bt.relPc).getBytes(StandardCharsets.UTF_8));
                fineDigest.update((byte) '|');

                coarseDigest.update(filenameBytes);
                coarseDigest.update((byte) '+');
                coarseDigest.update(bt.functionName.getBytes(StandardCharsets.UTF_8));
                coarseDigest.update((byte) '|');
            }
        }

        // Example: signal 11 with one frame in "/system/lib64/libc.so", relPc 0x1234 and function
        // "abort" hashes "11|libc.so+0x1234|" for fine and "11|libc.so+abort|" for coarse; each
        // result is 40 hex characters.
        return new Signatures(hex(fineDigest.digest()), hex(coarseDigest.digest()));
    }

    /**
     * Holds both crash signatures of a tombstone (hex-encoded SHA-1 digests).
     */
    public static final class Signatures
    {
        /**
         * Hex SHA-1 of signal number, file base names and relative pcs; changes whenever a frame's
         * offset inside its file changes.
         */
        public final @NonNull String fine;
        /**
         * Hex SHA-1 of signal number, file base names and function names; stays the same across
         * differing offsets within the same functions.
         */
        public final @NonNull String coarse;

        public Signatures(final @NonNull String fine, final @NonNull String coarse)
        {
            this.fine = fine;
            this.coarse = coarse;
        }
    }

    /**
     * Writes the nested "signal" object; "addr" depends only on hasFaultAddress and not on the
     * address value, and sender pid and uid are written together or not at all.
     */
    private static void writeSignal(final @NonNull JalvibexJsonSerializer s, final @NonNull Signal sig)
    {
        s.startObjectWithKey("signal", true);
        s.putKeyValue("number", sig.number);
        s.putKeyValue("code", sig.code, true);
        if (sig.hasFaultAddress) {
            s.putKeyValue("addr", formatHex(sig.faultAddress), true);
        }
        if (!sig.name.isEmpty()) {
            s.putKeyValue("name", sig.name, true);
        }
        if (!sig.codeName.isEmpty()) {
            s.putKeyValue("code_name", sig.codeName, true);
        }
        if (sig.hasSender) {
            s.putKeyValue("sender_pid", sig.senderPid, true);
            s.putKeyValue("sender_uid", sig.senderUid, true);
        }
        s.endObject();
    }

    /**
     * Writes "causes" only when there is at least one cause; each entry holds the human-readable
     * text and, when present, a nested memory_error object.
     */
    private static void writeCauses(final @NonNull JalvibexJsonSerializer s, final @NonNull List<Cause> causes)
    {
        if (causes.isEmpty()) {
            return;
        }
        s.startArrayWithKey("causes", true);
        for (int i = 0; i < causes.size(); ++i) {
            final Cause c = causes.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("human_readable", c.humanReadable);
            if (c.memoryError != null) {
                writeMemoryError(s, c.memoryError);
            }
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Writes tool and type as enum constant names; inside "heap", the address is hex, zero
     * allocation or deallocation tids are dropped, and each backtrace key is left out when its
     * frame list is empty.
     */
    private static void writeMemoryError(final @NonNull JalvibexJsonSerializer s, final @NonNull MemoryError me)
    {
        s.startObjectWithKey("memory_error", true);
        s.putKeyValue("tool", me.tool.name());
        s.putKeyValue("type", me.type.name(), true);
        if (me.heap != null) {
            final HeapObject h = me.heap;
            s.startObjectWithKey("heap", true);
            s.putKeyValue("address", formatHex(h.address));
            s.putKeyValue("size", h.size, true);
            if (h.allocationTid != 0) {
                s.putKeyValue("allocation_tid", h.allocationTid, true);
            }
            if (h.deallocationTid != 0) {
                s.putKeyValue("deallocation_tid", h.deallocationTid, true);
            }
            writeBacktrace(s, "allocation_backtrace", h.allocationBacktrace);
            writeBacktrace(s, "deallocation_backtrace", h.deallocationBacktrace);
            s.endObject();
        }
        s.endObject();
    }

    private static void writeCrashDetails(final @NonNull JalvibexJsonSerializer s, final @NonNull List<CrashDetail> details)
    {
        if (details.isEmpty()) {
            return;
        }
        s.startArrayWithKey("crash_details", true);
        for (int i = 0; i < details.size(); ++i) {
            final CrashDetail d = details.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            // Name and data are raw bytes decoded as UTF-8; malformed sequences become replacement
            // characters rather than causing an error.
            s.putKeyValue("name", new String(d.name, StandardCharsets.UTF_8));
            s.putKeyValue("data", new String(d.data, StandardCharsets.UTF_8), true);
            s.endObject();
        }
        s.endArray();
    }

    private static void writeProcess(final @NonNull JalvibexJsonSerializer s, final @NonNull Tombstone t)
    {
        s.startObjectWithKey("process", true);
        s.putKeyValue("pid", t.pid);
        s.putKeyValue("tid", t.tid, true);
        s.putKeyValue("uid", t.uid, true);
        s.putKeyValue("arch", t.arch.name(), true);
        // guest_arch is written only when it differs from arch, so its absence means the guest and
        // host architecture match.
        if (t.guestArch != t.arch) {
            s.putKeyValue("guest_arch", t.guestArch.name(), true);
        }
        s.putKeyValue("uptime_seconds", t.processUptime, true);
        if (!t.selinuxLabel.isEmpty()) {
            s.putKeyValue("selinux_label", t.selinuxLabel, true);
        }
        if (!t.buildFingerprint.isEmpty()) {
            s.putKeyValue("build_fingerprint", t.buildFingerprint, true);
        }
        if (!t.revision.isEmpty()) {
            s.putKeyValue("revision", t.revision, true);
        }

        // The command line array is left out entirely when there are no arguments.
        if (!t.commandLine.isEmpty()) {
            s.startArrayWithKey("command_line", true);
            for (int i = 0; i < t.commandLine.size(); ++i) {
                if (i > 0) {
                    s.putComma();
                }
                s.putRawValue(t.commandLine.get(i));
            }
            s.endArray();
        }

        s.endObject();
    }

    private static void writeThreads(
            final @NonNull JalvibexJsonSerializer s,
            final @NonNull String key,
            final @NonNull Map<Integer, TombstoneThread> threads,
            final int crashingTid)
    {
        // A flag rather than an index places commas because the map's values are iterated
        // directly; thread order in the output is the map's iteration order.
        s.startArrayWithKey(key, true);
        boolean first = true;
        for (final TombstoneThread thread : threads.values()) {
            if (!first) {
                s.putComma();
            }
            first = false;

            s.startObject();
            s.putKeyValue("id", thread.id);
            // Only the thread whose id equals crashingTid gets "crashing": true; other threads
            // have no such key at all.
            if (thread.id == crashingTid) {
                s.putKeyValue("crashing", Boolean.TRUE, true);
            }
            if (!thread.name.isEmpty()) {
                s.putKeyValue("name", thread.name, true);
            }
            if (thread.taggedAddrCtrl != 0) {
                s.putKeyValue("tagged_addr_ctrl", formatHex(thread.taggedAddrCtrl), true);
            }
            if (thread.pacEnabledKeys != 0) {
                s.putKeyValue("pac_enabled_keys", formatHex(thread.pacEnabledKeys), true);
            }

            writeRegisters(s, thread.registers);
            writeBacktrace(s, "backtrace", thread.backtrace);
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Register values are hex strings, for example a value of 255 becomes "0xff"; an empty list
     * writes no "registers" key.
     */
    private static void writeRegisters(final @NonNull JalvibexJsonSerializer s, final @NonNull List<Register> regs)
    {
        if (regs.isEmpty()) {
            return;
        }
        s.startArrayWithKey("registers", true);
        for (int i = 0; i < regs.size(); ++i) {
            final Register r = regs.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("name", r.name);
            s.putKeyValue("value", formatHex(r.value), true);
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Writes one frame object per entry under key; rel_pc and pc are always present, zero sp and
     * map offsets and empty strings are dropped, and "offset" is written only alongside a
     * non-empty function name.
     */
    private static void writeBacktrace(final @NonNull JalvibexJsonSerializer s, final @NonNull String key, final @NonNull List<BacktraceFrame> frames)
    {
        if (frames.isEmpty()) {
            return;
        }
        s.startArrayWithKey(key, true);
        for (int i = 0; i < frames.size(); ++i) {
            final BacktraceFrame f = frames.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("rel_pc", formatHex(f.relPc));
            s.putKeyValue("pc", formatHex(f.pc), true);
            if (f.sp != 0) {
                s.putKeyValue("sp", formatHex(f.sp), true);
            }
            if (!f.fileName.isEmpty()) {
                s.putKeyValue("file", f.fileName, true);
            }
            if (!f.functionName.isEmpty()) {
                s.putKeyValue("function", f.functionName, true);
                s.putKeyValue("offset", f.functionOffset, true);
            }
            if (f.fileMapOffset != 0) {
                s.putKeyValue("file_map_offset", f.fileMapOffset, true);
            }
            if (!f.buildId.isEmpty()) {
                s.putKeyValue("build_id", f.buildId, true);
            }
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Begin and end are hex while offset is a plain number; perms is three characters, so a
     * readable, executable, non-writable mapping gives "r-x".
     */
    private static void writeMemoryMappings(final @NonNull JalvibexJsonSerializer s, final @NonNull List<MemoryMapping> memMaps)
    {
        if (memMaps.isEmpty()) {
            return;
        }
        s.startArrayWithKey("memory_mappings", true);
        for (int i = 0; i < memMaps.size(); ++i) {
            final MemoryMapping m = memMaps.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("begin", formatHex(m.beginAddress));
            s.putKeyValue("end", formatHex(m.endAddress), true);
            s.putKeyValue("offset", m.offset, true);
            final char[] perms = new char[] {
                    m.read ? 'r' : '-',
                    m.write ? 'w' : '-',
                    m.execute ? 'x' : '-'
            };
            s.putKeyValue("perms", new String(perms), true);
            if (!m.mappingName.isEmpty()) {
                s.putKeyValue("name", m.mappingName, true);
            }
            if (!m.buildId.isEmpty()) {
                s.putKeyValue("build_id", m.buildId, true);
            }
            if (m.loadBias != 0) {
                s.putKeyValue("load_bias", formatHex(m.loadBias), true);
            }
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Each fd object always carries its number; empty path or owner and a zero tag are left out.
     */
    private static void writeOpenFds(final @NonNull JalvibexJsonSerializer s, final @NonNull List<FD> fds)
    {
        if (fds.isEmpty()) {
            return;
        }
        s.startArrayWithKey("open_fds", true);
        for (int i = 0; i < fds.size(); ++i) {
            final FD fd = fds.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("fd", fd.fd);
            if (!fd.path.isEmpty()) {
                s.putKeyValue("path", fd.path, true);
            }
            if (!fd.owner.isEmpty()) {
                s.putKeyValue("owner", fd.owner, true);
            }
            if (fd.tag != 0) {
                s.putKeyValue("tag", fd.tag, true);
            }
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Each buffer's "messages" array is written even when its log list is empty, giving
     * "messages": [] for that buffer.
     */
    private static void writeLogBuffers(final @NonNull JalvibexJsonSerializer s, final @NonNull List<LogBuffer> logBuffers)
    {
        if (logBuffers.isEmpty()) {
            return;
        }
        s.startArrayWithKey("log_buffers", true);
        for (int i = 0; i < logBuffers.size(); ++i) {
            final LogBuffer lb = logBuffers.get(i);
            if (i > 0) {
                s.putComma();
            }
            s.startObject();
            s.putKeyValue("name", lb.name);
            s.startArrayWithKey("messages", true);
            for (int j = 0; j < lb.logs.size(); ++j) {
                final LogMessage lm = lb.logs.get(j);
                if (j > 0) {
                    s.putComma();
                }
                s.startObject();
                s.putKeyValue("timestamp", lm.timestamp);
                s.putKeyValue("pid", lm.pid, true);
                s.putKeyValue("tid", lm.tid, true);
                s.putKeyValue("priority", lm.priority, true);
                s.putKeyValue("tag", lm.tag, true);
                s.putKeyValue("message", lm.message, true);
                s.endObject();
            }
            s.endArray();
            s.endObject();
        }
        s.endArray();
    }

    /**
     * Every Java platform must provide SHA-1, so a missing algorithm is treated as impossible and
     * surfaces as an AssertionError instead of a checked exception.
     */
    private static @NonNull MessageDigest newSha1()
    {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Not expected to happen.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the text after the last '/': "/a/b.so" gives "b.so", a name without '/' is returned
     * unchanged, and a trailing '/' gives an empty string.
     */
    private static @NonNull String basename(final @NonNull String path)
    {
        final int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Formats value as unsigned lowercase hex with no leading zeros: 26 gives "0x1a", 0 gives
     * "0x0", and -1 gives "0x" followed by sixteen 'f'.
     */
    public static @NonNull String formatHex(final long value)
    {
        if (value == 0) {
            return "0x0";
        }
        // "0x" + up to 16 hex digits.
        final char[] buf = new char[18];
        buf[0] = '0';
        buf[1] = 'x';
        int i = buf.length;

        long v = value;
        // Use unsigned shift so the loop terminates for negative two's-complement values.
        while (v != 0) {
            // Digits are filled from the end of the buffer backwards; for 26, buf[17] becomes 'a',
            // then buf[16] becomes '1', leaving i at 16.
            buf[--i] = HEX_CHARS[(int) (v & 0xF)];
            v >>>= 4;
        }

        // Move the digits right after the "0x" prefix.
        System.arraycopy(buf, i, buf, 2, buf.length - i);
        // Length is the prefix plus the digit count, so for 26 this is 2 + 2 = 4 characters.
        return new String(buf, 0, 2 + (buf.length - i));
    }

    /**
     * Encodes each byte as two lowercase hex characters, high nibble first, so a byte 0xA5 becomes
     * "a5" and the output is twice the input length.
     */
    private static @NonNull String hex(final @NonNull byte[] bytes)
    {
        final char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            final int b = bytes[i] & 0xFF;
            out[i * 2] = HEX_CHARS[b >>> 4];
            out[i * 2 + 1] = HEX_CHARS[b & 0xF];
        }
        return new String(out);
    }
}
