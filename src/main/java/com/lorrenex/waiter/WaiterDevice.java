/*
 * Capacitor plugin that lets the app's web layer pair this phone with one branch server and then
 * relay a fixed set of waiter API calls to it. enroll posts a one-time code, receives a device
 * token and stores it, encrypted with an AES-GCM key held in the Android Keystore, together with
 * the branch id in private SharedPreferences. request reads that token back and sends it as a
 * header, along with an optional session token, idempotency key and expected revision. Pairing
 * changes and network calls are queued on one worker thread, so they run one at a time in the
 * order submitted. getData and setData keep two draft fields under the same encryption.
 */
package com.lorrenex.waiter;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "WaiterDevice")
public final class WaiterDevice extends Plugin {
  private static final String ALIAS = "lorrenex-waiter-v1";
  /**
   * Exactly 43 characters from letters, digits, underscore and hyphen; used for both the server's
   * device token and the caller's session token.
   */
  private static final String TOKEN = "[A-Za-z0-9_-]{43}";
  /**
   * Five hex groups of 8-4-4-4-12 characters in either case; used for order ids in paths and for
   * idempotency keys.
   */
  private static final String UUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
  /**
   * Only these targets can be resolved by target() and listed by locations().
   */
  private static final Target[] HOSTED = {
      new Target("king-street", "King Street", "https://demo.waiter-pos.example"),
      new Target("riverside", "Riverside", "https://demo-riverside.waiter-pos.example")
  };
  private static final Target[] LOCAL = {
      new Target("local-king-street", "King Street (emulator)", "http://10.0.2.2:3281"),
      new Target("local-riverside", "Riverside (emulator)", "http://10.0.2.2:3283")
  };
  /**
   * Because the executor has a single thread, enroll's already-paired check and its commit cannot
   * interleave with a queued forget or another enroll.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  // Only these endpoints may be called from a waiter phone, each with exactly one method.
  private static String expectedMethod(String path) {
    // Paths not listed here yield an empty string. For example, "/orders/abc/commands" fails the
    // UUID pattern and gets "".
    return switch (path) {
      case "/session" -> "DELETE";
      case "/profiles", "/staff" -> "GET";
      case "/pin", "/orders" -> "POST";
      default -> path.matches("/orders/" + UUID + "/commands") ? "POST" : "";
    };
  }

  /**
   * Resolves the id against HOSTED only. An unknown or empty id, as on an unpaired phone, throws
   * an IOException that callers turn into a rejection.
   */
  private Target target(String id) throws IOException {
    for (Target target : HOSTED) {
      if (target.id.equals(id)) {
        return target;
      }
    }
    throw new IOException("Choose a listed branch.");
  }

  @PluginMethod
  public void locations(PluginCall call) {
    // Only ids and display names are returned; the origins stay on the native side.
    JSObject listed = new JSObject();
    JSONArray values = new JSONArray();
    for (Target target : HOSTED) {
      values.put(new JSObject().put("id", target.id).put("name", target.name));
    }
    listed.put("branches", values);
    call.resolve(listed);
  }

  @PluginMethod
  public void paired(PluginCall call) {
    // Resolves with null when the phone is not paired.
    call.resolve(new JSObject().put("branch", saved().getString("branch", null)));
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    String branch = call.getString("branch", "");
    String code = call.getString("code", "");
    // The code is checked before anything is queued, so malformed input never reaches the network.
    if (!code.matches("[A-Za-z0-9_-]{24}")) {
      call.reject("Enter the one-time code from Devices.");
      return;
    }
    network.execute(() -> {
      try {
        // The check runs inside the queued task so that it sees the result of any enroll or forget
        // queued earlier.
        if (saved().contains("branch")) {
          call.reject("Clear the current pairing first.");
          return;
        }
        Target target = target(branch);
        // No device, session, key or revision headers are sent, because enrollment is the step
        // that obtains the device token.
        JSObject response = send(target, "/enroll", "POST", new JSObject().put("code", code), null, null, null, null);
        if (response.getInteger("status") != 200) {
          call.reject("The code could not enroll this phone. Check the branch and issue a fresh code.");
          return;
        }
        JSONObject body = new JSONObject(response.getString("text"));
        String token = body.getString("token");
        // The token is validated before anything is stored, so a malformed reply leaves the
        // preferences untouched and ends in the generic rejection.
        if (!token.matches(TOKEN)) {
          throw new IOException("Invalid enrollment response");
        }
        // Both keys go into one editor and one synchronous commit. The token is encrypted with
        // "device" as associated data.
        if (!saved().edit().putString("device", encrypt("device", token)).putString("branch", target.id).commit()) {
          throw new IOException("Could not save pairing");
        }
        call.resolve();
      } catch (Exception error) {
        call.reject("Could not enroll this phone. Check the branch connection and try a fresh code.");
      }
    });
  }

  @PluginMethod
  public void forget(PluginCall call) {
    network.execute(() -> {
      // Clearing empties the whole preferences file, so the saved drafts go along with the
      // pairing; the Keystore key is kept.
      if (saved().edit().clear().commit()) {
        call.resolve();
        return;
      }
      call.reject("Could not clear the phone pairing.");
    });
  }

