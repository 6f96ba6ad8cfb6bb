/*
 * Example host, doing the part of Capacitor's bridge that calls this plugin, under Robolectric as
 * the Android host: it adds the Keystore stand-in, hands WaiterDevice the application Context, runs
 * each call of the JSON file named by -Dcalls (an array of {"method", "options"}) in turn and prints
 * how each settled. The README's start command runs it; mvn test leaves it out.
 */
package com.lorrenex.waiter;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.lorrenex.waiter.stubs.AndroidKeyStore;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaiterDeviceExample {
  @Test
  public void run() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    WaiterDevice plugin = new WaiterDevice();
    plugin.setContext(RuntimeEnvironment.getApplication());
    JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
        StandardCharsets.UTF_8));
    for (int index = 0; index < calls.length(); index++) {
      JSONObject entry = calls.getJSONObject(index);
      String name = entry.getString("method");
      Method method = WaiterDevice.class.getMethod(name, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) {
        throw new NoSuchMethodException(name + " is not a plugin method");
      }
      PluginCall call = new PluginCall(new JSObject(entry.optString("options", "{}")));
      method.invoke(plugin, call);
      try {
        System.out.println(name + " resolved " + call.await());
      } catch (Exception rejected) {
        System.out.println(name + " rejected: " + rejected.getMessage());
      }
    }
  }
}
