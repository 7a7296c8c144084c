/*
 * Bridges calls from the web layer to native Android services: foreground state, a prefilled
 * calendar-insert screen, camera and microphone permission prompts, and HTTP requests to one
 * configured game server. The lifecycle hooks keep appActive current and emit appStateChange, and
 * the permission and settings paths read that flag before they show any system UI. Permission work
 * runs on the UI thread and goes through permissionRequestActive and permissionWaiters, so
 * overlapping callers share one system prompt and all get its result. Requests run one at a time
 * on a bounded single-thread executor, and the session cookie lives in AES-GCM-encrypted
 * preferences whose key is held in the Android Keystore; every failure is turned into a coded
 * rejection through NativeRequestError.
 */
package com.renroza.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "GameTransport", permissions = {
  @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
  @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
})
public class GameTransportPlugin extends Plugin {
  // Used both as the Keystore alias of the AES key and as the name of the preferences file that
  // holds the encrypted session.
  private static final String KEY = "renroza-session-v1";
  // Preferences file whose only entry is the persisted "asked" flag, recording that the media
  // prompt was shown or that access already existed.
  private static final String MEDIA_PREFERENCES = "renroza-media-permissions-v1";
  // Calls waiting for the prompt in flight; finishMediaPermissionRequest drains it and gives each
  // call the same status.
  private final List<PluginCall> permissionWaiters = new ArrayList<>();
  // True from launching a system prompt until it finishes; while it is set, new requests join
  // permissionWaiters instead of prompting again.
  private boolean permissionRequestActive = false;
  // Written by the lifecycle hooks and read from plugin calls and UI-thread tasks, hence volatile.
  private volatile boolean appActive = true;
  // One worker and a queue of 64: with one request running and 64 waiting, the next submission is
  // refused with RejectedExecutionException, which request() reports as NATIVE_QUEUE_BUSY.
  private final ExecutorService executor = new ThreadPoolExecutor(
      1,
      1,
      0L,
      TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<Runnable>(64));

  // The flag is stored before listeners are notified, so a listener that calls appState at once
  // already sees the new value.
  private void publishAppState(boolean active) {
    appActive = active;
    JSObject payload = new JSObject();
    payload.put("active", active);
    notifyListeners("appStateChange", payload);
  }

  @Override
  protected void handleOnStart() {
    publishAppState(true);
  }

  // While the app is stopped, media prompts and the settings screen are refused until
  // handleOnStart sets the flag again.
  @Override
  protected void handleOnStop() {
    publishAppState(false);
  }

  @PluginMethod
  public void appState(PluginCall call) {
    JSObject response = new JSObject();
    response.put("active", appActive);
    call.resolve(response);
  }

