package com.caldeza.microiqlock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.caldeza.microiqlock";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aws_customer_server";
  public static final int VERSION_CODE = 376;
  public static final String VERSION_NAME = "3.76";
}
