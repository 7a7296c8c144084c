/*
 * Runs the PhoneNotifications plugin: performance traces, which appear as lines logged under the
 * FirebasePerformance tag, notification and channel status, the stored crash-reporting switch, the
 * messaging token and its channels, disabling, and the notification settings screen. Each test
 * starts the app afresh and reads the log, the notification manager and started activities
 * directly.
 */
package com.renroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneNotificationsTest {
  private Page page;
  private NotificationManager notifications;

  @Before
  public void start() throws Exception {
    page = Page.start();
    notifications = page.activity.getSystemService(NotificationManager.class);
  }

  private JSONObject call(String method, String options) throws Exception {
    return page.call("PhoneNotifications", method, options);
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }

  /**
   * Formats the id as a number padded with zeros to 36 digits, e.g. 1 gives 35 zeros then 1; more
   * adds JSON fields and must begin with a comma.
   */
  private JSONObject trace(String method, int id, String more) throws Exception {
    return call(method, String.format("{\"id\":\"%036d\"%s}", id, more));
  }

  /**
   * The log keeps every line of the test, so counts taken here add up over the whole test.
   */
  private static List<String> traces() {
    List<String> logged = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebasePerformance")) logged.add(item.msg);
    return logged;
  }

  @Test
  public void performanceTraceIsLoggedWithItsOutcome() throws Exception {
    call("setPerformanceReporting", "{\"enabled\":true}");
    assertTrue(data(call("performanceStatus", "{}")).getBoolean("enabled"));
    trace("startPerformance", 1, ",\"name\":\"video_connect\"");
    trace("stopPerformance", 1, ",\"outcome\":\"success\"");
    assertEquals(1, traces().size());
    // The logged name gains a gala_ prefix, and the outcome from the stop call appears in braces.
    assertTrue(traces().get(0), traces().get(0).matches("trace gala_video_connect \\d+ ms \\{outcome=success\\}"));
  }

  @Test
  public void traceRules() throws Exception {
    // An id that is not in the 36-digit form is refused, and so is the name lobby.
    assertFalse(call("startPerformance", "{\"id\":\"x\",\"name\":\"table_load\"}").getBoolean("success"));
    assertFalse(trace("startPerformance", 1, ",\"name\":\"lobby\"").getBoolean("success"));
    // Reporting is off since the app started, so this start opens nothing.
    trace("startPerformance", 1, ",\"name\":\"table_load\"");
    call("setPerformanceReporting", "{\"enabled\":true}");
    // Stopping a trace that never opened logs nothing.
    trace("stopPerformance", 1, ",\"outcome\":\"success\"");
    assertTrue(traces().isEmpty());
    for (int id = 1; id <= 9; id++) trace("startPerformance", id, ",\"name\":\"table_load\"");
    // Two minutes on the main looper lets the open traces run out; eight of the nine are logged,
    // each with outcome failure.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    assertEquals(8, traces().size());
    for (String logged : traces()) assertTrue(logged, logged.endsWith("{outcome=failure}"));
    trace("startPerformance", 10, ",\"name\":\"table_load\"");
    // Turning reporting off ends the trace still open and logs it with no attributes, taking the
    // count from 8 to 9.
    call("setPerformanceReporting", "{\"enabled\":false}");
    assertEquals(9, traces().size());
    assertTrue(traces().get(8).endsWith("{}"));
  }

  @Test
  public void statusReportsNotificationsAndBlockedChannels() throws Exception {
    // A channel set to IMPORTANCE_NONE before status makes invitations read disabled while
    // messages stay enabled.
    notifications.createNotificationChannel(
      new NotificationChannel("renroza_invites", "Table invitations", NotificationManager.IMPORTANCE_NONE));
    JSONObject status = data(call("status", "{}"));
    assertEquals("{\"configured\":true,\"enabled\":true,\"messagesEnabled\":true,\"invitationsEnabled\":false}",
      status.toString());
  }

  @Test
  public void crashReportingIsStoredAndNeedsEnabled() throws Exception {
    // A call without enabled fails, and crash reporting reads off until it is set.
    assertFalse(call("setCrashReporting", "{}").getBoolean("success"));
    assertFalse(data(call("crashStatus", "{}")).getBoolean("enabled"));
    call("setCrashReporting", "{\"enabled\":true}");
    assertTrue(data(call("crashStatus", "{}")).getBoolean("enabled"));
  }

  @Test
  public void tokenCreatesTheChannelsAndNeedsNotifications() throws Exception {
    shadowOf(notifications).setNotificationsEnabled(false);
    // token fails while the app's notifications are blocked.
    assertFalse(call("token", "{}").getBoolean("success"));
    shadowOf(notifications).setNotificationsEnabled(true);
    // Once allowed, token answers a non-empty token and creates both channels.
    assertFalse(data(call("token", "{}")).getString("token").isEmpty());
    assertNotNull(notifications.getNotificationChannel("renroza_messages"));
    assertNotNull(notifications.getNotificationChannel("renroza_invites"));
  }

  @Test
  public void disableClearsNotificationsAndDropsTheToken() throws Exception {
    String token = data(call("token", "{}")).getString("token");
    notifications.notify(1, new Notification.Builder(page.activity, "renroza_messages")
      .setSmallIcon(android.R.drawable.ic_dialog_info).build());
    assertTrue(call("disable", "{}").getBoolean("success"));
    // disable clears the notifications already shown, and the next token differs from the old one.
    assertEquals(0, notifications.getActiveNotifications().length);
    assertNotEquals(token, data(call("token", "{}")).getString("token"));
  }

  @Test
  public void openSettingsShowsTheAppsNotificationSettings() throws Exception {
    call("openSettings", "{}");
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
    // The screen gets this package through the APP_PACKAGE extra.
    assertEquals("com.renroza.app.debug", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
  }
}
