package com.selritia.speedcheck;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selritia.speedcheck.asgcheck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "asgcheck";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.2";
  public static final String CLIENTE = "ASGCheck";
}
