package com.jalvibex.library.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.google.protobuf.CodedOutputStream;
import com.jalvibex.library.ndk.tombstone.TombstoneConverter;
import com.jalvibex.library.ndk.tombstone.core.Tombstone;
import com.jalvibex.library.ndk.tombstone.wire.TombstoneDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationExitInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A tombstone record in debuggerd's protobuf format, handed out as the trace stream of a native-crash
 * exit record (where JalvibexDetectionCrashNdk reads it), decoded and turned into the crash JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class TombstoneRecordTest {

    static final int PID = 4242;

    /** Tombstone: arch ARM64, pid/tid, SIGSEGV at 0x10, an abort message, one thread with two frames. */
    static byte[] tombstoneRecord() throws IOException {
        byte[] frame1 = message(o -> {
            o.writeUInt64(1, 0x1234); o.writeUInt64(2, 0x7f001234L); o.writeString(4, "crash_here");
            o.writeUInt64(5, 8); o.writeString(6, "/data/app/lib/arm64/libgame.so");
        });
        byte[] frame2 = message(o -> {
            o.writeUInt64(1, 0x5678); o.writeUInt64(2, 0x7f005678L); o.writeString(4, "main_loop");
            o.writeUInt64(5, 16); o.writeString(6, "/data/app/lib/arm64/libgame.so");
        });
        byte[] thread = message(o -> {
            o.writeInt32(1, PID); o.writeString(2, "main");
            o.writeByteArray(4, frame1); o.writeByteArray(4, frame2);
        });
        byte[] threadEntry = message(o -> { o.writeUInt32(1, PID); o.writeByteArray(2, thread); });
        byte[] signal = message(o -> {
            o.writeInt32(1, 11); o.writeString(2, "SIGSEGV"); o.writeInt32(3, 1); o.writeString(4, "SEGV_MAPERR");
            o.writeBool(8, true); o.writeUInt64(9, 0x10);
        });
        return message(o -> {
            o.writeEnum(1, 1);
            o.writeUInt32(5, PID); o.writeUInt32(6, PID); o.writeUInt32(7, 10001);
            o.writeByteArray(10, signal);
            o.writeString(14, "native assertion failed");
            o.writeByteArray(16, threadEntry);
        });
    }

    @Test
    public void decodesRecordIntoCrashJson() throws Exception {
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).addApplicationExitInfo(nativeCrashExit(tombstoneRecord()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (InputStream in = activityManager.getHistoricalProcessExitReasons(null, 0, 0).get(0).getTraceInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                stream.write(buffer, 0, n);
            }
        }
        Tombstone tombstone = TombstoneDecoder.decode(stream.toByteArray());
        assertEquals(11, tombstone.signal.number);
        assertEquals(2, tombstone.threads.get(PID).backtrace.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TombstoneConverter.write(tombstone, 1000L, null, false, false, out);
        String json = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(json, json.contains("\"name\":\"SIGSEGV\""));
        assertTrue(json, json.contains("\"abort_message\":\"native assertion failed\""));
        assertTrue(json, json.contains("\"function\":\"crash_here\"") && json.contains("\"function\":\"main_loop\""));
        assertTrue(json, json.contains("\"crashing\":true"));
        assertTrue(json, json.contains("\"arch\":\"ARM64\""));
    }

    static ApplicationExitInfo nativeCrashExit(byte[] tombstone) {
        ApplicationExitInfo exit = Shadow.newInstanceOf(ApplicationExitInfo.class);
        exit.setPid(PID);
        exit.setReason(ApplicationExitInfo.REASON_CRASH_NATIVE);
        exit.setTimestamp(System.currentTimeMillis());
        ((ShadowApplicationExitInfo) Shadow.extract(exit)).setTraceInputStream(new ByteArrayInputStream(tombstone));
        return exit;
    }

    interface Body { void write(CodedOutputStream out) throws IOException; }

    static byte[] message(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        body.write(out);
        out.flush();
        return bytes.toByteArray();
    }
}
