package io.solnevo.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.solnevo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultFlavor";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "0.10.1";

  public static final String API_BASE_URL = "https://api.videoshare.example/api/v1/";
  public static final boolean SPLASH_ENABLE = false;

}
