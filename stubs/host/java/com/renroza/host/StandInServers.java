// Stand-in for the game server (https://tables.example) and the update server
// (https://api.cardroom.example): one HTTPS server on 127.0.0.1:443 with the certificate in
// stubs/servers.p12. The game side signs in anyone: /api/auth/login and /api/auth/register set a
// poker_session cookie, /api/logout ends it, and any other /api/ path echoes the method, path and
// body for a live session, else 401. The update side publishes the APK that the build makes.
package com.renroza.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
  public static final String UPDATE_VERSION = "0.9.0";
  public static final int UPDATE_VERSION_CODE = 49;
  public static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
  /** When set, published as /downloads/current.json in place of the manifest of the APK. */
  public static volatile String publishedManifest;
  private static HttpsServer server;

  private StandInServers() {}

  /** Starts both servers once; later calls find them running. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/api/", StandInServers::game);
    https.createContext("/downloads/", StandInServers::updates);
    https.start();
    server = https;
  }

  private static void game(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    byte[] body = exchange.getRequestBody().readAllBytes();
    String session = cookie(exchange);
    if ("POST".equals(method) && (path.equals("/api/auth/login") || path.equals("/api/auth/register"))) {
      byte[] token = new byte[32];
      new SecureRandom().nextBytes(token);
      String created = hex(token);
      SESSIONS.add(created);
      exchange.getResponseHeaders().add("Set-Cookie", "poker_session=" + created + "; Path=/; Secure");
      send(exchange, 200, "application/json", "{\"signedIn\":true}".getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/api/logout")) {
      if (session != null) SESSIONS.remove(session);
      exchange.getResponseHeaders().add("Set-Cookie", "poker_session=; Path=/; Max-Age=0");
      send(exchange, 200, "application/json", "{\"signedIn\":false}".getBytes(StandardCharsets.UTF_8));
    } else if (session != null && SESSIONS.contains(session)) {
      JSONObject echo = new JSONObject();
      try {
        echo.put("method", method).put("path", path).put("body", new String(body, StandardCharsets.UTF_8));
      } catch (Exception error) {
        throw new IOException(error);
      }
      send(exchange, 200, "application/json", echo.toString().getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 401, "application/json", "{\"error\":\"signed out\"}".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      if (part.trim().startsWith("poker_session=")) return part.trim().substring("poker_session=".length());
    }
    return null;
  }

  // Serves one request at a time.
  private static synchronized void updates(HttpExchange exchange) throws IOException {
    byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("update.apk")));
    String apkPath = "/downloads/RenroZa-" + UPDATE_VERSION + ".apk";
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/downloads/current.json") && publishedManifest != null) {
      send(exchange, 200, "application/json", publishedManifest.getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/downloads/current.json")) {
      JSONObject manifest = new JSONObject();
      try {
        manifest.put("versionCode", UPDATE_VERSION_CODE).put("version", UPDATE_VERSION).put("apkPath", apkPath)
          .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))).put("sizeBytes", apk.length)
          .put("notes", new JSONArray().put("Faster table loading.").put("Clearer table audio."));
      } catch (Exception error) {
        throw new IOException(error);
      }
      send(exchange, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    } else if (path.equals(apkPath)) {
      send(exchange, 200, "application/vnd.android.package-archive", apk);
    } else {
      send(exchange, 404, "text/plain", "not published".getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte value : bytes) hex.append(String.format("%02x", value & 0xff));
    return hex.toString();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
