package com.renroza.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renroza.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.8.25-beta";
  public static final boolean FIREBASE_CHECK = false;
  public static final String GAME_API_ORIGIN = "https://api.cardroom.example";
}
