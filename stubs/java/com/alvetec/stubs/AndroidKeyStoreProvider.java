// Stand-in for the device's Android keystore, used by the example host and the tests: Robolectric
// has no "AndroidKeyStore" provider, so RDCKeyStore could not make its key pair. This small JCA
// provider of that name holds a JVM-wide, in-memory key store and an RSA key-pair generator that
// stores each pair it makes under the alias of its KeyGenParameterSpec.
package com.alvetec.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Entries are held only in this JVM's memory and are lost when it exits, while the device
     * keystore keeps them across runs.
     */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Adds the provider once; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The key store: read-only apart from delete; entries come from the generator. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        /**
         * The device keystore reports when an entry was made, but this stub always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        /**
         * The device keystore can import keys and certificates passed to these setters, but this
         * stub always throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore key-pair generator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore key-pair generator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore key-pair generator");
        }
    }

    /** RSA pairs, stored under the spec's keystore alias with a self-signed certificate. */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        /**
         * Android's keystore generator refuses a bare key size and needs a spec, but this stub
         * accepts the size.
         */
        @Override public void initialize(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        /** Takes KeyGenParameterSpec (or the older KeyPairGeneratorSpec); both have these getters. */
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0)
                    keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not a keystore key spec: " + spec, e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null)
                throw new IllegalStateException("Not initialised with a keystore alias");
            KeyPair pair = SelfSignedCertificate.newKeyPair(keySize);
            ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                    new Certificate[] {SelfSignedCertificate.create(pair, alias)}));
            return pair;
        }
    }
}
