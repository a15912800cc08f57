/*
 * Edits MP4 video with mp4parser: it concatenates fragment files, trims from the start to a
 * keyframe, rewrites a track's edit-list duration and writes the result to disk. The main path,
 * mergeAndTrimFromStart, filters fragment paths against CompositeVideoInfo metadata, loads each
 * file, keeps only the newest tracks that cover the target length, and fills time gaps between
 * fragments with generated black placeholder tracks. It then trims the joined track to roughly the
 * target length and reports the covered time range as a MovieInfo. Loaded movies hold open tracks,
 * so every public path closes them in a finally block once the result is written. The only
 * instance state is a cached black bitmap reused for every placeholder.
 */
package com.jalvibex.library.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecWrapper;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoEditor {

    private static final String sLogTag = VideoEditor.class.getSimpleName();

    /**
     * Created lazily by getPlaceholderBitmap; its size comes from the first call's VideoSettings
     * and is reused afterwards.
     */
    private Bitmap mPlaceholderBitmap;

    /**
     * Result of mergeAndTrimFromStart: timestamps are milliseconds on the fragments' own timeline,
     * and HasVideo is false when the range was computed from metadata alone.
     */
    public static class MovieInfo {
        public long StartTimestamp;
        public long EndTimestamp;
        public List<String> FragmentPaths;
        public boolean HasVideo;

        public MovieInfo(final long startTimestamp, final long endTimestamp, final List<String> fragmentPaths, final boolean hasVideo) {
            this.StartTimestamp = startTimestamp;
            this.EndTimestamp = endTimestamp;
            this.FragmentPaths = fragmentPaths;
            this.HasVideo = hasVideo;
        }

        public TimeStamps toTimestamps() {
            TimeStamps result = new TimeStamps();
            result.start = StartTimestamp;
            result.end = EndTimestamp;
            return result;
        }
    }

    /**
     * Internal result of the metadata-aware merge: NewTargetLength includes any placeholder time
     * inserted between fragments, and FragmentPaths lists only real fragments, never placeholders.
     */
    private static class MergedMovie {
        public Movie Movie;
        public long NewTargetLength;
        public long EndTimestamp;

        public List<String> FragmentPaths;

        public MergedMovie(final Movie movie, final long newTargetLength) {
            this(movie, newTargetLength, 0, new ArrayList<String>());
        }

        public MergedMovie(final Movie movie, final long newTargetLength, final long endTimestamp, final List<String> fragmentPaths) {
            this.Movie = movie;
            this.NewTargetLength = newTargetLength;
            this.EndTimestamp = endTimestamp;
            this.FragmentPaths = fragmentPaths;
        }
    }

    /**
     * Pairs a loaded track with the file it came from; IsPlaceholder marks generated black-frame
     * tracks so the gap pass skips them.
     */
    private static class TrackInfo {
        public String Path;
        public Track Track;
        public boolean IsPlaceholder;

        public TrackInfo(final String path, final Track track, final boolean isPlaceholder) {
            this.Path = path;
            this.Track = track;
            this.IsPlaceholder = isPlaceholder;
        }
    }

    /**
     * Returns false without writing anything when the file has no video track or that track has no
     * edit list.
     */
    public boolean changeDuration(final String inputFilePath, final String outputFilePath, final long newDurationMs) throws IOException {
        Movie movie = MovieCreator.build(inputFilePath);
        try {
            Track videoTrack = getFirstVideoTrack(movie);
            boolean success = changeDuration(videoTrack, newDurationMs);
            if (success) {
                writeMovie(movie, outputFilePath);
                return true;
            } else {
                return false;
            }
        } finally {
            closeMovie(movie);
        }
    }

    /**
     * Joins every readable file in order, with no length limit, no placeholders and no trimming.
     */
    public void merge(String[] mp4Paths, final String resultPath) throws IOException {
        Movie result = merge(mp4Paths);
        try {
            writeMovie(result, resultPath);
        } finally {
            closeMovie(result);
        }
    }

    /**
     * The written movie holds only the video track, cut at the last keyframe at or before
     * startTimestampMs.
     */
    public void trimFromStart(final String path, final String resultPath, final long startTimestampMs) throws IOException, JalvibexException {
        Movie movie = MovieCreator.build(path);
        try {
            Movie resultMovie = trimFromStart(movie, startTimestampMs);
            if (resultMovie == null) {
                throw new JalvibexException("No video tracks found in movie with path [" + path + "]");
            }
            writeMovie(resultMovie, resultPath);
        } finally {
            closeMovie(movie);
        }
    }

    /**
     * Example: if the joined track lasts 90000 ms and the target is 60000 ms, it is trimmed from
     * 30000 ms, but the cut lands on the preceding keyframe, so the output may run slightly longer
     * than 60000 ms; the start timestamp is therefore derived from the duration actually written.
     */
    public MovieInfo mergeAndTrimFromStart(String[] mp4Paths, final String resultPath, final long maxResultLengthMs, final CompositeVideoInfo videoInfo) throws IOException, JalvibexException {
        final String[] pathsToUse = getPathsToUse(mp4Paths, videoInfo);
        MergedMovie mergedMovie = merge(pathsToUse, maxResultLengthMs, videoInfo);
        Track videoTrack = getFirstVideoTrack(mergedMovie.Movie);
        // With no decodable video, the range is estimated from metadata; the warning is skipped
        // when the first fragment is recorded as having no video.
        if (videoTrack == null) {
            if (!isCorrectCase(videoTrack, pathsToUse, videoInfo)) {
                LogWrapper.warn(sLogTag, "No video tracks found in merged movie for paths: " + Arrays.toString(mp4Paths), Scope.Generation);
            }
            return getMovieInfoWithoutVideo(pathsToUse, maxResultLengthMs, videoInfo);
        }

        Movie resultMovie;
        final long trackDuration = getTrackDurationMs(videoTrack);
        if (mergedMovie.NewTargetLength >= trackDuration) {
            resultMovie = mergedMovie.Movie;
        } else {
            final long timestampFromStart = trackDuration - mergedMovie.NewTargetLength;
            resultMovie = trimFromStart(mergedMovie.Movie, timestampFromStart);
        }

        final long startTimestamp;
        try {
            writeMovie(resultMovie, resultPath);

            // Derived from the written movie rather than the target, so the reported start matches
            // the real keyframe cut.
            startTimestamp = mergedMovie.EndTimestamp - getMovieDurationMs(resultMovie);
        } finally {
            closeMovie(resultMovie);
        }
        return new MovieInfo(startTimestamp, mergedMovie.EndTimestamp, mergedMovie.FragmentPaths, true);
    }

    /**
     * Tells whether a missing video track is expected: only when the first path's metadata says
     * HasVideo is false.
     */
    private boolean isCorrectCase(Track videoTrack, String[] mp4Paths, CompositeVideoInfo videoInfo) {
        if (videoTrack != null) {
            return true;
        }

        if (mp4Paths.length == 0) {
            return false;
        }

        return videoInfo.get(mp4Paths[0]).HasVideo == false;
    }

    /**
     * A movie is closed only if none of its tracks survived selection; kept tracks are still read
     * later when the joined movie is written.
     */
    private void closeUnusedMovies(final List<Movie> movies, final List<TrackInfo> keptTracks) {
        final List<Track> kept = Arrays.asList(getTracks(keptTracks));
        for (final Movie movie : movies) {
            if (movie != null && Collections.disjoint(movie.getTracks(), kept)) {
                closeMovie(movie);
            }
        }
    }

    /**
     * An IOException on one track is swallowed so the remaining tracks still get closed.
     */
    private void closeMovie(Movie movie) {
        for (final Track track : movie.getTracks()) {
            try {
                track.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Walks fragments from newest to oldest, summing their durations (capped at the target) plus
     * the gaps between them. Example: A starts 0 and ends 1000, B starts 3000, lasts 2000 and ends
     * 5000, target 2500: B gives 2000, A gives 3000 plus a 2000 gap, capped to 2500, so start is
     * 5000-2500-2000 = 500.
     */
    private MovieInfo getMovieInfoWithoutVideo(String[] mp4Paths, final long maxResultLengthMs, final CompositeVideoInfo videoInfo) {
        if (mp4Paths.length == 0) {
            return new MovieInfo(0, 0, new ArrayList<String>(), false);
        }

        final List<String> resultPaths = new ArrayList<String>();
        long activeDuration = 0;
        final long endTimestamp = videoInfo.get(mp4Paths[mp4Paths.length - 1]).getEndTimestamp();

        long nonActiveDuration = 0;
        long nextFrameStart = 0;
        for (int i = mp4Paths.length - 1; i >= 0; --i) {
            final VideoInfoItem videoInfoItem = videoInfo.get(mp4Paths[i]);
            activeDuration += videoInfoItem.DurationMs;
            resultPaths.add(0, mp4Paths[i]);
            // The newest fragment has no later neighbour, so no gap is counted for it.
            if (i != mp4Paths.length - 1) {
                nonActiveDuration += nextFrameStart - videoInfoItem.getEndTimestamp();
            }

            nextFrameStart = videoInfoItem.TimestampMs;

            if (activeDuration >= maxResultLengthMs) {
                activeDuration = maxResultLengthMs;
                break;
            }
        }

        return new MovieInfo(endTimestamp - activeDuration - nonActiveDuration, endTimestamp, resultPaths, false);
    }

    /**
     * Keeps input order and drops paths missing from the metadata or with a null duration, since
     * later steps read both.
     */
    private String[] getPathsToUse(final String[] mp4Paths, final CompositeVideoInfo videoInfo) {
        final List<String> result = new ArrayList<>();
        for (final String path : mp4Paths) {
            if (videoInfo.containsKey(path)) {
                final VideoInfoItem videoInfoItem = videoInfo.get(path);
                if (videoInfoItem.DurationMs != null) {
                    result.add(path);
                } else {
                    LogWrapper.warn(sLogTag, "Video fragment with null Duration: [" + path + "]", Scope.Generation);
                }
            }
        }

        return removeFragmentsBeforeBackground(result.toArray(new String[result.size()]), videoInfo);
    }

    /**
     * Scans gaps from the newest fragment backwards and drops everything before the first gap
     * longer than the allowed background time. Example: with a 60 s limit and a 90 s gap between
     * the second and third of four paths, only the last two remain.
     */
    private String[] removeFragmentsBeforeBackground(final String[] paths, final CompositeVideoInfo videoInfo) {
        if (paths.length < 2) {
            return paths;
        }

        VideoInfoItem nextVideoInfoItem = videoInfo.get(paths[paths.length - 1]);
        for (int i = paths.length - 2; i >= 0; --i) {
            VideoInfoItem currentVideoInfoItem = videoInfo.get(paths[i]);

            final long maxAppInBackgroundMs = JalvibexEnvironment.getInstance().getGeneralSettings().getMaxAppInBackgroundSec() * 1000L;
            if (nextVideoInfoItem.TimestampMs - currentVideoInfoItem.getEndTimestamp() > maxAppInBackgroundMs) {
                return Arrays.copyOfRange(paths, i + 1, paths.length);
            }

            nextVideoInfoItem = currentVideoInfoItem;
        }

        return paths;
    }

    /**
     * Returns null when there is no video track; any other tracks are not copied into the result.
     */
    private Movie trimFromStart(Movie movie, final long startTimestampMs) throws IOException {
        Track videoTrack = getFirstVideoTrack(movie);
        if (videoTrack == null) return null;

        final long lastSyncSampleIndex = getLastSyncSampleIndex(videoTrack, startTimestampMs);
        Movie resultMovie;
        Track resultVideoTrack;
        // A negative index means no keyframe was found, so the track is kept whole.
        if (lastSyncSampleIndex < 0) {
            resultVideoTrack = videoTrack;
        } else {
            long[] sampleDurations = videoTrack.getSampleDurations();
            resultVideoTrack = new CroppedTrack(videoTrack, lastSyncSampleIndex, sampleDurations.length);
        }
        resultMovie = new Movie();
        resultMovie.addTrack(resultVideoTrack);

        return resultMovie;
    }

    /**
     * Pipeline: load files, take one video track per movie, keep the newest tracks covering the
     * target, close unneeded movies, record real paths, insert gap placeholders, then join the
     * tracks in order.
     */
    private MergedMovie merge(String[] mp4Paths, final long targetLengthMs, final CompositeVideoInfo videoInfo) throws IOException {
        if (mp4Paths.length == 0) {
            return new MergedMovie(new Movie(), targetLengthMs);
        }

        List<Movie> inMovies = new ArrayList<Movie>();
        for (int i = 0; i < mp4Paths.length; ++i) {
            // Zero length also covers a missing file, since File.length returns 0 then.
            if (new File(mp4Paths[i]).length() == 0) {
                LogWrapper.info(sLogTag, "File with path [" + mp4Paths[i] + "] does not exist or has zero length.");
                // keep indexes aligned with mp4Paths
                inMovies.add(null);
                continue;
            }

            try {
                inMovies.add(MovieCreator.build(mp4Paths[i]));
            } catch (final Exception e) {
                LogWrapper.warn(sLogTag, "Incorrect movie with path [" + mp4Paths[i] + "]", Scope.Generation);
                inMovies.add(null);
            }
        }
        // Null movies are skipped here, so this list can be shorter than mp4Paths; each entry
        // keeps its own path instead of relying on position.
        List<TrackInfo> videoTracks = new ArrayList<TrackInfo>(inMovies.size());
        for (int i = 0; i < inMovies.size(); i++) {
            boolean isTrackAdded = false;
            if (inMovies.get(i) != null) {
                for (Track t : inMovies.get(i).getTracks()) {
                    // Only the first video track of a movie is taken; a second one is logged and
                    // ignored.
                    if (t.getHandler().equals("vide")) {
                        if (isTrackAdded) {
                            LogWrapper.warn(sLogTag, "Found more than 1 track in movie with path [" + mp4Paths[i] + "]", Scope.Generation);
                            break;
                        }
                        videoTracks.add(new TrackInfo(mp4Paths[i], t, false));
                        isTrackAdded = true;
                    }
                }
            }
        }

        videoTracks = removeRedundantTracks(videoTracks, targetLengthMs);
        closeUnusedMovies(inMovies, videoTracks);
        // Captured before placeholders are inserted, so reported fragment paths are real files
        // only.
        List<String> realFragmentPaths = getFragmentPaths(videoTracks);
        long newTargetLength = targetLengthMs;
        newTargetLength = addRedundantFramesIfNecessary(videoTracks, videoInfo, newTargetLength);

        Movie resultMovie = new Movie();
        if (videoTracks.size() > 0) {
            AppendTrackFixed appendTrack = new AppendTrackFixed(getTracks(videoTracks));
            resultMovie.addTrack(appendTrack);
            TrackInfo lastTrackInfo = videoTracks.get(videoTracks.size() - 1);
            // End is the last fragment's start timestamp plus its actual track duration; it stays
            // 0 without metadata.
            long endTimestamp = (videoInfo == null) ? 0 : videoInfo.get(lastTrackInfo.Path).TimestampMs + getTrackDurationMs(lastTrackInfo.Track);

            return new MergedMovie(resultMovie, newTargetLength, endTimestamp, realFragmentPaths);
        } else {
            return new MergedMovie(resultMovie, newTargetLength);
        }
    }

    private Track[] getTracks(List<TrackInfo> trackInfos) {
        Track[] result = new Track[trackInfos.size()];
        for (int i = 0; i < trackInfos.size(); i++) {
            result[i] = trackInfos.get(i).Track;
        }
        return result;
    }

    private List<String> getFragmentPaths(final List<TrackInfo> trackInfos) {
        final List<String> result = new ArrayList<String>(trackInfos.size());
        for (int i = 0; i < trackInfos.size(); i++) {
            result.add(trackInfos.get(i).Path);
        }
        return result;
    }

    /**
     * For each pair of consecutive real tracks whose gap exceeds one standard frame, encodes black
     * frames lasting the gap into a placeholder file, inserts its track before the later fragment
     * and adds the gap to the target. Example: previous ends at 10000 ms, next starts at 12500 ms,
     * frame 33333 µs: a 2500000 µs placeholder is added and the target grows by 2500 ms.
     */
    private long addRedundantFramesIfNecessary(List<TrackInfo> videoTracks, final CompositeVideoInfo videoInfo, long targetLengthMs) throws IOException {
        final VideoSettings videoSettings = JalvibexEnvironment.getInstance().getVideoSettings();
        final long standardFrameDurationMcs = videoSettings.getStandardFrameDuration(TimeUnit.MICROSECONDS);
        TrackInfo previousTrackInfo = null;
        int placeholderIndex = 0;
        for (int i = 0; i < videoTracks.size(); ++i) {
            final TrackInfo trackInfo = videoTracks.get(i);
            if (trackInfo == null || trackInfo.IsPlaceholder) {
                continue;
            }

            if (previousTrackInfo != null && videoInfo != null) {
                final VideoInfoItem previousTrackItem = videoInfo.get(previousTrackInfo.Path);
                if (previousTrackItem.DurationMs != null) {
                    final long previousTrackEndMcs = previousTrackItem.getEndTimestamp() * 1000;
                    final long currentTrackStartMcs = videoInfo.get(trackInfo.Path).TimestampMs * 1000;
                    if (currentTrackStartMcs - previousTrackEndMcs > standardFrameDurationMcs) {
                        try {
                            final String placeholderPath = JalvibexEnvironment.getInstance().getResourceStore().getPlaceholderPath(videoSettings.getFileExtension(), placeholderIndex);
                            // Removes whatever an earlier run left at this indexed path before
                            // encoding into it.
                            FileUtils.deleteFile(placeholderPath);
                            long additionalTimeMcs = 0;
                            MediaCodecWrapper mediaCodecWrapper = null;
                            try {
                                mediaCodecWrapper = new MediaCodecWrapper();
                                mediaCodecWrapper.setLogScope(Scope.Generation);
                                mediaCodecWrapper.initialize(videoSettings);
                                mediaCodecWrapper.setOutputFilePath(placeholderPath);
                                // Four bytes per pixel matches the ARGB_8888 bitmap, so the buffer
                                // exactly holds one frame copied by copyPixelsToBuffer.
                                final int frameSizeBytes = videoSettings.getFrameSize().getWidth() * videoSettings.getFrameSize().getHeight() * 4;
                                final Bitmap placeholderBitmap = getPlaceholderBitmap(videoSettings);
                                final ByteBuffer inputDirectBuffer = ByteBuffer.allocateDirect(frameSizeBytes);
                                placeholderBitmap.copyPixelsToBuffer(inputDirectBuffer);
                                additionalTimeMcs = currentTrackStartMcs - previousTrackEndMcs;
                                mediaCodecWrapper.addFramesToEnd(inputDirectBuffer, 0, additionalTimeMcs);
                            } finally {
                                if (mediaCodecWrapper != null) {
                                    mediaCodecWrapper.close(additionalTimeMcs);
                                }
                            }
                            // Any failure above is logged and the gap is left unfilled, without
                            // changing the target.
                            targetLengthMs += additionalTimeMcs / 1000;
                            final Track updatedTrack = getFirstVideoTrack(MovieCreator.build(placeholderPath));
                            // Inserting at i shifts the current track to i+1; the extra increment
                            // keeps it from being visited twice.
                            videoTracks.add(i, new TrackInfo(placeholderPath, updatedTrack, true));
                            placeholderIndex = placeholderIndex + 1;
                            ++i; // go to next track
                        } catch (final Exception e) {
                            LogWrapper.logException(sLogTag, "Couldn't add frames to the end of [" + trackInfo.Path + "]", e, Scope.Generation);
                        }
                    }
                }
            }
            previousTrackInfo = trackInfo;
        }
        return targetLengthMs;
    }

    /**
     * Sums durations from the newest track backwards and keeps the shortest tail that reaches the
     * target. Example: durations 10 s, 20 s, 30 s and a 45 s target keep the last two; if the
     * target is never reached, all tracks stay.
     */
    private List<TrackInfo> removeRedundantTracks(List<TrackInfo> tracks, final long targetLengthMs) {
        long sumDuration = 0;
        for (int i = tracks.size() - 1; i >= 0; --i) {
            sumDuration += getTrackDurationMs(tracks.get(i).Track);
            if (sumDuration >= targetLengthMs) {
                return tracks.subList(i, tracks.size());
            }
        }
        return tracks;
    }

    private Movie merge(String[] mp4Paths) throws IOException {
        return merge(mp4Paths, Long.MAX_VALUE, null).Movie;
    }

    /**
     * Returns the 0-based index of the last keyframe whose start time does not exceed
     * startTimestampMs, or -1 if none. Example: 33 ms samples with keyframes at 0 and 30 and a
     * 1000 ms start: sample 30 starts at 990, sample 31 at 1023 stops the scan, so 30 is returned.
     */
    private long getLastSyncSampleIndex(Track videoTrack, final long startTimestampMs) {
        long[] sampleDurations = videoTrack.getSampleDurations();
        long[] syncSamples = videoTrack.getSyncSamples();

        HashSet<Long> syncSamplesSet = new HashSet<Long>();
        for (long syncSample : syncSamples) {
            // MP4 sync-sample numbers are 1-based, while the loop below counts samples from 0.
            syncSamplesSet.add(syncSample - 1); // we should calculate indexes from 0
        }
        long lastSyncSampleIndex = -1;
        double currentDuration = 0.0;
        for (long i = 0; i < sampleDurations.length; i++) {
            // The check runs before adding sample i, so currentDuration is the start time of
            // sample i.
            if (currentDuration > startTimestampMs) {
                break;
            }
            if (syncSamplesSet.contains(i)) {
                lastSyncSampleIndex = i;
            }
            currentDuration += getDurationInSeconds(sampleDurations[(int) i], videoTrack) * 1000.0;
        }

        return lastSyncSampleIndex;
    }

    private Track getFirstVideoTrack(final Movie movie) {
        for (Track track : movie.getTracks()) {
            // "vide" is the MP4 handler type of video tracks; null is returned when none exists.
            if ("vide".equals(track.getHandler())) {
                return track;
            }
        }
        return null;
    }

    private double getDurationInSeconds(long sampleDuration, Track videoTrack) {
        return (double) sampleDuration / videoTrack.getTrackMetaData().getTimescale();
    }

    /**
     * With useEdit and an edit list, the first edit's segment duration in seconds is used;
     * otherwise media duration over timescale, e.g. 270000 at 90000 gives 3000 ms.
     */
    private long getTrackDurationMs(final Track track, boolean useEdit) {
        if (useEdit && !CollectionUtils.isNullOrEmpty(track.getEdits())) {
            return Math.round((track.getEdits().get(0).getSegmentDuration() * 1000.0));
        } else {
            return Math.round(((double) track.getDuration() / track.getTrackMetaData().getTimescale()) * 1000.0);
        }
    }

    private long getTrackDurationMs(final Track track) {
        return getTrackDurationMs(track, false);
    }

    private long getMovieDurationMs(final Movie movie) {
        Track track = getFirstVideoTrack(movie);
        if (track == null) {
            return 0;
        }

        return getTrackDurationMs(track);
    }

    private void writeMovie(final Movie movie, final String outputFilePath) throws IOException {
        // A "rw" RandomAccessFile does not truncate, so an older, longer file would keep stale
        // trailing bytes without this delete.
        FileUtils.deleteFileOrThrow(outputFilePath);
        BasicContainer resultContainer = (BasicContainer) new DefaultMp4Builder().build(movie);
        FileChannel fileChannel = null;
        try {
            fileChannel = new RandomAccessFile(outputFilePath, "rw").getChannel();
            resultContainer.writeContainer(fileChannel);
        } finally {
            if (fileChannel != null) {
                fileChannel.close();
            }
        }
    }

    private Track changeDurationAndReload(Movie movie, final String path, final long newDurationMs) throws IOException {
        Track videoTrack = getFirstVideoTrack(movie);
        boolean success = changeDuration(videoTrack, newDurationMs);
        if (success) {
            writeMovie(movie, path);
            movie = MovieCreator.build(path);
            return getFirstVideoTrack(movie);
        } else {
            return videoTrack;
        }
    }

    /**
     * Replaces the whole edit list with one edit starting at media time 0 whose segment duration
     * is the new length in seconds.
     */
    private boolean changeDuration(final Track track, final long newDurationMs) {
        if (track == null || CollectionUtils.isNullOrEmpty(track.getEdits())) {
            return false;
        }

        final Edit oldEdit = track.getEdits().get(0);
        Edit newEdit = new Edit(0, oldEdit.getTimeScale(), oldEdit.getMediaRate(), newDurationMs / 1000.0);
        track.getEdits().clear();
        track.getEdits().add(newEdit);
        return true;
    }

    private Bitmap getPlaceholderBitmap(final VideoSettings videoSettings) {
        if (mPlaceholderBitmap == null) {
            // Filled fully black; later calls return this same bitmap without redrawing.
            mPlaceholderBitmap = Bitmap.createBitmap(videoSettings.getFrameSize().getWidth(), videoSettings.getFrameSize().getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(mPlaceholderBitmap);
            final Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, mPlaceholderBitmap.getWidth(), mPlaceholderBitmap.getHeight(), paint);
        }
        return mPlaceholderBitmap;
    }
}
