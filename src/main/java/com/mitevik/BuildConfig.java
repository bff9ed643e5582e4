package com.mitevik;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.etv.snape";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "etvProd";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String FLAVOR_whiteLabel = "etv";
  public static final String FLAVOR_version = "prod";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
