// Stand-in for the device's WebView engine (Robolectric has none): reports an installed WebView
// package and keeps every script the app evaluates, with its callback, for the page to answer.
package com.renroza.host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
  /** A script the app ran in the page, and the callback that wants the page's answer. */
  public static final class Script {
    public final String source;
    public final ValueCallback<String> callback;

    Script(String source, ValueCallback<String> callback) {
      this.source = source;
      this.callback = callback;
    }
  }

  public static final List<Script> SCRIPTS = new ArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.6723.0";
    return info;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    synchronized (SCRIPTS) {
      SCRIPTS.add(new Script(script, callback));
    }
  }
}
