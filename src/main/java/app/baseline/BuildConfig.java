package app.baseline;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.shelfie.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 12;
    public static final String API_BASE_URL = "https://backend.example/shelfie/";
}
