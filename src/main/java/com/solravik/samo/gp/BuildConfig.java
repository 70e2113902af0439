package com.solravik.samo.gp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solravik.samo.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1003216;
  public static final String VERSION_NAME = "1.0.32.16";
}
