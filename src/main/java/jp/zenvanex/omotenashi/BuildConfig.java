package jp.zenvanex.omotenashi;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "jp.zenvanex.omotenashi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "push";
    public static final int VERSION_CODE = 40305;
    public static final String VERSION_NAME = "4.3.5";
    // Fields from product flavor: push
    public static final String EDITION_NAME = "P";
    // Fields from default config.
    public static final String SERVER_URL_PROD = "https://api.sdk-server.example/api/v1";
    public static final String SERVER_URL_STG = "https://stg-api.sdk-server.example/api/v1";
}
