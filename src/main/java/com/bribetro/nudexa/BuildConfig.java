package com.bribetro.nudexa;

public final class BuildConfig {
    public static final boolean BETA_DISTRIBUTION = false;

    public static final String APPLICATION_ID = "ru.bribetro.nudexa";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String FLAVOR = "store";

    public static final String DEEP_LINK_SCHEME = "nudexa";

    public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;

    public static final boolean IS_HERMES_ENABLED = true;

    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;

    public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";

    public static final String VERSION_NAME = "1.0.0";

    public static final int VERSION_CODE = 18;
}
