package com.mivevik.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivevik.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "player";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BASE_URL = "https://www.portal.example/mobile-portal/";
}
