package com.jalvibex.library;

import android.util.Base64;
import android.util.Pair;

import com.jalvibex.library.contracts.common.CryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Builds AES/CTR ciphers and the header that goes in front of encrypted data. The header holds
 * magic bytes, a key-header marker, an RSA-wrapped key block and the IV.
 */
public abstract class CryptoHelper {
    private static final String TRANSFORMATION_RSA = "RSA/ECB/PKCS1Padding";
    private static final String TRANSFORMATION_AES = "AES/CTR/NoPadding";

    private static final String TAG = "BEP";

    private static final PublicKey publicKey;
    /**
     * This must be declared above the static block. Static initializers run in textual order, and
     * the block decodes this field.
     */
    private static final String encodedPublicKey = getPublicKeyBase64();

    private static volatile CryptoProvider cryptoProvider;

    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Every header starts with these six bytes. readEncryptionHeader rejects input that does not
     * start with them.
     */
    private static final byte[] magicBytes = "BGSENC".getBytes(StandardCharsets.UTF_8);
    /**
     * Holds the first six bytes of the decoded public key. The writer emits them with a one-byte
     * length prefix. The reader checks only that length and skips the bytes.
     */
    private static final byte[] keyHeader;

    /**
     * With this key name, each cipher gets a fresh random AES key instead of one from the
     * provider. That key exists only in wrapped form inside the header.
     */
    private static final String DEAD_END_IDENTIFIER = "$$_BGS_CRYPTO_DEAD_END_$$";

    public interface ReinitCallback {
        void accept(byte[] data);
    }

    /**
     * Holds an encrypt/decrypt cipher pair that shares one key and one IV. The callbacks re-init
     * each cipher with a new nonce but keep the same key.
     */
    public static final class CipherSession {
        public final long headerLength;
        public final Cipher encryptCipher;
        public final Cipher decryptCipher;
        public final ReinitCallback encryptor;
        public final ReinitCallback decryptor;

        CipherSession(final long headerLength,
                      final Cipher encryptCipher,
                      final Cipher decryptCipher,
                      final ReinitCallback encryptor,
                      final ReinitCallback decryptor) {
            this.headerLength = headerLength;
            this.encryptCipher = encryptCipher;
            this.decryptCipher = decryptCipher;
            this.encryptor = encryptor;
            this.decryptor = decryptor;
        }

        byte[] getIv() {
            // In sessions from createCipherSession, both ciphers carry the same IV, so either one
            // gives the same answer.
            if (encryptCipher != null) return encryptCipher.getIV();
            if (decryptCipher != null) return decryptCipher.getIV();
            return null;
        }
    }

