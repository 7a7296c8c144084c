package com.renroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.CookieManager;

import com.renroza.host.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    assertFalse(stored.isEmpty());
    assertFalse(StandInServers.SESSIONS.contains(stored));
    // Only the app's own stored session can carry the next request.
    CookieManager.getInstance().removeAllCookies(null);
    JSONObject echo = get("/api/profile");
    assertEquals(200, status(echo));
    assertEquals("{\"method\":\"GET\",\"path\":\"\\/api\\/profile\",\"body\":\"\"}",
      new String(Base64.decode(echo.getJSONObject("data").getString("body"), 0)));
    assertEquals(200, status(request("{\"path\":\"/api/logout\",\"method\":\"POST\"}")));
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
    assertEquals(stored, session.getString("value", ""));
    StandInServers.SESSIONS.clear();
    assertEquals(401, status(get("/api/profile")));
    assertFalse(session.contains("value"));
  }

  @Test
  public void unreadableStoredSessionIsDiscarded() throws Exception {
    session.edit().putString("value", "AAAAAAAAAAAAAAAAAAAAAAAA").putString("iv", "AAAAAAAAAAAAAAAA")
      .putString("origin", "https://tables.example").commit();
    assertEquals(401, status(get("/api/profile")));
    assertFalse(session.contains("value"));
  }

  @Test
  public void classifyKeepsEachNetworkErrorsCode() {
    Exception[] errors = { new SocketTimeoutException(), new UnknownHostException(), new ConnectException(),
      new NoRouteToHostException(), new SocketException(), new EOFException(), new InterruptedIOException(),
      new SSLHandshakeException("x"), new IllegalStateException() };
    String[] codes = { "NETWORK_TIMEOUT", "NETWORK_DNS", "NETWORK_UNREACHABLE", "NETWORK_UNREACHABLE",
      "NETWORK_INTERRUPTED", "NETWORK_INTERRUPTED", "NATIVE_REQUEST_INTERRUPTED", "NETWORK_TLS",
      "NATIVE_REQUEST_FAILED" };
    for (int i = 0; i < errors.length; i++) assertEquals(codes[i], NativeRequestError.classify(errors[i]).code);
    NativeRequestError busy = new NativeRequestError("NATIVE_QUEUE_BUSY", "busy");
    assertEquals(busy, NativeRequestError.classify(busy));
  }
}
