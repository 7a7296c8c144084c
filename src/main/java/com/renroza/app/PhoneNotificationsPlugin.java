/*
 * Bridges the Capacitor web layer to Android notification settings and to Firebase Messaging,
 * Crashlytics and Performance. Every Firebase getInstance call sits behind configured(), which
 * checks that a non-empty google_app_id string resource exists. startPerformance keeps each open
 * trace in performanceTraces and a two-minute timeout in performanceTimeouts, both under the
 * caller's id. stopPerformance or that timeout then calls finishPerformance, which removes both
 * entries and stops the trace. Turning performance reporting off stops every open trace and clears
 * both maps and the handler. token creates the two notification channels before it asks Firebase
 * for a token.
 */
package com.renroza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "PhoneNotifications")
public class PhoneNotificationsPlugin extends Plugin {
  /**
   * Open traces keyed by the caller's id; startPerformance caps this at 8 entries, and every
   * method that changes it is synchronized.
   */
  private final Map<String, Trace> performanceTraces = new HashMap<>();
  /**
   * Holds the exact runnable posted for each id so finishPerformance can cancel that one timeout.
   */
  private final Map<String, Runnable> performanceTimeouts = new HashMap<>();
  /**
   * Runs timeouts on the main thread; removeCallbacksAndMessages(null) in setPerformanceReporting
   * drops all of them at once.
   */
  private final Handler performanceHandler = new Handler(Looper.getMainLooper());

  @PluginMethod
  public void performanceStatus(final PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", configured());
    // Short-circuits so FirebasePerformance is never touched when the build has no app id; enabled
    // is then false.
    result.put("enabled", configured() && FirebasePerformance.getInstance().isPerformanceCollectionEnabled());
    call.resolve(result);
  }

  @PluginMethod
  public synchronized void setPerformanceReporting(final PluginCall call) {
    if (!configured()) { call.reject("Performance reporting is unavailable in this build."); return; }
    // A missing or null "enabled" counts as false, so calling without it turns collection off.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
    // Open traces stop without an outcome attribute, and pending timeouts are cancelled so none
    // later finishes a trace.
    if (!enabled) {
      for (Trace trace : performanceTraces.values()) trace.stop();
      performanceTraces.clear();
      performanceTimeouts.clear();
      performanceHandler.removeCallbacksAndMessages(null);
    }
    call.resolve();
  }

  @PluginMethod
  public synchronized void startPerformance(final PluginCall call) {
    String id = call.getString("id", "");
    String name = call.getString("name", "");
    if (!PerformanceTracePolicy.valid(id, name)) { call.reject("Invalid performance trace."); return; }
    // These cases resolve rather than reject, so the web side sees no error; for example, a ninth
    // concurrent start does nothing.
    if (!configured() || !FirebasePerformance.getInstance().isPerformanceCollectionEnabled() || performanceTraces.size() >= 8) {
      call.resolve();
      return;
    }
    // A repeated start for an open id is ignored; the first trace and its timeout stay in place.
    if (!performanceTraces.containsKey(id)) {
      // Because the name was validated, the trace name is always "gala_" plus a fixed kind, e.g.
      // "gala_table_load".
      Trace trace = FirebasePerformance.getInstance().newTrace("gala_" + name);
      trace.start();
      performanceTraces.put(id, trace);
      // Traces that are never stopped are closed as failures after two minutes.
      Runnable timeout = () -> finishPerformance(id, "failure");
      performanceTimeouts.put(id, timeout);
      performanceHandler.postDelayed(timeout, 120000);
    }
    call.resolve();
  }

  /**
   * Synchronized so a main-thread timeout and a plugin stop call cannot both stop the same trace.
   * An unknown or already finished id does nothing. Any outcome other than exactly "success" is
   * recorded as "failure", e.g. "SUCCESS" becomes failure.
   */
  private synchronized void finishPerformance(String id, String outcome) {
    Runnable timeout = performanceTimeouts.remove(id);
    if (timeout != null) performanceHandler.removeCallbacks(timeout);
    Trace trace = performanceTraces.remove(id);
    if (trace != null) {
      trace.putAttribute("outcome", "success".equals(outcome) ? "success" : "failure");
      trace.stop();
    }
  }

