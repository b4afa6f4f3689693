package in.weldano.driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.weldano.driver";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.8";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    // The portal address is a setting: the system property portal.url points the app at another portal.
    public static final String PORTAL_URL = System.getProperty("portal.url", "https://portal.example");
}
