/*
 * Quiet close helpers, byte and character copy loops that keep a running count, stack-trace
 * capture as text, and WebP encoding of a Bitmap to a stream or file. The copy methods read until
 * end of stream and close neither side. The character copies pass any failure to rethrow, which
 * throws it without a checked declaration.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public abstract class StreamUtils {
  public static void closeWriterQuietly(Writer writer) {
    if (writer == null) return;
    // Flush and close each get their own try, so a failed flush still lets close run, and pending
    // output is attempted first.
    try {
      writer.flush();
    } catch (IOException e) {
      // do nothing
    }

    try {
      writer.close();
    } catch (IOException e) {
      // do nothing
    }
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) return;

    try {
      closeable.close();
    } catch (IOException e) {
      // do nothing
    }
  }

  public static void closeAutoQuietly(AutoCloseable closeable) {
    if (closeable == null) return;

    try {
      closeable.close();
    } catch (Exception e) {
      // do nothing
    }
  }

  public static void closeAll(Closeable... closeables) {
    if (closeables == null) return;

    for (Closeable closeable : closeables) {
      closeQuietly(closeable);
    }
  }

  public static String stackTraceToString(Throwable throwable) {
    if (throwable == null) return null;

    BufferedStringWriter sw = new BufferedStringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The PrintWriter is flushed and closed in finally so the whole trace reaches the writer
    // before toString reads it.
    try {
      throwable.printStackTrace(pw);
    } finally {
      try {
        pw.flush();
        pw.close();
      } catch (Exception ignore) {
      }
    }

    return sw.toString();
  }

  public static int copyStreamToInt(InputStream in, OutputStream out) throws IOException {
    long count = copyStream(in, out);

    // Totals past Integer.MAX_VALUE, such as a 3 GB copy, return -1 instead of a wrapped negative
    // value; the copy itself has still completed.
    if (count > Integer.MAX_VALUE) {
      return -1;
    }
    return (int) count;
  }

  public static long copyWithBufferSize(InputStream inputStream, OutputStream outputStream, int size) throws IOException {
    byte[] buffer = new byte[size];
    return copyWithBuffer(inputStream, outputStream, buffer);
  }

  public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
    return copyWithBufferSize(inputStream, outputStream, 4096);
  }

  public static long copyWithBuffer(InputStream inputStream, OutputStream outputStream, byte[] buffer) throws IOException {
    long total = 0;

    int n;
    // read returns the byte count or -1 at end; only those n bytes are written, so a short final
    // read of 100 out of 4096 copies just 100.
    while ((n = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, n);
      total += n;
    }

    return total;
  }

  public static long copyChars(Reader input, Writer output, char[] buffer) {
    long count = 0;
    int n;
    try {
      while (-1 != (n = input.read(buffer))) {
        output.write(buffer, 0, n);
        count += n;
      }
    } catch (Throwable thrown) {
      // Any Throwable, IOException included, escapes unchanged without a throws clause; the return
      // below is reached only on success.
      rethrow(thrown);
    }

    return count;
  }

  public static long copyCharsDefault(Reader input, Writer output) {
    final char[] buffer = new char[4096];
    return copyChars(input, output, buffer);
  }

  public static int copyCharsToInt(Reader input, Writer output) {
    long count = copyCharsDefault(input, output);

    if (count > Integer.MAX_VALUE) {
      return -1;
    }

    return (int) count;
  }

  public static void copyToWriter(InputStream inputStream, Writer targetWriter, Charset fromCharset) {
    // A null charset falls back to the platform default; the character count from the copy is
    // discarded.
    if (fromCharset == null) {
      fromCharset = Charset.defaultCharset();
    }
    copyCharsToInt(new InputStreamReader(inputStream, fromCharset), targetWriter);
  }

  public static String readToString(InputStream inputStream, Charset fromCharset) {
    BufferedStringWriter output = new BufferedStringWriter();
    copyToWriter(inputStream, output, fromCharset);
    return output.toString();
  }

  public static void writeWebp(Bitmap bitmap, OutputStream stream) {
    // Closing the BufferedOutputStream also closes the caller's stream. API 30 (R) and later use
    // WEBP_LOSSY, older releases WEBP, both at quality 60.
    try (OutputStream buffered = new BufferedOutputStream(stream)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 60, buffered);
      } else {
        bitmap.compress(Bitmap.CompressFormat.WEBP, 60, buffered);
      }
    } catch (IOException ex) {
      Logger.logError("", "Failed to write bitmap to stream", ex);
    }
  }

  public static void writeWebpToFile(Bitmap bitmap, File file) {
    try (FileOutputStream stream = new FileOutputStream(file)) {
      writeWebp(bitmap, stream);
    } catch (Throwable ex) {
      Logger.logError("", "Failed to write bitmap to file", ex);
    }
  }

  // Throws any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so no checked declaration is required;
    // the unchecked cast does nothing at run time and the original throwable is thrown as is.
    throw (T) thrown;
  }
}
