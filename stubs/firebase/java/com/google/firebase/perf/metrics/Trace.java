// Stand-in for Firebase Performance's Trace: records its name, start, stop and attributes, and logs
// them when stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Trace {
  private final String name;
  private final Map<String, String> attributes = new TreeMap<>();
  private long startedAt = -1;

  public Trace(String name) { this.name = name; }

  public void start() { startedAt = SystemClock.elapsedRealtime(); }

  public void putAttribute(String attribute, String value) { attributes.put(attribute, value); }

  public void stop() {
    if (startedAt < 0) return;
    Log.i("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startedAt)
      + " ms " + attributes);
    startedAt = -1;
  }
}
