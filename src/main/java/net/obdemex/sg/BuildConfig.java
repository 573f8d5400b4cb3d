package net.obdemex.sg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "net.obdemex.sg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customExcursia";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "2.0.6";
}
