/*
 * Stand-in for Capacitor's JSObject, the JSON object passed between the web layer and the plugin.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  /** Puts the value and returns this object; a null value removes the name. */
  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }

  /** Returns the integer under the name, or null when there is none. */
  public Integer getInteger(String name) {
    Object value = opt(name);
    return value instanceof Integer ? (Integer) value : null;
  }
}
