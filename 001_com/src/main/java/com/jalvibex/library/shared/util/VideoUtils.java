/*
 * Checks which square frame sizes a device can encode for a MIME type, and wraps native routines
 * that convert, scale, clear, mask, XOR, rotate and pixelate frame buffers. Size checking runs in
 * two stages: a fast pass reads encoder capabilities from MediaCodecList, and sizes it cannot
 * settle go to a worker thread that asks the codec list for a matching encoder, bounded by a
 * five-second wait. Each native wrapper first checks that the main native library is loaded and
 * catches UnsatisfiedLinkError. Failures come back as false, null or a silent return, never as an
 * exception.
 */
package com.jalvibex.library.shared.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.ndk.JalvibexNativeLoader;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class VideoUtils {

    /**
     * Named scale filter codes. scaleNV21InPlace passes its downFilter and upFilter ints to native
     * code without comparing them to these.
     */
    public static final int SCALE_FILTER_NONE = 0;
    public static final int SCALE_FILTER_BILINEAR = 2;
    public static final int SCALE_FILTER_BOX = 3;

    /**
     * Every size is tested as a width-by-height square. Sizes the fast pass settles land in result
     * in input order. A size that no encoder supports at all is dropped. Sizes that some encoder
     * supports only without matching alignment go to the slow probe. Duplicates in sizes stay
     * duplicated, because both paths walk the input array.
     */
    public static List<Integer> validateCodecSupportsSizes(@NonNull int[] sizes, @NonNull String mime) {
        final List<Integer> result = new ArrayList<>(sizes.length);
        final Set<Integer> needsSlowCheck = new HashSet<>();

        probeCodecSizes(sizes, mime, result, needsSlowCheck);

        // When nothing was deferred, the fast result is already complete and ordered, so the
        // thread-based probe is skipped.
        if (needsSlowCheck.isEmpty()) {
            return result;
        }

        final Set<Integer> slowSupported = probeEncoderSizes(needsSlowCheck, mime);
        final Set<Integer> supportedSet = new HashSet<>(result);
        final List<Integer> supported = new ArrayList<>(sizes.length);

        // Walks the original array rather than the two sets, so the output keeps the caller's
        // order and is not sorted by set iteration.
        for (int size : sizes) {
            if (supportedSet.contains(size) || slowSupported.contains(size)) {
                supported.add(size);
            }
        }

        return supported;
    }

    /**
     * Splits sizes into outResult (an encoder supports the size and its width and height
     * alignments divide it) and outNeedsSlow (support is uncertain). Sizes no capability accepts
     * go to neither list.
     */
    private static void probeCodecSizes(int[] sizes,
                                        String mimeType,
                                        List<Integer> outResult,
                                        Set<Integer> outNeedsSlow) {
        final MediaCodecInfo[] codecInfos;

        // Any failure to build the codec list, including runtime errors, sends every size to the
        // slow path rather than reporting none as supported.
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            codecInfos = list.getCodecInfos();
        } catch (Throwable ignored) {
            // If the codec list is unavailable, defer everything to the slow path
            for (int size : sizes) {
                outNeedsSlow.add(size);
            }
            return;
        }

        final List<MediaCodecInfo.VideoCapabilities> capabilitiesList =
                findEncoderCapabilities(sizes.length, mimeType, codecInfos);

        // With no matching video encoder, the fast pass has nothing to compare against, so all
        // sizes are deferred.
        if (capabilitiesList.isEmpty()) {
            for (int size : sizes) {
                outNeedsSlow.add(size);
            }
            return;
        }

        for (int size : sizes) {
            boolean supported = false;
            boolean supportedSomewhere = false;

            for (MediaCodecInfo.VideoCapabilities videoCaps : capabilitiesList) {
                try {
                    // isSizeSupported alone is not enough; the size must also be a multiple of
                    // both alignments. Example: with alignment 16, size 720 passes (720 % 16 == 0)
                    // but 1080 fails (1080 % 16 == 8).
                    if (videoCaps.isSizeSupported(size, size)) {
                        supportedSomewhere = true;
                        final int alignW = videoCaps.getWidthAlignment();
                        final int alignH = videoCaps.getHeightAlignment();
                        if (size % alignW == 0 && size % alignH == 0) {
                            supported = true;
                            // The first encoder that accepts the size with matching alignment
                            // settles it; the remaining encoders are not checked.
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                    // Just try the next encoder
                }
            }

            if (supported) {
                outResult.add(size);
            } else if (supportedSomewhere) {
                // Some encoder supports this size, but not with matching alignment.
                // Let the slow path decide.
                outNeedsSlow.add(size);
            }
        }
    }

    /**
     * Collects the video capabilities of each encoder that lists mimeType. Decoders, non-matching
     * codecs and codecs whose queries throw are skipped. initialCapacity only sizes the list.
     */
    private static List<MediaCodecInfo.VideoCapabilities> findEncoderCapabilities(
            int initialCapacity,
            String mimeType,
            MediaCodecInfo[] codecInfos
    ) {
        final List<MediaCodecInfo.VideoCapabilities> capabilitiesList = new ArrayList<>(initialCapacity);

        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }

            try {
                String[] types = codecInfo.getSupportedTypes();
                String matchedType = null;

                for (String type : types) {
                    // The match ignores case, but the codec's own spelling is kept for
                    // getCapabilitiesForType, which is queried with that string.
                    if (mimeType.equalsIgnoreCase(type)) {
                        matchedType = type;
                        break;
                    }
                }

                if (matchedType == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities videoCaps =
                        codecInfo.getCapabilitiesForType(matchedType).getVideoCapabilities();
                // getVideoCapabilities gives null for non-video capabilities, so those entries
                // never reach the size loop.
                if (videoCaps != null) {
                    capabilitiesList.add(videoCaps);
                }
            } catch (Throwable ignored) {
                // Ignore individual encoder errors
            }
        }

        return capabilitiesList;
    }

    // Slow path: ask actual encoders via MediaCodecList(0)
    private static Set<Integer> probeEncoderSizes(Set<Integer> sizesToCheck,
                                                  String mimeType) {
        // Synchronized because the worker thread writes to this set while the caller may already
        // be reading it.
        final Set<Integer> resultSet = Collections.synchronizedSet(new HashSet<>());
        final Thread worker = startProbeThread(sizesToCheck, mimeType, resultSet);

        try {
            // Waits at most 5000 ms, so a slow or hung codec query cannot block the caller for
            // longer than that.
            worker.join(5000);
        } catch (InterruptedException e) {
            // Stops the worker and restores the caller's interrupt flag, which catching
            // InterruptedException had cleared, so code higher up still sees the interrupt.
            worker.interrupt();
            Thread.currentThread().interrupt();
        }

        // After a timeout, the worker is asked to stop. Whatever it added up to that point is
        // returned as a partial answer.
        if (worker.isAlive()) {
            worker.interrupt();
        }

        return resultSet;
    }

    /**
     * Starts the probe thread and returns at once; probeEncoderSizes owns the join and the
     * interrupt handling.
     */
    private static Thread startProbeThread(Set<Integer> sizesToCheck, String mimeType, Set<Integer> resultSet) {
        Runnable probeTask = () -> {
            final MediaCodecList list;
            try {
                list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            } catch (Throwable ignored) {
                return;
            }

            for (int size : sizesToCheck) {
                // Thread.interrupted() also clears the flag. The check runs only between sizes, so
                // an interrupt takes effect at the next size.
                if (Thread.interrupted()) {
                    // Interrupted - stop probing
                    break;
                }

                // Skips sizes already found, so a size is added to resultSet at most once.
                if (resultSet.contains(size)) {
                    continue;
                }

                try {
                    final MediaFormat format = MediaFormat.createVideoFormat(mimeType, size, size);
                    // Sets the frame-rate entry to null, so the format handed to
                    // findEncoderForFormat carries no real frame-rate value.
                    format.setString(MediaFormat.KEY_FRAME_RATE, null);
                    final String encoderName = list.findEncoderForFormat(format);

                    // A non-null encoder name counts as support; the failure of one size is
                    // swallowed and the loop continues with the next size.
                    if (encoderName != null) {
                        resultSet.add(size);
                    }
                } catch (Throwable ignored) {
                    // Ignore
                }
            }
        };

        final Thread worker = new Thread(probeTask, "codec-probe-worker");
        // Daemon, so a stuck probe left behind after a timeout does not keep the process alive.
        worker.setDaemon(true);
        worker.start();

        return worker;
    }

    /**
     * Returns true only when the library is loaded and the native call returns nonzero. A missing
     * native symbol is logged and reported as false.
     */
    public static boolean convertArgbToNV21(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride) {
        // The load check comes before any native call, so an unloaded library gives false rather
        // than an UnsatisfiedLinkError.
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return false;
        }

        try {
            return convertVideoFrameNV21(src,
                    srcRowStride,
                    dest,
                    width,
                    height,
                    padding,
                    yRowStride,
                    uvRowStride) != 0;
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to convert video frames", exception);
            return false;
        }
    }

    /**
     * Same contract as convertArgbToNV21: false for an unloaded library, a zero native result or a
     * missing symbol.
     */
    public static boolean convertNV21ToNV12(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return false;
        }

        try {
            return convertVideoFrameNV21ToNV12(src,
                    srcRowStride,
                    dest,
                    width,
                    height,
                    padding,
                    yRowStride,
                    uvRowStride) != 0;
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to convert video frames", exception);
            return false;
        }
    }

    /**
     * Same contract as the other conversions, calling the I420 native routine instead.
     */
    public static boolean convertNV21ToI420(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return false;
        }

        try {
            return convertVideoFrameNV21ToI420(src,
                    srcRowStride,
                    dest,
                    width,
                    height,
                    padding,
                    yRowStride,
                    uvRowStride) != 0;
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to convert video frames", exception);
            return false;
        }
    }

    /**
     * Shrinks an NV21 frame inside its own buffer, with intermediate as scratch space. Every check
     * below runs in Java before native code touches either buffer, and any failed check returns
     * false.
     */
    public static boolean scaleNV21InPlace(ByteBuffer frame,
                                           int frameWidth,
                                           int frameHeight,
                                           ByteBuffer intermediate,
                                           int scaledWidth,
                                           int scaledHeight,
                                           int downFilter,
                                           int upFilter) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return false;
        }

        if (frame == null || intermediate == null) {
            return false;
        }

        // Native code reads direct buffers by address, so heap-backed buffers are refused.
        if (!frame.isDirect() || !intermediate.isDirect()) {
            return false;
        }

        if (frameWidth <= 0 || frameHeight <= 0 || scaledWidth <= 0 || scaledHeight <= 0) {
            return false;
        }

        // Only strict downscaling is accepted. If either dimension stays the same or grows, the
        // call returns false, since the result has to fit back into the source buffer.
        if (scaledWidth >= frameWidth || scaledHeight >= frameHeight) {
            return false;
        }

        // NV21 takes width*height luma bytes plus half that again for the interleaved chroma.
        // Example: 1280x720 needs 1,382,400 bytes and 640x360 needs 345,600. The long casts keep
        // large frames from overflowing int.
        final long frameNeeded = (long) frameWidth * frameHeight * 3L / 2L;
        final long scratchNeeded = (long) scaledWidth * scaledHeight * 3L / 2L;

        if (frameNeeded > frame.capacity() || scratchNeeded > intermediate.capacity()) {
            return false;
        }

        try {
            return scaleNV21InPlaceNative(frame,
                    frameWidth,
                    frameHeight,
                    intermediate,
                    scaledWidth,
                    scaledHeight,
                    downFilter,
                    upFilter) != 0;
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to scale NV21 frame", exception);
            return false;
        }
    }

    /**
     * Hands all three plane buffers, strides and dimensions straight to native code with no checks
     * here. True means a nonzero native result.
     */
    public static boolean makeEmptyFrame(ByteBuffer yBuffer,
                                         ByteBuffer uBuffer,
                                         ByteBuffer vBuffer,
                                         int yRowStride,
                                         int uvRowStride,
                                         int width,
                                         int height) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return false;
        }

        try {
            return makeEmptyFrameNative(yBuffer, uBuffer, vBuffer, yRowStride, uvRowStride, width, height) != 0;
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to empty buffers", exception);
            return false;
        }
    }

    /**
     * Returns the native int result, or null when the library is not loaded, rects is null or too
     * small, or the native symbol is missing.
     */
    @Nullable
    public static Integer hideRectsSafe(
            ByteBuffer imageData,
            int imageDataSize,
            IntBuffer rects,
            int rectCount,
            int rowStride,
            int pixelStride) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return null;
        }

        // Each rect takes four ints, so rectCount rects need 4*rectCount slots; three rects need
        // capacity of at least 12. The 4L keeps the product from overflowing int.
        if (rects == null || rectCount * 4L > rects.capacity()) {
            return null;
        }

        try {
            return hideRects(imageData,
                    imageDataSize,
                    rects,
                    rectCount,
                    rowStride,
                    pixelStride);
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to hide rects", exception);
            return null;
        }
    }

    /**
     * Returns nothing, so the caller cannot tell whether the native fill ran; an unloaded library
     * or a missing symbol leaves resultBuffer untouched.
     */
    public static void fillScaledBufferSafe(
            int srcWidth,
            int srcHeight,
            ByteBuffer srcBuffer,
            int screenWidth,
            int screenHeight,
            int windowTopOffset,
            ByteBuffer resultBuffer,
            int scaledWidth,
            int scaledHeight,
            boolean drawBackground,
        int pixelStride) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return;
        }

        // The native signature takes an int flag, so the boolean is passed as 1 or 0.
        final int integerBoolean = drawBackground ? 1 : 0;

        try {
            fillScaledBuffer(srcWidth,
                    srcHeight,
                    srcBuffer,
                    screenWidth,
                    screenHeight,
                    windowTopOffset,
                    resultBuffer,
                    scaledWidth,
                    scaledHeight,
                    integerBoolean,
                    pixelStride);
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to hide rects", exception);
        }
    }

    /**
     * No-op when the library is not loaded. size is passed through unchecked against either
     * buffer's capacity.
     */
    public static void xorFrameWithPrevSafe(@NonNull ByteBuffer current, @NonNull ByteBuffer previous, int size) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return;
        }

        try {
            xorFrameWithPrevNative(current, previous, size);
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to XOR frames", exception);
        }
    }

    /**
     * resultFrame must be direct and the dimensions non-negative (zero is allowed), or the call
     * returns without touching anything.
     */
    public static void rotateFrame3To4BytesPixel(ByteBuffer buffer, int inputWidth, int inputHeight, ByteBuffer resultFrame) {
        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return;
        }

        if (resultFrame == null || !resultFrame.isDirect()) {
            return;
        }

        if (inputWidth < 0 || inputHeight < 0) {
            return;
        }

        // A null or non-direct input is passed to native code as null instead of being rejected,
        // while resultFrame is still required.
        ByteBuffer safeImage = (buffer != null && buffer.isDirect()) ? buffer : null;

        try {
            rotateFrame3To4BytesPixelNative(safeImage, inputWidth, inputHeight, resultFrame);
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to rotate frame", exception);
        }
    }

    /**
     * ratio must lie strictly between 0 and 1, so 1.0 and anything larger, 0 and negatives all
     * return without work. These cheap checks run before the library check.
     */
    public static void pixelate(
            ByteBuffer buffer,
            int width,
            int height,
            float ratio) {
        if (ratio >= 1.0f || ratio <= 0f) {
            return;
        }

        if (buffer == null || !buffer.isDirect()) {
            return;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        if (!JalvibexNativeLoader.isMainLibLoaded()) {
            return;
        }

        try {
            nativePixelate(buffer, width, height, ratio);
        } catch (UnsatisfiedLinkError exception) {
            JalvibexLogger.e("VideoUtils", "Failed to XOR frames", exception);
        }
    }

    /**
     * Delegates with the level's ratio. NONE maps to 1.0, which the range check rejects, so it
     * leaves the buffer unchanged.
     */
    public static void pixelate(
            @NonNull ByteBuffer buffer,
            int width,
            int height,
            @NonNull PixelationLevel level) {
        pixelate(buffer, width, height, level.getRatio());
    }

    /**
     * Preset ratios from 1.0 down to 0.1; every level except NONE passes the strict 0-to-1 range
     * check in pixelate.
     */
    public enum PixelationLevel {

        NONE(1.0F),
        LIGHT(0.75F),
        MEDIUM(0.5F),
        HEAVY(0.25F),
        EXTREME(0.1F);

        private final float ratio;

        PixelationLevel(float ratio) {
            this.ratio = ratio;
        }

        public float getRatio() {
            return ratio;
        }
    }

    /**
     * Native entry points. Each int-returning one is read by its wrapper as success when nonzero,
     * and only the wrappers call them, after checking that the library is loaded.
     */
    private static native int convertVideoFrameNV21(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride);

    private static native int convertVideoFrameNV21ToNV12(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride);

    private static native int convertVideoFrameNV21ToI420(
            ByteBuffer src,
            int srcRowStride,
            ByteBuffer dest,
            int width,
            int height,
            int padding,
            int yRowStride,
            int uvRowStride);

    private static native int scaleNV21InPlaceNative(ByteBuffer frame,
                                                     int frameWidth,
                                                     int frameHeight,
                                                     ByteBuffer intermediate,
                                                     int scaledWidth,
                                                     int scaledHeight,
                                                     int downFilter,
                                                     int upFilter);

    private static native int makeEmptyFrameNative(ByteBuffer yBuffer,
                                                   ByteBuffer uBuffer,
                                                   ByteBuffer vBuffer,
                                                   int yRowStride,
                                                   int uvRowStride,
                                                   int width,
                                                   int height);

    private static native int hideRects(
            ByteBuffer imageData,
            int imageDataSize,
            IntBuffer rects,
            int rectCount,
            int rowStride,
            int pixelStride);

    private static native void fillScaledBuffer(
            int srcWidth,
            int srcHeight,
            ByteBuffer srcBuffer,
            int screenWidth,
            int screenHeight,
            int windowTopOffset,
            ByteBuffer resultBuffer,
            int scaledWidth,
            int scaledHeight,
            int drawBackground,
            int pixelStride);

    /**
     * Called only through xorFrameWithPrevSafe, which adds no buffer or size checks of its own.
     */
    private static native void xorFrameWithPrevNative(ByteBuffer current, ByteBuffer previous, int size);

    private static native void rotateFrame3To4BytesPixelNative(ByteBuffer buffer, int inputWidth, int inputHeight, ByteBuffer resultFrame);

    /**
     * Reached only through pixelate, which has already required a direct buffer, positive
     * dimensions and a ratio strictly between 0 and 1.
     */
    private static native void nativePixelate(
            @NonNull ByteBuffer buffer,
            int width,
            int height,
            float ratio);

}
