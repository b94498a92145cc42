package com.jalreno.app;

/** Constantes de build. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.jalreno.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0-dev";
    public static final int VERSION_CODE = 1;
    public static final String DEFAULT_API_URL = "https://chat-backend.example/api/v1";
}
