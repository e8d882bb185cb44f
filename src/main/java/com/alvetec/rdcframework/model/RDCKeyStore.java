/*
 * Stores string and byte preferences encrypted in the private RDCSettings shared-preferences file.
 * The constructor loads or creates an RSA key pair in the Android key store, then uses it either
 * to unwrap a 256-bit AES key saved in the same file or to wrap and save a freshly generated one,
 * so the key pair must exist before that step. The put and get methods encrypt with AES-CBC and a
 * random IV per value, and store the IV and ciphertext together as text. Key-store and cipher work
 * is synchronised on the class; when setup fails, hasSecureKeystore reports false and encrypt and
 * decrypt return null.
 */
package com.alvetec.rdcframework.model;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public class RDCKeyStore {

  private KeyPair mKeyPair;
  private SecretKey mSecretKey;

  /**
   * Any failure during setup is logged and swallowed, leaving the keys null instead of throwing to
   * the caller; this includes the RuntimeException raised by getAesKey.
   */
  public RDCKeyStore(Context context) {
    try {
      synchronized (RDCKeyStore.class) {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // The alias is created once and reused on every later run.
        if (!keyStore.containsAlias("com.alvetec.deposit.security.keyPair")) {
          generateKeyPair(context);
        }
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.alvetec.deposit.security.keyPair", null);

        mKeyPair = new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());

        getAesKey(context);
      }

    } catch (Exception e) {
      Log.e("RDCFramework", "RDCKeyStore constructor exception");
      e.printStackTrace();
    }
  }

  /**
   * Expects the text produced by encrypt: a Base64 IV, a ']' separator and Base64 ciphertext. A
   * missing key, null input, a wrong part count or a failed decryption all give null.
   */
  private String decrypt(String data) {
    synchronized (RDCKeyStore.class) {
      if (mSecretKey == null || data == null)
        return null;

      try {
        // Base64 output never contains ']', so a well-formed value splits into exactly two parts.
        String[] parts = data.split("]");
        if (parts.length != 2) {
          throw new IllegalArgumentException("Invalid encypted text format");
        }
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] cipherBytes = Base64.decode(parts[1], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, mSecretKey, ivParams);
        return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Reports whether the device has a secure lock, using isDeviceSecure from API 23 and
   * isKeyguardSecure before that; any exception gives false.
   */
  public static boolean deviceLockEnabled() {
    try {
      KeyguardManager keyguardManager = (KeyguardManager) DepositModel.sharedInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return keyguardManager.isDeviceSecure();
      }
      return keyguardManager.isKeyguardSecure();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

  }

  private String encrypt(String data) {
    synchronized (RDCKeyStore.class) {
      if (mSecretKey == null || data == null)
        return null;

      try {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES has a 16-byte block, so each value gets a new random 16-byte IV, and encrypting the
        // same text twice gives different output.
        byte[] iv = generateIv(cipher.getBlockSize());
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, ivParams);
        byte[] cipherBytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        // Example: "hello" is 5 bytes and PKCS5 pads it to 16, so the IV and the ciphertext each
        // encode to 24 Base64 characters, and the stored string is 49 characters long.
        return String.format("%s%s%s", Base64.encodeToString(iv, Base64.NO_WRAP), "]", Base64.encodeToString(cipherBytes, Base64.NO_WRAP));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }
  }

  private byte[] generateIv(int size) {
    SecureRandom random = new SecureRandom();
    byte[] iv = new byte[size];
    random.nextBytes(iv);
    return iv;
  }

  /**
   * Creates the RSA pair under the alias. On API 23 and later it uses ECB mode and PKCS1 padding
   * to match the RSA/ECB/PKCS1Padding cipher used for wrapping; older releases use
   * KeyPairGeneratorSpec, which needs a certificate subject and a validity window, here 100 years
   * from now. Failures are only printed, so the constructor's entry lookup afterwards decides
   * whether setup continues.
   */
  private void generateKeyPair(Context context) {
    Log.d("RDCFramework", "RDCKeyStore; generate keypair");
    try {
      Calendar start = new GregorianCalendar();
      Calendar end = new GregorianCalendar();
      end.add(Calendar.YEAR, 100);

      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

      // Based on Android version create a key
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        kpg.initialize(new KeyGenParameterSpec.Builder(
            "com.alvetec.deposit.security.keyPair",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .build());
      } else {
        kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
            .setAlias("com.alvetec.deposit.security.keyPair")
            .setSubject(new X500Principal("CN=" + context.getPackageName()))
            .setSerialNumber(BigInteger.valueOf(1357913579))
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .build());
      }

      kpg.generateKeyPair();

    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.d("RDCFramework", "RDCKeyStore; keypair generated");
  }

  private void getAesKey(Context context) {
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // The wrapped AES key lives in the same RDCSettings file as the encrypted preferences, so
      // writing a preference under that key name would replace it.
      SharedPreferences prefs = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
      String wrapped = prefs.getString("settings.security.wrappedKey", null);
      if (wrapped != null) {
        mSecretKey = unwrap(cipher, Base64.decode(wrapped, Base64.NO_WRAP));
      }

      // Reached on first run or when unwrapping fails. A new key replaces the stored one, so
      // values encrypted under the previous key can no longer be read back.
      if (mSecretKey == null) {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        mSecretKey = keyGenerator.generateKey();

        byte[] wrappedKey = wrap(cipher);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settings.security.wrappedKey", Base64.encodeToString(wrappedKey, Base64.NO_WRAP));
        editor.apply();

        Log.d("RDCFramework", "RDCKeyStore; encryption key generation complete");
      }


    } catch (Exception e) {
      // Rethrown as an unchecked exception so it reaches the constructor's catch.
      throw new RuntimeException(e);
    }

  }

  /**
   * Each call re-initialises the shared cipher for its own mode, so one Cipher instance serves
   * both unwrap and wrap; a failure yields null, which makes getAesKey generate a new key.
   */
  private SecretKey unwrap(Cipher cipher, byte[] data) {
    SecretKey key = null;
    try {
      cipher.init(Cipher.UNWRAP_MODE, mKeyPair.getPrivate());
      key = (SecretKey) cipher.unwrap(data, "AES", Cipher.SECRET_KEY);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return key;
  }

  private byte[] wrap(Cipher cipher) {
    try {
      cipher.init(Cipher.WRAP_MODE, mKeyPair.getPublic());
      return cipher.wrap(mSecretKey);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void deletePreference(String key) {
    DepositModel.sharedInstance().getApplicationContext().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit().remove(key).apply();
  }

  /**
   * A missing key gives null, because getString defaults to null and decrypt passes null through.
   */
  public String getPreference(String key) {
    String encryptedValue = DepositModel.sharedInstance().getApplicationContext().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).getString(key, null);
    return decrypt(encryptedValue);
  }

  public byte[] getPreferenceData(String key) {
    String encryptedValue = DepositModel.sharedInstance().getApplicationContext().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).getString(key, null);
    String base64Data = decrypt(encryptedValue);
    // Data is stored base64 encoded before encryption; a missing or undecryptable value gives
    // null, as getPreference does.
    return base64Data == null ? null : Base64.decode(base64Data, Base64.DEFAULT);
  }

  /**
   * True only when the AES key was loaded or created; otherwise every put stores null and every
   * get returns null.
   */
  public boolean hasSecureKeystore() {
    return mSecretKey != null;
  }

  /**
   * If encryption fails, encrypt returns null, and putString with null removes the key, so the
   * previous value is dropped rather than kept.
   */
  public void putPreference(String key, String data) {
    SharedPreferences.Editor editor = DepositModel.sharedInstance().getApplicationContext().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit();
    editor.putString(key, encrypt(data));
    editor.apply();
  }

  /**
   * Bytes are Base64-encoded with DEFAULT flags before encryption, and getPreferenceData reverses
   * that after decrypting.
   */
  public void putPreferenceData(String key, byte[] data) {
    SharedPreferences.Editor editor = DepositModel.sharedInstance().getApplicationContext().getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit();
    editor.putString(key, encrypt(Base64.encodeToString(data, Base64.DEFAULT)));
    editor.apply();
  }
}
