/*
 * Keeps one session token per server address in private shared preferences, encrypted with an
 * AES-GCM key held in the Android Keystore. Each call first derives the preference key from the
 * server string; get then decrypts, set encrypts and remove deletes that entry. The methods are
 * synchronized, so key creation and preference writes do not interleave. Every failure, from bad
 * input to a failed decryption, reaches the caller as the same rejection code.
 */
package net.alriro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SessionStorage")
public class SessionStoragePlugin extends Plugin {
  /**
   * Alias of the Keystore key; a different alias would generate a new key, and tokens stored
   * earlier could no longer be decrypted.
   */
  private static final String ALIAS = "edito.session.v1";

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences("edito_sessions", Context.MODE_PRIVATE);
  }

  // Preference key is the Base64 SHA-256 of the server address
  private String entry(PluginCall call) throws Exception {
    String server = call.getString("server", "");
    // Empty or over-2048-character addresses are refused before hashing; the 32-byte digest
    // encodes to 44 characters.
    if (server.isEmpty() || server.length() > 2048) throw new IllegalArgumentException();
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(server.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(digest, Base64.NO_WRAP);
  }

  /**
   * Returns the existing key or creates it on first use; the key material stays inside the
   * Keystore and is only referenced here.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // GCM without padding is the only mode this key permits, matching the cipher string used in
    // get and set.
    generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  @PluginMethod
  public synchronized void get(PluginCall call) {
    try {
      String name = entry(call);
      String stored = preferences().getString(name, null);
      JSObject result = new JSObject();
      if (stored != null) {
        // Stored as "<iv>:<ciphertext>", both Base64
        String[] parts = stored.split(":", -1);
        if (parts.length != 2) throw new IllegalArgumentException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is checked, so doFinal throws if the ciphertext, IV or key do not match.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        // The preference key is authenticated data, so a value copied under another server's key
        // fails to decrypt.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        String token = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        // Only a 64-character lowercase hex token is returned; anything else is treated as
        // corrupt.
        if (!token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        result.put("token", token);
      }
      // A missing entry resolves with an empty object rather than rejecting.
      call.resolve(result);
    } catch (Exception error) {
      call.reject("session_storage_failed");
    }
  }

  @PluginMethod
  public synchronized void set(PluginCall call) {
    try {
      String name = entry(call);
      String token = call.getString("token", "");
      if (!token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher generates one, which is read back with getIV for storage.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
      String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
      // commit writes synchronously and reports failure, which becomes a rejection.
      if (!preferences().edit().putString(name, stored).commit()) throw new IOException();
      call.resolve();
    } catch (Exception error) {
      call.reject("session_storage_failed");
    }
  }

  @PluginMethod
  public synchronized void remove(PluginCall call) {
    try {
      // entry validates the server first, so an invalid address rejects without touching storage.
      if (!preferences().edit().remove(entry(call)).commit()) throw new IOException();
      call.resolve();
    } catch (Exception error) {
      call.reject("session_storage_failed");
    }
  }
}
