package app.zenmerex.android;

public final class BuildConfig {
    public static final boolean DEBUG =
            Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "app.zenmerex.android";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "prod";

    public static final int VERSION_CODE = 2317;
    public static final String VERSION_NAME = "1.4.6";

    public static final String BACKEND_URL = "https://backend.example";

    public static final String AUTH_SCHEME = "zenmerex";

    public static final String COMMIT =
            "485d930df6a5af84558ce999f97f2a3285daf049";
}
