package com.draratec.TGCviewer.accedoDev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.draratec.TGCviewer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultConfigKindleConfig";
  public static final String FLAVOR_default = "defaultConfig";
  public static final String FLAVOR_kindle = "kindleConfig";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "6.1.5";
}
