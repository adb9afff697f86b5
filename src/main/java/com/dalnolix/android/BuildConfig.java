package com.dalnolix.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.dalnolix.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "5100.5";
  public static final String CODE_PUSH_KEY = "YOUR_CODE_PUSH_KEY";
  public static final String DISTRIBUTION_MEDIUM = "LANDING_PAGE";
}
