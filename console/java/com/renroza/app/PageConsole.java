package com.renroza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs the app as the launcher does and plays the page's part from a calls file
 * (-Dcalls=FILE), printing everything the page receives and each activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PageConsole {
  private Page page;
  private int tracesShown;

  @Test
  public void run() throws Exception {
    page = Page.start();
    print("started " + page.activity.getClass().getName());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      if (line.startsWith("@")) host(line);
      else {
        String[] parts = line.split("[ .]", 3);
        String id = page.send(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
        // A listener gets events, not an answer; an open permission prompt waits for the user.
        if (!"addListener".equals(parts[1]) && !page.promptOpen()) page.answer(id, 10_000);
      }
      print(null);
    }
  }

  private void host(String line) throws Exception {
    if (line.startsWith("@audio-devices")) {
      page.offerAudioDevices(line.substring("@audio-devices".length()).trim().split("\\s+"));
      return;
    }
    switch (line) {
      case "@back":
      case "@back prevent":
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // dispatchEvent answers false only when a listener called preventDefault.
        page.reply(line.endsWith("prevent") ? "false" : "true");
        print(null);
        System.out.println("finishing: " + page.activity.isFinishing());
        break;
      case "@focus":
        page.controller.windowFocusChanged(true);
        break;
      case "@stop":
        page.controller.pause().stop();
        break;
      case "@start":
        page.controller.restart().resume();
        break;
      case "@notifications off":
      case "@notifications on":
        // The user blocks or allows the app's notifications in Android's settings.
        shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(line.endsWith("on"));
        break;
      case "@permissions grant":
      case "@permissions deny":
        page.answerPrompt(line.endsWith("grant"));
        break;
      case "@allow-installs":
        // The user lets the app install unknown apps (Android's per-app setting).
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        break;
      default:
        System.out.println("unknown host action " + line);
    }
  }

  /** Prints what the page received and the activities the app started since the last print. */
  private void print(String heading) throws Exception {
    if (heading != null) System.out.println(heading);
    page.drain();
    for (String message : page.received) System.out.println("  page got " + message);
    page.received.clear();
    List<ShadowLog.LogItem> traces = ShadowLog.getLogsForTag("FirebasePerformance");
    for (; tracesShown < traces.size(); tracesShown++) System.out.println("  logged " + traces.get(tracesShown).msg);
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
      System.out.println("  started " + describe(started));
    }
  }

  private static String describe(Intent intent) throws Exception {
    JSONObject extras = new JSONObject();
    if (intent.getExtras() != null) {
      for (String key : intent.getExtras().keySet()) extras.put(key, JSONObject.wrap(intent.getExtras().get(key)));
    }
    return intent.getAction() + " " + intent.getData() + (intent.getType() == null ? "" : " " + intent.getType())
      + " " + extras;
  }
}
