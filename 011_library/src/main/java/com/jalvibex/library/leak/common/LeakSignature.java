package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stable per-leak signature.
 *
 * Signature is the SHA-1 of the parts (each length-prefixed, UTF-8), as a lowercase hex string.
 */
public final class LeakSignature {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * SHA-1 hash over the length-prefixed parts.
     * Parts are separated by a length prefix so ("a","bc") and ("ab","c") don't
     * collide. null parts are treated as empty strings.
     */
    @NonNull
    public static String compute(@Nullable String... parts) {
        // A null array hashes empty input, which gives the same value as compute() with no parts.
        if (parts == null) {
            return digestOf(new byte[0]);
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String part : parts) {
                // A null part and "" hash identically.
                final String safe = part != null ? part : "";
                final byte[] bytes = safe.getBytes(UTF_8);
                // 4-byte length prefix — avoids ambiguity between concatenated parts.
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) (bytes.length));
                digest.update(bytes);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Return hex of a simple hashCode so callers still get a stable value.
            StringBuilder sb = new StringBuilder();
            // NUL separators keep the parts apart in the fallback. Its output has at most 8 hex
            // digits, unlike the 40 from SHA-1, so the two forms never compare equal.
            for (String p : parts) {
                sb.append(p != null ? p : "").append('\0');
            }
            final int hash = sb.toString().hashCode();
            return Integer.toHexString(hash);
        }
    }

    @NonNull
    private static String digestOf(@NonNull byte[] input) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(input);
            return toHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            return Integer.toHexString(Arrays.hashCode(input));
        }
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        // Two lowercase hex digits per byte, so SHA-1's 20 bytes become 40 characters.
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX[value >>> 4];
            chars[i * 2 + 1] = HEX[value & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Set during class initialization, so toHex can use it even though it is declared later.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private LeakSignature() {
    }
}