  // Checks the start time and the description before touching the UI: "starts" must be present,
  // positive and no later than the fixed bound, and the description may have at most 2000
  // characters. For example, starts=0 or a 2001-character description is rejected.
  @PluginMethod
  public void openNightlyCalendar(PluginCall call) {
    Long startsAt = call.getLong("starts");
    String description = call.getString("description", "");
    final long maximumEventMilliseconds = 4102444800000L;
    final int maximumDescriptionLength = 2000;
    if (startsAt == null || startsAt <= 0 || startsAt > maximumEventMilliseconds ||
        description.length() > maximumDescriptionLength) {
      call.reject("This tournament date is unavailable.");
      return;
    }
    // The call resolves once startActivity returns, so "opened" means the insert screen was
    // launched, not that an event was saved.
    getActivity().runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_INSERT)
          .setData(CalendarContract.Events.CONTENT_URI)
          .putExtra(CalendarContract.Events.TITLE, "The Nightly Gala - RenroZa")
          .putExtra(CalendarContract.Events.DESCRIPTION, description)
          .putExtra(CalendarContract.Events.EVENT_LOCATION, "RenroZa app")
          .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startsAt.longValue())
          .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        getActivity().startActivity(intent);
        JSObject response = new JSObject();
        response.put("opened", true);
        call.resolve(response);
      } catch (ActivityNotFoundException error) {
        call.reject("No calendar app is available. The local start time is shown in Tournaments.");
      } catch (Exception error) {
        call.reject("Your calendar could not open. The local start time is shown in Tournaments.");
      }
    });
  }

  @PluginMethod
  public void mediaPermissions(PluginCall call) {
    // Only reads the current state and never prompts, so "prompted" is false here.
    call.resolve(mediaPermissionStatus(false, null));
  }

  private boolean mediaGranted(String permission) {
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  // Builds the status that every permission path returns: live grant state, the persisted "asked"
  // flag, the asked argument under the "prompted" key, and an optional error.
  private JSObject mediaPermissionStatus(boolean asked, String error) {
    JSObject status = new JSObject();
    status.put("camera", mediaGranted(Manifest.permission.CAMERA));
    status.put("microphone", mediaGranted(Manifest.permission.RECORD_AUDIO));
    SharedPreferences preferences = getContext()
      .getSharedPreferences(MEDIA_PREFERENCES, Context.MODE_PRIVATE);
    status.put("asked", preferences.getBoolean("asked", false));
    status.put("prompted", asked);
    if (error != null) status.put("error", error);
    return status;
  }

  @PluginMethod
  public void ensureLobbyMediaPermissions(PluginCall call) {
    // The automatic lobby path passes false, so it shows the prompt only until the "asked" flag
    // has been saved.
    getActivity().runOnUiThread(() -> requestMediaPermissionsOnMain(call, false));
  }

  @PluginMethod
  public void requestMediaPermissions(PluginCall call) {
    // The user-started path passes true, so it may prompt again even after an earlier prompt.
    getActivity().runOnUiThread(() -> requestMediaPermissionsOnMain(call, true));
  }

  private void requestMediaPermissionsOnMain(PluginCall call, boolean userInitiated) {
    // A caller that arrives during an active prompt simply waits and receives the result of that
    // prompt.
    if (permissionRequestActive) {
      permissionWaiters.add(call);
      return;
    }
    boolean cameraGranted = mediaGranted(Manifest.permission.CAMERA);
    boolean microphoneGranted = mediaGranted(Manifest.permission.RECORD_AUDIO);
    SharedPreferences preferences = getContext()
      .getSharedPreferences(MEDIA_PREFERENCES, Context.MODE_PRIVATE);
    boolean alreadyAsked = preferences.getBoolean("asked", false);
    // With both permissions granted there is no prompt, but the flag is still recorded. commit()
    // writes synchronously, so a failed write can be reported in the status.
    if (cameraGranted && microphoneGranted) {
      if (!alreadyAsked && !preferences.edit().putBoolean("asked", true).commit()) {
        call.resolve(mediaPermissionStatus(false, "Permission preferences could not be saved."));
        return;
      }
      call.resolve(mediaPermissionStatus(false, null));
      return;
    }
    // Once the flag is set, automatic checks never prompt again. For example, a lobby call after
    // an earlier denial returns camera false without showing any UI.
    if (!userInitiated && alreadyAsked) {
      call.resolve(mediaPermissionStatus(false, null));
      return;
    }
    // No prompt is shown while the app is in the background or its activity is closing.
    if (!appActive || getActivity().isFinishing() || getActivity().isDestroyed()) {
      call.resolve(mediaPermissionStatus(false, "Return to RenroZa to allow camera and microphone access."));
      return;
    }
    // The flag is saved before prompting, so an interrupted prompt still stops later automatic
    // prompts.
    if (!alreadyAsked && !preferences.edit().putBoolean("asked", true).commit()) {
      call.resolve(mediaPermissionStatus(false, "Permission preferences could not be saved."));
      return;
    }
    // Only the missing aliases are requested; with camera granted and the microphone not, the list
    // is ["microphone"].
    List<String> aliases = new ArrayList<>();
    if (!cameraGranted) aliases.add("camera");
    if (!microphoneGranted) aliases.add("microphone");
    // The flag is set and the call queued before the request starts, so the callback and any
    // overlapping call see this prompt as active.
    permissionRequestActive = true;
    permissionWaiters.add(call);
    try {
      requestPermissionForAliases(aliases.toArray(new String[0]), call, "mediaPermissionsResult");
    } catch (RuntimeException error) {
      finishMediaPermissionRequest(
        false,
        "Android could not open the permission request. Open Android settings to allow access.");
    }
  }

  @PermissionCallback
  private void mediaPermissionsResult(PluginCall call) {
    // The callback's call is normally queued already; the contains check keeps it from being added
    // and resolved twice.
    if (call != null && !permissionWaiters.contains(call)) permissionWaiters.add(call);
    finishMediaPermissionRequest(true, null);
  }

  // The flag is cleared and the list copied and emptied before any waiter is resolved, so all
  // waiters get one shared status and later calls start a new prompt.
  private void finishMediaPermissionRequest(boolean prompted, String error) {
    permissionRequestActive = false;
    List<PluginCall> waiters = new ArrayList<>(permissionWaiters);
    permissionWaiters.clear();
    JSObject status = mediaPermissionStatus(prompted, error);
    for (PluginCall waiter : waiters) {
      waiter.resolve(status);
    }
  }

  // Opens this app's details page in system settings, where access can still be changed once
  // automatic prompting has stopped.
  @PluginMethod
  public void openMediaPermissionSettings(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!appActive || getActivity().isFinishing() || getActivity().isDestroyed()) {
        call.reject("Return to RenroZa before opening Android settings.");
        return;
      }
      try {
        Intent intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getContext().getPackageName(), null));
        getActivity().startActivity(intent);
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("Android settings could not be opened.");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts a running request and drops the queued tasks.
    executor.shutdownNow();
    // Waiters of a prompt that never returned are resolved with an error.
    if (permissionRequestActive) {
      finishMediaPermissionRequest(
        false,
        "Permission request was interrupted. Check camera and microphone access in Settings.");
    }
  }

  // Loads the Android Keystore and, on first use, generates an AES key for GCM with no padding
  // under the KEY alias. The key stays inside the Keystore and the cipher chooses the IV when
  // encrypting, so saveSession stores that IV next to the ciphertext.
  private SecretKey key() throws Exception {
    var store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY)) {
      var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    return ((KeyStore.SecretKeyEntry) store.getEntry(KEY, null)).getSecretKey();
  }

  // An empty value clears the whole session file. Any other value is encrypted and stored with its
  // IV and the origin string, and a failed commit throws IOException.
  private void saveSession(String raw) throws Exception {
    SharedPreferences preferences = getContext()
      .getSharedPreferences(KEY, Context.MODE_PRIVATE);
    if (raw.isEmpty()) {
      if (!preferences.edit().clear().commit()) {
        throw new IOException("Session storage unavailable");
      }
      return;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // The origin is bound as associated data, so decrypting with a different value fails the GCM
    // tag check.
    cipher.updateAAD("https://tables.example".getBytes(StandardCharsets.UTF_8));
    String encrypted = Base64.encodeToString(
      cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8)),
      Base64.NO_WRAP);
    String initializationVector = Base64.encodeToString(
      cipher.getIV(),
      Base64.NO_WRAP);
    if (!preferences.edit()
      .putString("value", encrypted)
      .putString("iv", initializationVector)
      .putString("origin", "https://tables.example")
      .commit()) {
      throw new IOException("Session storage unavailable");
    }
  }

  // Returns "" when nothing is stored or when the stored origin differs from the fixed one.
  // Otherwise it decrypts with a 128-bit tag and the same associated data.
  private String session() throws Exception {
    SharedPreferences preferences = getContext()
      .getSharedPreferences(KEY, Context.MODE_PRIVATE);
    String encrypted = preferences.getString("value", "");
    String initializationVector = preferences.getString("iv", "");
    if (encrypted.isEmpty() || !"https://tables.example".equals(preferences.getString("origin", ""))) {
      return ""; // Missing scoped session state is not an exception.
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, Base64.decode(initializationVector, Base64.NO_WRAP)));
      cipher.updateAAD("https://tables.example".getBytes(StandardCharsets.UTF_8));
      return new String(
        cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
    } catch (Exception error) {
      // An unreadable stored session is discarded.
      saveSession("");
      return "";
    }
  }

  private URI origin() throws Exception {
    final URI configuredOrigin;
    try {
      configuredOrigin = new URI("https://tables.example");
    } catch (URISyntaxException error) {
      throw new NativeRequestError("NATIVE_CONFIG", "This build has no valid game server configured.");
    }
    boolean debugLoopback = BuildConfig.DEBUG && "http".equals(configuredOrigin.getScheme())
      && "127.0.0.1".equals(configuredOrigin.getHost());
    if (!"https".equals(configuredOrigin.getScheme()) && !debugLoopback
      || configuredOrigin.getHost() == null || configuredOrigin.getUserInfo() != null
      || configuredOrigin.getQuery() != null || configuredOrigin.getFragment() != null
      || configuredOrigin.getPath() != null && !configuredOrigin.getPath().isEmpty()) {
      throw new NativeRequestError("NATIVE_CONFIG", "This build has no valid game server configured.");
    }
    return configuredOrigin;
  }

  // Any failure of origin() becomes a NATIVE_CONFIG rejection, so the web layer learns which
  // server the requests go to, or that none is configured.
  @PluginMethod
  public void config(PluginCall call) {
    try {
      JSObject response = new JSObject();
      response.put("origin", origin().toString());
      call.resolve(response);
    } catch (Exception error) {
      call.reject("This build has no game server configured.", "NATIVE_CONFIG");
    }
  }

  // Wraps a storage failure in a coded error, which classify later returns unchanged.
  private void storeRequestSession(String value) throws NativeRequestError {
    try {
      saveSession(value);
    } catch (Exception error) {
      throw new NativeRequestError(
        "NATIVE_SESSION_STORAGE",
        "Sign-in storage is unavailable. Check your session before continuing.");
    }
  }

  // The status is attached only when it is a real HTTP code, so the 0 used before any response is
  // left out. Example: a POST that times out after its body was sent gets no status,
  // actionResultUnknown true, and the extra refresh hint.
  private void rejectRequest(
      PluginCall call,
      NativeRequestError error,
      int status,
      boolean actionResultUnknown) {
    JSObject details = new JSObject();
    if (status >= 100 && status <= 599) details.put("status", status);
    details.put("actionResultUnknown", actionResultUnknown);
    String message = error.getMessage();
    if (actionResultUnknown) {
      message += " The action result may be unknown; refresh before retrying.";
    }
    call.reject(message, error.code, null, details);
  }

  @PluginMethod
  public void request(PluginCall call) {
    try {
      // Runs on the executor thread; the call stays pending until this task resolves or rejects
      // it.
      executor.execute(() -> {
    HttpURLConnection connection = null;
    // responseStatus stays 0 until a response code is read, and actionResultUnknown turns true
    // once a POST body starts to go out.
    int responseStatus = 0;
    boolean actionResultUnknown = false;
    try {
      URI base = origin();
      String method = call.getString("method", "GET");
      URI target = base.resolve(call.getString("path", ""));
      // The path is resolved against the origin and then checked. The raw path must start with
      // /api/, and scheme and authority must not change, which rejects "//other/api/x". There may
      // be no fragment, and the normalized path must stay under /api/, which rejects "/api/../x".
      // Only GET and POST are allowed.
      if (!call.getString("path", "").startsWith("/api/") ||
          !base.getAuthority().equals(target.getAuthority()) ||
          !base.getScheme().equals(target.getScheme()) ||
          target.getFragment() != null ||
          !target.normalize().getPath().startsWith("/api/") ||
          (!"GET".equals(method) && !"POST".equals(method))) {
        throw new NativeRequestError("NATIVE_REQUEST_INVALID", "Invalid game request.");
      }
      connection = (HttpURLConnection) target.toURL().openConnection();
      // Redirects are not followed; a 3xx answer becomes NATIVE_REDIRECT below, so the request and
      // its session cookie go only to the configured origin.
      connection.setInstanceFollowRedirects(false);
      // Waits up to 8 s to connect and 15 s per read; exceeding either throws
      // SocketTimeoutException, reported as NETWORK_TIMEOUT.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Origin", base.toString());
      connection.setRequestProperty("User-Agent", "RenroZa Android " + BuildConfig.VERSION_NAME);
      String raw;
      try {
        raw = session();
      } catch (Exception error) {
        throw new NativeRequestError(
          "NATIVE_SESSION_STORAGE",
          "Sign-in storage is unavailable. Check your session before continuing.");
      }
      if (!raw.isEmpty()) {
        // Sends the decrypted session value as the poker_session cookie.
        connection.setRequestProperty("Cookie", "poker_session=" + raw);
      }
      JSObject headers = call.getObject("headers", new JSObject());
      // Only these two caller headers are copied, and empty values are skipped.
      for (String header : new String[] { "Content-Type", "X-Request-ID" }) {
        String value = headers.optString(header, "");
        if (!value.isEmpty()) connection.setRequestProperty(header, value);
      }
      if ("POST".equals(method)) {
        String encodedBody = call.getString("body", "");
        // The length of the base64 text is checked before decoding, the decoded size after it.
        // 4,194,304 base64 characters decode to at most 3,145,728 bytes.
        if (encodedBody.length() > 4_194_304) {
          throw new NativeRequestError("NATIVE_REQUEST_TOO_LARGE", "Game request is too large.");
        }
        byte[] body;
        try {
          // Base64.decode throws IllegalArgumentException on malformed input, which is mapped to
          // an invalid request.
          body = Base64.decode(encodedBody, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
          throw new NativeRequestError("NATIVE_REQUEST_INVALID", "Invalid game request.");
        }
        if (body.length > 3_145_728) {
          throw new NativeRequestError("NATIVE_REQUEST_TOO_LARGE", "Game request is too large.");
        }
        connection.setDoOutput(true);
        // Set before writing: once bytes may have reached the server, a later failure cannot show
        // whether the action took effect.
        actionResultUnknown = true;
        connection.getOutputStream().write(body);
      }
      // getResponseCode returns -1 when the reply is not valid HTTP, which the range check
      // rejects.
      responseStatus = connection.getResponseCode();
      if (responseStatus < 100 || responseStatus > 599) {
        throw new NativeRequestError(
          "NATIVE_RESPONSE_INVALID",
          "The game server returned an invalid response.");
      }
      if (responseStatus >= 300 && responseStatus < 400) {
        throw new NativeRequestError(
          "NATIVE_REDIRECT",
          "The game server returned an unexpected redirect.");
      }
      // After a successful login or register, the Set-Cookie headers are searched
      // case-insensitively; the last poker_session cookie wins, cut at its first ';'. From
      // "poker_session=<64 hex>; Path=/" only the hex is kept, and anything other than 64
      // lowercase hex characters gives NATIVE_AUTH_RESPONSE without storing anything.
      if (responseStatus == 200 &&
          (call.getString("path", "").equals("/api/auth/login") ||
           call.getString("path", "").equals("/api/auth/register"))) {
        String nextSession = "";
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if ("set-cookie".equalsIgnoreCase(header.getKey())) {
            for (String cookie : header.getValue()) {
              if (cookie.startsWith("poker_session=")) {
                nextSession = cookie.substring("poker_session=".length()).split(";", 2)[0];
              }
            }
          }
        }
        if (nextSession.matches("[a-f0-9]{64}")) {
          storeRequestSession(nextSession);
        } else {
          throw new NativeRequestError(
            "NATIVE_AUTH_RESPONSE",
            "The game server returned an invalid sign-in response.");
        }
      }
      // A 401 on any path, or a successful logout, clears the stored session.
      if (responseStatus == 401) storeRequestSession("");
      else if (responseStatus == 200 && call.getString("path", "").equals("/api/logout")) {
        storeRequestSession("");
      }
      // Error statuses are read from getErrorStream, which may be null; the body is then empty.
      InputStream stream = responseStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The limit is 8 MiB (8,388,608 bytes), checked before each write: a body of exactly that
      // size passes, and one more byte fails.
      int maximumResponse = 8 * 1024 * 1024;
      if (stream != null) try (InputStream input = stream) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (output.size() + read > maximumResponse) {
            throw new NativeRequestError(
              "NATIVE_RESPONSE_TOO_LARGE",
              "The game server response is too large.");
          }
          output.write(buffer, 0, read);
        }
      }
      JSObject response = new JSObject();
      response.put("status", responseStatus);
      // The body is returned as base64, so binary content passes the bridge unchanged; contentType
      // and retryAfter may be null.
      response.put("body", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
      response.put("contentType", connection.getContentType());
      response.put("retryAfter", connection.getHeaderField("Retry-After"));
      call.resolve(response);
    } catch (Exception error) {
      // Every failure, coded or not, goes through classify and carries the status and the unknown
      // flag reached so far; a 302 is rejected with status 302.
      rejectRequest(call, NativeRequestError.classify(error), responseStatus, actionResultUnknown);
    } finally {
      // Disconnecting in finally releases the connection on every path.
      if (connection != null) connection.disconnect();
    }
      });
    } catch (RejectedExecutionException error) {
      // A full queue is rejected at once with status 0 and actionResultUnknown false, since
      // nothing was sent.
      rejectRequest(call, new NativeRequestError(
        "NATIVE_QUEUE_BUSY",
        "Game request queue is busy. Please retry shortly."), 0, false);
    }
  }
}
