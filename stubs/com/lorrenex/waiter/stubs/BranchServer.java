/*
 * Stand-in for a branch server, which is not part of this project: it serves the waiter API under
 * /api/waiter over HTTPS on port 443 of one address, with the key in stubs/branch.p12, and keeps
 * its one-time codes, devices, sessions and orders in memory. main starts King Street on 127.0.0.1
 * and Riverside on 127.0.0.2 (stubs/hosts gives the branch host names those addresses), prints a
 * one-time code for each and runs until stopped.
 */
package com.lorrenex.waiter.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BranchServer {
  /** The staff who can sign in at a branch: id, name and PIN. */
  private static final String[][] STAFF = {{"ana", "Ana", "1234"}, {"ben", "Ben", "5678"}};
  private static final char[] PASSWORD = "branch-stub".toCharArray();
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
  private static final Pattern COMMANDS = Pattern.compile("/orders/([^/]+)/commands");
  private final SecureRandom random = new SecureRandom();
  private final Set<String> codes = new HashSet<>();
  private final Set<String> devices = new HashSet<>();
  private final Map<String, String[]> sessions = new HashMap<>();
  private final Map<String, JSONObject> orders = new HashMap<>();
  private final Map<String, JSONObject> ordersByKey = new HashMap<>();
  private final HttpsServer server;

  public BranchServer(String address) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/branch.p12")) {
      store.load(input, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/waiter", this::handle);
    server.start();
  }

  public static void main(String[] args) throws Exception {
    System.out.println("king-street one-time code: " + new BranchServer("127.0.0.1").issue());
    System.out.println("riverside one-time code: " + new BranchServer("127.0.0.2").issue());
  }

  /** Issues a fresh one-time enrollment code for this branch. */
  public synchronized String issue() {
    String code = token(24);
    codes.add(code);
    return code;
  }

  public void stop() {
    server.stop(0);
  }

  private String token(int length) {
    StringBuilder token = new StringBuilder();
    for (int index = 0; index < length; index++) {
      token.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
    }
    return token.toString();
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/api/waiter".length()),
          exchange.getRequestHeaders(), new JSONObject(text.isEmpty() ? "{}" : text));
    } catch (JSONException error) {
      reply = new Reply(400, "Malformed request");
    }
    byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private Reply answer(String method, String path, Headers headers, JSONObject body) throws JSONException {
    if (method.equals("POST") && path.equals("/enroll")) {
      // A code enrolls one device only.
      if (!codes.remove(body.optString("code"))) {
        return new Reply(403, "Unknown or used code");
      }
      String device = token(43);
      devices.add(device);
      return new Reply(200, new JSONObject().put("token", device));
    }
    if (!devices.contains(headers.getFirst("X-Pos-Waiter-Device"))) {
      return new Reply(401, "Unknown device");
    }
    if (method.equals("GET") && path.equals("/profiles")) {
      JSONArray profiles = new JSONArray();
      for (String[] staff : STAFF) {
        profiles.put(new JSONObject().put("id", staff[0]).put("name", staff[1]));
      }
      return new Reply(200, new JSONObject().put("profiles", profiles));
    }
    if (method.equals("POST") && path.equals("/pin")) {
      for (String[] staff : STAFF) {
        if (staff[0].equals(body.optString("profile")) && staff[2].equals(body.optString("pin"))) {
          String session = token(43);
          sessions.put(session, staff);
          return new Reply(200, new JSONObject().put("session", session));
        }
      }
      return new Reply(401, "Wrong PIN");
    }
    String authorization = String.valueOf(headers.getFirst("Authorization"));
    String session = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    String[] staff = sessions.get(session);
    if (staff == null) {
      return new Reply(401, "Sign in first");
    }
    if (method.equals("GET") && path.equals("/staff")) {
      return new Reply(200, new JSONObject().put("id", staff[0]).put("name", staff[1]));
    }
    if (method.equals("DELETE") && path.equals("/session")) {
      sessions.remove(session);
      return new Reply(200, new JSONObject());
    }
    if (method.equals("POST") && path.equals("/orders")) {
      String key = headers.getFirst("Idempotency-Key");
      if (key == null) {
        return new Reply(400, "Idempotency-Key required");
      }
      // A repeated key answers the order that it created.
      if (ordersByKey.containsKey(key)) {
        return new Reply(200, ordersByKey.get(key));
      }
      JSONObject order = new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1)
          .put("staff", staff[0]).put("table", body.opt("table")).put("items", new JSONArray());
      ordersByKey.put(key, order);
      orders.put(order.getString("id"), order);
      return new Reply(201, order);
    }
    Matcher command = COMMANDS.matcher(path);
    if (method.equals("POST") && command.matches()) {
      JSONObject order = orders.get(command.group(1));
      if (order == null) {
        return new Reply(404, "Unknown order");
      }
      if (!String.valueOf(order.getInt("revision")).equals(headers.getFirst("X-Expected-Revision"))) {
        return new Reply(409, order);
      }
      if (!body.optString("type").equals("add") || body.optString("item").isEmpty()) {
        return new Reply(400, "Unknown command");
      }
      order.getJSONArray("items").put(new JSONObject().put("item", body.getString("item"))
          .put("quantity", body.optInt("quantity", 1)));
      order.put("revision", order.getInt("revision") + 1);
      return new Reply(200, order);
    }
    return new Reply(404, "Not found");
  }

  private record Reply(int status, JSONObject body) {
    Reply(int status, String error) {
      this(status, new JSONObject(Map.of("error", error)));
    }
  }
}
