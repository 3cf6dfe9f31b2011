package vn.mitaren.agrimap;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "vn.mitaren.agrimap";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "6.0.0";
    public static final int VERSION_CODE = 60;
}
