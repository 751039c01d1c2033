/*
 * Robolectric checks of the KeyStoreCipher singleton. Text encrypted under a key alias comes back
 * as Base64 and decrypts to the original only under the same alias. Empty, null and truncated
 * input are passed through or answered with null rather than throwing.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreCipherTest {

    @Test
    public void encryptsAndDecryptsAPasswordWithTheKeyStore() {
        KeyStoreCipher cipher = KeyStoreCipher.getInstance();
        String stored = cipher.encryptWithDefaultKey("s3cret-password!");
        assertNotEquals("s3cret-password!", stored);
        // The first default-key encryption leaves a key under the package-named alias.
        assertTrue(cipher.containsKeyAlias("com.openvox.voxcon"));
        assertEquals("s3cret-password!", cipher.decryptWithDefaultKey(stored));
        // a fresh IV each time; the 16-byte IV, then 16 bytes of text padded to 32
        assertNotEquals(stored, cipher.encryptWithDefaultKey("s3cret-password!"));
        assertEquals(48, Base64.decode(stored, Base64.DEFAULT).length);
    }

    @Test
    public void emptyForeignAndDamagedInput() {
        KeyStoreCipher cipher = KeyStoreCipher.getInstance();
        // Empty text stays empty instead of becoming ciphertext.
        assertEquals("", cipher.encryptWithDefaultKey(""));
        // Null input decrypts to null.
        assertNull(cipher.decryptWithDefaultKey(null));
        String other = cipher.encryptWithKey("other.alias", "pin 1234");
        assertEquals("pin 1234", cipher.decryptWithKey("other.alias", other));
        // Ciphertext made under another alias does not decrypt to the original under the default
        // key.
        assertNotEquals("pin 1234", cipher.decryptWithDefaultKey(other));
        // Eight bytes are shorter than the 16-byte IV alone, so decryption answers null.
        assertNull(cipher.decryptWithDefaultKey(Base64.encodeToString(new byte[8], Base64.DEFAULT)));
    }
}
