/*
 * Checks what starting the app sets up and how back presses, window focus and stop and start reach
 * the page. BACK and FOCUS are the exact scripts the app must run, compared as text. Each test
 * starts the app afresh through Page.
 */
package com.renroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private static final String BACK =
    "window.dispatchEvent(new CustomEvent('gala-native-back', {cancelable:true}))";
  private static final String FOCUS = "window.dispatchEvent(new Event('gala-window-focus'))";
  private Page page;

  @Before
  public void start() throws Exception {
    page = Page.start();
  }

  @Test
  public void startTurnsDiagnosticsOffAndBridgeHoldsAllFourPlugins() throws Exception {
    // Reflection reads the private collectionEnabled field, since it is what the test checks here.
    Field crashCollection = FirebaseCrashlytics.class.getDeclaredField("collectionEnabled");
    crashCollection.setAccessible(true);
    assertFalse((boolean) crashCollection.get(FirebaseCrashlytics.getInstance()));
    assertFalse(FirebasePerformance.getInstance().isPerformanceCollectionEnabled());
    // The default given is true, so false shows the app wrote the setting itself.
    assertFalse(page.activity.getSharedPreferences("gala-diagnostics", 0).getBoolean("enabled", true));
    for (String plugin : new String[] { "GameTransport", "AppUpdates", "PhoneNotifications", "TableAudio" }) {
      assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
    }
  }

  @Test
  public void backAsksThePageAndOnlyItsPreventKeepsTheApp() throws Exception {
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // reply answers the back script; false means a listener called preventDefault, so the app
    // keeps running.
    assertEquals(BACK, page.reply("false"));
    assertFalse(page.activity.isFinishing());
    page.activity.getOnBackPressedDispatcher().onBackPressed();
    // Any other answer, null here, lets the back press finish the activity.
    assertEquals(BACK, page.reply("null"));
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void focusReachesThePageUnlessFinishing() throws Exception {
    page.controller.windowFocusChanged(true);
    page.drain();
    // remove returns true only if the focus script was received, and removing it lets the later
    // check see only new scripts.
    assertTrue(page.received.remove(FOCUS));
    page.activity.finish();
    // Once the activity is finishing, focus no longer reaches the page.
    page.controller.windowFocusChanged(true);
    page.drain();
    assertFalse(page.received.contains(FOCUS));
  }

  @Test
  public void appStateFollowsStopAndStart() throws Exception {
    String listener = page.send("GameTransport", "addListener", "{\"eventName\":\"appStateChange\"}");
    page.controller.pause().stop();
    // Stopping sends the listener an event with active false, and appState agrees; restarting
    // sends active true.
    assertFalse(active(page.answer(listener, 5000)));
    assertFalse(active(page.call("GameTransport", "appState", "{}")));
    page.controller.restart().resume();
    assertTrue(active(page.answer(listener, 5000)));
    assertTrue(active(page.call("GameTransport", "appState", "{}")));
  }

  private static boolean active(JSONObject message) throws Exception {
    return message.getJSONObject("data").getBoolean("active");
  }
}