  @PluginMethod
  public void request(PluginCall call) {
    String path = call.getString("path", "");
    String method = call.getString("method", "GET");
    // The method defaults to "GET" when absent and must equal the one method allowed for the path.
    if (!method.equals(expectedMethod(path))) {
      call.reject("This action is unavailable on a waiter phone.");
      return;
    }
    String session = call.getString("session");
    String key = call.getString("key");
    Integer revision = call.getInt("revision");
    // Each optional field is checked only when present, and && binds tighter than ||. A revision
    // of 0 is rejected and 1 is accepted.
    if (session != null && !session.matches(TOKEN)
        || key != null && !key.matches(UUID)
        || revision != null && revision < 1) {
      call.reject("This order request is invalid.");
      return;
    }
    network.execute(() -> {
      try {
        // On an unpaired phone the branch reads as "", target() throws, and the catch reports the
        // connection message.
        Target target = target(saved().getString("branch", ""));
        String device = read("device");
        if (device == null) {
          call.reject("Enroll this phone first.");
          return;
        }
        // Resolves with the status and text for any HTTP status, so the caller must inspect the
        // status itself; a missing body sends no request body.
        call.resolve(send(target, path, method, call.getObject("body"), device, session, key, revision));
      } catch (Exception error) {
        call.reject("The branch connection was interrupted. Check the Wi-Fi and retry.");
      }
    });
  }

  @PluginMethod
  public void getData(PluginCall call) {
    String key = call.getString("key", "");
    // Only the two draft fields are accepted, so the stored "device" and "branch" entries cannot
    // be reached through this method.
    if (!key.equals("pending") && !key.equals("draft")) {
      call.reject("Invalid draft field.");
      return;
    }
    try {
      call.resolve(new JSObject().put("data", read(key)));
    } catch (Exception error) {
      call.reject("Could not open the saved draft on this phone.");
    }
  }

  @PluginMethod
  public void setData(PluginCall call) {
    String key = call.getString("key", "");
    String data = call.getString("data");
    // A null data value deletes the entry. The 8192 limit counts UTF-16 characters, not bytes.
    if (!key.equals("pending") && !key.equals("draft") || data != null && data.length() > 8192) {
      call.reject("Invalid draft field.");
      return;
    }
    try {
      write(key, data);
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not save the draft on this phone.");
    }
  }

  private SharedPreferences saved() {
    return getContext().getSharedPreferences("lorrenex-waiter", Context.MODE_PRIVATE);
  }

  /**
   * The key is generated on first use and loaded by its alias afterwards. It is AES-256 for GCM
   * without padding, matching the transformation used in encrypt and read.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  // Stored as "iv.ciphertext"; the preference key is bound in as associated data.
  private synchronized String encrypt(String key, String value) throws Exception {
    // No IV is supplied; the cipher generates one, which getIV returns for storage.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // A value copied under another preference name fails the tag check in read.
    cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + "." + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  private synchronized String read(String key) throws Exception {
    String value = saved().getString(key, null);
    if (value == null) {
      return null;
    }
    // Base64 output never contains '.', so splitting at the first dot separates the IV from the
    // ciphertext.
    String[] parts = value.split("\\.", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The tag length is 128 bits, and doFinal throws if the tag does not verify against the
    // ciphertext and associated data.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  private void write(String key, String value) throws Exception {
    SharedPreferences.Editor editor = saved().edit();
    if (value == null) {
      editor.remove(key);
    } else {
      editor.putString(key, encrypt(key, value));
    }
    // commit returns false when the write does not reach storage, and that is reported as an
    // exception.
    if (!editor.commit()) {
      throw new IOException("The phone could not save the draft.");
    }
  }

  private JSObject send(
      Target target,
      String path,
      String method,
      JSObject body,
      String device,
      String session,
      String key,
      Integer revision) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(target.origin + "/api/waiter" + path).openConnection();
    try {
      // Redirects are not followed, so a 3xx comes back as the status with its own body.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(6500);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setUseCaches(false);
      if (device != null) {
        connection.setRequestProperty("X-Pos-Waiter-Device", device);
      }
      if (session != null) {
        connection.setRequestProperty("Authorization", "Bearer " + session);
      }
      if (key != null) {
        connection.setRequestProperty("Idempotency-Key", key);
      }
      if (revision != null) {
        connection.setRequestProperty("X-Expected-Revision", revision.toString());
      }
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 bytes of the serialized JSON, and fixed-length mode sends
        // that exact length.
        if (bytes.length > 8192) {
          throw new IOException("Request too large");
        }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // For statuses of 400 and above, the error stream may be null when there is no body, which
      // leaves the text "".
      InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String text = "";
      if (input != null) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1; ) {
            // The cap is 8 × 1024 × 1024 = 8388608 bytes and is checked before each write, so the
            // buffer never grows past it.
            if (bytes.size() + read > 8 * 1024 * 1024) {
              throw new IOException("Response too large");
            }
            bytes.write(buffer, 0, read);
          }
          text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
          input.close();
        }
      }
      return new JSObject().put("status", status).put("text", text);
    } finally {
      // The connection is disconnected in finally, even when reading or writing throws.
      connection.disconnect();
    }
  }

  /**
   * Its components are read directly as target.id and target.name because the record is nested in
   * this class.
   */
  private record Target(String id, String name, String origin) {}
}
