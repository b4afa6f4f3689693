package in.weldano.driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.weldano.driver";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.8";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    public static final String PORTAL_URL = "https://portal.example";
}
