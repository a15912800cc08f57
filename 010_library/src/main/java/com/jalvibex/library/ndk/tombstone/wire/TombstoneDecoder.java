package com.jalvibex.library.ndk.tombstone.wire;

import androidx.annotation.NonNull;

import com.google.protobuf.CodedInputStream;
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

import java.io.IOException;
import java.util.Map;

/**
 * Reads a tombstone in the protobuf wire format of Android's debuggerd (tombstone.proto) with the
 * protobuf runtime's {@link CodedInputStream}. Unknown fields are skipped.
 */
public final class TombstoneDecoder
{
    private TombstoneDecoder()
    {
    }

    public static @NonNull Tombstone decode(final @NonNull byte[] bytes) throws IOException
    {
        final CodedInputStream in = CodedInputStream.newInstance(bytes);
        final Tombstone t = new Tombstone();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: t.arch = arch(in.readEnum()); break;
                case 24: t.guestArch = arch(in.readEnum()); break;
                case 2: t.buildFingerprint = in.readString(); break;
                case 3: t.revision = in.readString(); break;
                case 4: t.timestamp = in.readString(); break;
                case 5: t.pid = in.readUInt32(); break;
                case 6: t.tid = in.readUInt32(); break;
                case 7: t.uid = in.readUInt32(); break;
                case 8: t.selinuxLabel = in.readString(); break;
                case 9: t.commandLine.add(in.readString()); break;
                case 20: t.processUptime = in.readUInt32(); break;
                case 10: t.signal = signal(sub(in)); break;
                case 14: t.abortMessage = in.readString(); break;
                case 21: t.crashDetails.add(crashDetail(sub(in))); break;
                case 15: t.causes.add(cause(sub(in))); break;
                case 16: threadEntry(sub(in), t.threads); break;
                case 25: threadEntry(sub(in), t.guestThreads); break;
                case 17: t.memoryMappings.add(memoryMapping(sub(in))); break;
                case 18: t.logBuffers.add(logBuffer(sub(in))); break;
                case 19: t.openFds.add(fd(sub(in))); break;
                case 22: t.pageSize = in.readUInt32(); break;
                case 23: t.hasBeen16kbMode = in.readBool(); break;
                default: in.skipField(tag); break;
            }
        }
        return t;
    }

    private static CodedInputStream sub(final CodedInputStream in) throws IOException
    {
        return CodedInputStream.newInstance(in.readByteArray());
    }

    private static Tombstone.Architecture arch(final int value)
    {
        final Tombstone.Architecture[] all = Tombstone.Architecture.values();
        return value >= 0 && value < all.length ? all[value] : Tombstone.Architecture.NONE;
    }

    private static Signal signal(final CodedInputStream in) throws IOException
    {
        final Signal s = new Signal();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: s.number = in.readInt32(); break;
                case 2: s.name = in.readString(); break;
                case 3: s.code = in.readInt32(); break;
                case 4: s.codeName = in.readString(); break;
                case 5: s.hasSender = in.readBool(); break;
                case 6: s.senderUid = in.readInt32(); break;
                case 7: s.senderPid = in.readInt32(); break;
                case 8: s.hasFaultAddress = in.readBool(); break;
                case 9: s.faultAddress = in.readUInt64(); break;
                default: in.skipField(tag); break;
            }
        }
        return s;
    }

    private static CrashDetail crashDetail(final CodedInputStream in) throws IOException
    {
        final CrashDetail d = new CrashDetail();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: d.name = in.readByteArray(); break;
                case 2: d.data = in.readByteArray(); break;
                default: in.skipField(tag); break;
            }
        }
        return d;
    }

    private static Cause cause(final CodedInputStream in) throws IOException
    {
        final Cause c = new Cause();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: c.humanReadable = in.readString(); break;
                case 2: c.memoryError = memoryError(sub(in)); break;
                default: in.skipField(tag); break;
            }
        }
        return c;
    }

    private static MemoryError memoryError(final CodedInputStream in) throws IOException
    {
        final MemoryError e = new MemoryError();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: e.tool = MemoryError.Tool.values()[Math.min(in.readEnum(), MemoryError.Tool.values().length - 1)]; break;
                case 2: e.type = MemoryError.Type.values()[Math.min(in.readEnum(), MemoryError.Type.values().length - 1)]; break;
                case 3: e.heap = heapObject(sub(in)); break;
                default: in.skipField(tag); break;
            }
        }
        return e;
    }

    private static HeapObject heapObject(final CodedInputStream in) throws IOException
    {
        final HeapObject h = new HeapObject();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: h.address = in.readUInt64(); break;
                case 2: h.size = in.readUInt64(); break;
                case 3: h.allocationTid = in.readUInt64(); break;
                case 4: h.allocationBacktrace.add(frame(sub(in))); break;
                case 5: h.deallocationTid = in.readUInt64(); break;
                case 6: h.deallocationBacktrace.add(frame(sub(in))); break;
                default: in.skipField(tag); break;
            }
        }
        return h;
    }

    /** A map&lt;uint32, Thread&gt; entry: key 1, value 2. */
    private static void threadEntry(final CodedInputStream in, final Map<Integer, TombstoneThread> into) throws IOException
    {
        int key = 0;
        TombstoneThread thread = new TombstoneThread();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: key = in.readUInt32(); break;
                case 2: thread = thread(sub(in)); break;
                default: in.skipField(tag); break;
            }
        }
        into.put(key, thread);
    }

    private static TombstoneThread thread(final CodedInputStream in) throws IOException
    {
        final TombstoneThread t = new TombstoneThread();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: t.id = in.readInt32(); break;
                case 2: t.name = in.readString(); break;
                case 3: t.registers.add(register(sub(in))); break;
                case 4: t.backtrace.add(frame(sub(in))); break;
                case 6: t.taggedAddrCtrl = in.readInt64(); break;
                case 8: t.pacEnabledKeys = in.readInt64(); break;
                default: in.skipField(tag); break;
            }
        }
        return t;
    }

    private static Register register(final CodedInputStream in) throws IOException
    {
        final Register r = new Register();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: r.name = in.readString(); break;
                case 2: r.value = in.readUInt64(); break;
                default: in.skipField(tag); break;
            }
        }
        return r;
    }

    private static BacktraceFrame frame(final CodedInputStream in) throws IOException
    {
        final BacktraceFrame f = new BacktraceFrame();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: f.relPc = in.readUInt64(); break;
                case 2: f.pc = in.readUInt64(); break;
                case 3: f.sp = in.readUInt64(); break;
                case 4: f.functionName = in.readString(); break;
                case 5: f.functionOffset = in.readUInt64(); break;
                case 6: f.fileName = in.readString(); break;
                case 7: f.fileMapOffset = in.readUInt64(); break;
                case 8: f.buildId = in.readString(); break;
                default: in.skipField(tag); break;
            }
        }
        return f;
    }

    private static MemoryMapping memoryMapping(final CodedInputStream in) throws IOException
    {
        final MemoryMapping m = new MemoryMapping();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: m.beginAddress = in.readUInt64(); break;
                case 2: m.endAddress = in.readUInt64(); break;
                case 3: m.offset = in.readUInt64(); break;
                case 4: m.read = in.readBool(); break;
                case 5: m.write = in.readBool(); break;
                case 6: m.execute = in.readBool(); break;
                case 7: m.mappingName = in.readString(); break;
                case 8: m.buildId = in.readString(); break;
                case 9: m.loadBias = in.readUInt64(); break;
                default: in.skipField(tag); break;
            }
        }
        return m;
    }

    private static FD fd(final CodedInputStream in) throws IOException
    {
        final FD fd = new FD();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: fd.fd = in.readInt32(); break;
                case 2: fd.path = in.readString(); break;
                case 3: fd.owner = in.readString(); break;
                case 4: fd.tag = in.readUInt64(); break;
                default: in.skipField(tag); break;
            }
        }
        return fd;
    }

    private static LogBuffer logBuffer(final CodedInputStream in) throws IOException
    {
        final LogBuffer b = new LogBuffer();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: b.name = in.readString(); break;
                case 2: b.logs.add(logMessage(sub(in))); break;
                default: in.skipField(tag); break;
            }
        }
        return b;
    }

    private static LogMessage logMessage(final CodedInputStream in) throws IOException
    {
        final LogMessage m = new LogMessage();
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: m.timestamp = in.readString(); break;
                case 2: m.pid = in.readUInt32(); break;
                case 3: m.tid = in.readUInt32(); break;
                case 4: m.priority = in.readUInt32(); break;
                case 5: m.tag = in.readString(); break;
                case 6: m.message = in.readString(); break;
                default: in.skipField(tag); break;
            }
        }
        return m;
    }
}
