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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Tracing wrapper for {@link FileInputStream}. The wrapper opens a span via
 * {@link SpanProvider} at construction time and finishes it on {@link #close()} with
 * the cumulative number of bytes read accumulated across {@link #read()} and
 * {@link #read(byte[])} / {@link #read(byte[], int, int)} calls.
 *
 * <h2>Span lifecycle</h2>
 * <ul>
 *   <li>{@code SpanProvider.onFileReadStarted(path)} is called exactly once from
 *       the constructor.</li>
 *   <li>{@link #close()} sets {@code file.bytes}, {@code file.path},
 *       {@code file.name} and {@code file.storage} attributes (only non-null
 *       values), then calls {@code Span.finish(SpanStatus.OK)}.</li>
 * </ul>
 */
@Keep
public class JalvibexFileInputStream extends FileInputStream {

    /**
     * Provider abstraction for span creation.
     * Install via {@link #setSpanProvider(SpanProvider)}.
     */
    public interface SpanProvider {
        /**
         * Called once from the constructor. Return {@code null} (or a no-op span) to
         * disable tracing.
         *
         * @param filePath path of the file being read (may be {@code null} for
         *                 FD-based streams)
         * @return the span to track this read operation, or {@code null} for no-op
         */
        @Nullable
        Span onFileReadStarted(@Nullable String filePath);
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
    private long bytesRead;

    public JalvibexFileInputStream(@NonNull String name) throws FileNotFoundException {
        // super runs first. A failed open throws FileNotFoundException before any span is created.
        super(name);
        this.filePath = name;
        this.span = createSpan();
    }

    public JalvibexFileInputStream(@NonNull File file) throws FileNotFoundException {
        super(file);
        this.filePath = file.getPath();
        this.span = createSpan();
    }

    public JalvibexFileInputStream(@NonNull FileDescriptor fdObj) {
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
            Span created = provider.onFileReadStarted(filePath);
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
        span.setAttribute("file.bytes", bytesRead);
        if (filePath != null) {
            span.setAttribute("file.path", filePath);
            span.setAttribute("file.storage", FileStorageClassifier.classify(filePath));
            int lastSlash = filePath.lastIndexOf('/');
            // Example: "/data/a.txt" gives lastSlash 5 and name "a.txt". "a.txt" (no slash) and
            // "dir/" (trailing slash) get no file.name.
            if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
                span.setAttribute("file.name", filePath.substring(lastSlash + 1));
            }
        }
        span.finish(SpanStatus.OK);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Counted once in read(byte[], int, int). The -1 at end of stream is not counted.
        int result = read(one, 0, 1);
        return result > 0 ? one[0] & 0xff : -1;
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        // Counted once in read(byte[], int, int). Results of 0 or -1 add nothing.
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0) {
            bytesRead += count;
        }
        return count;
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
