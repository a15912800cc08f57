package com.jalvibex.library.video.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;

import com.jalvibex.library.CryptoHelper;
import com.jalvibex.library.EncryptedFileChannel;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

import javax.crypto.spec.SecretKeySpec;

public class VideoUtilitiesTest {

    private static ByteBuffer rgba(int... rgb) {
        ByteBuffer b = ByteBuffer.allocateDirect(rgb.length / 3 * 4);
        for (int i = 0; i < rgb.length; i += 3) {
            b.put((byte) rgb[i]).put((byte) rgb[i + 1]).put((byte) rgb[i + 2]).put((byte) 255);
        }
        return b;
    }

    private static int[] bytes(ByteBuffer b, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = b.get(i) & 0xFF;
        return out;
    }

    @Test
    public void rgbaToYuvFollowsBt601() {
        // red green / blue white: Y by pixel, chroma from the mean grey of the block.
        ByteBuffer dst = ByteBuffer.allocate(6);
        assertEquals(Integer.valueOf(0), VideoUtilities.convertRgbaToYuv(rgba(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255),
                8, dst, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 2, 2, 0, 4));
        assertArrayEquals(new int[]{82, 144, 41, 235, 128, 128}, bytes(dst, 6));

        // all red: NV12 is U,V interleaved; I420 and the VU plane layout order them as named.
        ByteBuffer red = rgba(255, 0, 0, 255, 0, 0, 255, 0, 0, 255, 0, 0);
        VideoUtilities.convertRgbaToYuv(red, 8, dst, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 2, 2, 0, 4);
        assertArrayEquals(new int[]{82, 82, 82, 82, 90, 240}, bytes(dst, 6));
        VideoUtilities.convertRgbaToYuvPlanes(red, 8, dst, VideoUtilities.LAYOUT_VU, 2, 2, 0, 2, 2);
        assertArrayEquals(new int[]{82, 82, 82, 82, 240, 90}, bytes(dst, 6));

        assertEquals(Integer.valueOf(-1), VideoUtilities.convertRgbaToYuv(red, 8, ByteBuffer.allocate(5), 21, 2, 2, 0, 4));
    }

    @Test
    public void rectMaskPaintsClippedRectsBlack() {
        ByteBuffer frame = ByteBuffer.allocate(4 * 4 * 2);
        for (int i = 0; i < frame.capacity(); i++) frame.put(i, (byte) 0x11);
        // left, right, top, bottom: columns 1-2 of row 0, and a rect past the frame clipped to (3,1).
        IntBuffer rects = IntBuffer.wrap(new int[]{1, 3, 0, 1, 3, 9, 1, 9});
        assertEquals(frame, VideoUtilities.applyRectMask(frame, frame.capacity(), rects, 2, 16, 4));
        int[] row0 = {0x11, 0x11, 0x11, 0x11, 0, 0, 0, 255, 0, 0, 0, 255, 0x11, 0x11, 0x11, 0x11};
        int[] row1 = {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0, 0, 0, 255};
        int[] all = new int[32];
        System.arraycopy(row0, 0, all, 0, 16);
        System.arraycopy(row1, 0, all, 16, 16);
        assertArrayEquals(all, bytes(frame, 32));

        assertNull(VideoUtilities.applyRectMask(frame, frame.capacity(), IntBuffer.allocate(4), 2, 16, 4));
    }

    @Test
    public void encryptedFragmentMapsToItsBytes() throws Exception {
        // FileDataSource hands mapReadOnly's buffer of an encrypted fragment to the mp4 parser.
        CryptoHelper.setCryptoProvider(alias -> new SecretKeySpec(new byte[16], "AES"));
        File file = File.createTempFile("fragment", ".mp4");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
             EncryptedFileChannel channel = new EncryptedFileChannel(raf.getChannel(), "session-key")) {
            channel.write(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5}));
            ByteBuffer mapped = channel.mapReadOnly(FileChannel.MapMode.READ_ONLY, 1, 3);
            assertArrayEquals(new int[]{2, 3, 4}, bytes(mapped.slice(), mapped.remaining()));
        } finally {
            file.delete();
        }
    }
}
