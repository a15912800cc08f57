package com.jalvibex.library.adapters;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.DefaultSpans;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanStatus;
import com.jalvibex.library.shared.util.FileStorageClassifier;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tracing wrapper for {@link FileOutputStream}. The wrapper opens a span via
 * {@link SpanProvider} at construction time and finishes it on {@link #close()} with
 * the cumulative number of bytes written accumulated across {@link #write(int)},
 * {@link #write(byte[])} and {@link #write(byte[], int, int)} calls.
 *
 * <h2>Span lifecycle</h2>
 * <ul>
 *   <li>{@code SpanProvider.onFileWriteStarted(path)} is called exactly once from
 *       the constructor.</li>
 *   <li>{@link #close()} sets {@code file.bytes}, {@code file.path},
 *       {@code file.name} and {@code file.storage} attributes (only non-null
 *       values), then calls {@code Span.finish(SpanStatus.OK)}.</li>
 * </ul>
 */
@Keep
public class JalvibexFileOutputStream extends FileOutputStream {

    /**
     * Provider abstraction for span creation.
     * Install via {@link #setSpanProvider(SpanProvider)}.
     */
    public interface SpanProvider {
        /**
         * Called once from the constructor. Return {@code null} (or a no-op span) to
         * disable tracing.
         *
         * @param filePath path of the file being written (may be {@code null} for
         *                 FD-based streams)
         * @return the span to track this write operation, or {@code null} for no-op
         */
        @Nullable
        Span onFileWriteStarted(@Nullable String filePath);
    }

    /**
     * Read once per stream in createSpan. Changing the provider only affects streams opened
     * afterwards.
     */
    private static volatile SpanProvider spanProvider = null;

    public static void setSpanProvider(@Nullable SpanProvider provider) {
        spanProvider = provider;
    }

    private final String filePath;
    private final Span span;
    private long bytesWritten;

    public JalvibexFileOutputStream(@NonNull String name) throws FileNotFoundException {
        super(name);
        this.filePath = name;
        this.span = createSpan();
    }

    public JalvibexFileOutputStream(@NonNull String name, boolean append) throws FileNotFoundException {
        // In append mode file.bytes counts only bytes written through this stream, not the file
        // size.
        super(name, append);
        this.filePath = name;
        this.span = createSpan();
    }

    public JalvibexFileOutputStream(@NonNull File file) throws FileNotFoundException {
        super(file);
        this.filePath = file.getPath();
        this.span = createSpan();
    }

    public JalvibexFileOutputStream(@NonNull File file, boolean append) throws FileNotFoundException {
        super(file, append);
        this.filePath = file.getPath();
        this.span = createSpan();
    }

    public JalvibexFileOutputStream(@NonNull FileDescriptor fdObj) {
        super(fdObj);
        // Descriptor streams have no path. finishSpan then sets only file.bytes.
        this.filePath = null;
        this.span = createSpan();
    }

    @NonNull
    private Span createSpan() {
        try {
            SpanProvider provider = spanProvider;
            if (provider == null) {
                return DefaultSpans.NO_OP;
            }
            Span created = provider.onFileWriteStarted(filePath);
            return created != null ? created : DefaultSpans.NO_OP;
        } catch (Throwable t) {
            // Provider failures fall back to NO_OP, so tracing can never make the constructor
            // throw.
            return DefaultSpans.NO_OP;
        }
    }

    private void finishSpan() {
        // Makes repeated close() calls finish the span only once.
        if (span.isFinished()) {
            return;
        }
        span.setAttribute("file.bytes", bytesWritten);
        if (filePath != null) {
            span.setAttribute("file.path", filePath);
            span.setAttribute("file.storage", FileStorageClassifier.classify(filePath));
            int lastSlash = filePath.lastIndexOf('/');
            // Example: "/tmp/out.log" gives lastSlash 4 and name "out.log". A path ending in '/'
            // gets no file.name.
            if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
                span.setAttribute("file.name", filePath.substring(lastSlash + 1));
            }
        }
        span.finish(SpanStatus.OK);
    }

    @Override
    public void write(int b) throws IOException {
        // Counted once in write(byte[], int, int). A write that throws adds nothing.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(@NonNull byte[] b) throws IOException {
        // Counted once in write(byte[], int, int), with the full array length.
        write(b, 0, b.length);
    }

    @Override
    public void write(@NonNull byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Adds len, not b.length. write(b, 2, 10) on a 64-byte array adds 10.
        bytesWritten += len;
    }

    @Override
    public void close() throws IOException {
        try {
            // The span is finished before the stream closes, and always with OK status. Tracing
            // errors are swallowed so super.close() always runs.
            finishSpan();
        } catch (Throwable ignored) {}
        super.close();
    }
}
