package app.quavinix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.quavinix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.1.20";
  public static final String QUAVINIX_BACKEND_BASE_URL = "https://backend.example";
  public static final boolean QUAVINIX_UI_TESTS = false;
}
