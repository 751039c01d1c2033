/*
 * Encrypts and decrypts short strings with one fixed AES key and Base64 text. encrypt turns any
 * failure into an IllegalStateException. decrypt treats any failure, such as input that is not
 * Base64 or will not decrypt, as plain text and returns it unchanged.
 */
package app.util2;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES form in which database versions 17 to 19 stored account passwords (Base64 of
 * AES/ECB/PKCS5Padding under the app's fixed key). The version 17 step writes it, and version 20
 * moves it to the key store.
 */
public class AesCipher {
    private static final byte[] KEY = "voxcon-pwd-key16".getBytes(StandardCharsets.UTF_8);

    /**
     * The AES form of a plain password.
     */
    public static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // NO_WRAP keeps the output on a single line, so the stored text holds no line breaks.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain password, or the text unchanged when it is not in that form.
     */
    public static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // DEFAULT decoding also accepts the single-line output of encrypt.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Plain input passes through unchanged, so the result alone does not show whether
            // decryption took place.
            return encrypted;
        }
    }
}
