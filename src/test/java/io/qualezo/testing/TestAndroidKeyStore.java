package io.qualezo.testing;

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

/**
 * Robolectric has no Android Keystore ("AndroidKeyStore not found"): this JCA provider of that
 * name keeps AES keys made by KeyGenerator.getInstance("AES", "AndroidKeyStore") in memory under
 * the alias of their KeyGenParameterSpec, and KeyStore.getInstance("AndroidKeyStore") finds them.
 */
public final class TestAndroidKeyStore extends Provider {
  /**
   * Shared by every Generator and Store instance and kept until an entry is deleted. A
   * ConcurrentHashMap rejects null keys, so storing or looking up a null alias throws
   * NullPointerException.
   */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private TestAndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory Android Keystore for tests");
    // JCA maps "type.algorithm" to a class name and builds the service by reflection through its
    // public no-argument constructor, which is why both services are public static nested classes.
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Registers the provider (again, so that it belongs to the running Robolectric sandbox). */
  public static void install() {
    // Removing by name does nothing when no such provider is registered. The fresh instance is
    // then appended at the end of the provider list, where getInstance(..., "AndroidKeyStore")
    // finds it by name.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new TestAndroidKeyStore());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Any other parameter type throws ClassCastException here.
      alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
    }
    /**
     * These overloads leave alias unchanged. If generateKey follows them with no spec ever given,
     * it puts a null alias into the map, which throws NullPointerException.
     */
    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}

    @Override protected SecretKey engineGenerateKey() {
      // 32 random bytes make a 256-bit AES key. Generating again under an alias replaces the
      // earlier key.
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      KEYS.put(alias, new SecretKeySpec(bytes, "AES"));
      return KEYS.get(alias);
    }
  }

  /** Reads keys only; the app stores them through the generator. */
  public static final class Store extends KeyStoreSpi {
    /**
     * The password is ignored. An alias that was never generated, or has been deleted, gives null.
     */
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    /**
     * KeyStore must be loaded before use. Loading does nothing here, so every key generated so far
     * is visible right after load(null).
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
    /**
     * No certificates are ever kept, so every certificate query answers null or false.
     */
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
  }
}
