package com.lorrenex.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.lorrenex.waiter.stubs.AndroidKeyStore;
import com.lorrenex.waiter.stubs.BranchServer;

import java.security.Security;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaiterDeviceTest {
  /**
   * A well-formed UUID, used as the Idempotency-Key for new orders and, in requestRules, as an
   * order id that passes the path check so that only its revision 0 is wrong.
   */
  private static final String KEY = "0f8fad5b-d9cb-469f-a165-70867728950e";
  private final WaiterDevice plugin = new WaiterDevice();
  private BranchServer kingStreet;

  @Before
  public void setUp() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    plugin.setContext(RuntimeEnvironment.getApplication());
    kingStreet = new BranchServer("127.0.0.1");
  }

  @After
  public void tearDown() {
    kingStreet.stop();
  }

  /**
   * A rejection surfaces as an exception carrying its message, and a call that never settles fails
   * once the stub's 30-second wait runs out.
   */
  private static JSObject call(Consumer<PluginCall> method, String options) throws Exception {
    PluginCall call = new PluginCall(new JSObject(options));
    method.accept(call);
    return call.await();
  }

  /**
   * Gives the word resolved when the call succeeds, so a rejection that was expected but did not
   * happen shows up in the assertion's message.
   */
  private static String rejection(Consumer<PluginCall> method, String options) throws Exception {
    try {
      call(method, options);
    } catch (Exception rejected) {
      return rejected.getMessage();
    }
    return "resolved";
  }

  private JSObject request(String options) throws Exception {
    return call(plugin::request, options);
  }

  private void enroll() throws Exception {
    call(plugin::enroll, "{branch: 'king-street', code: '" + kingStreet.issue() + "'}");
  }

  private SharedPreferences saved() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("lorrenex-waiter", Context.MODE_PRIVATE);
  }

  @Test
  public void locationsListsBranchesWithoutOrigins() throws Exception {
    JSONArray branches = call(plugin::locations, "{}").getJSONArray("branches");
    assertEquals("[{\"id\":\"king-street\",\"name\":\"King Street\"},{\"id\":\"riverside\",\"name\":\"Riverside\"}]",
        branches.toString());
  }

  @Test
  public void pairedOnNewPhoneGivesNoBranch() throws Exception {
    assertEquals("{}", call(plugin::paired, "{}").toString());
  }

  @Test
  public void draftsRoundTripAndSetWithoutDataDeletes() throws Exception {
    for (String key : new String[] {"pending", "draft"}) {
      call(plugin::setData, "{key: '" + key + "', data: 'table 4: " + key + "'}");
      assertEquals("table 4: " + key, call(plugin::getData, "{key: '" + key + "'}").getString("data"));
      call(plugin::setData, "{key: '" + key + "'}");
      assertFalse(call(plugin::getData, "{key: '" + key + "'}").has("data"));
    }
  }

  @Test
  public void forgetClearsDrafts() throws Exception {
    call(plugin::setData, "{key: 'pending', data: 'table 4'}");
    call(plugin::forget, "{}");
    assertFalse(call(plugin::getData, "{key: 'pending'}").has("data"));
  }

  @Test
  public void draftRules() throws Exception {
    for (String key : new String[] {"device", "branch"}) {
      assertEquals("Invalid draft field.", rejection(plugin::getData, "{key: '" + key + "'}"));
      assertEquals("Invalid draft field.", rejection(plugin::setData, "{key: '" + key + "', data: 'x'}"));
    }
    // 8192 characters of x are accepted and 8193 are refused, so the limit includes 8192 itself.
    String longest = "x".repeat(8192);
    assertEquals("Invalid draft field.", rejection(plugin::setData, "{key: 'draft', data: '" + longest + "x'}"));
    call(plugin::setData, "{key: 'draft', data: '" + longest + "'}");
    assertEquals(longest, call(plugin::getData, "{key: 'draft'}").getString("data"));

    call(plugin::setData, "{key: 'pending', data: 'table 4 secret'}");
    String stored = saved().getString("pending", "");
    // The saved form must not hold the plain text, and the same value copied under draft must make
    // getData reject, so a stored value cannot be read back under another field.
    assertFalse(stored.contains("table"));
    saved().edit().putString("draft", stored).commit();
    assertEquals("Could not open the saved draft on this phone.", rejection(plugin::getData, "{key: 'draft'}"));
  }

  @Test
  public void enrollPairsPhone() throws Exception {
    enroll();
    assertEquals("king-street", call(plugin::paired, "{}").getString("branch"));
  }

  @Test
  public void enrollRules() throws Exception {
    String refused = "The code could not enroll this phone. Check the branch and issue a fresh code.";
    assertEquals("Enter the one-time code from Devices.", rejection(plugin::enroll, "{branch: 'king-street', code: 'short'}"));
    assertEquals("Could not enroll this phone. Check the branch connection and try a fresh code.",
        rejection(plugin::enroll, "{branch: 'local-king-street', code: '" + kingStreet.issue() + "'}"));
    String code = kingStreet.issue();
    call(plugin::enroll, "{branch: 'king-street', code: '" + code + "'}");
    assertEquals("Clear the current pairing first.", rejection(plugin::enroll, "{branch: 'king-street', code: '" + code + "'}"));
    call(plugin::forget, "{}");
    assertEquals(refused, rejection(plugin::enroll, "{branch: 'king-street', code: '" + code + "'}"));
    assertFalse(call(plugin::paired, "{}").has("branch"));
  }

  @Test
  public void requestRelaysWaiterRound() throws Exception {
    enroll();
    JSObject profiles = request("{path: '/profiles'}");
    assertEquals(200, (int) profiles.getInteger("status"));
    assertTrue(profiles.getString("text").contains("\"name\":\"Ana\""));
    JSObject pin = request("{path: '/pin', method: 'POST', body: {profile: 'ana', pin: '1234'}}");
    String session = new JSONObject(pin.getString("text")).getString("session");
    String signedIn = "path: '/staff', session: '" + session + "'";
    assertEquals("{\"id\":\"ana\",\"name\":\"Ana\"}", request("{" + signedIn + "}").getString("text"));
    JSObject created = request("{path: '/orders', method: 'POST', session: '" + session + "', key: '" + KEY
        + "', body: {table: 4}}");
    assertEquals(201, (int) created.getInteger("status"));
    String id = new JSONObject(created.getString("text")).getString("id");
    JSObject changed = request("{path: '/orders/" + id + "/commands', method: 'POST', session: '" + session
        + "', revision: 1, body: {type: 'add', item: 'soup'}}");
    assertEquals(200, (int) changed.getInteger("status"));
    assertEquals(2, new JSONObject(changed.getString("text")).getInt("revision"));
    // After DELETE /session the staff call still resolves, with status 401, so branch errors come
    // back as statuses rather than as rejections.
    assertEquals(200, (int) request("{path: '/session', method: 'DELETE', session: '" + session + "'}").getInteger("status"));
    assertEquals(401, (int) request("{" + signedIn + "}").getInteger("status"));
  }

  @Test
  public void requestRules() throws Exception {
    String unavailable = "This action is unavailable on a waiter phone.";
    String invalid = "This order request is invalid.";
    String interrupted = "The branch connection was interrupted. Check the Wi-Fi and retry.";
    // These checks are expected to fire while the phone is still unpaired; an order id that is not
    // a UUID makes the commands path unavailable rather than invalid.
    assertEquals(unavailable, rejection(plugin::request, "{path: '/orders'}"));
    assertEquals(unavailable, rejection(plugin::request, "{path: '/orders/abc/commands', method: 'POST'}"));
    assertEquals(invalid, rejection(plugin::request, "{path: '/staff', session: 'short'}"));
    assertEquals(invalid, rejection(plugin::request, "{path: '/orders', method: 'POST', key: 'abc'}"));
    assertEquals(invalid, rejection(plugin::request, "{path: '/orders/" + KEY + "/commands', method: 'POST', revision: 0}"));
    assertEquals(interrupted, rejection(plugin::request, "{path: '/profiles'}"));

    enroll();
    String pin = request("{path: '/pin', method: 'POST', body: {profile: 'ben', pin: '5678'}}").getString("text");
    String session = new JSONObject(pin).getString("session");
    String order = "path: '/orders', method: 'POST', session: '" + session + "', key: '" + KEY + "'";
    // 3000 euro signs are 9000 UTF-8 bytes, so the order never reaches the branch under its key.
    assertEquals(interrupted, rejection(plugin::request, "{" + order + ", body: {note: '" + "\u20ac".repeat(3000) + "'}}"));
    JSObject created = request("{" + order + "}");
    assertEquals(201, (int) created.getInteger("status"));
    String id = new JSONObject(created.getString("text")).getString("id");
    JSObject stale = request("{path: '/orders/" + id + "/commands', method: 'POST', session: '" + session
        + "', revision: 2, body: {type: 'add', item: 'soup'}}");
    // Revision 2 is ahead of the order's revision 1, so the branch answers 409 with the current
    // order, which comes back as a resolved status.
    assertEquals(409, (int) stale.getInteger("status"));
    assertEquals(1, new JSONObject(stale.getString("text")).getInt("revision"));
  }
}
