package com.alvefen.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvefen.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "0.2.28";
  public static final String ACCOUNT_ORIGIN = "https://accounts.example";
}
