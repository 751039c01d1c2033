/*
 * Stand-in for the device's Android Keystore, which Robolectric does not provide: a security
 * provider named "AndroidKeyStore" that keeps generated AES keys in memory and serves the
 * AES/CBC/PKCS7Padding cipher through the JDK's AES. The host (tests and AppLauncher) installs it
 * before the app runs, as the system does on a device.
 */
package com.ellazo.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Registers three services under one provider: the key store type, AES key generation and the CBC
 * cipher. Store and Generator share the static keys map, so a key that Generator makes for an
 * alias is the one Store later returns for that alias.
 */
public class KeyStoreStandIn extends Provider {
    /**
     * Keyed by alias. The map is static, so it is shared by every Store and Generator instance and
     * outlives provider instances until install clears it.
     */
    static final Map<String, Key> keys = new HashMap<>();

    public KeyStoreStandIn() {
        // Callers pass this name to getInstance, and install removes the provider by the same
        // name, so the two strings must match.
        super("AndroidKeyStore", "1.0", "in-memory stand-in of the device key store");
        // Each put maps a service type and algorithm to a class name that the JCA creates by
        // reflection. That is why the nested classes are public and static, with public
        // no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        // Only the full transformation is registered, so this provider answers
        // "AES/CBC/PKCS7Padding" and no other AES mode or padding.
        put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
    }

    /** Installs a fresh provider (and forgets the keys), so each run starts like a new device. */
    public static void install() {
        // The map is static, so a new provider instance alone would not forget keys from an
        // earlier run in the same JVM; clearing it first does.
        keys.clear();
        // insertProviderAt returns -1 and changes nothing when a provider of that name is already
        // installed, so the old one is removed before the new one goes in.
        Security.removeProvider("AndroidKeyStore");
        // Position 1 puts this provider ahead of the JDK providers, so lookups that name no
        // provider also reach it for these algorithms.
        Security.insertProviderAt(new KeyStoreStandIn(), 1);
    }

    /**
     * Holds only secret keys in the shared map. No certificates are held, so certificate queries
     * give null or false. Load and store do nothing, so KeyStore.load succeeds with any stream and
     * nothing is kept beyond the JVM.
     */
    public static class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
            // Entries come back as SecretKeyEntry; the cast holds for keys that Generator stores,
            // which are always SecretKey instances.
            return keys.containsKey(alias) ? new java.security.KeyStore.SecretKeyEntry((SecretKey) keys.get(alias)) : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The password and the chain are ignored, and a key under an existing alias is
         * overwritten.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        /**
         * Every alias is a key entry, which is why engineIsCertificateEntry always answers false.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Takes the alias and key size from the KeyGenParameterSpec and stores the new key. */
    public static class Generator extends KeyGeneratorSpi {
        /**
         * Set only by the engineInit overload that takes a spec. If the generator is initialised
         * by size alone, this stays null and the key is stored under a null alias.
         */
        String alias;
        /**
         * Used when no init sets a size; a spec init replaces it with the spec's size.
         */
        int size = 256;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Read by reflection, so any spec class with public no-argument getKeystoreAlias
                // and getKeySize methods works, with no compile-time tie to that class.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                // A spec that lacks those methods, or whose getter throws, fails init with
                // IllegalArgumentException wrapping the cause.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Leaves the alias and size from any earlier init as they were.
         */
        @Override protected void engineInit(SecureRandom random) { }
        /**
         * Changes only the size; an alias from an earlier spec init is kept.
         */
        @Override protected void engineInit(int keysize, SecureRandom random) { size = keysize; }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // SunJCE must be named here: a plain getInstance("AES") would return this
                // provider's Generator again, because it is installed first.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // The size must be one that SunJCE's AES accepts (128, 192 or 256 bits). Any other
                // value is thrown during generation and surfaces as IllegalStateException from the
                // catch below.
                generator.init(size);
                SecretKey key = generator.generateKey();
                // The key is stored before it is returned, so an alias generated twice keeps only
                // the newest key.
                keys.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** PKCS7 padding of 16-byte blocks is the JDK's PKCS5 padding. */
    public static class AesCbc extends CipherSpi {
        /**
         * Every call is forwarded to this one JDK cipher, which holds the mode, key and IV state.
         */
        final Cipher cipher;

        public AesCbc() throws Exception {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        /**
         * The wrapped cipher fixes the mode and padding, so requests to change them are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        /**
         * After an encrypt init without parameters, this is the random IV that SunJCE chose.
         * Callers must keep it in order to decrypt.
         */
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            // With no parameters, SunJCE's CBC can encrypt but cannot decrypt, because decryption
            // needs the IV; decrypt through the overload that takes a spec.
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            // The usual decrypt path: pass an IvParameterSpec holding the IV that engineGetIV gave
            // at encryption.
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            // Padding is checked here on decrypt, so a wrong key or IV usually shows up as
            // BadPaddingException.
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outOffset);
        }
    }
}
