package com.prirovia.msom333oracleheartwisdom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirovia.msom333oracleheartwisdom";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10014;
  public static final String VERSION_NAME = "1.00.14";
}
