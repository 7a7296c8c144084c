package com.renroza.app;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;

/**
 * Turns off Firebase crash and performance collection when the app starts,
 * if Firebase has been initialized.
 */
public final class GalaApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Without an initialized FirebaseApp the getInstance calls below cannot be used, so nothing is
    // disabled and the preference is not written either.
    if (FirebaseApp.getApps(this).isEmpty()) return;
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
    // Also store the disabled diagnostics choice in the app's own preferences.
    getSharedPreferences("gala-diagnostics", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
  }
}
