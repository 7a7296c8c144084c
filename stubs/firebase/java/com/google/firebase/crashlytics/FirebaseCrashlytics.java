// Stand-in for Firebase Crashlytics (not served for this build): the collection switch, the user
// id, and the reports held on the device until deleteUnsentReports drops them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  private final List<String> unsentReports = new ArrayList<>();
  private boolean collectionEnabled = true;
  private String userId = "";

  public static FirebaseCrashlytics getInstance() { return INSTANCE; }

  public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

  public synchronized void setUserId(String id) { userId = id; }

  public synchronized void deleteUnsentReports() { unsentReports.clear(); }
}
