/*
 * Hosts the Capacitor bridge and registers the four plugins before super.onCreate, so the bridge
 * knows them when it is built. It also lets the web page veto back presses through a cancelable
 * event and sends an event to the page each time the window gains focus. When the FIREBASE_CHECK
 * build flag is set, each page load logs a snapshot of the page and then throws a RuntimeException
 * from the load callback.
 */
package com.renroza.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(GameTransportPlugin.class);
    registerPlugin(AppUpdatesPlugin.class);
    registerPlugin(PhoneNotificationsPlugin.class);
    registerPlugin(TableAudioPlugin.class);
    super.onCreate(savedInstanceState);
    if (BuildConfig.FIREBASE_CHECK) bridge.addWebViewListener(new WebViewListener() {
      @Override public void onPageLoaded(WebView webView) {
        logFirebaseCheck();
        crashForFirebaseVerification();
      }
    });
    WindowInsetsControllerCompat insets =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // System bars shown by a swipe appear only for a short time.
    insets.setSystemBarsBehavior(
      WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      // Disabling this callback before dispatching again lets the dispatcher fall through to the
      // next handler instead of calling this one again; it is enabled again afterwards.
      private void defaultBack() {
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }

      @Override public void handleOnBackPressed() {
        if (bridge == null || bridge.getWebView() == null) {
          defaultBack();
          return;
        }
        // dispatchEvent returns false only when a listener called preventDefault on the cancelable
        // event. The result arrives as the string "false", so any other value, null included,
        // falls back to the default back action.
        bridge.getWebView().evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('gala-native-back', {cancelable:true}))",
          value -> {
            if (!"false".equals(value)) defaultBack();
          });
      }
    });
  }
  private void logFirebaseCheck() {
    bridge.getWebView().evaluateJavascript("JSON.stringify({url:location.href,ready:document.readyState,title:document.title,root:!!document.getElementById('root'),body:document.body?document.body.innerText.slice(0,120):null})", value -> Log.i("GalaFirebaseCheck", value));
  }
  private static void crashForFirebaseVerification() {
    throw new RuntimeException("RenroZa isolated Firebase verification crash");
  }
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus && bridge != null && bridge.getWebView() != null) {
      // Posted to the WebView so the script runs after focus has been handled, and only while the
      // activity is still alive.
      bridge.getWebView().post(() -> {
        if (!isFinishing()
          && !isDestroyed()) {
          bridge.getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('gala-window-focus'))",
            null);
        }
      });
    }
  }
}
