/*
 * Collects file sources under a lock and writes them as entries of one ZIP file at a fixed output
 * path. addSource and addPath append in call order, and hasSource lets callers avoid repeating a
 * path or entry name. writeArchive streams each file through a shared 8 KB buffer and logs
 * per-file byte counts at debug level. I/O errors are rethrown unchanged without being declared.
 */
package com.jalvibex.library;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fluent builder for creating ZIP archives from file sources.
 * Thread-safe: source list is protected by a lock.
 */
public final class ZipArchiveBuilder
{
    private static final String TAG = "D3";

    private final transient Object lock = new Object();
    private final String outputPath;
    /**
     * Null until the first addSource. clearSources sets it back to null instead of emptying it,
     * and writeArchive treats null and empty alike.
     */
    private ArrayList<ZipSource> sources = null;

    public ZipArchiveBuilder(String outputPath)
    {
        this.outputPath = outputPath;
    }

    // ── Source management ────────────────────────────────────────────────

    /**
     * Clears the source list.
     */
    public void clearSources()
    {
        synchronized (lock)
        {
            sources = null;
        }
    }

    /**
     * Adds a source file to the archive.
     */
    public ZipArchiveBuilder addSource(ZipSource source)
    {
        synchronized (lock)
        {
            if (sources == null)
            {
                sources = new ArrayList<ZipSource>();
            }
            // Duplicates are not rejected here; hasSource is the check for that.
            sources.add(source);
        }
        return this;
    }

    /**
     * Whether a source already reads this file or writes this entry name.
     */
    public boolean hasSource(String path, String entryName)
    {
        synchronized (lock)
        {
            if (sources != null)
            {
                for (ZipSource source : sources)
                {
                    // Matches on either field, so a different file that targets an existing entry
                    // name also counts.
                    if (source.path.equals(path) || source.entryName.equals(entryName))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Convenience method — adds a path directly as a source.
     */
    public ZipArchiveBuilder addPath(String path)
    {
        return addSource(ZipSource.createSource(path));
    }

    // ── Write archive ────────────────────────────────────────────────────

    /**
     * Writes all registered sources into the ZIP archive at the configured output path.
     *
     * @param compressionLevel 0-9
     */
    public void writeArchive(int compressionLevel)
    {
        synchronized (lock)
        {
            // With no sources the method returns before opening the output, so no file is created
            // or truncated.
            if (sources == null || sources.isEmpty()) return;

            final byte[] readBuffer = new byte[8192];
            StringBuilder sizeLog = new StringBuilder();

            // Opening the FileOutputStream truncates any existing file at outputPath.
            try (FileOutputStream fileOut = new FileOutputStream(outputPath);
                 ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut)))
            {
                zipOut.setLevel(NumericUtils.clamp(compressionLevel, 0, 9));

                for (ZipSource src : sources)
                {
                    // Sources are written in insertion order. An exception from one stops the
                    // loop, and try-with-resources closes the partly written archive.
                    long bytesWritten = copySource(zipOut, src, readBuffer);
                    sizeLog.append(StringUtils.format2("Got {0} bytes from {1}",
                            String.valueOf(bytesWritten), src.path)).append(StringUtils.getLineSeparator());
                }
            }
            catch (Throwable t)
            {
                throw sneakyThrow(t);
            }
            finally
            {
                // The log is written in finally, so counts for sources already copied are still
                // reported when a later one fails.
                if (sizeLog.length() > 0)
                {
                    Logger.logDebug(TAG, "Size before compression. " + sizeLog);
                }
            }
        }
    }

    // ── Internal ─────────────────────────────────────────────────────────

    private int copySource(ZipOutputStream zipOut, ZipSource source, byte[] buffer)
    {
        // A source with an empty path adds no entry and reports 0 bytes.
        if (StringUtils.isNullOrEmpty(source.path)) return 0;

        try (FileInputStream fis = new FileInputStream(source.path);
             BufferedInputStream bis = new BufferedInputStream(fis, buffer.length))
        {
            // The entry is started only after the file has opened, so a missing file throws before
            // any entry is added.
            zipOut.putNextEntry(new ZipEntry(source.entryName));

            int totalBytes = 0;
            int bytesRead;
            while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
            {
                zipOut.write(buffer, 0, bytesRead);
                // Counts uncompressed bytes read from the file, which is the figure the debug log
                // reports.
                totalBytes += bytesRead;
            }

            return totalBytes;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Same unchecked-cast rethrow as in AsyncEventWriter: the throwable escapes without a
        // throws clause.
        throw (T) thrown;
    }

    // ── Inner type ───────────────────────────────────────────────────────

    /**
     * Immutable descriptor for a file to include in the ZIP archive.
     */
    public static final class ZipSource implements Serializable
    {
        /**
         * Path to the source file.
         */
        public final String path;

        /**
         * Entry name inside the ZIP archive.
         */
        public final String entryName;

        private ZipSource(String path, String entryName)
        {
            this.path = path;
            this.entryName = entryName;
        }

        public static ZipSource createSourceWithEntry(String path, String prefix, String entryName)
        {
            // Without an explicit entry name, the entry takes the name PathUtils.getName gives for
            // path.
            String resolvedName = StringUtils.isNullOrEmpty(entryName) ?
                    PathUtils.getName(path) : entryName;

            if (!StringUtils.isNullOrEmpty(prefix))
            {
                // A non-empty prefix is joined in front of the name through PathUtils.concat.
                resolvedName = PathUtils.concat(prefix, resolvedName);
            }
            // Falls back to the name derived from path if the steps above produced nothing.
            if (StringUtils.isNullOrEmpty(resolvedName))
            {
                resolvedName = PathUtils.getName(path);
            }

            return new ZipSource(path, resolvedName);
        }

        public static ZipSource createSource(String path)
        {
            // No prefix and no explicit name, so the entry is named by PathUtils.getName(path).
            return createSourceWithEntry(path, null, null);
        }
    }
}