  @PluginMethod
  public void stopPerformance(final PluginCall call) {
    // The id is not validated here; an unmatched id simply finds no trace, and an omitted outcome
    // means failure.
    finishPerformance(call.getString("id", ""), call.getString("outcome", "failure"));
    call.resolve();
  }

  private boolean configured() {
    // The resource is looked up by name at runtime; 0 means it does not exist in this build.
    int generated = getContext().getResources()
      .getIdentifier("google_app_id", "string", getContext().getPackageName());
    return generated != 0 && !getContext().getString(generated).isEmpty();
  }

  private boolean channelEnabled(String id) {
    // Channels only exist from Android O, so older versions report every channel as on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationManager manager = (NotificationManager)
      getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = manager.getNotificationChannel(id);
    // A channel not created yet counts as enabled; only one the user blocked (IMPORTANCE_NONE)
    // reads as off.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  @PluginMethod
  public void status(final PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", configured());
    // This reflects the app-wide permission and is reported even when Firebase is not configured.
    result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    result.put("messagesEnabled", channelEnabled("renroza_messages"));
    result.put("invitationsEnabled", channelEnabled("renroza_invites"));
    call.resolve(result);
  }

  @PluginMethod
  public void crashStatus(final PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", configured());
    // Reads the choice stored by setCrashReporting (default false) rather than asking Crashlytics.
    result.put("enabled", getContext()
      .getSharedPreferences("gala-diagnostics", Context.MODE_PRIVATE)
      .getBoolean("enabled", false));
    call.resolve(result);
  }

  @PluginMethod
  public void setCrashReporting(final PluginCall call) {
    Boolean enabled = call.getBoolean("enabled");
    // Unlike setPerformanceReporting, a missing "enabled" is rejected instead of being treated as
    // false.
    if (enabled == null || !configured()) {
      call.reject("Crash reporting is unavailable in this build.");
      return;
    }
    FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
    crash.setUserId("");
    crash.setCrashlyticsCollectionEnabled(enabled);
    // Turning reporting off also discards reports already queued on the device.
    if (!enabled) crash.deleteUnsentReports();
    getContext().getSharedPreferences("gala-diagnostics", Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", enabled).apply();
    call.resolve();
  }

  @PluginMethod
  public void token(final PluginCall call) {
    if (!configured()) { call.reject("Phone notifications are not configured in this build."); return; }
    if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
      call.reject("Allow notifications in phone settings first."); return;
    }
    // The channels are created on every token call; for an existing id, Android keeps the
    // importance the user chose.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager)
        getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      for (String[] entry : new String[][]{
        {"renroza_messages", "Private messages", "Messages from your RenroZa friends"},
        {"renroza_invites", "Table invitations", "Invitations to play with your friends"}
      }) {
        NotificationChannel channel = new NotificationChannel(entry[0], entry[1], NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(entry[2]);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
      }
    }
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    // Auto-init is switched on here and off in disable, so token generation follows the user's
    // opt-in.
    messaging.setAutoInitEnabled(true);
    // The call resolves or rejects later, when the token task completes.
    messaging.getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful()) {
        call.reject("This phone could not register. Check your connection and try again.");
        return;
      }
      JSObject result = new JSObject(); result.put("token", task.getResult()); call.resolve(result);
    });
  }

  @PluginMethod
  public void disable(final PluginCall call) {
    // Shown notifications are cleared even when Firebase is not configured.
    NotificationManagerCompat.from(getContext()).cancelAll();
    if (!configured()) { call.resolve(); return; }
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    messaging.setAutoInitEnabled(false);
    // Auto-init is already off, so a failed deletion still leaves notifications disabled and is
    // reported as pending cleanup.
    messaging.deleteToken().addOnCompleteListener(task -> {
      if (task.isSuccessful()) call.resolve();
      else call.reject("Notifications are off. Device cleanup will finish when connected.");
    });
  }

  @PluginMethod
  public void openSettings(final PluginCall call) {
    // Starting an activity needs the UI thread and a live activity, so a finishing or destroyed
    // one is rejected.
    getActivity().runOnUiThread(() -> {
      if (getActivity().isFinishing() || getActivity().isDestroyed()) {
        call.reject("Return to RenroZa first."); return;
      }
      try {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
          intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
        } else {
          intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
            Uri.fromParts("package", getContext().getPackageName(), null));
        }
        getActivity().startActivity(intent);
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("Phone notification settings could not open.");
      }
    });
  }
}
