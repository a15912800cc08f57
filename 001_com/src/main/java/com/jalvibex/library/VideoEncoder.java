/*
 * Encodes RGBA frames as AVC video into an MPEG-4 file, using a MediaCodec encoder whose output
 * goes to a MediaMuxer. Callers run configure first, which picks the encoder, colour format and
 * format keys. startRecording then opens the muxer and configures and starts the codec,
 * encodeFrame is called per frame, and flush or stop ends a segment. The encoder name found is
 * cached in a static config guarded by LOCK and reused by later instances. Encoder lookups run on
 * the core executor and are abandoned after 8 s. Gaps between frames are filled by encoding the
 * last cached frame again.
 */
package com.jalvibex.library;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Size;

import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.FastFileUtils;
import com.jalvibex.library.video.encoding.VideoUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class VideoEncoder {

    /**
     * Holds the encoder name, size, format and mime type; instances are never changed, and a new
     * size produces a new instance through withSize.
     */
    private static final class EncoderConfig {
        public final String encoderName;

        public EncoderConfig(String encoderName, Size videoSize, MediaFormat mediaFormat, String mimeType) {
            this.encoderName    = encoderName;
            this.videoSize      = videoSize;
            this.mediaFormat    = mediaFormat;
            this.mimeType       = mimeType;
        }

        public boolean isSameSize(Size otherVideoSize) {
            return videoSize.equals(otherVideoSize);
        }

        public EncoderConfig withSize(Size otherVideoSize) {
            return buildConfig(otherVideoSize);
        }

        /**
         * Builds a fresh format from mime type and size only, so keys held in mediaFormat are not
         * carried over; configure adds its own keys to the returned object.
         */
        public MediaFormat createFormat() {
            return MediaFormat.createVideoFormat(
                    mimeType,
                    videoSize.getWidth(),
                    videoSize.getHeight()
            );
        }

        @Override
        public String toString() {
            return "{EncoderConfig " +
                    "EncoderName=" + encoderName + "; " +
                    "VideoSize={" + videoSize.getWidth() + "," + videoSize.getHeight() + "}; " +
                    "MediaFormat={" + mediaFormat + "}}";
        }

        /**
         * A null size keeps the current size and format; any other size gets a new AVC format of
         * that size. The mime type of the result is always AVC.
         */
        private EncoderConfig buildConfig(Size size) {
            MediaFormat format = size == null ?
                    this.mediaFormat :
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());

            return new EncoderConfig(encoderName, size == null ?
                    this.videoSize :
                    size,
                    format,
                    MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        public final Size videoSize;
        public final MediaFormat mediaFormat;
        public final String mimeType;
    }

    private static final String TAG = "s1";

    /**
     * Written by startRecording and read through getOutputPath; volatile, so a reader on another
     * thread sees the latest path.
     */
    private volatile String outputPath;
    private VideoConfig frameSource;

    private volatile MediaCodec codec;
    private String codecName;
    private MediaFormat format;
    private MediaMuxer muxer;
    /**
     * Track index returned by addTrack when the muxer starts, used for every sample written
     * afterwards.
     */
    private int videoTrackIndex;
    /**
     * Bytes queued per input buffer, 1.5 per pixel for 4:2:0; 1280x720 gives 1,382,400.
     */
    private int yuvFrameSize;
    /**
     * Replaced in configure by the codec's width alignment when the codec reports one; the
     * flexible path uses it as the minimum row stride.
     */
    private int widthAlignment = 2;

    // Muxer state
    private boolean muxerStarted;

    /**
     * Set by configure from selectColorFormat; 0 there means no accepted format was offered.
     */
    private Integer colorFormat;
    /**
     * Presentation times of the first and last muxed samples, reset to 0 by startRecording; 0 in
     * firstTimestampUs means no sample yet.
     */
    private long firstTimestampUs;
    private long lastTimestampUs;

    private int rowStride;
    private int chromaStride;

    /**
     * Time of the last queued input; encodeFrame compares against it to keep timestamps increasing
     * and to detect gaps.
     */
    private long lastFrameTimeUs;
    /**
     * Direct buffer holding a copy of the last encoded frame, re-encoded to fill gaps and by
     * flush.
     */
    private ByteBuffer frameBuffer;
    private boolean frameCached;

    /**
     * Stopped: frames are ignored. Initialized: the codec is started with nothing queued since the
     * last flush. HasData: at least one input has been queued.
     */
    private enum EncoderState {
        Stopped,
        Initialized,
        HasData,
    }
    private EncoderState state = EncoderState.Stopped;

    /**
     * Static, so encoder creation and changes to the shared config are serialized across all
     * instances.
     */
    private final static Object LOCK = new Object();
    private static volatile EncoderConfig sharedEncoderConfig;

    /**
     * Runs the lookup and codec creation on the core executor and waits on the semaphore for up to
     * 8 s. On timeout it cancels the worker, records an encoder failure and returns false.
     * Otherwise it returns the flag the worker left. The worker writes the codec field directly,
     * and the field is volatile so the caller sees it.
     */
    private boolean createEncoder(Size videoSize) {
        // One-element array so the worker can write the result; it starts true and only a failure
        // path clears it.
        final boolean[] success = { true };
        final Semaphore semaphore = new Semaphore(0);
        ScheduledThreadPoolExecutor executor = JalvibexCore.getInstance().getExecutor();

        long timeoutMs = 8000;

        Future<?> worker = executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    String encoderName = null;
                    try {
                        // First use in the process: look up an encoder for this size and cache its
                        // name with the format.
                        if (sharedEncoderConfig == null) {
                            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoSize.getWidth(), videoSize.getHeight());
                            encoderName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);

                            if (encoderName != null) {
                                sharedEncoderConfig = new EncoderConfig(encoderName, videoSize, format, MediaFormat.MIMETYPE_VIDEO_AVC);
                            } else {
                                Logger.logInfoAndReport(TAG, "Failed to find encoder for " + format, true);
                            }
                        } else {
                            // Later uses reuse the cached name, rebuilding the config only when
                            // the size differs.
                            if (!sharedEncoderConfig.isSameSize(videoSize)) {
                                sharedEncoderConfig = sharedEncoderConfig.withSize(videoSize);
                            }

                            encoderName = sharedEncoderConfig.encoderName;
                        }

                        if (encoderName != null) {
                            codec = MediaCodec.createByCodecName(encoderName);
                        }

                        // Falls back to any AVC encoder by type and records that codec's own name
                        // in the shared config.
                        if (codec == null) {
                            Logger.logInfoAndReport(TAG, "Failed to create encoder directly. Falling back to creation by type.", true);
                            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

                            if (codec != null) {
                                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoSize.getWidth(), videoSize.getHeight());
                                sharedEncoderConfig = new EncoderConfig(codec.getName(), videoSize, format, MediaFormat.MIMETYPE_VIDEO_AVC);
                            } else {
                                Logger.logInfoAndReport(TAG, "Failed to create encoder by type.", true);
                                success[0] = false;
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logError(TAG, "Failed to create encoder for name " + encoderName, ex);
                        success[0] = false;
                    }

                    // Released inside the lock, so the waiting caller resumes only after codec and
                    // config are written.
                    semaphore.release();
                }
            }
        }, 0, TimeUnit.MILLISECONDS);

        try {
            // tryAcquire returns false if the worker has not released within timeoutMs.
            if (!semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
                worker.cancel(true);

                Logger.logWarning(TAG, "Deadlock in createByCodecName() method");
                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                Logger.logInfoAndReport(TAG, "initialize(): NoVideoReason.EncoderFailure", true);

                return false;
            }
        } catch (InterruptedException e) {
            // ignore, return the result collected so far
        }

        return success[0];
    }

    /**
     * Reallocates only when the capacity differs, so reconfiguring with the same size keeps the
     * existing buffer.
     */
    private void allocateFrameBuffer(int bufferSizeInBytes) {
        if (frameBuffer == null || frameBuffer.capacity() != bufferSizeInBytes) {
            frameBuffer = ByteBuffer.allocateDirect(bufferSizeInBytes);
        }
    }

    /**
     * Brings the codec to the started state with the current format. A running codec is stopped
     * and reset first. If that throws IllegalStateException, the codec is released and a new one
     * is created at the shared config's size. Each failure records an encoder failure and returns
     * with the state left Stopped, so encodeFrame ignores frames until a later reset succeeds.
     */
    private void resetEncoder() {
        if (codec == null) {
            return;
        }

        if (state != EncoderState.Stopped) {
            try {
                // Set before stop so a throw below still leaves the state Stopped.
                state = EncoderState.Stopped;
                codec.stop();
                codec.reset();
            } catch (IllegalStateException ex) {
                // 'codec' is probably corrupted
                codec.release();
                codec = null;

                try {
                    if (sharedEncoderConfig == null || !createEncoder(sharedEncoderConfig.videoSize)) {
                        JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                        Logger.logInfoAndReport(TAG, "resetEncoder(): Failed to re-create encoder. Encoder config: " + sharedEncoderConfig, true);

                        return;
                    }
                } catch (Exception e) {
                    String encoderName = sharedEncoderConfig != null ? sharedEncoderConfig.encoderName : null;

                    JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                    Logger.logError(TAG, "Failed to re-create encoder for name " + encoderName, e);
                    Logger.logInfoAndReport(TAG, "resetEncoder(): NoVideoReason.EncoderFailure", true);

                    return;
                }
            }
        }

        try {
            // Needs the format built in configure; the flag makes the codec an encoder.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable ex) {
            JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
            Logger.logError(TAG, "Failed to configure encoder for using format " + format, ex);
            Logger.logInfoAndReport(TAG, "resetEncoder(): NoVideoReason.EncoderFailure", true);

            return;
        }

        codec.start();
        // Only reached after configure and start, so Initialized always means a started codec.
        state = EncoderState.Initialized;
    }

    /**
     * Y takes one byte per pixel and U and V a quarter each; 640x480 gives 460,800.
     */
    private void updateFrameSize(Size videoSize) {
        yuvFrameSize = videoSize.getWidth() * videoSize.getHeight() * 3 / 2;
    }

    /**
     * Returns 0 when the chroma pixel stride is 1 (separate planes). For stride 2 (interleaved) it
     * returns 1 or 2, chosen by whether U or V comes first in the shared memory. A format other than
     * YUV_420_888, a plane count other than 3, or any other stride falls back to 1.
     */
    private int detectPixelLayout(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            Logger.logInfoAndReport(TAG, "Unexpected image format: " + image.getFormat(), true);

            return 1; // fallback
        }

        Image.Plane[] planes = image.getPlanes();
        if (planes.length != 3) {
            Logger.logInfoAndReport(TAG, "Expected 3 planes, got " + planes.length, true);

            return 1; // fallback
        }

        // Planes 1 and 2 are U and V; a pixel stride of 2 means both point into one interleaved
        // buffer.
        int uvStride = planes[1].getPixelStride();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();

        if (uvStride == 2) {
            // Both buffers are slices starting at position zero, so the order is found by writing
            // through U and reading through V. The conversion overwrites these bytes.
            v.put(0, (byte) 0);
            // V[0] is zeroed first so stale data cannot pass the test. If V begins one byte after
            // U, the write to U[1] shows at V[0] and the result is 1 (U first); otherwise it is 2
            // (V first).
            u.put(1, (byte) 1);

            // Interleaved U V: either U,V,U,V or V,U,V,U
            return v.get(0) == 1
                    ? 1
                    : 2;
        } else if (uvStride == 1) {
            // Planar: separate buffers
            return 0;
        } else {
            Logger.logInfoAndReport(TAG, "Unknown pixel stride: " + uvStride, true);

            return 1; // fallback
        }
    }

    /**
     * Queues one frame as YUV. It first drains ready output without waiting, so output buffers do
     * not fill up. It then waits up to 0.5 s for an input buffer and drops the frame if none
     * comes. Conversion goes through the input Image for the flexible format, otherwise through
     * the raw buffer with the chosen colour format. A failed conversion is only logged and the
     * buffer is still queued. Transient codec errors drop the frame; any other error resets the
     * encoder.
     */
    private void encodeInternal(ByteBuffer frame, long frameTimeUs) {
        if (state == EncoderState.HasData) {
            // With the second argument true, draining stops at the first empty poll, so this never
            // blocks.
            readEncoderOutput(0, true);
        }

        int inputBufferIndex;
        try {
            final long kTimeoutUs = 500000; // 0.5s
            inputBufferIndex = codec.dequeueInputBuffer(kTimeoutUs);
            if (inputBufferIndex < 0) {
                Logger.logWarning(TAG, "Input buffer not available.");

                return;
            }

            Integer result = null;
            boolean useInputBuffer = true;

            if (isFlexibleYuvFormat()) {
                useInputBuffer = false;
                Image inputImage = codec.getInputImage(inputBufferIndex);
                if (inputImage != null) {
                    try {
                        frame.rewind();

                        int width = frameSource.getFrameSize().getWidth();
                        int height = frameSource.getFrameSize().getHeight();
                        // Overwrites the row stride given to configure; a width of 1 with
                        // alignment 16 gives 16.
                        rowStride = Math.max(width, widthAlignment);
                        yuvFrameSize = width * height * 3 / 2;

                        // Four bytes per RGBA pixel, so a width of 1280 gives 5120.
                        int rgbaRowStride =  width * 4;

                        // Must run before conversion, because detection writes into the chroma
                        // buffers.
                        int pixelLayout = detectPixelLayout(inputImage);
                        Image.Plane[] planes = inputImage.getPlanes();

                        result = VideoUtilities.convertRgbaToYuvPlanes(
                                frame,
                                rgbaRowStride,
                                planes[0].getBuffer(),
                                pixelLayout,
                                width,
                                height,
                                0,
                                planes[0].getRowStride(),  // y stride
                                planes[1].getRowStride()   // u/v stride
                        );
                    } finally {
                        if (inputImage != null) {
                            // Closing the Image hands the buffer back; the index is still queued
                            // below with the converted data.
                            inputImage.close();
                        }
                    }
                } else {
                    // No input image available, use the plain input buffer instead
                    useInputBuffer = true;
                }
            }

            // Used for non-flexible formats, and when the codec gives no Image for this index.
            if (useInputBuffer) {
                final ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                frame.rewind();

                if (inputBuffer != null) {
                    // Clears position and limit so conversion writes from the start of the buffer.
                    inputBuffer.clear();

                    result = VideoUtilities.convertRgbaToYuv(
                            frame,
                            rowStride,
                            inputBuffer,
                            colorFormat,
                            frameSource.getFrameSize().getWidth(),
                            frameSource.getFrameSize().getHeight(),
                            0,
                            chromaStride
                    );
                }
            }

            // A null result means neither path converted, for example when getInputBuffer returned
            // null.
            if (result == null || result != 0) {
                Logger.logWarning(TAG, "Failed to convert frame to yuv for frame size: " + frameSource.getFrameSize().toString());
            }

            // Recorded before queueing; encodeFrame and computeTimestamp measure gaps from it.
            lastFrameTimeUs = frameTimeUs;
            // Queues the full 4:2:0 size from offset 0 with no flags.
            codec.queueInputBuffer(inputBufferIndex, 0, yuvFrameSize, frameTimeUs, 0);

            state = EncoderState.HasData;
        } catch (MediaCodec.CodecException e) {
            // A transient error drops this frame but keeps the codec and its state.
            if (e.isTransient()) {
                return;
            }

            resetEncoder();
        } catch (Throwable ex) {
            Logger.logError(TAG, "Failed to encodeInternal() ", ex);
            resetEncoder();
        }
    }

    /**
     * Copies the frame into frameBuffer unless it is frameBuffer itself, as during gap filling.
     * Both buffers are rewound, so the whole frame is copied from the start, and the copy needs
     * the capacity allocated in configure.
     */
    private void cacheFrame(ByteBuffer frame) {
        if (frame != frameBuffer) {
            frame.rewind();
            frameBuffer.rewind();

            frameBuffer.put(frame);
            frameCached = true;
        }
    }

    /**
     * Encodes the cached frame once more before end of stream. If more than one interval has
     * passed, it encodes at target minus one interval and at target. Otherwise it encodes once at
     * last plus one interval. With a 33,333 µs interval and last 1,000,000: target 1,100,000
     * encodes at 1,066,667 and 1,100,000; target 1,020,000 encodes at and returns 1,033,333.
     */
    private long computeTimestamp(long frameTimeUs) {
        long frameIntervalUs = frameSource.getFrameInterval(TimeUnit.MICROSECONDS);

        if (frameTimeUs - lastFrameTimeUs > frameIntervalUs) {
            encodeFrame(frameBuffer, frameTimeUs - frameIntervalUs);
            encodeFrame(frameBuffer, frameTimeUs);
            return frameTimeUs;
        }

        long currentFrameTimeUs = lastFrameTimeUs + frameIntervalUs;
        encodeFrame(frameBuffer, currentFrameTimeUs);
        return currentFrameTimeUs;
    }

    /**
     * Clears muxerStarted even without a muxer, so the next format change adds a track to a new
     * muxer.
     */
    private void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                Logger.logError(TAG, "Failed to stop the muxer.", e);
            }

            muxer = null;
        }

        muxerStarted = false;
    }

    /**
     * Pulls encoder output into the muxer until end of stream. The first format change adds the
     * track and starts the muxer. Data samples are written only once the muxer has started, and
     * every dequeued buffer is released. Besides end of stream, the loop stops at the first empty
     * poll when the second argument is true, after five empty polls otherwise, or on a codec
     * error.
     */
    private void readEncoderOutput(long timeoutUs, boolean eosColorDeltaFrame) {
        final int kFrameMaxAttempts = 5;   // limits waiting, otherwise INFO_TRY_AGAIN_LATER may repeat indefinitely

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean encodingComplete = false;
        int attempt = 0;

        while (!encodingComplete) {
            try {
                int outputBufferIndex = codec.dequeueOutputBuffer(info, timeoutUs);
                boolean isEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (eosColorDeltaFrame) {
                        break;
                    }

                    // With the 500,000 µs timeout used by flush, this caps waiting at about 2.5 s.
                    if (++attempt >= kFrameMaxAttempts) {
                        Logger.logInfo(TAG, "5 attempts to wait for the encoder to work its magic");

                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (!muxerStarted) {
                        // The muxer accepts tracks only before start, so the track comes from the
                        // first output format.
                        videoTrackIndex = muxer.addTrack(outputFormat);
                        muxer.start();

                        muxerStarted = true;
                    } else {
                        Logger.logWarning(TAG, "Encoder output format has changed second time to " + outputFormat);
                    }
                } else if (outputBufferIndex < 0) {
                    Logger.logWarning(TAG, "Got unexpected outputBufferIndex " + outputBufferIndex);
                } else {
                    // Codec-config buffers are not written as samples; the muxer gets that data
                    // from the output format given to addTrack.
                    boolean codecConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);

                    if (outputBuffer == null) {
                        Logger.logWarning(TAG, "Encoder output buffer with index " + outputBufferIndex + " was null.");
                    } else {
                        if (!codecConfig && info.size > 0) {
                            if (!muxerStarted) {
                                // Data arriving before the muxer starts is dropped, but its buffer
                                // is still released below.
                                Logger.logWarning(TAG, "Got data, before media muxer is configured");
                            } else {
                                if (firstTimestampUs == 0) {
                                    firstTimestampUs = info.presentationTimeUs;
                                } else {
                                    // Keeps the earliest time, since encoded output can arrive out
                                    // of presentation order.
                                    firstTimestampUs = Math.min(firstTimestampUs, info.presentationTimeUs);
                                }

                                lastTimestampUs = Math.max(lastTimestampUs, info.presentationTimeUs);

                                // Limits the buffer to the valid bytes the codec reported.
                                outputBuffer.position(info.offset);
                                outputBuffer.limit(info.offset + info.size);

                                muxer.writeSampleData(videoTrackIndex, outputBuffer, info);
                            }
                        }
                    }

                    // Every dequeued buffer must be released, written or not, or the codec runs
                    // out of output buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }

                encodingComplete = isEOS;
            } catch (MediaCodec.CodecException e) {
                if (e.isTransient()) {
                    break;
                }

                // After a reset the codec is newly started, so this drain ends.
                resetEncoder();
                break;
            } catch (IllegalStateException ex) {
                Logger.logError(TAG, "Failed to readEncoderOutput() ", ex);
                resetEncoder();
                break;
            }
        }
    }

    /**
     * Checks sizes from the end of the list backwards and returns the first supported one; [A, B,
     * C] checks C, then B, then A. Returns null if none is supported or a lookup times out.
     */
    public static Size findSupportedSize(List<Size> videoSizes) {
        ValueHolder<Boolean> success = new ValueHolder<>();

        for (int i = videoSizes.size() - 1; i >= 0 ; --i) {
            if (isSupported(videoSizes.get(i), success)) {
                return videoSizes.get(i);
            }

            // Set when a lookup timed out; the search ends there.
            if (success.value){
                break;
            }
        }

        return null;
    }

    /**
     * Keeps the supported sizes in list order, stopping at the first timed-out lookup with those
     * found so far.
     */
    public static List<Size> filterSupportedSizes(List<Size> videoSizes) {
        List<Size> filteredVideoSizes = new ArrayList<>();

        ValueHolder<Boolean> success = new ValueHolder<>();
        for (Size videoSize: videoSizes) {
            if (isSupported(videoSize, success)) {
                filteredVideoSizes.add(videoSize);
            }

            if (success.value){
                break;
            }
        }

        return filteredVideoSizes;
    }

    /**
     * Asks the codec list for an AVC encoder of this size on the core executor, waiting up to 8 s.
     * On timeout it cancels the worker, records an encoder failure and sets deadlocked to true.
     * Returns whether a name was found. It does not take LOCK or touch the shared config.
     */
    private static boolean isSupported(Size videoSize, ValueHolder<Boolean> deadlocked) {
        deadlocked.value = false;
        final String[] foundEncoderName = { null };
        final Semaphore semaphore = new Semaphore(0);
        ScheduledThreadPoolExecutor executor = JalvibexCore.getInstance().getExecutor();

        long timeoutMs = 8000;

        Future<?> worker = executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoSize.getWidth(), videoSize.getHeight());
                    foundEncoderName[0] = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
                } catch (Exception ex) {
                    Logger.logError(TAG, "Failed to find encoder for size " + videoSize, ex);
                }

                // Reached even after a caught exception, so the caller is not left waiting.
                semaphore.release();
            }
        }, 0, TimeUnit.MILLISECONDS);

        try {
            if (!semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)) {
                worker.cancel(true);

                Logger.logWarning(TAG, "Deadlock in MediaCodecList constructor");
                JalvibexCore.getInstance().setNoVideoReason(NoVideoReason.EncoderFailure);
                Logger.logInfoAndReport(TAG, "isSupported(): NoVideoReason.EncoderFailure", true);
                deadlocked.value = true;
            }
        } catch (InterruptedException e) {
            // ignore, return the result collected so far
        }

        return foundEncoderName[0] != null;
    }

    /**
     * Accepts planar, semi-planar and flexible YUV 4:2:0 formats and rejects every other code.
     */
    private static boolean isSupportedColorFormat(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:                 // I420
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:           // I420
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:             // NV12
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:    // NV12
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return true;
            default:
                return false;
        }
    }

    private boolean isFlexibleYuvFormat() {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    /**
     * Returns the first accepted format in the codec's own listed order. For the encoder named in
     * the check, planar is held back as a fallback, so [Planar, SemiPlanar] gives SemiPlanar and
     * [Planar] gives Planar. Returns 0 when nothing is accepted.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo)  {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        int selectedColorFormat = 0;
        for (int colorFormat: capabilities.colorFormats) {
            if (isSupportedColorFormat(colorFormat)) {
                if (codecInfo.getName().equalsIgnoreCase("OMX.SEC.AVC.Encoder")) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        selectedColorFormat = colorFormat; // only a fallback for this encoder, keep looking
                        continue;
                    }
                }

                return colorFormat;
            }
        }

        return selectedColorFormat;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Prepares an encoder but leaves the codec unconfigured; startRecording configures and starts
     * it. It finds or creates the encoder, builds the format, picks the colour format and width
     * alignment, and sets bit rate, key-frame interval and frame rate. Returns false if the
     * encoder is not Stopped or any step fails.
     */
    public boolean configure(VideoConfig frameSource, int rowStride, int actualBufferSize, int chromaStride, String encoderName) {
        this.rowStride = rowStride;
        this.chromaStride = chromaStride;
        this.frameSource = frameSource;
        this.codecName = encoderName;

        // The fields above are already overwritten when this refuses.
        if (state != EncoderState.Stopped) {
            return false;
        }

        updateFrameSize(frameSource.getFrameSize());
        allocateFrameBuffer(actualBufferSize);

        if (!createEncoder(frameSource.getFrameSize())) {
            Logger.logError(TAG, "Could not find encoder ", null);
            return false;
        } else if (codec == null) {
            return false;
        }

        format = sharedEncoderConfig.createFormat();

        colorFormat = selectColorFormat(this.codec.getCodecInfo());

        // Reset first so an alignment from an earlier codec does not carry over.
        widthAlignment = 2;
        MediaCodecInfo.CodecCapabilities codecCapabilities = this.codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (codecCapabilities != null) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            if (videoCapabilities != null) {
                widthAlignment = videoCapabilities.getWidthAlignment();
            }
        }

        // Without an accepted colour format the codec is released, leaving the encoder unusable
        // until configure succeeds.
        if (colorFormat == 0) {
            Logger.logError(TAG, "Failed to select file format for codec " + this.codec.getCodecInfo().getName(), null);
            codec.release();
            codec = null;
            return false;
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // 1,500,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1500000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameSource.getKeyFrameFrequency());

        // The frame rate is set as an integer from API 21 on. Otherwise the key gets a null
        // string value.
        if (Build.VERSION.SDK_INT >= 21) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameSource.getFrameRate());
        } else{
            format.setString(MediaFormat.KEY_FRAME_RATE, null);
        }

        return true;
    }

    /**
     * Starts a new output file: releases any earlier muxer, creates the parent folders, opens an
     * MPEG-4 muxer and clears the sample times. A folder failure is only logged, so the MediaMuxer
     * constructor decides whether an IOException is thrown. resetEncoder then configures and
     * starts the codec; the muxer itself starts on the first output format change.
     */
    public void startRecording(String outputPath) throws IOException {
        releaseMuxer();

        if (FastFileUtils.createParentFolders(new File(outputPath), true) != FastFileUtils.Result.Success) {
            Logger.logError(TAG, "Failed to create folders for Media muxer: [" + outputPath + "]", null);
        }

        // Always true here, since releaseMuxer above cleared the field.
        if (muxer == null) {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        firstTimestampUs = 0;
        lastTimestampUs  = 0;

        this.outputPath = outputPath;
        resetEncoder();
    }

    /**
     * Encodes one frame, ignoring it while Stopped. When the gap since the last frame exceeds the
     * maximum period, the cached frame is first encoded again at steps of that period, up to two
     * frame intervals before the new time. With a 500,000 µs period, 20 fps (50,000 µs), last
     * 1,000,000 and new 2,300,000, fills go at 1,500,000 and 2,000,000. The new frame then goes at
     * 2,300,000 and is cached.
     */
    public void encodeFrame(ByteBuffer frame, long timestampUs) {
        if (state == EncoderState.Stopped) {
            return;
        }

        long frameTimeUs = timestampUs;
        if (frameTimeUs <= lastFrameTimeUs) {
            // Keeps timestamps strictly increasing: last 1,000,000 and incoming 990,000 give
            // 1,015,000.
            frameTimeUs = lastFrameTimeUs + 15000L; // to avoid same timestamps;
        }

        if (state == EncoderState.HasData && frameBuffer != null) {
            long recordingDeltaMicroSec = frameSource.getMaxPeriodBetweenFramesMs() * 1000L;
            // Integer division, so 30 fps gives 33,333.
            long msPerFrameUs = (1000L * 1000L) / frameSource.getFrameRate();
            if (frameTimeUs - lastFrameTimeUs > recordingDeltaMicroSec) {
                long currentFrameTimeUs = lastFrameTimeUs + recordingDeltaMicroSec;

                while (currentFrameTimeUs <= frameTimeUs - msPerFrameUs * 2) {
                    encodeInternal(frameBuffer, currentFrameTimeUs);

                    currentFrameTimeUs += recordingDeltaMicroSec;
                }
            }

        }

        encodeInternal(frame, frameTimeUs);
        // Cached after encoding, so frameBuffer holds the newest frame for later gap filling and
        // flush.
        cacheFrame(frame);
    }

    /**
     * Re-encodes the cached frame up to frameTimeUs, sends end-of-stream and drains all output
     * into the muxer. It then returns the codec to Initialized for reuse. Returns one frame
     * interval past the last timestamp encoded.
     */
    public long flush(long frameTimeUs) {
        // Nothing is pending, so the codec is left alone.
        if (state != EncoderState.HasData) {
            return frameTimeUs + frameSource.getFrameInterval(TimeUnit.MICROSECONDS);
        }

        try {
            frameTimeUs = computeTimestamp(frameTimeUs);

            final long kTimeoutUs = 5000000; // 5 sec
            // Waits up to 5 s for a buffer to carry the end-of-stream flag.
            int inputBufferIndex = codec.dequeueInputBuffer(kTimeoutUs);
            if (inputBufferIndex < 0) {
                Logger.logWarning(TAG, "Input buffer not available in flush() method.");
                // Without a buffer for end of stream, it only drains what is ready, stopping at
                // the first empty poll.
                readEncoderOutput(500000, true);
            } else {
                // An empty buffer marking end of stream, stamped one interval after the last
                // frame.
                codec.queueInputBuffer(inputBufferIndex, 0, 0, frameTimeUs + frameSource.getFrameInterval(TimeUnit.MICROSECONDS), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                readEncoderOutput(500000, false);
            }

            // After end of stream the codec accepts input again only after a flush; the codec
            // keeps running, so Initialized lets the next encodeFrame go ahead without
            // reconfiguring.
            codec.flush();
            state = EncoderState.Initialized;
        } catch (MediaCodec.CodecException e) {
            // A transient error leaves the state HasData.
            if (!e.isTransient()) {
                resetEncoder();
            }
        } catch (IllegalStateException | OutOfMemoryError ex) {
            Logger.logError(TAG, "Failed to flush() ", ex);
            resetEncoder();
        }

        // If computeTimestamp threw, frameTimeUs is still the caller's value.
        return frameTimeUs + frameSource.getFrameInterval(TimeUnit.MICROSECONDS);
    }

    /**
     * Flushes, then stops and releases the codec and the muxer. It returns the timestamp from
     * flush. The frame buffer is kept, but frameCached is cleared.
     */
    public long stop(long frameTimeUs) {
        long result = flush(frameTimeUs);

        if (codec != null) {
            try {
                // A failed stop is only logged; release below still runs.
                codec.stop();
            } catch (IllegalStateException ex) {
                Logger.logError(TAG, "Failed to stop the encoder.", ex);
            }

            codec.release();
            codec = null;
        }

        releaseMuxer();

        // Stopped makes encodeFrame ignore frames until startRecording resets the encoder.
        state = EncoderState.Stopped;
        frameCached = false;

        return result;
    }

    /**
     * Encodes frame at recordingStartTimeUs and then every 1,000,000 µs, while each time is at
     * least one frame interval before encodingStartTimeUs. E.g. from 0 to 3,050,000 with a 100,000
     * interval, it encodes at 0, 1,000,000 and 2,000,000. Does nothing without a codec.
     */
    public void fillFrames(ByteBuffer frame, long recordingStartTimeUs, long encodingStartTimeUs) {
        if (codec == null) {
            return;
        }

        long currentFrameTimeUs = recordingStartTimeUs;
        long msPerFrameUs = frameSource.getFrameInterval(TimeUnit.MICROSECONDS);
        boolean isFirstIteration = true;

        while (currentFrameTimeUs <= encodingStartTimeUs - msPerFrameUs) {
            // Only the first frame goes through encodeFrame, getting its timestamp check and
            // caching; the rest go straight to encodeInternal.
            if (!isFirstIteration) {
                encodeInternal(frame, currentFrameTimeUs);
            } else {
                isFirstIteration = false;
                encodeFrame(frame, currentFrameTimeUs);
            }

            // The step is a fixed second, whatever the frame rate.
            currentFrameTimeUs += 1000000;
        }
    }

    /**
     * Returns the encoder's own buffer, so writes through it change the cached frame.
     */
    public ByteBuffer getFrameBuffer() {
        return frameBuffer;
    }

    /**
     * Set by cacheFrame and cleared by stop.
     */
    public boolean isFrameCached() {
        return frameCached;
    }
}
