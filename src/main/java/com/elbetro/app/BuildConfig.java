package com.elbetro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elbetro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200706;
  public static final String VERSION_NAME = "20.7.6";
}