    private static String getPublicKeyBase64() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6NZtkIRD7TQGtUH+p//kOXrovVVPS7+WkY9vvD4fcwjZO8kYUzdp5kQzMf8sTL23wFeH+eHoHZ4hDzJjMY/+kg8/ao/bsJAeqaZr4sZVQ/5Sp5QZ6CfjQbPz+BqsekrEpSDwRF9+sze4zrtEySbFdbkZuU9sIQwDFWsWyYBGO02Lm3sHOKFmgYeYLOlY1TRMUOldCkUd8EbNT5qiekf0Iv+bgxc5YJ9JYhFjrJdKJwJauYRcGMdpiead3DwOZBCo/ETSNZoTZG6N9AMCi9jN75+FP+URRzq4tXeq4dLr3aHzzhEBFQ1ZtvUZB+m/WovE3Q1yCyXrco0DlGGY6Ht1JQIDAQAB";
    }

    public static void setCryptoProvider(CryptoProvider provider) {
        cryptoProvider = provider;
    }

    public static void noop() {
        // Calling this method forces the static initialization of the class
    }

    /**
     * This is half of the 16-byte AES block. The other 8 bytes are the CTR counter and start at
     * zero.
     */
    public static int getNonceSize() {
        return 8;
    }

    public static String getDeadEndSentinel() {
        return DEAD_END_IDENTIFIER;
    }

    /**
     * Returns the same result as isDeadEndKeyName. A null or empty name never matches.
     */
    public static boolean isDeadEndSentinel(String keyName) {
        if (StringUtils.isNullOrEmpty(keyName)) return false;

        return DEAD_END_IDENTIFIER.equals(keyName);
    }

    static boolean isDeadEndKeyName(String keyName) {
        if (StringUtils.isNullOrEmpty(keyName)) return false;

        return DEAD_END_IDENTIFIER.equals(keyName);
    }

    /**
     * Generates a block where first 8 bytes are random nonce and the rest are 0s
     *
     * @return Nonce block
     */
    private static byte[] generateNonceBlock() {
        byte[] nonceBlock = new byte[16];
        secureRandom.nextBytes(nonceBlock);

        // Zero remaining bytes, leaving the last 8 bytes for CTR counter
        for (int i = getNonceSize(); i > 0; i--) {
            // i runs from 8 down to 1, so indexes 8 through 15 are cleared. Bytes 0 through 7 keep
            // the random nonce.
            nonceBlock[16 - i] = 0;
        }

        return nonceBlock;
    }

    /**
     * Generates a block where all 16 bytes are random
     *
     * @return Random block
     */
    private static byte[] generateRandomBlock() {
        // The 16 random bytes serve as the raw AES-128 key for dead-end ciphers.
        byte[] randomBlock = new byte[16];
        secureRandom.nextBytes(randomBlock);

        return randomBlock;
    }

    /**
     * Returns null for a null or empty name, when no provider is set, or when the provider has no
     * such key. The volatile field is read once into a local, so the null check and the call see
     * the same provider.
     */
    private static Key resolveKey(String keyName) {
        if (StringUtils.isNullOrEmpty(keyName)) return null;

        CryptoProvider provider = cryptoProvider;
        if (provider == null) return null;

        Key key = provider.getKey(keyName);

        if (null == key) {
            Logger.logInfo(TAG, "CryptoProvider returned null key");
            return null;
        }

        return key;
    }

    /**
     * For the dead-end name this returns new random bytes that belong to no existing cipher. If
     * the key's encoding is null, the header gets a zero-length key block.
     */
    private static byte[] resolveKeyBytes(String keyName) {
        byte[] key = null;
        if (DEAD_END_IDENTIFIER.equals(keyName)) {
            // Generate random bytes as key
            key = generateRandomBlock();
        } else {
            Key keyOfName = resolveKey(keyName);
            if (keyOfName != null) {
                key = keyOfName.getEncoded();
            }
        }
        return key;
    }

    /**
     * Checked crypto exceptions are rethrown unchecked. A null nonce produces a fresh nonce block,
     * and callers read the chosen IV back with getIV().
     */
    @SneakyThrows
    private static Cipher createCipher(Key key, byte[] nonce, int opmode) {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
        byte[] iv = nonce;
        if (iv == null) {
            // If nonce is not provided, generate new iv
            iv = generateNonceBlock();
        }
        cipher.init(opmode, key, new IvParameterSpec(iv));

        return cipher;
    }

    /**
     * rawKey must be a valid AES key length. The callers here always pass 16 bytes.
     */
    private static Cipher createCipherFromRaw(byte[] rawKey, byte[] iv, int opmode) {
        SecretKeySpec key = new SecretKeySpec(rawKey, TRANSFORMATION_AES);
        return createCipher(key, iv, opmode);
    }

    /**
     * Creates a Cipher session, cipher is initialized with crypto keys and cipher parameters.
     * Allows you to reinitialize the cipher with new keys and cipher parameters.
     *
     * @param nonce         Cipher secret nonce
     * @param outChannel    Output channel to copy prepended data to
     * @return CipherSession object with cipher and ability to reinitiate the cipher
     */
    public static CipherSession createCipherSession(String keyName, byte[] nonce, FileChannel outChannel) {
        byte[] rawKey = null;
        Key key;

        // Only the dead-end path keeps rawKey so it can be wrapped into the header. For named keys
        // rawKey stays null, and the header's key block is empty.
        if (isDeadEndKeyName(keyName)) {
            // Create the key directly
            rawKey = generateRandomBlock();
            key = new SecretKeySpec(rawKey, TRANSFORMATION_AES);
        } else {
            key = resolveKey(keyName);
        }

        if (null == key) {
            return null;
        }

        final Cipher encryptCipher = createCipher(key, nonce, Cipher.ENCRYPT_MODE);

        // The decrypt cipher must use the IV the encrypt cipher actually chose. When nonce is
        // null, that IV was generated, and CTR with any other IV would not reproduce the
        // plaintext.
        byte[] iv = encryptCipher.getIV();

        final Cipher decryptCipher = createCipher(key, iv, Cipher.DECRYPT_MODE);

        long headerLen = 0;

        if (outChannel != null) {
            // The header is written at the channel's current position. headerLen is the number of
            // bytes the channel wrote, or 0 if writing failed. Failures are logged, never thrown.
            headerLen = CryptoHelper.writeHeaderToChannel(outChannel, rawKey, encryptCipher.getIV());
        }

        final Key finalKey = key;

        // ReinitCallback returns void, so the success flag from reinit is dropped. A failed re-init
        // shows up only in the log.
        ReinitCallback encryptCipherInitCb = (byte[] newNonce) -> reinitEncrypt(encryptCipher, finalKey, newNonce);
        ReinitCallback decryptCipherInitCb = (byte[] newNonce) -> reinitDecrypt(decryptCipher, finalKey, newNonce);

        return new CipherSession(headerLen, encryptCipher, decryptCipher, encryptCipherInitCb, decryptCipherInitCb);
    }

    /**
     * Creates a cipher using crypto parameters.
     *
     * @param nonce         Initialization vector for the cipher
     * @param outChannel    Output channel to copy prepended data to
     * @return Initialized Pair with Cipher and reinit callback along with number of prepended
     * bytes, null in case cipher cannot be initialized due to missing keys
     */
    public static Pair createCipherPairFromChannel(String keyName, byte[] nonce, FileChannel outChannel) {
        final Cipher cipher;
        final ReinitCallback reinitCallback;

        long headerLen = 0;
        // A dead-end cipher needs no provider, so this branch never yields a null cipher. Crypto
        // errors are thrown instead.
        if (DEAD_END_IDENTIFIER.equals(keyName)) {
            // Create dead-end cipher with random key
            byte[] rawKey = generateRandomBlock();

            cipher = createCipherFromRaw(rawKey, nonce, Cipher.ENCRYPT_MODE);
            if (outChannel != null) {
                headerLen = CryptoHelper.writeHeaderToChannel(outChannel, rawKey, cipher.getIV());
            }

            // The callback rebuilds the key from rawKey, so every re-init reuses the same random
            // key.
            reinitCallback = (byte[] newNonce) -> reinitEncrypt(cipher, new SecretKeySpec(rawKey, TRANSFORMATION_AES), newNonce);
        } else {
            cipher = createKeyedCipher(keyName, nonce, Cipher.ENCRYPT_MODE);
            if (cipher != null && outChannel != null) {
                headerLen = CryptoHelper.writeHeaderToChannelForKey(outChannel, keyName, cipher.getIV());
            }

            // Named-key ciphers get no reinit callback, so the inner pair's second value is null.
            reinitCallback = null;
        }

        // A null cipher means the named key could not be resolved. In that case nothing was
        // written to the channel.
        if (cipher == null) return null;

        // The result has the shape Pair(Pair(cipher, callback), header length in bytes).
        return Pair.create(Pair.create(cipher, reinitCallback), headerLen);
    }

    /**
     * Creates a cipher using crypto parameters.
     *
     * @param nonce        Initialization vector for the cipher
     * @param outputStream Stream to copy prepended data to
     * @return Cipher object
     */
    public static Cipher createCipherForStream(String keyName, byte[] nonce, OutputStream outputStream) {
        Cipher cipher = null;

        if (DEAD_END_IDENTIFIER.equals(keyName)) {
            // Dead end cipher key name, create random key
            byte rawKey[] = generateRandomBlock();
            cipher = createCipherFromRaw(rawKey, nonce, Cipher.ENCRYPT_MODE);

            if (outputStream != null) {
                // The header length is dropped here, so stream callers must derive the offset
                // themselves.
                CryptoHelper.writeEmbeddedHeader(outputStream, rawKey, cipher.getIV());
            }
        } else {
            cipher = createKeyedCipher(keyName, nonce, Cipher.ENCRYPT_MODE);
            // When the key is missing, null is returned before any header bytes reach the stream.
            if (cipher == null) return null;

            if (outputStream != null) {
                CryptoHelper.writeEmbeddedHeaderForKey(outputStream, keyName, cipher.getIV());
            }
        }

        return cipher;
    }

    /**
     * Creates a decrypting cipher for specified key
     *
     * @param keyName The key name to use
     * @param nonce   Initialization vector
     * @return Cipher object or null in case keys are missing
     */
    static Cipher createDecryptCipher(String keyName, byte[] nonce) {
        // nonce should be the IV read from the header. A null nonce produces a random IV that
        // cannot decrypt existing data.
        return createKeyedCipher(keyName, nonce, Cipher.DECRYPT_MODE);
    }

    /**
     * This works like createCipher but resolves the key by name. It returns null, logged, when the
     * key is missing.
     */
    @SneakyThrows
    private static Cipher createKeyedCipher(String keyName, byte[] nonce, int opmode) {
        Key key = resolveKey(keyName);
        if (null == key) {
            Logger.logInfo(TAG, "CryptoProvider returned null key");
            return null;
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES);
        byte[] iv = nonce;
        if (iv == null) {
            // If nonce is not provided, generate new iv
            iv = generateNonceBlock();
        }
        cipher.init(opmode, key, new IvParameterSpec(iv));

        return cipher;
    }

    /**
     * publicKey is null if parsing failed in the static block. Header writing then fails inside
     * writeEmbeddedHeader and is logged.
     */
    static Cipher createRsaCipher() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_RSA);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return cipher;
    }

    /**
     * Reinitializes the cipher with new nonce
     *
     * @param cipher Cipher to initialize
     * @param key    Cipher encryption key
     * @param nonce  Initialization vector
     */
    static boolean reinitEncrypt(Cipher cipher, Key key, byte[] nonce) {
        // The nonce must be non-null, because IvParameterSpec throws on null. Unlike createCipher,
        // no fresh nonce is generated here. A bad key or IV returns false.
        IvParameterSpec iv = new IvParameterSpec(nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return true;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            Logger.logError(TAG, "Failed to reinitialize cipher", e);
        }

        return false;
    }

    public static boolean reinitEncryptByName(Cipher cipher, String keyName, byte[] nonce) {
        // When the key cannot be resolved, false is returned and the cipher is left untouched.
        Key key = resolveKey(keyName);

        if (null == key) {
            Logger.logInfo(TAG, "CryptoProvider returned null key");
            return false;
        }

        return reinitEncrypt(cipher, key, nonce);
    }

    /**
     * Reinitializes the cipher with new nonce
     *
     * @param cipher Cipher to initialize
     * @param key    Cipher decryption key
     * @param nonce  Initialization vector
     */
    static boolean reinitDecrypt(Cipher cipher, Key key, byte[] nonce) {
        // The nonce must be non-null. A bad key or IV returns false and is logged.
        IvParameterSpec iv = new IvParameterSpec(nonce);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return true;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            Logger.logError(TAG, "Failed to reinitialize cipher", e);
        }

        return false;
    }

    public static boolean reinitDecryptByName(Cipher cipher, String keyName, byte[] nonce) {
        Key key = resolveKey(keyName);

        if (null == key) {
            Logger.logInfo(TAG, "CryptoProvider returned null key");
            return false;
        }

        return reinitDecrypt(cipher, key, nonce);
    }

    private static byte[] wrapKeyBlock(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null key yields an empty block, so the header records a wrapped-key length of 0.
        if (key == null) return new byte[0];

        Cipher cipher = createRsaCipher();

        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);

        // First byte is the key length (16), followed by 16 random bytes and then the key
        byte[] extendedKey = new byte[17 + key.length];

        extendedKey[0] = 16;
        System.arraycopy(iv, 0, extendedKey, 1, 16);
        // Exactly 16 key bytes are copied. The key must be at least 16 bytes long, and any extra
        // slots in the block stay zero.
        System.arraycopy(key, 0, extendedKey, 17, 16);

        // The result is as long as the RSA modulus in bytes. That length is written into the
        // header.
        return cipher.doFinal(extendedKey);
    }

    static {
        byte[] publicKeyBytes = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        keyHeader = new byte[6];
        System.arraycopy(publicKeyBytes, 0, keyHeader, 0, 6);

        PublicKey pubKey = null;

        try {
            X509EncodedKeySpec x509 = new X509EncodedKeySpec(publicKeyBytes);

            // On failure publicKey stays null and the class still loads. The paths without RSA
            // keep working.
            pubKey = KeyFactory.getInstance("RSA").generatePublic(x509);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to initialize asymmetric encryption logic in provider", e);
        }

        publicKey = pubKey;
        // The provider field is volatile, so threads that read it later see this default.
        cryptoProvider = KeyStoreCryptoProvider.getInstance();
    }

    /**
     * The header layout is: magic (6) | marker length (1) | marker (6) | wrapped-key length (4) |
     * wrapped key | IV length (4) | IV. With a 16-byte IV and an empty key block the header is 37
     * bytes. The reader expects each length as 4 bytes.
     */
    private static long writeEmbeddedHeader(OutputStream outputStream, byte[] rawKey, byte[] iv) {
        try {
            long headerPosition = 0;

            byte[] wrappedKey = wrapKeyBlock(rawKey);
            byte[] clenBytes = NumericUtils.intToBytes(wrappedKey.length);
            byte[] ivLenBytes = NumericUtils.intToBytes(iv == null ? 0 : iv.length);


            outputStream.write(magicBytes);
            headerPosition += magicBytes.length;

            // write(int) emits only the low byte. The marker length of 6 fits in it.
            outputStream.write(keyHeader.length);
            outputStream.write(keyHeader);
            headerPosition += 1 + keyHeader.length;

            outputStream.write(clenBytes);
            headerPosition += clenBytes.length;

            outputStream.write(wrappedKey);
            headerPosition += wrappedKey.length;

            outputStream.write(ivLenBytes);
            headerPosition += ivLenBytes.length;

            if (iv != null) {
                outputStream.write(iv);
                headerPosition += iv.length;
            } else {
                // This should never happen!
                Logger.logInfo(TAG, "IV is missing!");
            }
            return headerPosition;
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to write embedded key into byte stream", e);
        }

        return 0;
    }

    private static long writeEmbeddedHeaderForKey(OutputStream outputStream, String keyName, byte[] iv) {
        if (StringUtils.isNullOrEmpty(keyName)) {
            return 0;
        }

        byte[] rawKey = resolveKeyBytes(keyName);

        return writeEmbeddedHeader(outputStream, rawKey, iv);
    }

    /**
     * The header is built in memory first, so it reaches the channel in one write. headerLen
     * counts the bytes the channel accepted.
     */
    private static long writeHeaderToChannel(FileChannel outChannel, byte[] rawKey, byte[] iv) {
        long headerLen = 0;
        try {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                writeEmbeddedHeader(bos, rawKey, iv);

                ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
                headerLen = outChannel.write(buffer);
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "Failed to write embedded key into byte stream", e);
        }

        return headerLen;
    }

    private static long writeHeaderToChannelForKey(FileChannel outChannel, String keyName, byte[] iv) {
        if (StringUtils.isNullOrEmpty(keyName)) {
            return 0;
        }

        return writeHeaderToChannel(outChannel, resolveKeyBytes(keyName), iv);
    }

    /**
     * This reads the header from offset 0 whatever the current position is. The finally block
     * restores that position. The result has the shape Pair(Pair(decrypt cipher, null), header
     * length).
     */
    public static Pair readHeaderFromChannel(FileChannel channel, String keyName) {
        long headerLen = 0;
        try {
            headerLen = channel.position();

            channel.position(0);

            // The header must fit in one read of at most 1024 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            int bytesRead = channel.read(buffer);
            if (bytesRead > 0) {
                // The array is always 1024 bytes long. Anything past bytesRead is zero, and
                // parsing stops at the end of the header.
                byte[] bytes = buffer.array();

                try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                    Pair result = readEncryptionHeader(bais, keyName);

                    if (result != null) {
                        // Success
                        return Pair.create(Pair.create((Cipher) result.first, null), result.second);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read encrypted header from file channel", e);
        } finally {
            try {
                channel.position(headerLen);
            } catch (IOException e) {
                Logger.logError(TAG, "Failed to reset file channel position", e);
            }
        }

        return null;
    }


    /**
     * Attempts to read the encryption crypto data from the header. Returns the initialized
     * decrypt cipher and the number of bytes read from the stream.
     *
     * @param encryptedStream Stream to call read on
     * @param keyName         Name of key to use to construct decrypt cipher
     * @return Pair where first value is Cipher object and second the number of header bytes.
     * Returns null if no header is found or the cipher cannot be created.
     */
    public static Pair readEncryptionHeader(InputStream encryptedStream, String keyName) {
        long nBytes = 0;
        try {
            // Use 512 byte lookahead buffer, sufficient for the header
            if (encryptedStream.markSupported()) {
                // A 512-byte mark lets the failure paths below rewind to the start of the header.
                encryptedStream.mark(512);
            }

            byte[] ebMagic = new byte[magicBytes.length];
            int didReadBytes = encryptedStream.read(ebMagic);
            nBytes += didReadBytes;

            if (didReadBytes != magicBytes.length) {
                Logger.logInfo(TAG, "Failed to read magic bytes");

                if (encryptedStream.markSupported()) {
                    encryptedStream.reset();
                    // This rewinds to the header start and moves the mark there with no lookahead.
                    encryptedStream.mark(0);
                }

                return null;
            }

            // Header does not match
            if (!Arrays.equals(ebMagic, magicBytes)) {
                Logger.logInfo(TAG, "Magic bytes do not match");

                if (encryptedStream.markSupported()) {
                    encryptedStream.reset();
                    encryptedStream.mark(0);
                }

                return null;
            }

            int keyHeaderLen;

            // The cast keeps end of stream as -1, which never equals the expected length of 6.
            keyHeaderLen = (byte) encryptedStream.read();
            ++nBytes;

            if (keyHeaderLen != keyHeader.length) {
                Logger.logInfo(TAG, "Failed to read encryption configuration length");
                if (encryptedStream.markSupported()) {
                    encryptedStream.reset();
                    encryptedStream.mark(0);
                }

                return null;
            }

            // The marker bytes are skipped, not compared. Only their length is validated.
            long didSkipBytes = encryptedStream.skip(keyHeaderLen);

            if (didSkipBytes != keyHeaderLen) {
                Logger.logInfo(TAG, "Failed to skip encryption configuration bytes");

                return null;
            }

            nBytes += keyHeaderLen;

            byte[] keyLenBytes = new byte[4];
            int didReadInt;
            didReadInt = encryptedStream.read(keyLenBytes);
            nBytes += didReadInt;

            if (4 != didReadInt) {
                Logger.logInfo(TAG, "Failed to read key length");

                return null;
            }

            int keyLength = NumericUtils.bytesToInt(keyLenBytes);
            if (keyLength > 0) {
                // The wrapped key is skipped and never unwrapped here. The decrypt key always
                // comes from keyName.
                didSkipBytes = encryptedStream.skip(keyLength);

                if (didSkipBytes != keyLength) {
                    Logger.logInfo(TAG, "Failed to skip key bytes");

                    return null;
                }
            }

            nBytes += keyLength;

            didReadInt = encryptedStream.read(keyLenBytes);
            nBytes += didReadInt;

            if (4 != didReadInt) {
                Logger.logInfo(TAG, "Failed to read IV length");

                return null;
            }

            int ivLength = NumericUtils.bytesToInt(keyLenBytes);
            // A negative length throws here. The outer catch logs it and returns null.
            byte[] iv = new byte[ivLength];

            didReadInt = encryptedStream.read(iv);
            nBytes += didReadInt;

            if (ivLength != didReadInt) {
                Logger.logInfo(TAG, "Failed to read IV bytes");

                return null;
            }

            if (encryptedStream.markSupported()) {
                // This moves the mark to the end of the header. Later resets return here, not to
                // the start.
                encryptedStream.mark(0);
                encryptedStream.reset();
            }

            Cipher cipher = createDecryptCipher(keyName, iv);

            if (null == cipher) {
                if (encryptedStream.markSupported()) {
                    encryptedStream.reset();
                }

                return null;
            }

            // nBytes is the full header size, 37 plus the wrapped-key length when the IV is 16
            // bytes.
            return Pair.create(cipher, nBytes);
        } catch (Exception e) {
            Logger.logError(TAG, "Failed to read encryption header", e);

            if (encryptedStream.markSupported()) {
                try {
                    encryptedStream.reset();
                } catch (IOException ioException) {
                    Logger.logInfo(TAG, "Failed to reset stream after exception: " + ioException.getMessage());
                }
            }
        }

        return null;
    }
}
