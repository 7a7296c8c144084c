/*
 * Runs the GameTransport plugin as the page would: requests to the game origin, the session the
 * app keeps in the renroza-session-v1 preferences, refusal of bad requests, the mapping of network
 * exceptions to error codes, the calendar screen, camera and microphone prompts, and the app
 * settings screen. A request takes JSON options with a path, an optional method and a base64 body,
 * and answers data.status and a base64 body. A failure answers error.code instead. Each test
 * starts the app afresh and reads the stored session straight from the preferences to see what the
 * app kept or dropped.
 */
package com.renroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;

import com.renroza.host.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

@RunWith(RobolectricTestRunner.class)
public class GameTransportTest {
  /**
   * A POST to the sign-in path with a base64 body; its success stores a session under "value".
   */
  private static final String LOGIN = "{\"path\":\"/api/auth/login\",\"method\":\"POST\",\"body\":\"e30=\"}";
  private Page page;
  private SharedPreferences session;

  @Before
  public void start() throws Exception {
    page = Page.start();
    session = page.activity.getSharedPreferences("renroza-session-v1", 0);
  }

  private JSONObject request(String options) throws Exception {
    return page.call("GameTransport", "request", options);
  }

  private JSONObject get(String path) throws Exception {
    return request("{\"path\":\"" + path + "\"}");
  }

  /**
   * Reads data.status, so it throws if the answer carries an error instead.
   */
  private static int status(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").getInt("status");
  }

  private static String code(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("code");
  }

  @Test
  public void configAnswersTheOrigin() throws Exception {
    JSONObject answer = page.call("GameTransport", "config", "{}");
    assertEquals("https://tables.example", answer.getJSONObject("data").getString("origin"));
  }

  @Test
  public void requestSignsInWithAnEncryptedSessionAndOut() throws Exception {
    assertEquals(401, status(get("/api/profile")));
    assertEquals(200, status(request(LOGIN)));
    String stored = session.getString("value", "");
    // The stored value matches no session string the server holds, so the raw session is never
    // what lands in preferences.
    assertFalse(stored.isEmpty());
    assertFalse(StandInServers.SESSIONS.contains(stored));
    // Only the app's own stored session can carry the next request.
    CookieManager.getInstance().removeAllCookies(null);
    JSONObject echo = get("/api/profile");
    assertEquals(200, status(echo));
    // The server echoes the request as JSON in the body; flag 0 decodes plain base64.
    assertEquals("{\"method\":\"GET\",\"path\":\"\\/api\\/profile\",\"body\":\"\"}",
      new String(Base64.decode(echo.getJSONObject("data").getString("body"), 0)));
    assertEquals(200, status(request("{\"path\":\"/api/logout\",\"method\":\"POST\"}")));
    // Signing out removes the stored session, and the next profile request is refused with 401.
    assertFalse(session.contains("value"));
    assertEquals(401, status(get("/api/profile")));
  }

  @Test
  public void invalidRequestsAndSignInAnswersAreRefused() throws Exception {
    for (String options : new String[] {
      "{\"path\":\"/x\"}", "{\"path\":\"/api/../x\"}", "{\"path\":\"/api/x\",\"method\":\"PUT\"}" }) {
      assertEquals(options, "NATIVE_REQUEST_INVALID", code(request(options)));
    }
    request(LOGIN);
    String stored = session.getString("value", "");
    // A live session's echo of the sign-in path carries no session cookie.
    assertEquals("NATIVE_AUTH_RESPONSE", code(get("/api/auth/login")));
    // The refused answer leaves the stored session untouched.
    assertEquals(stored, session.getString("value", ""));
    // Emptying the server's sessions makes the stored one stale: the app gets 401 and drops its
    // copy.
    StandInServers.SESSIONS.clear();
    assertEquals(401, status(get("/api/profile")));
    assertFalse(session.contains("value"));
  }

  @Test
  public void unreadableStoredSessionIsDiscarded() throws Exception {
    // Writes value, iv and origin that cannot be read back; commit writes them at once, before the
    // call reads them.
    session.edit().putString("value", "AAAAAAAAAAAAAAAAAAAAAAAA").putString("iv", "AAAAAAAAAAAAAAAA")
      .putString("origin", "https://tables.example").commit();
    assertEquals(401, status(get("/api/profile")));
    // The unreadable session is removed rather than kept for later requests.
    assertFalse(session.contains("value"));
  }

