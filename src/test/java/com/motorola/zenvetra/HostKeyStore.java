/*
 * Stands in for Android's "AndroidKeyStore" provider in a Robolectric JVM, holding AES keys in a
 * static map keyed by alias. Robolectric calls onSetupApplicationState before each test's
 * Application exists; it empties the map and registers a fresh provider. Through JCA lookups, the
 * app's KeyGenerator calls reach Generator, which writes keys into the map, and its KeyStore calls
 * reach Store, which reads and deletes them. Nothing is written to disk, so keys last only until
 * the next test's setup.
 */
package com.motorola.zenvetra;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The phone's "AndroidKeyStore", which Robolectric lacks: AES keys made from a KeyGenParameterSpec and kept by
 * alias. Registered afresh before each test's Application starts (META-INF/services), so the app's encrypted
 * preferences open as on a phone; removing the provider plays a keystore failure.
 */
public final class HostKeyStore implements TestEnvironmentLifecyclePlugin {
    /**
     * Shared by Generator and Store, which JCA creates as separate instances; concurrent, since
     * the app may create or read keys off the main thread.
     */
    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    @Override
    public void onSetupApplicationState() {
        // Clearing comes first, so a key made in a previous test cannot decrypt this test's
        // preferences.
        keys.clear();
        // Removing before adding keeps exactly one provider under the name; addProvider would
        // refuse a second one with the same name.
        Security.removeProvider("AndroidKeyStore");
        Provider provider = new Provider("AndroidKeyStore", "1.0", "host keystore") { };
        // Mapped by class name, so JCA creates each class by reflection; both must stay public
        // with a public no-argument constructor.
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", Generator.class.getName());
        Security.addProvider(provider);
    }

    /**
     * Accepts only parameter-spec initialisation; init must come before generateKey, or the spec
     * is still null.
     */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any spec other than KeyGenParameterSpec fails here with ClassCastException.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // getKeySize is -1 when the spec set none, giving 256 bits, that is 32 bytes; a spec
            // with 128 gives 16 bytes.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A new key under an alias that already exists replaces the old one.
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /**
     * A keystore of secret keys only: there are no certificates, passwords are ignored, and load
     * and store do nothing, since the entries live in the shared map.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Anything but a SecretKey fails with ClassCastException.
            keys.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
