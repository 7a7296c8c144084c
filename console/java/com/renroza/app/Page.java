package com.renroza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.renroza.host.DeviceKeyStore;
import com.renroza.host.DeviceWebView;
import com.renroza.host.StandInServers;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the web page's part: starts MainActivity as the launcher does, sends plugin calls through
 * the bridge's "androidBridge" interface and reads what the bridge hands back to the page.
 */
public final class Page {
  private static final Map<String, Integer> DEVICE_TYPES = Map.of(
    "earpiece", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
    "speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
    "wired", AudioDeviceInfo.TYPE_WIRED_HEADSET,
    "usb", AudioDeviceInfo.TYPE_USB_HEADSET,
    "bluetooth", AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    "ble", AudioDeviceInfo.TYPE_BLE_HEADSET);
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  /** Every script the page has run since the last look: bridge messages as their JSON. */
  public final List<String> received = new ArrayList<>();
  private final List<JSONObject> messages = new ArrayList<>();
  private int seen;
  private int nextCallback;
  private PermissionsRequest answeredPrompt;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  /** Starts the device's pieces, the stand-in servers and the app. */
  public static Page start() throws Exception {
    DeviceKeyStore.install();
    StandInServers.start();
    synchronized (DeviceWebView.SCRIPTS) {
      DeviceWebView.SCRIPTS.clear();
    }
    return new Page(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /**
   * Sends Plugin.method(options) as the page does, lets the plugin method and what it hands to the
   * main thread run, and returns the call's callback id.
   */
  public String send(String plugin, String method, String options) throws Exception {
    String id = "c" + (++nextCallback);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    // The bridge runs calls in order on its own thread: once this runs, the plugin method has run.
    CountDownLatch handled = new CountDownLatch(1);
    activity.getBridge().execute(handled::countDown);
    handled.await();
    drain();
    return id;
  }

  /** Sends a call and waits for its answer. */
  public JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options), 20_000);
  }

  /** The first answer or event for a callback id, waiting up to the given time; null if none. */
  public JSONObject answer(String id, long millis) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    do {
      drain();
      for (JSONObject message : messages) {
        if (id.equals(message.optString("callbackId"))) {
          messages.remove(message);
          return message;
        }
      }
      Thread.sleep(5);
    } while (System.currentTimeMillis() < deadline);
    return null;
  }

  /** Runs what is due on the main thread and takes in what the page received. */
  public void drain() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    synchronized (DeviceWebView.SCRIPTS) {
      for (; seen < DeviceWebView.SCRIPTS.size(); seen++) {
        String source = DeviceWebView.SCRIPTS.get(seen).source;
        if (source.startsWith("window.Capacitor.fromNative(")) {
          source = source.substring("window.Capacitor.fromNative(".length(), source.length() - 1);
          messages.add(new JSONObject(source));
        }
        received.add(source);
      }
    }
  }

  /** Whether a permission prompt is open, waiting for the user. */
  public boolean promptOpen() {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    return request != null && request != answeredPrompt;
  }

  /** Answers the open permission prompt as the user would: grant or deny all it asks for. */
  public void answerPrompt(boolean grant) throws Exception {
    drain();
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    answeredPrompt = request;
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    drain();
  }

  /**
   * Sets the communication devices the phone offers, by type name (earpiece, speaker, wired, usb,
   * bluetooth, ble), with ids 1, 2, ... in that order; the audio manager tells the app.
   */
  public void offerAudioDevices(String... names) throws Exception {
    AudioManager manager = activity.getSystemService(AudioManager.class);
    ShadowAudioManager audio = shadowOf(manager);
    for (AudioDeviceInfo device : new ArrayList<>(manager.getAvailableCommunicationDevices())) {
      audio.removeAvailableCommunicationDevice(device, true);
    }
    int id = 0;
    for (String name : names) {
      if (name.isEmpty()) continue;
      AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(DEVICE_TYPES.get(name)).build();
      ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mHandle", ReflectionHelpers.callConstructor(
        Class.forName("android.media.AudioHandle"), ReflectionHelpers.ClassParameter.from(int.class, ++id)));
      audio.addAvailableCommunicationDevice(device, true);
    }
    drain();
  }

  /** Answers the last script the app ran with the page's value, as the page's engine would. */
  public String reply(String value) throws Exception {
    drain();
    DeviceWebView.Script script;
    synchronized (DeviceWebView.SCRIPTS) {
      script = DeviceWebView.SCRIPTS.get(DeviceWebView.SCRIPTS.size() - 1);
    }
    if (script.callback != null) script.callback.onReceiveValue(value);
    drain();
    return script.source;
  }
}
