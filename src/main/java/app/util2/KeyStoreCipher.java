/*
 * Encrypts and decrypts strings with AES keys held in the Android Keystore, either under a
 * caller's alias or under one fixed default alias. A single lazily created instance loads the
 * keystore once. Each public string method Base64-decodes or Base64-encodes around a private
 * byte-level routine. Keys are generated the first time an alias is used, by either direction. The
 * byte format is a 16-byte IV followed by CBC ciphertext with PKCS7 padding.
 */
package app.util2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreCipher {
    /**
     * Set on the first getInstance call and reused by every later call.
     */
    private static KeyStoreCipher instance;
    private String provider = "AndroidKeyStore";
    /**
     * Stays null if loading fails in the constructor; the failure is only printed.
     */
    private KeyStore keyStore = null;
    /**
     * Length in bytes of the IV, equal to the AES block size, stored in front of every ciphertext.
     */
    private final int ivLength = 16;

    private KeyStoreCipher() {
        try {
            this.keyStore = KeyStore.getInstance(this.provider);
            // Loading with null opens the platform keystore without a stream or password; this
            // must happen before any alias lookup or entry read.
            keyStore.load(null);
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static KeyStoreCipher getInstance() {
        if (instance == null)
            instance = new KeyStoreCipher();
        return instance;
    }

    /**
     * 解密，数据前16字节为IV
     *
     * @param ivEncryptedData IV与密文
     */
    private byte[] decrypt(String keyAlias, byte[] ivEncryptedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 获取IV及加密密串
        byte[] ivbytes = new byte[ivLength];
        // Everything after the first 16 bytes is ciphertext: for example, a 48-byte input splits
        // into a 16-byte IV and 32 bytes of ciphertext. Input shorter than 16 bytes makes this
        // length negative and throws.
        byte[] encryptedData = new byte[ivEncryptedData.length - ivLength];
        System.arraycopy(ivEncryptedData, 0, ivbytes, 0, ivLength);
        System.arraycopy(ivEncryptedData, ivLength, encryptedData, 0, encryptedData.length);


        //解密
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // 获取密钥
        SecretKey key = getOrCreateKey(keyAlias);
        // The IV must be the one generated at encryption time, or the first decrypted block comes
        // out wrong.
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivbytes);
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        // 返回解密结果
        return cipher.doFinal(encryptedData);
    }

    /**
     * 加密，结果前16字节为IV
     *
     * @param plainTextBytes 明文
     */
    private byte[] encrypt(String keyAlias, byte[] plainTextBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //加密
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKey key = getOrCreateKey(keyAlias);
        // Passing only a random source lets the cipher choose a fresh random IV, so encrypting the
        // same text twice gives different bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
        // The generated IV is read back so it can be stored in front of the ciphertext; decrypt
        // needs it.
        byte[] ivbytes = cipher.getIV();
        byte[] encryptedData = cipher.doFinal(plainTextBytes);
        // Example: 20 plaintext bytes pad to 32 ciphertext bytes, giving a 48-byte result with the
        // IV first.
        byte[] ivEncryptedData = new byte[encryptedData.length + ivLength];
        System.arraycopy(ivbytes, 0, ivEncryptedData, 0, ivLength);
        System.arraycopy(encryptedData, 0, ivEncryptedData, ivLength, encryptedData.length);
        // 返回IV和加密内容
        return ivEncryptedData;
    }

    /**
     * 获取或生成密钥
     */
    private SecretKey getOrCreateKey(String keyAlias) {
        try {
            if (containsKeyAlias(keyAlias)) {
                return getExistingKey(keyAlias);
            }

            // Generating through the keystore provider stores the new key under the alias, so
            // later calls find it through containsKeyAlias.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", this.provider);
            // The key is restricted to CBC with PKCS7 padding, matching the transformation that
            // both encrypt and decrypt request.
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            return keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure is printed and yields null.
        return null;
    }

    private String getKeyAlias() {
        return "com.openvox.voxcon";
    }

    private SecretKey getExistingKey(String keyAlias) {
        KeyStore.SecretKeyEntry secretKeyEntry = null;
        if (containsKeyAlias(keyAlias)) {
            try {
                // A null protection parameter is passed because these keystore secret keys have no
                // password.
                secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            }
        }
        return secretKeyEntry != null ? secretKeyEntry.getSecretKey() : null;
    }

    public String decryptWithDefaultKey(String cipherText) {
        return decryptWithKey(getKeyAlias(), cipherText);
    }

    public String decryptWithKey(String keyAlias, String cipherText) {
        // Null or empty input is passed back as it is, without touching the keystore.
        if (TextUtils.isEmpty(cipherText)) {
            return cipherText;
        }
        try {
            byte[] bytes = decrypt(keyAlias, Base64.decode(cipherText, Base64.DEFAULT));
            // Bytes become text with the platform default charset, the same charset encrypt uses
            // for getBytes.
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bad Base64, a wrong key or corrupted data all end here as null.
        return null;
    }

    public String encryptWithDefaultKey(String plainText) {
        return encryptWithKey(getKeyAlias(), plainText);
    }

    public String encryptWithKey(String keyAlias, String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return plainText;
        }
        try {
            byte[] bytes = encrypt(keyAlias, plainText.getBytes());
            // Base64.DEFAULT output may contain line breaks; decoding with DEFAULT accepts them.
            return new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean containsKeyAlias(String keyAlias) {
        boolean result = false;
        try {
            // Also returns false when the keystore query throws.
            result = keyStore.containsAlias(keyAlias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return result;
    }
}
