package com.landeza.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.landeza.app";
  public static final String API_BASE_URL = "https://backend.service.example/api/v1";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.0";
  public static final int VERSION_CODE = 5;
}
