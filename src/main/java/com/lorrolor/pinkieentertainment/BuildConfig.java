package com.lorrolor.pinkieentertainment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrolor.pinkieentertainment";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6401;
  public static final String VERSION_NAME = "6.4.1";
}
