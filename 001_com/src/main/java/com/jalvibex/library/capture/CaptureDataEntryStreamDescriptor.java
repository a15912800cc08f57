/*
 * Describes and serializes the fixed-size header at the start of every capture data file. The
 * header is the magic bytes, then a version byte, a config bit-flag byte and a 36-byte type
 * identifier. Writers build a descriptor and call writeHeader() when opening a file. Readers
 * rebuild a descriptor with readFromFile() or readFromStream(), both of which reject data without
 * the magic prefix. The read paths share one per-thread buffer and parse it before returning.
 */
package com.jalvibex.library.capture;

import android.os.Build;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Describes the data format used for storing capture data entries
 */
final class CaptureDataEntryStreamDescriptor  {
    /**
     * Descriptor with default settings and an empty type identifier
     */
    public static final CaptureDataEntryStreamDescriptor EMPTY = new CaptureDataEntryStreamDescriptor(0, false, false, false, "");

    //region Static data

    private static final byte[] magic;

    /**
     * Equals magic.length + 1 version byte + 1 config byte + 36 identifier bytes, which matches
     * what writeHeader emits.
     */
    private static final int headerSize;

    /**
     * A reusable per-thread buffer, so concurrent readers never share bytes. The String built in
     * parseHeader copies out of it, so later reads cannot change an existing descriptor.
     */
    private static final ThreadLocal<byte[]> headerBuffer = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[headerSize];
        }
    };

    //endregion Static data

    public final byte version;
    /**
     * Bit 0 means compressed, bit 1 means encrypted and bit 2 means non-binary. For example, a
     * non-binary compressed descriptor gives 1 | 4 = 5, and createBinary gives 0.
     */
    public final byte config;
    public final String typeIdentifier;
    /**
     * Set only by readFromFile. It stays null for descriptors that were constructed or read from a
     * stream.
     */
    public String filePath;

    //region Constructors

    public CaptureDataEntryStreamDescriptor(int version, boolean isBinary, boolean isCompressed, boolean isEncrypted, String typeIdentifier) {
        // Values above 127 wrap when cast, so 200 is stored as -56.
        this.version = (byte) version;
        this.config = (byte)
                ((isCompressed ? 1 : 0) |
                 (isEncrypted ? 1 << 1 : 0) |
                 (!isBinary ? 1 << 2 : 0));

        this.typeIdentifier = typeIdentifier;
    }

    private CaptureDataEntryStreamDescriptor(byte version, byte config, String typeIdentifier) {
        this.version = version;
        this.config = config;
        this.typeIdentifier = typeIdentifier;
    }

    static CaptureDataEntryStreamDescriptor createBinary(int version, String typeIdentifier) {
        return new CaptureDataEntryStreamDescriptor(version, true, false, false, typeIdentifier);
    }

    static {
        magic = new byte[] { 0x42, 0x47, 0x53, 0x44, 0x54 }; // BGSDT
        headerSize = magic.length + 38;
    }

    // Static methods
    //region

    static CaptureDataEntryStreamDescriptor readFromFile(String filePath) {
        // Reads exactly headerSize bytes. A file shorter than that ends with EOFException and
        // gives null without logging. Other I/O errors are logged and give null, and a wrong magic
        // prefix also gives null.
        byte[] headerBytes = headerBuffer.get();

        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            file.readFully(headerBytes, 0, headerSize);
        } catch (EOFException ignored) {
            return null;
        } catch (IOException ex) {
            JalvibexLogger.e("CaptureDataEntryStreamDescriptor", "Failed to read header", ex);
            return null;
        }

        CaptureDataEntryStreamDescriptor descriptor = parseHeader(headerBytes);

        if (descriptor != null) {
            descriptor.filePath = filePath;
        }

        return descriptor;
    }

    /**
     * Loops because read may return fewer bytes than requested. On return the header has been
     * consumed, so the stream is positioned at the first entry. End of stream before a full header
     * gives null.
     */
    static CaptureDataEntryStreamDescriptor readFromStream(InputStream inputStream) throws IOException {
        byte[] headerBytes = headerBuffer.get();
        // Read header from stream
        for (int count = 0; count < headerSize; ) {
            int bytesRead = inputStream.read(headerBytes, count, headerSize - count);

            if (bytesRead < 0) {
                return null;
            }

            count += bytesRead;
        }

        return parseHeader(headerBytes);
    }

    /**
     * Also consumes up to headerSize bytes, but only checks the length, not the magic prefix.
     */
    static boolean hasFullHeader(InputStream inputStream) throws IOException {
        byte[] headerBytes = headerBuffer.get();
        // Read header from stream
        for (int count = 0; count < headerSize; ) {
            int bytesRead = inputStream.read(headerBytes, count, headerSize - count);

            if (bytesRead < 0) {
                return false;
            }

            count += bytesRead;
        }

        return true;
    }

    public static int getHeaderSize() {
        return headerSize;
    }

    //endregion

    // Instance methods
    //region

    void writeHeader(OutputStream outputStream) {
        // Each char is cut to its low byte. The identifier is truncated to 36 bytes or padded with
        // zeros, so "abc" writes 3 bytes followed by 33 zeros. I/O errors are rethrown unchecked,
        // and open() catches them as a Throwable.
        try {
            outputStream.write(magic);
            outputStream.write(this.version);
            outputStream.write(this.config);

            int typeIdentifierLen = Math.min(this.typeIdentifier.length(), 36);

            for (int count = 0; count < typeIdentifierLen; count++) {
                outputStream.write((byte) this.typeIdentifier.charAt(count));
            }

            for (int count = typeIdentifierLen; count < 36; count++) {
                outputStream.write((byte)0);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The bit tests mirror the flag layout built in the public constructor.
     */
    public boolean isCompressed() {
        return (this.config & 0x0001) != 0;
    }

    public boolean isEncrypted() {
        return (this.config & 0x0002) != 0;
    }

    public boolean isNonBinary() {
        return (this.config & 0x0004) != 0;
    }

    public boolean isBinary() {
        return (this.config & 0x0004) == 0;
    }

    public String getTypeIdentifier() {
        return this.typeIdentifier;
    }

    //endregion

    //region Implementation details

    private static CaptureDataEntryStreamDescriptor parseHeader(byte[] headerBytes) {
        if (headerBytes == null) {
            return null;
        }

        boolean correctMagic;

        // The range overload of Arrays.equals is used only from API level TIRAMISU onward. Older
        // levels compare the prefix byte by byte with the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            correctMagic = Arrays.equals(magic, 0, magic.length, headerBytes, 0, magic.length);
        } else {
            correctMagic = true;
            for (int i = 0; i < magic.length; ++i)
            {
                if (headerBytes[i] != magic[i]) {
                    correctMagic = false;
                    break;
                }
            }
        }

        if (!correctMagic) {
            return null;
        }

        byte version = headerBytes[magic.length];
        byte config = headerBytes[magic.length + 1];
        // Always decodes all 36 bytes, so zero padding becomes trailing NUL characters. For
        // example, an identifier written as "abc" reads back as "abc" followed by 33 '\0'
        // characters.
        String typeIdentifier = new String(headerBytes, magic.length + 2, 36, StandardCharsets.US_ASCII);

        return new CaptureDataEntryStreamDescriptor(version, config, typeIdentifier);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write "throw sneakyThrow(t)", which
        // satisfies the compiler's reachability checks even though the method never returns.
        throw (T) thrown;
    }

    //endregion Implementation details
}
