/*
 * A Capacitor plugin that lets the web layer route Android communication audio to an output it
 * chooses. On Android 12 (API 31) and later, load registers a device callback and a route
 * listener, and each one calls publish, which sends a fresh snapshot to listeners as a
 * "routeChange" event. The session call sets the active flag, and select works only while active
 * is true. select saves the audio mode once, switches to communication mode and sets the device.
 * release clears the device and restores the saved mode; stopping or destroying the plugin also
 * calls it. Each plugin method runs its work on the UI thread, the same thread that delivers the
 * callbacks.
 */
package com.renroza.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web layer list the available communication outputs, pick one for
 * table audio, and be notified when the available or current route changes.
 */
@CapacitorPlugin(name = "TableAudio")
public class TableAudioPlugin extends Plugin {
  private AudioManager audio;
  private boolean active = false;
  /**
   * True only between the first selection that saved previousMode and the next release, so release
   * never restores a mode that this plugin did not save.
   */
  private boolean ownsMode = false;
  private int previousMode;
  private final Handler main = new Handler(Looper.getMainLooper());
  private AudioManager.OnCommunicationDeviceChangedListener routeListener;
  private final AudioDeviceCallback devices = new AudioDeviceCallback() {
    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { publish(); }
    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { publish(); }
  };

  @Override public void load() {
    audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // Communication-device APIs need API 31. Below it, snapshot reports supported as false with an
    // empty routes list, and select rejects.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.registerAudioDeviceCallback(devices, main);
      routeListener = device -> publish();
      audio.addOnCommunicationDeviceChangedListener(getContext().getMainExecutor(), routeListener);
    }
  }

  private String label(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Phone earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Phone speaker";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired headset";
      case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB headset";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "Bluetooth headset";
      case AudioDeviceInfo.TYPE_BLE_HEADSET: return "Bluetooth LE headset";
      default: return "Connected audio device";
    }
  }

  private JSObject snapshot() {
    JSObject result = new JSObject();
    result.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    result.put("active", active);
    JSArray routes = new JSArray();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AudioDeviceInfo current = audio.getCommunicationDevice();
      // -1 means no communication device is set. select uses the same value to clear the route.
      result.put("current", current == null ? -1 : current.getId());
      for (AudioDeviceInfo dev : audio.getAvailableCommunicationDevices()) {
        JSObject route = new JSObject();
        route.put("id", dev.getId());
        route.put("label", label(dev.getType()));
        routes.put(route);
      }
    }
    result.put("routes", routes);
    return result;
  }

  private void publish() {
    if (audio != null) notifyListeners("routeChange", snapshot());
  }

  private void release() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ownsMode) {
      audio.clearCommunicationDevice();
      // The saved mode is restored only if the mode is still MODE_IN_COMMUNICATION, so a mode set
      // by someone else in the meantime is left alone.
      if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) audio.setMode(previousMode);
    }
    ownsMode = false;
  }

  @PluginMethod public void session(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // A missing or null "active" counts as false and releases the route.
      active = Boolean.TRUE.equals(call.getBoolean("active"));
      if (!active) release();
      call.resolve(snapshot());
    });
  }

  @PluginMethod public void status(PluginCall call) {
    getActivity().runOnUiThread(() -> call.resolve(snapshot()));
  }

  @PluginMethod public void select(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !active) {
        call.reject("Connect table audio before choosing an output.");
        return;
      }
      Integer id = call.getInt("id");
      if (id == null) {
        call.reject("Choose an available output.");
        return;
      }
      if (id == -1) {
        release();
        call.resolve(snapshot());
        // The caller is resolved before the event goes out, so other listeners also see the
        // cleared route.
        publish();
        return;
      }
      AudioDeviceInfo selected = null;
      for (AudioDeviceInfo dev : audio.getAvailableCommunicationDevices()) {
        if (dev.getId() == id) selected = dev;
      }
      // No match means the device left the available list after the web layer last read it.
      if (selected == null) {
        call.reject("That output disconnected. Choose another output.");
        return;
      }
      try {
        // The mode is saved only on the first selection. For example, in NORMAL mode, selecting A
        // saves NORMAL and selecting B keeps it, so release still restores NORMAL rather than
        // MODE_IN_COMMUNICATION.
        if (!ownsMode) {
          previousMode = audio.getMode();
          ownsMode = true;
        }
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audio.setCommunicationDevice(selected)) {
          call.resolve(snapshot());
          publish();
        } else {
          // A refused device undoes the mode change made just above.
          release();
          call.reject("Android could not select that output.");
        }
      } catch (SecurityException err) {
        release();
        call.reject("Android did not allow that audio output.");
      }
    });
  }

  @Override protected void handleOnStop() {
    // The chosen route is dropped whenever the app leaves the foreground.
    active = false;
    release();
  }

  @Override protected void handleOnDestroy() {
    active = false;
    release();
    // audio is null if load never ran, so unregistering is skipped in that case.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audio != null) {
      audio.unregisterAudioDeviceCallback(devices);
      if (routeListener != null) audio.removeOnCommunicationDeviceChangedListener(routeListener);
    }
  }
}
