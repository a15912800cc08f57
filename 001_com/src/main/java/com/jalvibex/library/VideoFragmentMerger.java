/*
 * Turns recorded video fragment files into one report video, or into a time range without video
 * when merging is not possible. prepareReportVideo is the entry point: it may drop a report when
 * disk levels are critical, then calls mergeFragments, and falls back to buildWithoutVideo for
 * special no-video reasons or for anything thrown. mergeFragments filters fragments by their
 * CompositeVideoInfo entries. It then either concatenates raw files guided by ".vmeta" sidecars,
 * or parses each fragment as MP4, keeps the newest tracks covering the maximum duration, inserts
 * black placeholder tracks for a damaged fragment and for timestamp gaps, crops to a sync sample
 * and writes through an EncryptedFileChannel. The only instance state is a cached black bitmap
 * shared by every placeholder encode.
 */
package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.util.FastFileUtils;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VideoFragmentMerger {

    private static final String TAG = "g3";

    /**
     * Created on first use by getBlackBitmap; its pixel format comes from the pixel stride of that
     * first call and is kept for every later call.
     */
    private Bitmap blackBitmap;

    /**
     * Outcome handed back to the report flow: the covered time range, the fragment paths it came
     * from, whether a merged video file was written (merged) and the encryption flag chosen by the
     * caller.
     */
    public static class MergeResult {
        /**
         * Milliseconds on most paths; mergeFromMetaFiles stores whole seconds here and in endMs.
         */
        public long startMs;
        public long endMs;
        public List fragments;
        public boolean merged;
        public final boolean encrypted;

        public MergeResult(long startMs, long endMs, List fragments, boolean merged, boolean encrypted) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.fragments = fragments;
            this.merged = merged;
            this.encrypted = encrypted;
        }

        /**
         * Copies only the time range; the fragment list and the flags are not carried over.
         */
        public TimeStamps toTimeStamps() {
            TimeStamps ts = new TimeStamps();
            ts.start = startMs;
            ts.end = endMs;
            return ts;
        }
    }

    /**
     * Intermediate result of buildMovies: offsetMs holds the length to keep (the requested maximum
     * plus any black gap time from fillGaps), and endTimestamp holds the last selected fragment's
     * timestamp plus its track length, or 0 without video info.
     */
    private static class MergedMovie {
        public Movie movie;
        public long offsetMs;
        public long endTimestamp;
        public List fragments;

        public MergedMovie(Movie movie, long offsetMs) {
            this(movie, offsetMs, 0, new ArrayList<>());
        }

        public MergedMovie(Movie movie, long offsetMs, long endTimestamp, List fragments) {
            this.movie = movie;
            this.offsetMs = offsetMs;
            this.endTimestamp = endTimestamp;
            this.fragments = fragments;
        }
    }

    /**
     * Pairs a video track with the fragment path it stands for; blackScreen marks placeholder
     * tracks, which fillGaps skips when measuring gaps.
     */
    private static class TrackEntry {
        public String path;
        public Track track;
        public boolean blackScreen;

        public TrackEntry(String path, Track track, boolean blackScreen) {
            this.path = path;
            this.track = track;
            this.blackScreen = blackScreen;
        }
    }

    public static MergeResult prepareReportVideo(SendBundleInfo sendBundleInfo, IssueReportingRequest reportingRequest, VideoFragmentMerger videoFragmentMerger, String outputPath, boolean isRemoteBundling) {
        // Updated first because the NoVideoReason check below reads it.
        sendBundleInfo.updateNoVideoReason();

        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();
        // Example: a limit of 60 s gives 60000 ms.
        long maxVideoDurationMs = videoConfig.getMaxFinalVideoDurationSec() * 1000L;
        CaptureStorage captureStorage = JalvibexCore.getInstance().getCaptureStorage();
        String finalVideoPath = StringUtils.isNullOrEmpty(outputPath) ? captureStorage.finalVideoPath(reportingRequest.UUID) : outputPath;
        String[] videoFragments = captureStorage.listRequestFragmentPaths(reportingRequest, videoConfig.getFileExtension());

        MergeResult res = null;
        // Crash and Error reports are never dropped here, whatever the disk level; other types
        // return null when isDiskCritical holds.
        if (sendBundleInfo.Type != IssueType.Crash && sendBundleInfo.Type != IssueType.Error && isDiskCritical(videoFragments, sendBundleInfo.VideoInfo)) {
            Log.w(JalvibexInternal.LOG_TAG, "Drop report because the level of disk memory is critical.");
            JalvibexLog.logWarning(TAG, "Drop report because the level of disk memory is critical.");
            return null;
        }

        if ((sendBundleInfo.NoVideoReason == NoVideoReason.EncoderFailure || sendBundleInfo.NoVideoReason == NoVideoReason.UnsupportedDevice) && sendBundleInfo.VideoInfo != null) {
            // Marks every fragment as having no video before taking the time-range-only path,
            // which writes no file.
            for (Object entry : sendBundleInfo.VideoInfo.getEntries()) {
                ((VideoInfoItem) ((Map.Entry) entry).getValue()).HasVideo = false;
            }
            JalvibexLog.logInfoAndReport(TAG, "getMovieInfo(): special case when MediaCodec suddenly stopped", true);

            res = videoFragmentMerger.mergeFragmentsTrimmed(videoFragments, maxVideoDurationMs, sendBundleInfo.VideoInfo, reportingRequest.isEncrypted());
        } else {
            try {
                CrashInfo crashInfo = sendBundleInfo.CrashInfo;
                boolean isFromNativeCall = crashInfo != null && crashInfo.isNdkCrash;
                // An NDK crash turns on suppressIncomplete, which lets buildMovies replace an
                // unparsable newest fragment with a black track.
                res = videoFragmentMerger.mergeFragments(reportingRequest, videoFragments, finalVideoPath, maxVideoDurationMs, sendBundleInfo.VideoInfo, isFromNativeCall, isRemoteBundling);
            } catch (Throwable ex) {
                JalvibexLog.logError(TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", ex);
                res = videoFragmentMerger.mergeFragmentsTrimmed(videoFragments, maxVideoDurationMs, sendBundleInfo.VideoInfo, reportingRequest.isEncrypted());
            }
        }

        return res;
    }

    /**
     * True as soon as one fragment has a sidecar named after it with ".vmeta" appended.
     */
    private boolean hasMetaFiles(String[] paths) {
        for (String path : paths) {
            File metaFile = new File(path + ".vmeta");
            if (metaFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the fragment files as raw bytes instead of parsing them, guided by 24-byte
     * sidecars: the long at offset 0 is read as a start time and the long at offset 16 as a
     * duration in ms. Fragments with no sidecar, or one that fails to read, are left out.
     */
    private MergeResult mergeFromMetaFiles(IssueReportingRequest request, String[] paths, String outputPath, long maxDurationMs, CompositeVideoInfo compositeVideoInfo) {
        long startMs = 0;
        long endMs = 0;
        List fragments = new ArrayList(paths.length);
        List durations = new ArrayList(paths.length);
        for (String path : paths) {
            File metaFile = new File(path + ".vmeta");

            if (!metaFile.exists()) {
                continue;
            }

            long previousStartMs = startMs;
            try {
                byte[] meta = FastFileUtils.readBytes(metaFile, 24);
                // Only the first readable sidecar sets the start; later ones only extend endMs by
                // their durations, so gaps between fragments are not counted.
                if (previousStartMs == 0) {
                    startMs = endMs = NumericUtils.bytesToLong(meta, 0);
                }
                long durationMs = NumericUtils.bytesToLong(meta, 16);
                endMs += durationMs;
                durations.add(durationMs);
                fragments.add(path);
            } catch (IOException ex) {
                JalvibexLog.logError(TAG, "Failed to read video meta file: " + metaFile.getAbsolutePath(), ex);
            }
        }

        long startSec = startMs / 1000;
        long endSec = endMs / 1000;
        long durationSec = endSec  - startSec;

        long maxFragmentDurationMs = JalvibexCore.getInstance().getVideoConfig().getMaxFragmentDurationSec() * 1000L;
        // Example with a 60 s limit and 10 s fragments: ten fragments give 100 s, which is over 70
        // s, so the oldest are dropped one at a time until 60 s remain (four removed). A 65 s set
        // stays whole, and only its start is moved to 60 s before the end.
        if (paths.length > 1 && durationSec * 1000L > maxDurationMs + maxFragmentDurationMs) {
            // In case list of fragments exceeds current video duration we need to cut the oldest fragments
            while (durationSec * 1000L > maxDurationMs && durations.size() > 1) {
                durationSec -= (Long) durations.remove(0) / 1000;
                fragments.remove(0);
            }
            startSec = endSec - durationSec;
        } else if (durationSec * 1000L > maxDurationMs) {
            // Otherwise just cut video from start
            startSec = endSec - maxDurationMs / 1000;
            durationSec = maxDurationMs / 1000;
        }

        // The kept duration in seconds is handed to concatFiles as bytes along with the file list.
        boolean success = FastFileUtils.concatFiles(fragments, outputPath, NumericUtils.longToBytes(durationSec));

        if (success) {
            return new MergeResult(startSec, endSec, fragments, true, true);
        }

        // If concatenation fails, the kept fragments are described by time range only.
        return buildWithoutVideo((String[])fragments.toArray(new String[0]), maxDurationMs, compositeVideoInfo, false, request.isEncrypted());
    }

    /**
     * True when the newest valid fragment was recorded at Critical disk level and, looking
     * backwards, an earlier fragment at normal level with video is reached first, or every earlier
     * one is also Critical. False when another non-critical level comes first, or when no fragment
     * is valid.
     */
    public static boolean isDiskCritical(String[] paths, CompositeVideoInfo compositeVideoInfo) {
        if(ArrayUtils.isEmptyArray(paths)) {
            return false;
        }

        String[] filteredPaths = filterValidFragments(paths, compositeVideoInfo);
        if (filteredPaths.length == 0) {
            return false;
        }

        // filterValidFragments keeps only paths that have an info entry, so get finds an item
        // here.
        VideoInfoItem item = compositeVideoInfo.get(filteredPaths[filteredPaths.length - 1]);
        if (item.DiskMemoryLevel != DiskMemoryLevel.Critical) {
            return false;
        }

        for (int i = filteredPaths.length - 2; i >= 0; --i) {
            item = compositeVideoInfo.get(filteredPaths[i]);
            // An earlier fragment was recorded with normal disk level and has video frames
            if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                return true;
            }

            // An earlier fragment was recorded with a non-critical disk level
            if (item.DiskMemoryLevel != DiskMemoryLevel.Critical) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks only at the newest fragment; mergeFragments filters the paths first.
     */
    public static boolean isDiskNotNormal(String[] paths, CompositeVideoInfo compositeVideoInfo) {
        if(ArrayUtils.isEmptyArray(paths)) {
            return false;
        }

        VideoInfoItem item = compositeVideoInfo.get(paths[paths.length - 1]);
        return !DiskMemoryLevel.isNormal(item.DiskMemoryLevel);
    }

    /**
     * Returns the fragments after the newest one recorded at normal disk level with video.
     * Example: [a normal with video, b critical, c critical] gives [b, c]. If the newest one
     * qualifies, the result is empty; if none does, every path is returned.
     */
    public static String[] trimCriticalTail(String[] paths, CompositeVideoInfo compositeVideoInfo) {
        if (ArrayUtils.isEmptyArray(paths)) {
            return new String[0];
        }

        int lastOkIndex = paths.length;
        while (lastOkIndex > 0) {
            VideoInfoItem item = compositeVideoInfo.get(paths[lastOkIndex - 1]);
            if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                break;
            }
            lastOkIndex--;
        }

        int tailSize = paths.length - lastOkIndex;
        String[] tail = new String[tailSize];
        if (tailSize > 0) {
            System.arraycopy(paths, lastOkIndex, tail, 0, tailSize);
        }

        return tail;
    }

    /**
     * Only called with a null track from mergeFragments. Then it is false for an empty list, and
     * otherwise true exactly when the first fragment's info reports no video; the caller logs a
     * warning only when it is false.
     */
    private boolean isTrackMissing(Track track, String[] fragments, CompositeVideoInfo compositeVideoInfo) {
        if (track != null) {
            return true;
        }

        if (fragments.length == 0) {
            return false;
        }

        return !compositeVideoInfo.get(fragments[0]).HasVideo;
    }

    /**
     * An IOException on one track is swallowed so the remaining tracks still get closed.
     */
    private void closeTracks(Movie movie) {
        for (Track track : movie.getTracks()) {
            try {
                track.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * The range comes from the recording state rather than from fragments, and the only listed
     * path is the cold start path for that start time and rotation; merged is false.
     */
    private MergeResult createEmptyResult(boolean isRemoteBundling) {
        long offsetMs = JalvibexCore.getInstance().getRecordingState().getStartTimestamp();
        long endMs = JalvibexCore.getInstance().getRecordingState().getEndTimestamp();
        int deviceRotation = JalvibexCore.getInstance().getRecordingState().getRotation();

        String fragmentPath = JalvibexCore.getInstance().getCaptureStorage().coldStartPath(offsetMs, deviceRotation);

        ArrayList<String> fragmentPathsForReport = new ArrayList<>();
        fragmentPathsForReport.add(fragmentPath);

        return new MergeResult(offsetMs, endMs, fragmentPathsForReport, false, isRemoteBundling);
    }

    /**
     * Parses each fragment, keeps one video track per fragment, trims to the newest tracks
     * covering durationMs, adds black placeholders and closes movies that contribute nothing. A
     * non-empty sessionId makes every file be read through a FileDataSource with that id.
     */
    private MergedMovie buildMovies(String[] paths, long durationMs, CompositeVideoInfo compositeVideoInfo, boolean suppressIncomplete, String sessionId) throws IOException {
        if (paths.length == 0) {
            // With no paths the movie is empty, so mergeFragments finds no video track and falls
            // back to buildWithoutVideo.
            return new MergedMovie(new Movie(), durationMs);
        }

        boolean damagedFragment = false;

        // An unparsable fragment adds a null entry, and only a failure on the last path marks a
        // fragment as damaged. Zero-length files add a null entry too.
        List movies = new ArrayList();
        for (int i = 0; i < paths.length; ++i){
            if (new File(paths[i]).length() == 0) {
                JalvibexLog.logInfoAndReport(TAG, "File with path [" + paths[i] + "] does not exist or has zero length.", true);
                movies.add(null);
                continue;
            }

            try {
                if (StringUtils.isNullOrEmpty(sessionId)) {
                    movies.add(MovieCreator.build(paths[i]));
                } else {
                    movies.add(MovieCreator.build(new FileDataSource(paths[i], sessionId)));
                }
            } catch (Throwable ex) {
                JalvibexLog.logWarning(TAG, "Incorrect movie with path [" + paths[i] + "]");
                movies.add(null);

                if (i == paths.length - 1) {
                    damagedFragment = true;
                }
            }
        }

        // movies stays index-aligned with paths, holding null for skipped files, so paths[i] below
        // names the fragment that movies.get(i) came from.
        List<TrackEntry> videoTracks = new ArrayList<TrackEntry>(movies.size());

        for (int i = 0; i < movies.size(); ++i) {
            boolean found = false;
            if (movies.get(i) == null) {
                continue;
            }

            for (Track t : ((Movie) movies.get(i)).getTracks()) {
                // Only the first video track of a movie is used; any further one is logged and
                // ignored.
                if (t.getHandler().equals("vide")) {
                    if (found) {
                        JalvibexLog.logWarning(TAG, "Found more than 1 track in movie with path [" + paths[i] + "]");
                        break;
                    }

                    videoTracks.add(new TrackEntry(paths[i], t, false));
                    found = true;
                }
            }
        }

        boolean blackFrameAddedForDamaged = false;
        // The placeholder is appended to videoTracks under the damaged path, with that fragment's
        // recorded duration. It therefore counts toward takeLastDuration and appears in the
        // reported fragment list.
        if (suppressIncomplete && damagedFragment && paths.length > 1) {
            VideoInfoItem damagedInfoItem = compositeVideoInfo.get(paths[paths.length - 1]);
            blackFrameAddedForDamaged = addBlackFrameForDamaged(videoTracks, compositeVideoInfo, paths[paths.length - 1], damagedInfoItem.DurationMs, sessionId);
        }

        List<TrackEntry> croppedTracks = takeLastDuration(videoTracks, durationMs);
        // Taken before fillGaps, so gap placeholders never appear in the reported fragment paths.
        List selectedPaths = getPaths(croppedTracks);

        List<Track> selectedTracks = Arrays.asList(toTrackArray(croppedTracks));
        // Movies whose tracks were all cut away are closed now; those still contributing stay open
        // for writing.
        for (Object m : movies) {
            if (m != null && Collections.disjoint(((Movie) m).getTracks(), selectedTracks)) {
                closeTracks((Movie) m);
            }
        }

        // croppedTracks may be a subList view of videoTracks; fillGaps inserts placeholders
        // through it, so both lists grow.
        long finalTimestamp = fillGaps(croppedTracks, compositeVideoInfo, durationMs, blackFrameAddedForDamaged, sessionId);

        Movie resultMovie = new Movie();
        if (croppedTracks.size() > 0) {
            resultMovie.addTrack(new AppendTrack(toTrackArray(croppedTracks)));

            TrackEntry lastTrack = croppedTracks.get(croppedTracks.size() - 1);

            long endTimestamp = compositeVideoInfo == null ? 0 : compositeVideoInfo.get(lastTrack.path).TimestampMs + getDurationMs(lastTrack.track);

            return new MergedMovie(resultMovie, finalTimestamp, endTimestamp, selectedPaths);
        }

        return new MergedMovie(resultMovie, finalTimestamp);
    }

    private Track[] toTrackArray(List<TrackEntry> tracks) {
        Track[] res = new Track[tracks.size()];
        for (int i = 0; i < tracks.size(); ++i) {
            res[i] = tracks.get(i).track;
        }

        return res;
    }

    private List getPaths(List<TrackEntry> tracks) {
        List res = new ArrayList(tracks.size());
        for (int i = 0; i < tracks.size(); ++i) {
            res.add(tracks.get(i).path);
        }

        return res;
    }

    /**
     * Encodes a black clip for the damaged fragment's recorded duration and appends its track.
     * Returns false, adding nothing, when that duration is not positive or when any step throws.
     */
    private boolean addBlackFrameForDamaged(List<TrackEntry> tracks, CompositeVideoInfo compositeVideoInfo, String damagedFragmentPath, long damagedFragmentDuration, String sessionId) {
        if (damagedFragmentDuration <= 0) {
            return false;
        }

        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();

        try {
            CaptureStorage captureStorage = JalvibexCore.getInstance().getCaptureStorage();
            String placeholderPath = captureStorage.placeholderPath(videoConfig.getFileExtension(), 0);
            FastFileUtils.prepareFile(placeholderPath);

            VideoEncoder videoEncoder = null;
            long encodingDurationMs = 0;
            try {
                // The encoder width is the frame width times the pixel stride, so pixelCount is a
                // byte count. Example: 720x1280 at stride 4 gives 2880 x 1280 = 3686400 bytes, the
                // size copyPixelsToBuffer fills from an ARGB_8888 bitmap of that frame size.
                int width = videoConfig.getFrameSize().getWidth() * compositeVideoInfo.getPixelStride();
                int height = videoConfig.getFrameSize().getHeight();
                int pixelCount = width * height;

                videoEncoder = new VideoEncoder();
                videoEncoder.configure(videoConfig, width, pixelCount, compositeVideoInfo.getPixelStride(), sessionId);
                videoEncoder.startRecording(placeholderPath);
                ByteBuffer buffer = ByteBuffer.allocateDirect(pixelCount);
                getBlackBitmap(videoConfig, compositeVideoInfo.getPixelStride()).copyPixelsToBuffer(buffer);
                // The recorded duration is multiplied by 1000 before it goes to fillFrames and
                // stop; the log divides it back by 1000.
                encodingDurationMs = damagedFragmentDuration * 1000L;
                videoEncoder.fillFrames(buffer, 0, encodingDurationMs);

                JalvibexLog.logInfoAndReport(TAG, StringUtils.format2("Added black screen fragment with duration {0} ms instead of damaged fragment.", encodingDurationMs / 1000L), true);
            } finally {
                // The encoder is stopped once created, even if encoding threw, using whatever
                // duration had been set by then.
                if (videoEncoder != null) {
                    videoEncoder.stop(encodingDurationMs);
                }
            }

            Movie fragmentMovie = StringUtils.isNullOrEmpty(sessionId) ? MovieCreator.build(placeholderPath) : MovieCreator.build(new FileDataSource(placeholderPath, sessionId));
            Track fragmentTrack = findVideoTrack(fragmentMovie);
            tracks.add(new TrackEntry(damagedFragmentPath, fragmentTrack, true));
            return true;
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Couldn't add frames instead of damaged fragment.", ex);
            return false;
        }
    }

    /**
     * Walks the tracks in order. Where one real fragment's recorded end and the next one's start
     * are more than one frame interval apart, it inserts a black placeholder track covering the
     * gap. Returns durationMs plus the inserted gap time in ms, which mergeFragments uses as the
     * length to keep.
     */
    private long fillGaps(List<TrackEntry> tracks, CompositeVideoInfo compositeVideoInfo, long durationMs, boolean blackWasAdded, String sessionId) {
        VideoConfig videoConfig = JalvibexCore.getInstance().getVideoConfig();

        long frameInterval = videoConfig.getFrameInterval(TimeUnit.MICROSECONDS);
        TrackEntry lastTrack = null;
        // Numbers the placeholder files; starts at 1 when index 0 is already taken by the
        // damaged-fragment placeholder.
        int missingFragmentCount = blackWasAdded ? 1 : 0;
        long totalUserFrameDuration = durationMs;

        for (int i = 0; i < tracks.size(); ++i) {
            TrackEntry track = tracks.get(i);

            if (track == null || track.blackScreen) {
                continue;
            }

            // No gap is measured before the first real track, when no info is available, or when
            // the previous fragment has no recorded duration.
            if (lastTrack != null && compositeVideoInfo != null && compositeVideoInfo.get(lastTrack.path).DurationMs != null) {
                long lastTrackEnd = compositeVideoInfo.get(lastTrack.path).getEndTimestamp() * 1000L;
                long currentTrackStart = compositeVideoInfo.get(track.path).TimestampMs * 1000L;
                // Example: the previous fragment ends at 10000 ms and the next starts at 12500 ms,
                // so the gap is 2500000 us; at 30 fps the interval is about 33333 us, so a 2.5 s
                // black track is inserted.
                long gapDurationUs = currentTrackStart - lastTrackEnd;

                // Cover the gap between two fragments with a black placeholder fragment
                if (gapDurationUs > frameInterval) {
                    try {
                        CaptureStorage captureStorage = JalvibexCore.getInstance().getCaptureStorage();
                        String placeholderPath = captureStorage.placeholderPath(videoConfig.getFileExtension(), missingFragmentCount);
                        FastFileUtils.prepareFile(placeholderPath);

                        VideoEncoder videoEncoder = null;
                        long encodingDurationUs = 0;
                        try {
                            int width = videoConfig.getFrameSize().getWidth() * compositeVideoInfo.getPixelStride();
                            int height = videoConfig.getFrameSize().getHeight();
                            int pixelCount = width * height;

                            videoEncoder = new VideoEncoder();
                            videoEncoder.configure(videoConfig, width, pixelCount, compositeVideoInfo.getPixelStride(), sessionId);
                            videoEncoder.startRecording(placeholderPath);
                            ByteBuffer buffer = ByteBuffer.allocateDirect(pixelCount);
                            getBlackBitmap(videoConfig, compositeVideoInfo.getPixelStride()).copyPixelsToBuffer(buffer);
                            encodingDurationUs = gapDurationUs;
                            videoEncoder.fillFrames(buffer, 0, encodingDurationUs);

                            JalvibexLog.logInfoAndReport(TAG, StringUtils.format2("Added black screen fragment with duration {0} ms", encodingDurationUs / 1000L), true);
                        } finally {
                            if (videoEncoder != null) {
                                videoEncoder.stop(encodingDurationUs);
                            }
                        }

                        totalUserFrameDuration += gapDurationUs / 1000L;

                        Movie fragmentMovie = StringUtils.isNullOrEmpty(sessionId) ? MovieCreator.build(placeholderPath) : MovieCreator.build(new FileDataSource(placeholderPath, sessionId));
                        Track fragmentTrack = findVideoTrack(fragmentMovie);
                        // The placeholder goes in before the current track, and the extra
                        // increment steps past the current track so it is not visited twice;
                        // lastTrack still becomes the current real track.
                        tracks.add(i, new TrackEntry(placeholderPath, fragmentTrack, true));
                        missingFragmentCount += 1;
                        i += 1;
                    } catch (Exception ex) {
                        JalvibexLog.logError(TAG, "Couldn't add frames to the end of [" + track.path + "]", ex);
                    }
                }
            }

            lastTrack = track;
        }

        return totalUserFrameDuration;
    }

    /**
     * Walks from the newest track back, summing durations, and returns the shortest tail that
     * reaches maxDurationMs, as a subList view of the input. Example: three 10 s tracks with a 15
     * s limit give the last two. If all of them together fall short, the whole list is returned.
     */
    private List takeLastDuration(List tracks, long maxDurationMs) {
        long currentDurationMs = 0;
        for (int i = tracks.size() - 1; i >= 0; --i) {
            currentDurationMs += getDurationMs(((TrackEntry)tracks.get(i)).track);
            if (currentDurationMs >= maxDurationMs) {
                return tracks.subList(i, tracks.size());
            }
        }

        return tracks;
    }

    /**
     * Drops the samples before the last sync sample that starts at or before durationMs, so
     * playback begins on a sync sample; with no such sample the track is kept whole.
     */
    private Movie cropMovie(Movie movie, long durationMs) {
        Track track = findVideoTrack(movie);
        if (track == null) {
            return null;
        }

        long startSample = findSyncSampleBefore(track, durationMs);

        if (startSample >= 0) {
            long[] sampleDurations = track.getSampleDurations();
            track = new CroppedTrack(track, startSample, sampleDurations.length);
        }

        Movie resultMovie = new Movie();
        resultMovie.addTrack(track);

        return resultMovie;
    }

    /**
     * Builds a time-range-only result by walking fragments from newest back, summing recorded
     * durations plus the gaps between them, until maxDurationMs is reached. Example: B starts at
     * 12000 and ends at 22000, A ends at 10000, and the limit is 15000. B adds 10000; A brings the
     * sum to 20000, which is capped at 15000, with a 2000 gap; the range is 5000 to 22000.
     */
    private MergeResult buildWithoutVideo(String[] fragments, long maxDurationMs, CompositeVideoInfo compositeVideoInfo, boolean suppressIncomplete, boolean isRemoteBundling) {
        JalvibexLog.logInfoAndReport(TAG, StringUtils.format2("Form recording without video from {0} fragments.", fragments.length), true);

        if (suppressIncomplete) {
            fragments = filterValidFragments(fragments, compositeVideoInfo);
        }

        // An empty list, before or after filtering, falls back to the recording state's range.
        if (fragments.length == 0) {
            return createEmptyResult(isRemoteBundling);
        }

        List selectedFragments = new ArrayList();

        long totalDurationMs = 0;
        long finalTimestamp = compositeVideoInfo.get(fragments[fragments.length - 1]).getEndTimestamp();
        long gapsDuration = 0;
        long lastTimestamp = 0;
        for (int i = fragments.length - 1; i >= 0; --i) {
            VideoInfoItem fragmentItem = compositeVideoInfo.get(fragments[i]);
            totalDurationMs += fragmentItem.DurationMs;

            selectedFragments.add(0, fragments[i]);

            if (i != fragments.length - 1) {
                gapsDuration += lastTimestamp - fragmentItem.getEndTimestamp();
            }

            lastTimestamp = fragmentItem.TimestampMs;
            if (totalDurationMs >= maxDurationMs) {
                totalDurationMs = maxDurationMs;
                break;
            }
        }

        return new MergeResult(finalTimestamp - totalDurationMs - gapsDuration, finalTimestamp, selectedFragments, false, isRemoteBundling);
    }

    /**
     * Keeps fragments that have an info entry with a recorded duration, in input order, then drops
     * everything before the newest gap that is too large.
     */
    private static String[] filterValidFragments(String[] allFragments, CompositeVideoInfo compositeVideoInfo) {
        List filteredFragments = new ArrayList();
        for (String fragment : allFragments) {
            if (compositeVideoInfo.containsKey(fragment)) {
                if (compositeVideoInfo.get(fragment).DurationMs != null) {
                    filteredFragments.add(fragment);
                } else {
                    JalvibexLog.logWarning(TAG, "Video fragment with null Duration: [" + fragment + "]");
                }
            }

        }

        return trimAfterGap((String[])filteredFragments.toArray(new String[filteredFragments.size()]), compositeVideoInfo);
    }

    /**
     * Scans pairs from the newest backwards. At the first gap between one fragment's end and the
     * next one's start that exceeds the configured maximum, it keeps only the fragments after that
     * gap. Example: with a 5 s limit and gaps of 3 s, 8 s and 2 s from oldest to newest, only the
     * last two fragments are kept. Fewer than two paths are returned unchanged.
     */
    private static String[] trimAfterGap(String[] paths, CompositeVideoInfo compositeVideoInfo) {
        if (paths.length < 2) {
            return paths;
        }

        VideoInfoItem current = compositeVideoInfo.get(paths[paths.length - 1]);

        for (int i = paths.length - 2; i >= 0; --i) {
            VideoInfoItem next = current;
            current = compositeVideoInfo.get(paths[i]);

            long acceptableGap = JalvibexCore.getInstance().getMaxFragmentGapSec() * 1000L;
            if (next.TimestampMs - current.getEndTimestamp() > acceptableGap) {
                return Arrays.copyOfRange(paths, i + 1, paths.length);
            }
        }

        return paths;
    }

    private long getMovieDurationMs(Movie movie) {
        Track track = findVideoTrack(movie);
        if (track == null) {
            return 0;
        }

        return getDurationMs(track);
    }

    /**
     * Builds the MP4 container with DefaultMp4Builder and writes it through an
     * EncryptedFileChannel given sessionId, which is null for remote bundling.
     */
    private void writeMovie(Movie movie, String outputPath, String sessionId) throws IOException {
        FastFileUtils.prepareOutputFile(outputPath);

        BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(movie);

        try (RandomAccessFile randomAccessFile = new RandomAccessFile(outputPath, "rw")) {
            try (EncryptedFileChannel encryptedChannel = new EncryptedFileChannel(randomAccessFile.getChannel(), sessionId)) {
                out.writeContainer(encryptedChannel);
            }
        }
    }

    /**
     * Fills a frame-size bitmap with black: ARGB_8888 for a pixel stride of 4, RGB_565 for any
     * other stride.
     */
    private Bitmap getBlackBitmap(VideoConfig videoConfig, int pixelStride) {
        if (blackBitmap == null) {
            Bitmap.Config config;

            if (pixelStride == 4) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = Bitmap.Config.RGB_565;
            }

            blackBitmap = Bitmap.createBitmap(
                    videoConfig.getFrameSize().getWidth(),
                    videoConfig.getFrameSize().getHeight(),
                    config);

            Canvas c = new Canvas(blackBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(0F, 0F, blackBitmap.getWidth(), blackBitmap.getHeight(), paint);
        }

        return blackBitmap;
    }

    /**
     * Order matters. Fragments are filtered first, and a non-normal disk level on the newest one
     * returns only a time range. Dead-end encrypted requests with sidecars are then concatenated
     * raw, and only after that are fragments parsed, merged, cropped and written.
     */
    public MergeResult mergeFragments(IssueReportingRequest request, String[] allPaths, String outputPath, long maxDurationMs, CompositeVideoInfo compositeVideoInfo, boolean suppressIncomplete, boolean isRemoteBundling) throws IOException {
        String[] paths = filterValidFragments(allPaths, compositeVideoInfo);
        JalvibexLog.logInfoAndReport(TAG, StringUtils.format2("Got {0} video fragments to glue.", paths.length), true);

        if (isDiskNotNormal(paths, compositeVideoInfo)) {
            String[] safePaths = trimCriticalTail(paths, compositeVideoInfo);
            return buildWithoutVideo(safePaths, maxDurationMs, compositeVideoInfo, false, request.isEncrypted());
        }

        if (request.isDeadEndEncrypted() && hasMetaFiles(paths)) {
            return mergeFromMetaFiles(request, paths, outputPath, maxDurationMs, compositeVideoInfo);
        }

        MergedMovie mergedMovie = buildMovies(paths, maxDurationMs, compositeVideoInfo, suppressIncomplete, request.getEncryptionSessionId());
        Track track = findVideoTrack(mergedMovie.movie);

        if (track == null) {
            boolean isTrackMissing = isTrackMissing(track, paths, compositeVideoInfo);

            if (!isTrackMissing) {
                JalvibexLog.logWarning(TAG, "No video tracks found in merged movie for paths: " + Arrays.toString(allPaths));
            }

            return buildWithoutVideo(paths, maxDurationMs, compositeVideoInfo, false, request.isEncrypted());
        }

        long durationMs = getDurationMs(track);

        // offsetMs is the length to keep. Example: a 70000 ms merged track with 60000 ms to keep
        // is cropped from the last sync sample at or before 10000 ms. A track no longer than the
        // keep length is written whole.
        Movie targetMovie = mergedMovie.offsetMs >= durationMs ? mergedMovie.movie : cropMovie(mergedMovie.movie, durationMs - mergedMovie.offsetMs);

        // Remote bundling writes with a null session id; otherwise the SDK session id is given to
        // the encrypted channel.
        String sessionId = isRemoteBundling ? null : SdkBridge.getSessionId();
        try {
            writeMovie(targetMovie, outputPath, sessionId);
        } catch (Throwable ex) {
            // Tracks are closed before rethrowing so the fragment files are not left open; on
            // success they are closed after the written duration is read.
            closeTracks(targetMovie);
            throw ex;
        }

        long movieDuration = getMovieDurationMs(targetMovie);
        // The start is derived backwards from the last fragment's end and the duration actually
        // written, which reflects the crop.
        long startTimeStamp = mergedMovie.endTimestamp - movieDuration;

        closeTracks(targetMovie);

        return new MergeResult(startTimeStamp, mergedMovie.endTimestamp, mergedMovie.fragments, true, request.isEncrypted());
    }

    public MergeResult mergeFragmentsTrimmed(String[] allPaths, long maxDurationMs, CompositeVideoInfo compositeVideoInfo, boolean isRemoteBundling) {
        return buildWithoutVideo(allPaths, maxDurationMs, compositeVideoInfo, true, isRemoteBundling);
    }

    /**
     * The track's sync sample numbers are 1-based and are turned into 0-based ids. Each sample is
     * checked before its duration is added, so a sample counts if it starts at or before
     * durationMs. Example: 100 ms samples, sync ids 0, 30 and 60, and durationMs 3500 check
     * samples up to id 35 and return 30. Returns -1 when none qualifies.
     */
    private long findSyncSampleBefore(Track track, long durationMs) {
        long[] count = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        HashSet syncSampleIds = new HashSet();
        for (long sid : syncSamples) {
            syncSampleIds.add(sid - 1);
        }

        double accumulatedTime = 0.0D;
        long sampleId = 0L;
        long lastSyncSampleId = -1L;

        while(sampleId < (long)count.length && accumulatedTime <= (double)durationMs) {
            if(syncSampleIds.contains(sampleId)) {
                lastSyncSampleId = sampleId;
            }

            accumulatedTime += this.sampleToSeconds(count[(int)sampleId], track) * 1000.0D;
            ++sampleId;
        }

        return lastSyncSampleId;
    }

    private Track findVideoTrack(Movie movie) {
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                return track;
            }
        }

        return null;
    }

    /**
     * Converts a duration in timescale units to seconds; for example, 3000 at timescale 90000 is
     * about 0.033 s.
     */
    private double sampleToSeconds(long sample, Track track) {
        return (double)sample / (double)track.getTrackMetaData().getTimescale();
    }

    /**
     * Without edits, the track duration in timescale units is converted to ms and rounded, so
     * 270000 at 90000 gives 3000 ms. With edits, the first edit's segment duration is read as
     * seconds and scaled by 1000.
     */
    private long getTrackDurationMs(Track track, boolean accountForEdits) {
        long duration = 0;

        if (!accountForEdits || ArrayUtils.isEmptyList(track.getEdits())) {
            double timescale = track.getTrackMetaData().getTimescale();
            duration = Math.round(((double) track.getDuration() / timescale) * 1000);
        } else {
            duration = Math.round(((Edit) track.getEdits().get(0)).getSegmentDuration() * 1000);
        }

        return duration;
    }

    /**
     * Edit lists are never taken into account here.
     */
    private long getDurationMs(Track track) {
        return getTrackDurationMs(track, false);
    }
}
