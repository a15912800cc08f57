package com.jalvibex.library.shared.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.types.io.StringBuilderWriter;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class IOUtils
{
    /** Represents end of file/stream. */
    public static final int EOF = -1;

    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * Flush and close are tried separately, so close still runs when flush fails. Both
     * IOExceptions are dropped.
     */
    public static void flushAndCloseSilently(Writer writer)
    {
        if (writer == null)
        {
            return;
        }

        try
        {
            writer.flush();
        }
        catch (IOException ignored)
        {

        }

        try
        {
            writer.close();
        }
        catch (IOException ignored)
        {

        }
    }

    /**
     * Only IOException is swallowed; unchecked exceptions from close still propagate.
     */
    public static void closeSilently(@Nullable Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }

        try
        {
            closeable.close();
        }
        catch (IOException ioe)
        {

        }
    }

    /**
     * Close an object that implements {@link AutoCloseable} and its {@link AutoCloseable#close()}
     * method throws an {@link Exception}.
     *
     * @param autoCloseable an object to close
     */
    public static void closeSilently(@Nullable AutoCloseable autoCloseable)
    {
        if (autoCloseable == null)
        {
            return;
        }

        try
        {
            autoCloseable.close();
        }
        catch (Exception ignore)
        {
            // ignore
        }
    }

    /**
     * Each entry is closed even when an earlier one fails, and null entries are skipped.
     */
    public static void closeSilently(@Nullable Closeable... closeables)
    {
        if (closeables == null)
            return;

        for (Closeable closeable : closeables)
        {
            closeSilently(closeable);
        }
    }

    /**
     * Returns null on IOException. A null connection throws NullPointerException.
     */
    public static InputStream getInputStreamSilently(HttpURLConnection connection)
    {
        try
        {
            return connection.getInputStream();
        }
        catch (IOException ignored)
        {

        }
        return null;
    }

    public static String fromInputStreamToString(@NonNull InputStream inputStream) throws IOException
    {
        BufferedReader in = null;
        try
        {
            int numberCharsRead;
            char[] cbuf = new char[8096];
            in = new BufferedReader(new InputStreamReader(inputStream, utf8Charset));
            // available() is only a capacity hint. The loop still reads until the reader signals
            // end of stream.
            StringBuilder sb = new StringBuilder(inputStream.available());
            while ((numberCharsRead = in.read(cbuf)) > 0)
            {
                sb.append(cbuf, 0, numberCharsRead);
            }

            return sb.toString();
        }
        finally
        {
            // Closing the reader also closes the caller's input stream, on success and on failure.
            closeSilently(in);
        }
    }

    /**
     * Writes a string to output stream using UTF-8 charset
     *
     * @param outputStream output stream to write to
     * @param string string to be written
     * @param isCloseStream close stream in case {@code true}
     * @throws IOException in case of errors
     */
    public static void writeToOutputStream(@NonNull OutputStream outputStream, @NonNull String string,
                                           boolean isCloseStream) throws IOException
    {
        try
        {
            outputStream.write(string.getBytes(utf8Charset));
        }
        finally
        {
            // The stream is closed even when the write throws, and the write exception still
            // reaches the caller.
            if (isCloseStream)
            {
                closeSilently(outputStream);
            }
        }
    }

    public static String fromExceptionToString(Throwable exception)
    {
        if (exception == null)
        {
            return null;
        }

        StringBuilderWriter sw = new StringBuilderWriter();
        PrintWriter pw = new PrintWriter(sw);

        try
        {
            exception.printStackTrace(pw);
        }
        finally
        {
            // Flush and close failures are ignored, so whatever trace text was written is still
            // returned.
            try
            {
                pw.flush();
                pw.close();
            }
            catch (Exception ignore)
            {

            }
        }

        return sw.toString();
    }

    public static int copy(String inputFilePath, OutputStream output) throws IOException
    {
        long result;

        // The file stream is closed before the size check.
        try (FileInputStream inputFileStream = new FileInputStream(inputFilePath))
        {
            result = copyLarge(inputFileStream, output);
        }

        // Copies longer than Integer.MAX_VALUE bytes return -1, but all bytes have already been
        // written.
        if (result > Integer.MAX_VALUE)
        {
            return -1;
        }

        return (int) result;
    }

    public static int copy(final InputStream input, final OutputStream output) throws IOException
    {
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE)
        {
            return -1;
        }

        return (int) count;
    }

    /**
     * bufferSize must be positive. A new buffer is allocated on every call.
     */
    public static long copy(final InputStream input, final OutputStream output, final int bufferSize) throws IOException {
        return copyLarge(input, output, new byte[bufferSize]);
    }

    public static long copyLarge(final InputStream input, final OutputStream output) throws IOException
    {
        // Copies through a 4096-byte buffer.
        return copy(input, output, 1024 * 4);
    }

    public static long copyLarge(final InputStream input, final OutputStream output, final byte[] buffer) throws IOException
    {
        long count = 0;
        int n;
        // Reads until EOF; a read of 0 bytes does not end the loop. Neither stream is closed here.
        while (EOF != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    public static long copyLarge(@NonNull final Reader input, @NonNull final Writer output, @NonNull final char[] buffer) throws IOException {
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static long copyLarge(@NonNull final Reader input, @NonNull final Writer output) throws IOException {
        char[] buffer = new char[1024 * 4];
        return copyLarge(input, output, buffer);
    }

    public static int copy(@NonNull final Reader input, @NonNull final Writer output) throws IOException {
        final long count = copyLarge(input, output);
        // Same overflow rule as the byte copy: more than Integer.MAX_VALUE chars gives -1 after
        // everything is written.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copy bytes from an {@code InputStream} to chars on a
     * {@code Writer} using the specified character encoding.
     * <p>
     * This method buffers the input internally, so there is no need to use a
     * {@code BufferedInputStream}.
     *
     * @param input          the {@code InputStream} to read from
     * @param output          the {@code Writer} to write to
     * @param encoding the encoding to use, null means platform default
     * @throws IOException              if an I/O error occurs
     */
    public static void copy(@NonNull final InputStream input, @NonNull final Writer output, @Nullable Charset encoding) throws IOException {
        if (encoding == null) {
            encoding = Charset.defaultCharset();
        }
        // The reader is not closed, so the input stream stays open for the caller.
        final InputStreamReader reader = new InputStreamReader(input, encoding);
        copy(reader, output);
    }

    public static String toString(final InputStream input, final Charset encoding)
            throws IOException {
        final StringBuilderWriter sw = new StringBuilderWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }

    /**
     * Writes the bitmap content into the stream using the maximum quality (100).
     *
     * @param bitmap Bitmap to write its content into the stream.
     * @param stream Stream to write the image into.
     */
    public static void writeBitmapToStream(@NonNull Bitmap bitmap, @NonNull OutputStream stream)
    {
        writeBitmapToStream(bitmap, stream, 100);
    }

    /**
     * Writes the bitmap content into the stream using the given quality.
     *
     * @param bitmap Bitmap to write its content into the stream.
     * @param stream Stream to write the image into.
     * @param quality quality of the image.
     */
    public static void writeBitmapToStream(@NonNull Bitmap bitmap, @NonNull OutputStream stream, int quality)
    {
        // Keeps quality within 1 to 100, e.g. 0 becomes 1 and 150 becomes 100.
        quality = NumberUtils.clamp(quality, 1, 100);
        try
        {
            Objects.requireNonNull(bitmap);
            // On Android R and later the explicit lossy WebP format is used; older versions only
            // have the plain WEBP constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, quality, stream);
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.WEBP, quality, stream);
            }
        }
        catch (Throwable t)
        {
            // Every failure, including a null bitmap, is only logged. The caller gets no error and
            // the compress result is ignored.
            JalvibexLogger.e("", "Failed to write bitmap to stream", t);
        }
    }

    /**
     * Writes the bitmap content into the given file using the maximum quality (100).
     *
     * @param bitmap Bitmap to write its content into the file.
     * @param path File to write the image into.
     */
    public static void writeBitmapToFile(@NonNull Bitmap bitmap, @NonNull File path)
    {
        writeBitmapToFile(bitmap, path, 100);
    }

    /**
     * Writes the bitmap content into the given file using the maximum quality (100).
     *
     * @param bitmap Bitmap to write its content into the file.
     * @param path File to write the image into.
     */
    public static void writeBitmapToFile(@NonNull Bitmap bitmap, @NonNull String path)
    {
        writeBitmapToFile(bitmap, new File(path), 100);
    }

    /**
     * Writes the bitmap content into the given file using the given quality.
     *
     * @param bitmap Bitmap to write its content into the file.
     * @param path File to write the image into.
     * @param quality quality of the image.
     */
    public static void writeBitmapToFile(@NonNull Bitmap bitmap, @NonNull File path, int quality)
    {
        // The file is closed by try-with-resources. Failing to open or write it is logged and not
        // thrown.
        try (FileOutputStream stream = new FileOutputStream(path))
        {
            writeBitmapToStream(bitmap, stream, quality);
        }
        catch (Throwable t)
        {
            JalvibexLogger.e("", "Failed to write bitmap to file", t);
        }
    }

    /**
     * Reads bitmap content from the given stream.
     *
     * @param stream Stream to read the image from.
     * @return {@link Bitmap} or {@code null} in case, there was an error.
     */
    @Nullable
    public static Bitmap readBitmapFromStream(@NonNull InputStream stream)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes mutable bitmaps so they can be drawn into later, e.g. by
            // applyPrivacyScaleInPlace, which skips immutable ones.
            options.inMutable = true;
            // Returns null, without throwing, when the data cannot be decoded.
            return BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Throwable t)
        {
            JalvibexLogger.e("", "Failed to read bitmap from stream", t);
        }

        return null;
    }

    /**
     * Read the image from bytes.
     *
     * @param bitmapBytes bytes to read image from.
     * @return the {@link Bitmap} or {@code null} in case bitmap failed to be decoded
     */
    @Nullable
    public static Bitmap readBitmapFromStream(@NonNull byte[] bitmapBytes)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        }
        catch (Throwable t)
        {
            JalvibexLogger.e("", "Failed to read bitmap from stream", t);
        }

        return null;
    }

    /**
     * Reads bitmap content from the given file.
     *
     * @param path File to read the image from.
     * @return {@link Bitmap} or {@code null} in case, there was an error.
     */
    @Nullable
    public static Bitmap readBitmapFromFile(@NonNull File path)
    {
        // The stream is closed after decoding. Open or decode errors are logged and give null.
        try (InputStream stream = FileUtils.openInputStream(path))
        {
            return readBitmapFromStream(stream);
        }
        catch (Throwable t)
        {
            JalvibexLogger.e("", "Failed to read bitmap from file", t);
        }

        return null;
    }

    /**
     * Reads bitmap content from the given file.
     *
     * @param path File to read the image from.
     * @return {@link Bitmap} or {@code null} in case, there was an error.
     */
    @Nullable
    public static Bitmap readBitmapFromFile(@NonNull String path)
    {
        try (InputStream stream = FileUtils.openInputStream(new File(path)))
        {
            return readBitmapFromStream(stream);
        }
        catch (Throwable t)
        {
            JalvibexLogger.e("", "Failed to read bitmap from file", t);
        }

        return null;
    }
}
