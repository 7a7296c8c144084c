/*
 * Drives the TableAudio plugin through the page bridge under Robolectric and checks both the JSON
 * it answers and the AudioManager state it leaves. Each test starts a fresh page offering an
 * earpiece and a Bluetooth device, and select only succeeds once a session is open.
 */
package com.renroza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableAudioTest {
  /**
   * Expected routes for the two devices offered in start, in that order: earpiece as id 1,
   * Bluetooth as id 2.
   */
  private static final String ROUTES = "[{\"id\":1,\"label\":\"Phone earpiece\"},{\"id\":2,\"label\":\"Bluetooth headset\"}]";
  private Page page;
  private AudioManager audio;

  @Before
  public void start() throws Exception {
    page = Page.start();
    audio = page.activity.getSystemService(AudioManager.class);
    page.offerAudioDevices("earpiece", "bluetooth");
  }

  private JSONObject call(String method, String options) throws Exception {
    return page.call("TableAudio", method, options);
  }

  /**
   * Compared as raw strings against JSONObject.toString, so key order must match exactly; current
   * -1 means no route is selected.
   */
  private static String snapshot(boolean active, int current) {
    return "{\"supported\":true,\"active\":" + active + ",\"current\":" + current + ",\"routes\":" + ROUTES + "}";
  }

  @Test
  public void selectedRouteBecomesCurrentAndReleaseRestoresTheMode() throws Exception {
    // Registered before any change so the routeChange fired by the select below is waiting when
    // page.answer reads it.
    String routes = page.send("TableAudio", "addListener", "{\"eventName\":\"routeChange\"}");
    assertEquals(snapshot(false, -1), call("status", "{}").getJSONObject("data").toString());
    assertEquals(snapshot(true, -1), call("session", "{\"active\":true}").getJSONObject("data").toString());
    assertEquals(snapshot(true, 2), call("select", "{\"id\":2}").getJSONObject("data").toString());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertEquals(snapshot(true, 2), page.answer(routes, 5000).getJSONObject("data").toString());
    // Id -1 drops the route, which the next assertion confirms by the mode returning to normal.
    assertEquals(snapshot(true, -1), call("select", "{\"id\":-1}").getJSONObject("data").toString());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }

  @Test
  public void selectNeedsAnActiveSessionAndAnOfferedDevice() throws Exception {
    assertFalse(call("select", "{\"id\":1}").getBoolean("success"));
    call("session", "{\"active\":true}");
    // Even with a session open, a call that names no id fails.
    assertFalse(call("select", "{}").getBoolean("success"));
    // Offering only the earpiece removes id 2, so selecting it now fails.
    page.offerAudioDevices("earpiece");
    assertFalse(call("select", "{\"id\":2}").getBoolean("success"));
  }

  @Test
  public void stopReleasesTheRoute() throws Exception {
    call("session", "{\"active\":true}");
    call("select", "{\"id\":1}");
    // Stopping the activity alone must release the route, with no select of id -1 beforehand.
    page.controller.pause().stop();
    assertNull(audio.getCommunicationDevice());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }
}
