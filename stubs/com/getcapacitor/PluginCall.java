/*
 * Stand-in for Capacitor's PluginCall: the host makes it from the call's options, and the plugin
 * settles it once with resolve or reject, possibly later on another thread; the host waits for that
 * outcome with await.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  private final JSObject data;
  private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String fallback) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : fallback;
  }

  public Integer getInt(String name) {
    return data.getInteger(name);
  }

  public JSObject getObject(String name) {
    JSONObject value = data.optJSONObject(name);
    try {
      return value == null ? null : new JSObject(value.toString());
    } catch (JSONException error) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    outcome.complete(result);
  }

  public void reject(String message) {
    outcome.completeExceptionally(new Exception(message));
  }

  /** Returns the resolved data, or throws an exception carrying the rejection's message. */
  public JSObject await() throws Exception {
    try {
      return outcome.get(30, TimeUnit.SECONDS);
    } catch (ExecutionException rejected) {
      throw (Exception) rejected.getCause();
    }
  }
}
