package com.jalvibex.library.capture.providers.screen;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.CryptoHelper;
import com.jalvibex.library.capture.JalvibexCaptureDataEntryBase;
import com.jalvibex.library.capture.JalvibexCaptureDataProviderBase;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;
import com.jalvibex.library.contracts.common.CryptoProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javax.crypto.Cipher;

/**
 * The first built-in capture slot of JalvibexCaptureCoordinator (screen providers package). No
 * consumer, contract or tracker in the tree names what it captured, so it registers no entry type
 * and adds no entries. It also holds the session-cipher statics that shared.security.crypto calls
 * on this name; they forward to CryptoHelper (AES/CTR with the header CryptoHelper writes).
 */
@Keep
public final class CryptoSessionHelper extends JalvibexCaptureDataProviderBase<JalvibexCaptureDataEntryBase> {

    public CryptoSessionHelper(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
    }

    /** Re-seeds a cipher in place with a new counter IV. */
    public interface CounterIvUpdater {
        void update(byte[] iv);
    }

    /** Encrypt/decrypt ciphers of one file, with the header length as dataOffset. */
    public static final class FileCipherState {
        public final long dataOffset;
        public final Cipher encryptCipher;
        public final Cipher decryptCipher;
        public final CounterIvUpdater primaryIvUpdater;
        public final CounterIvUpdater secondaryIvUpdater;

        public FileCipherState(long dataOffset, Cipher encryptCipher, Cipher decryptCipher,
                               CounterIvUpdater primaryIvUpdater, CounterIvUpdater secondaryIvUpdater) {
            this.dataOffset = dataOffset;
            this.encryptCipher = encryptCipher;
            this.decryptCipher = decryptCipher;
            this.primaryIvUpdater = primaryIvUpdater;
            this.secondaryIvUpdater = secondaryIvUpdater;
        }

        public byte[] getIv() {
            return encryptCipher != null ? encryptCipher.getIV() : decryptCipher.getIV();
        }
    }

    public static void initialize() {
        CryptoHelper.noop();
    }

    public static void setCryptoProvider(CryptoProvider provider) {
        CryptoHelper.setCryptoProvider(provider);
    }

    public static String getDeadEndSessionId() {
        return CryptoHelper.getDeadEndSentinel();
    }

    public static boolean isDeadEndSession(String sessionId) {
        return CryptoHelper.isDeadEndSentinel(sessionId);
    }

    /** Encrypt cipher whose header is written to outputStream; null when the key is missing. */
    public static Cipher createCipher(String sessionId, byte[] iv, OutputStream outputStream) {
        return CryptoHelper.createCipherForStream(sessionId, iv, outputStream);
    }

    /** Reads the header from in; Pair(decrypt cipher, header length) or null. */
    @SuppressWarnings("unchecked")
    public static Pair<Cipher, Long> createCipherPair(InputStream in, String sessionId) {
        return CryptoHelper.readEncryptionHeader(in, sessionId);
    }

    public static FileCipherState createCipherState(String sessionId, byte[] iv, FileChannel channel) {
        CryptoHelper.CipherSession session = CryptoHelper.createCipherSession(sessionId, iv, channel);
        return session == null ? null : new FileCipherState(session.headerLength, session.encryptCipher,
                session.decryptCipher, updater(session.encryptor), updater(session.decryptor));
    }

    @SuppressWarnings("unchecked")
    public static Pair<Pair<Cipher, CounterIvUpdater>, Long> readHeader(FileChannel channel, String sessionId) {
        Pair<Pair<Cipher, CryptoHelper.ReinitCallback>, Long> header = CryptoHelper.readHeaderFromChannel(channel, sessionId);
        return header == null ? null : Pair.create(Pair.create(header.first.first, updater(header.first.second)), header.second);
    }

    @SuppressWarnings("unchecked")
    public static Pair<Pair<Cipher, CounterIvUpdater>, Long> openCiphers(String sessionId, byte[] iv, FileChannel channel) {
        Pair<Pair<Cipher, CryptoHelper.ReinitCallback>, Long> opened = CryptoHelper.createCipherPairFromChannel(sessionId, iv, channel);
        return opened == null ? null : Pair.create(Pair.create(opened.first.first, updater(opened.first.second)), opened.second);
    }

    /** Bytes at the end of the IV that hold the block counter (the nonce takes the rest). */
    public static int blockCounterBytes() {
        return CryptoHelper.getNonceSize();
    }

    public static boolean initCipher(Cipher cipher, String sessionId, byte[] iv) {
        return CryptoHelper.reinitEncryptByName(cipher, sessionId, iv);
    }

    public static boolean initCipherWithSession(Cipher cipher, String sessionId, byte[] iv) {
        return CryptoHelper.reinitDecryptByName(cipher, sessionId, iv);
    }

    private static CounterIvUpdater updater(CryptoHelper.ReinitCallback callback) {
        return callback == null ? null : callback::accept;
    }
}
