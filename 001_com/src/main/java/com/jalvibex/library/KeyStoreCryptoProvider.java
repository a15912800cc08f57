/*
 * Supplies AES secret keys held in the Android keystore, looked up by alias and created on first
 * request. A lazily built singleton loads the "AndroidKeyStore" once. If loading fails, keyStore
 * stays null and every getKey call returns null. getKey reads without locking first, then checks
 * again under a lock before creating a key, so concurrent callers inside this instance create a
 * missing alias only once. On API 23 and up, the key is generated inside the keystore as 128-bit
 * AES for CTR mode with no padding. If that fails, or on older versions, 16 random bytes are
 * imported instead.
 */
package com.jalvibex.library;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import com.jalvibex.library.contracts.common.CryptoProvider;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

final class KeyStoreCryptoProvider implements CryptoProvider {
    private static final String LOG_TAG = "DefaultCryptoProvider";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile KeyStoreCryptoProvider instance;

    private final KeyStore keyStore;
    private volatile SecureRandom secureRandom;
    private final Object lock = new Object();

    static KeyStoreCryptoProvider getInstance() {
        if (null == instance) {
            synchronized (KeyStoreCryptoProvider.class) {
                if (null == instance) {
                    instance = new KeyStoreCryptoProvider();
                }
            }
        }
        return instance;
    }

    private KeyStoreCryptoProvider() {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null initializes the Android keystore, which takes no input stream.
            ks.load(null);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "Error initializing and loading KeyStore", e);
            ks = null;
        }
        keyStore = ks;
    }

    @Override
    public Key getKey(final String alias) {
        if (keyStore == null || StringUtils.isNullOrEmpty(alias)) {
            return null;
        }

        try {
            KeyStore.Entry key = keyStore.getEntry(alias, null);
            if (key instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) key).getSecretKey();
            } else {
                // A second lookup under the lock catches a key another thread stored after the
                // first, unlocked lookup.
                synchronized (lock) {
                    KeyStore.Entry current = keyStore.getEntry(alias, null);
                    if (current instanceof KeyStore.SecretKeyEntry) {
                        return ((KeyStore.SecretKeyEntry) current).getSecretKey();
                    }
                    return getOrCreateKey(alias);
                }
            }
        } catch (Throwable throwable){
            Log.e(LOG_TAG, "Error getting key", throwable);
            return null;
        }
    }

    private Key getOrCreateKey(final String keyAlias) throws KeyStoreException {
        if (keyStore == null) {
            return null;
        }

        KeyStore.SecretKeyEntry entry;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            entry = generateKeyEntry(keyAlias);

            // A key generated with the AndroidKeyStore provider is already stored under the alias
            // given in its spec, so only the fallback import needs setEntry.
            if (entry == null) {
                entry = generateRandomKeyEntry();
                // The import uses the same CTR, no-padding parameters as the generated key.
                keyStore.setEntry(keyAlias, entry, createProtectionParameter());
            }
        } else {
            // Below API 23, the random key is stored with no protection parameter.
            entry = generateRandomKeyEntry();
            keyStore.setEntry(keyAlias, entry, null);
        }

        return entry.getSecretKey();
    }

    private KeyStore.ProtectionParameter createProtectionParameter() {
        return new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build();
    }

    private KeyStore.SecretKeyEntry generateKeyEntry(String keyAlias) {
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec
                .Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CTR)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(128)
                .build();

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);

            return new KeyStore.SecretKeyEntry(keyGenerator.generateKey());
        } catch (Throwable throwable) {
            Logger.logError(LOG_TAG, "Error generating key using KeyGenerator", throwable);
        }
        return null;
    }

    private KeyStore.SecretKeyEntry generateRandomKeyEntry() {
        if (secureRandom == null) {
            synchronized (lock) {
                if (secureRandom == null) {
                    secureRandom = new SecureRandom();
                }
            }
        }

        // 16 bytes make a 128-bit key, matching the size used for generated keys.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        SecretKeySpec keySpec = new SecretKeySpec(bytes, "AES");
        return new KeyStore.SecretKeyEntry(keySpec);
    }
}