  @Test
  public void classifyKeepsEachNetworkErrorsCode() {
    // Pairs with codes by index. SocketTimeoutException is an InterruptedIOException, and
    // ConnectException and NoRouteToHostException are SocketExceptions, so each keeping its own
    // code shows that classify tests the narrower type first.
    Exception[] errors = { new SocketTimeoutException(), new UnknownHostException(), new ConnectException(),
      new NoRouteToHostException(), new SocketException(), new EOFException(), new InterruptedIOException(),
      new SSLHandshakeException("x"), new IllegalStateException() };
    String[] codes = { "NETWORK_TIMEOUT", "NETWORK_DNS", "NETWORK_UNREACHABLE", "NETWORK_UNREACHABLE",
      "NETWORK_INTERRUPTED", "NETWORK_INTERRUPTED", "NATIVE_REQUEST_INTERRUPTED", "NETWORK_TLS",
      "NATIVE_REQUEST_FAILED" };
    for (int i = 0; i < errors.length; i++) assertEquals(codes[i], NativeRequestError.classify(errors[i]).code);
    NativeRequestError busy = new NativeRequestError("NATIVE_QUEUE_BUSY", "busy");
    // An error that is already a NativeRequestError comes back equal, keeping its code.
    assertEquals(busy, NativeRequestError.classify(busy));
  }

  private JSONObject media(String method) throws Exception {
    return page.call("GameTransport", method, "{}");
  }

  private Intent started() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void calendarOpensTheInsertScreen() throws Exception {
    // starts is passed in milliseconds and the title is fixed, whatever the description says.
    page.call("GameTransport", "openNightlyCalendar", "{\"starts\":1767225600000,\"description\":\"Gala\"}");
    Intent calendar = started();
    assertEquals(Intent.ACTION_INSERT, calendar.getAction());
    assertEquals("The Nightly Gala - RenroZa", calendar.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals("Gala", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
    assertEquals(1767225600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
  }

  @Test
  public void calendarRejectsBadStartsAndLongDescriptions() throws Exception {
    // Refused in turn: no starts, zero, a starts above the accepted range, and a description of
    // 2001 characters.
    for (String options : new String[] { "{}", "{\"starts\":0}", "{\"starts\":4102444800001}",
      "{\"starts\":1767225600000,\"description\":\"" + "x".repeat(2001) + "\"}" }) {
      assertFalse(page.call("GameTransport", "openNightlyCalendar", options).getBoolean("success"));
    }
    // No refused call may open any screen.
    assertNull(started());
  }

  @Test
  public void lobbyPromptsOnceEverUserRequestsAgainAndWaitersShareTheAnswer() throws Exception {
    // Before anything is asked, both permissions read false, and asked and prompted are false too.
    assertEquals("{\"camera\":false,\"microphone\":false,\"asked\":false,\"prompted\":false}",
      media("mediaPermissions").getJSONObject("data").toString());
    String lobby = page.send("GameTransport", "ensureLobbyMediaPermissions", "{}");
    // send does not wait for an answer, so the lobby call is still waiting while its prompt is
    // open.
    assertTrue(page.promptOpen());
    // A user request made while the prompt is open opens no second prompt; it waits for the same
    // answer.
    String user = page.send("GameTransport", "requestMediaPermissions", "{}");
    page.answerPrompt(false);
    JSONObject denied = page.answer(lobby, 5000).getJSONObject("data");
    assertEquals("{\"camera\":false,\"microphone\":false,\"asked\":true,\"prompted\":true}", denied.toString());
    // Both waiting calls get the identical answer from the one denial.
    assertEquals(denied.toString(), page.answer(user, 5000).getJSONObject("data").toString());
    // The lobby prompts only once ever, so after that denial it answers without opening a prompt.
    assertFalse(media("ensureLobbyMediaPermissions").getJSONObject("data").getBoolean("prompted"));
    assertFalse(page.promptOpen());
    // A user request still prompts again after a denial.
    page.send("GameTransport", "requestMediaPermissions", "{}");
    assertTrue(page.promptOpen());
    page.answerPrompt(true);
    // After granting, prompted is false because this status call opens no prompt.
    assertEquals("{\"camera\":true,\"microphone\":true,\"asked\":true,\"prompted\":false}",
      media("mediaPermissions").getJSONObject("data").toString());
  }

  @Test
  public void settingsOpenOnlyWhileTheAppIsShown() throws Exception {
    assertTrue(media("openMediaPermissionSettings").getBoolean("success"));
    Intent settings = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.renroza.app.debug", settings.getDataString());
    // Once the activity is stopped, the settings screen is not opened and a permission request
    // answers with a message instead of opening a prompt.
    page.controller.pause().stop();
    assertFalse(media("openMediaPermissionSettings").getBoolean("success"));
    JSONObject status = media("requestMediaPermissions").getJSONObject("data");
    assertFalse(page.promptOpen());
    assertEquals("Return to RenroZa to allow camera and microphone access.", status.getString("error"));
  }
}
