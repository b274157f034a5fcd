package jp.zenvanex.omotenashi.push;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.zenvanex.omotenashi.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "push";
  public static final int VERSION_CODE = 40305;
  public static final String VERSION_NAME = "4.3.5";
}
