// Stand-in for Firebase's FirebaseApp (not served for this build): the default app exists once the
// build's google_app_id string is non-empty, as Firebase's init provider makes it.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
  private static FirebaseApp defaultApp;

  private FirebaseApp() {}

  public static synchronized List<FirebaseApp> getApps(Context context) {
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).isEmpty()) return Collections.emptyList();
    if (defaultApp == null) defaultApp = new FirebaseApp();
    return Collections.singletonList(defaultApp);
  }
}
