/*
 * Rebuilds a capture session from part folders on disk: each subfolder is named by its part number
 * and holds a meta file that is parsed into a part info. Parsed parts are kept in the order the
 * sorted folder listing returns them, so the session's start timestamp comes from the first part
 * and its end timestamp from the last. The generation is taken from the parsed parts during
 * loading. The stored path is separate state that only setPath and getPath touch; clear and close
 * both just empty the parts list.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManagerSession;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

final class CapturePartManagerSessionImpl implements JalvibexCapturePartManagerSession
{
    private static final String logTag = "CapturePartManagerSession";

    @NonNull
    final ArrayList<JalvibexCapturePartInfo> parts = new ArrayList<>(60);

    private final long generation;
    private String path;

    CapturePartManagerSessionImpl(long generation)
    {
        this.generation = generation;
    }

    @Nullable
    static CapturePartManagerSessionImpl loadFromPath(String partsPath)
    {
        java.io.File partFolderOrNull = new File(partsPath);
        if (!partFolderOrNull.exists())
            return null;

        File[] partFolders = FileUtils.getSortedSubFoldersFromPath(partFolderOrNull, true);
        if (partFolders == null || partFolders.length == 0)
            return null;

        // Zero means no generation yet. With parts whose generations are 0, 5 and 7, the loop
        // takes 5, the first nonzero value, and never overwrites it.
        long generation = 0L;
        ArrayList<CapturePartInfoImpl> result = new ArrayList<>(partFolders.length);

        for (File partFolder : partFolders)
        {
            int partName;
            try
            {
                // Folder names must be plain integers. "3" gives part 3, while a name such as
                // "tmp" is logged and skipped.
                partName = Integer.parseInt(partFolder.getName());
            }
            catch (NumberFormatException e)
            {
                JalvibexLogger.e(logTag, "Failed to parse part name as number: " + partFolder.getName(), e);
                continue;
            }

            String partMetaFile = FilenameUtils.concat(partFolder.getPath(), CaptureFileStorage.getPartMetaFileName(partName));
            if (StringUtils.isNullOrEmpty(partMetaFile))
                continue;

            File partMetaFileOrNull = new File(partMetaFile);
            if (!partMetaFileOrNull.exists())
            {
                JalvibexLogger.w(logTag, "Missing meta file for part: " + partName);
                continue;
            }

            // The try-with-resources block closes the stream even when parsing throws. Any
            // exception only drops this part.
            try (FileInputStream inputStream = new FileInputStream(partMetaFileOrNull))
            {
                CapturePartInfoImpl capturePartInfo = CapturePartInfoImpl.fromStream(inputStream);
                // A null result from fromStream drops the part without logging.
                if (capturePartInfo != null)
                {
                    result.add(capturePartInfo);
                    if (generation == 0L)
                        generation = capturePartInfo.getGeneration();
                }

            }
            catch (Exception e)
            {
                JalvibexLogger.e(logTag, "Failed to read part meta file", e);
            }
        }

        if (result.isEmpty())
            return null;

        CapturePartManagerSessionImpl session = new CapturePartManagerSessionImpl(generation);
        session.parts.addAll(result);
        return session;
    }

    @Override
    public long getGeneration()
    {
        return generation;
    }

    @Override
    public long getStartTimestamp()
    {
        // An empty list, or a null first slot, yields 0.
        if (parts.isEmpty())
            return 0L;

        JalvibexCapturePartInfo partInfo = parts.get(0);
        if (partInfo == null)
            return 0L;

        return partInfo.getStartTimestamp();
    }

    @Override
    public long getEndTimestamp()
    {
        if (parts.isEmpty())
            return 0L;

        JalvibexCapturePartInfo partInfo = parts.get(parts.size() - 1);
        if (partInfo == null)
            return 0L;

        long endTimestamp = partInfo.getEndTimestamp();
        // A last part that has no end yet falls back to its start. For example, start 1000 and end
        // 0 gives 1000.
        return endTimestamp != 0L ? endTimestamp : partInfo.getStartTimestamp();
    }

    @NonNull
    @Override
    public List<? extends JalvibexCapturePartInfo> getParts()
    {
        // Returns the field itself, so a caller's changes to the list change this session.
        return parts;
    }

    @Override
    public void clear()
    {
        parts.clear();
    }

    @Override
    public void setPath(@Nullable String path)
    {
        this.path = path;
    }

    @Nullable
    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public void close()
    {
        // Does the same as clear and leaves the stored path in place.
        parts.clear();
    }
}
