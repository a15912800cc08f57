package com.jalvibex.library.video.encoding;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Frame computations of the screen recorder: hiding secure rectangles in an RGBA frame and
 * converting RGBA frames into the YUV 4:2:0 layouts the encoder takes (BT.601, limited range).
 */
public final class VideoUtilities {

    /** Layouts of convertRgbaToYuvPlanes: separate U and V planes, or interleaved UV / VU. */
    public static final int LAYOUT_PLANAR = 0;
    public static final int LAYOUT_UV = 1;
    public static final int LAYOUT_VU = 2;

    private VideoUtilities() {
    }

    /**
     * Paints every rectangle of rects (four ints each: left, right, top, bottom; right and bottom
     * exclusive) opaque black in the frame. Rectangles are clipped to the frame. Returns the frame,
     * or null when the arguments do not describe a frame and its rectangles.
     */
    public static ByteBuffer applyRectMask(ByteBuffer frame, int frameSize, IntBuffer rects, int rectCount, int rowStride, int pixelStride) {
        if (frame == null || rects == null || rowStride <= 0 || pixelStride <= 0
                || rectCount * 4L > rects.capacity() || frameSize > frame.capacity()) {
            return null;
        }

        int rows = frameSize / rowStride;
        int columns = rowStride / pixelStride;
        for (int i = 0; i < rectCount; i++) {
            int left = Math.max(0, rects.get(i * 4));
            int right = Math.min(columns, rects.get(i * 4 + 1));
            int top = Math.max(0, rects.get(i * 4 + 2));
            int bottom = Math.min(rows, rects.get(i * 4 + 3));
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int offset = y * rowStride + x * pixelStride;
                    for (int c = 0; c < pixelStride; c++) {
                        frame.put(offset + c, c == 3 ? (byte) 0xFF : 0);
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Converts an RGBA frame (srcRowStride bytes a row, srcPixelStride bytes a pixel) into the
     * codec input buffer: I420 for the planar color formats, NV12 for the others. Rows of the
     * output are width bytes; the first cropTop rows of the source are skipped. Returns 0 when
     * done, -1 when a buffer is too small.
     */
    public static Integer convertRgbaToYuv(ByteBuffer src, int srcRowStride, ByteBuffer dst, Integer colorFormat,
                                           int width, int height, int cropTop, int srcPixelStride) {
        boolean planar = colorFormat != null
                && (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
        return convert(src, srcRowStride, srcPixelStride <= 0 ? 4 : srcPixelStride, dst,
                planar ? LAYOUT_PLANAR : LAYOUT_UV, width, height, cropTop, width, planar ? (width + 1) / 2 : width);
    }

    /**
     * Converts an RGBA frame (4 bytes a pixel) into YUV planes laid out from the start of dst: the
     * Y plane with yStride, then the chroma in the given layout with uvStride (planar: the U plane,
     * then the V plane). Returns 0 when done, -1 when a buffer is too small or the layout unknown.
     */
    public static Integer convertRgbaToYuvPlanes(ByteBuffer src, int srcRowStride, ByteBuffer dst, int layout,
                                                 int width, int height, int cropTop, int yStride, int uvStride) {
        if (layout != LAYOUT_PLANAR && layout != LAYOUT_UV && layout != LAYOUT_VU) {
            return -1;
        }
        return convert(src, srcRowStride, 4, dst, layout, width, height, cropTop, yStride, uvStride);
    }

    private static int convert(ByteBuffer src, int srcRowStride, int srcPixelStride, ByteBuffer dst, int layout,
                               int width, int height, int cropTop, int yStride, int uvStride) {
        if (src == null || dst == null || width <= 0 || height <= 0 || cropTop < 0) {
            return -1;
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = yStride * height;
        int uvPlaneSize = uvStride * chromaHeight;
        long needed = layout == LAYOUT_PLANAR ? ySize + 2L * uvPlaneSize : ySize + (long) uvPlaneSize;
        long srcNeeded = (long) (cropTop + height - 1) * srcRowStride + (long) width * srcPixelStride;
        if (needed > dst.capacity() || srcNeeded > src.capacity() || srcRowStride < width * srcPixelStride) {
            return -1;
        }

        for (int y = 0; y < height; y++) {
            int row = (cropTop + y) * srcRowStride;
            for (int x = 0; x < width; x++) {
                int p = row + x * srcPixelStride;
                int r = src.get(p) & 0xFF;
                int g = src.get(p + 1) & 0xFF;
                int b = src.get(p + 2) & 0xFF;
                dst.put(y * yStride + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }

        // Chroma from the mean color of each 2x2 block.
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2; dy++) {
                    int y = cy * 2 + dy;
                    if (y >= height) {
                        continue;
                    }
                    for (int dx = 0; dx < 2; dx++) {
                        int x = cx * 2 + dx;
                        if (x >= width) {
                            continue;
                        }
                        int p = (cropTop + y) * srcRowStride + x * srcPixelStride;
                        r += src.get(p) & 0xFF;
                        g += src.get(p + 1) & 0xFF;
                        b += src.get(p + 2) & 0xFF;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                if (layout == LAYOUT_PLANAR) {
                    dst.put(ySize + cy * uvStride + cx, u);
                    dst.put(ySize + uvPlaneSize + cy * uvStride + cx, v);
                } else {
                    int o = ySize + cy * uvStride + cx * 2;
                    dst.put(o, layout == LAYOUT_UV ? u : v);
                    dst.put(o + 1, layout == LAYOUT_UV ? v : u);
                }
            }
        }
        return 0;
    }
}
