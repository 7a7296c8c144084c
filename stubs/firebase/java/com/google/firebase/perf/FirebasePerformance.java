// Stand-in for Firebase Performance (firebase-perf needs firebase-config, which is not served): the
// collection switch, on until switched off, and traces that log what they recorded.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
  private static final FirebasePerformance INSTANCE = new FirebasePerformance();
  private volatile boolean collectionEnabled = true;

  public static FirebasePerformance getInstance() { return INSTANCE; }

  public void setPerformanceCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

  public boolean isPerformanceCollectionEnabled() { return collectionEnabled; }

  public Trace newTrace(String name) { return new Trace(name); }
}
