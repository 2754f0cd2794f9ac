package com.tt.inovanex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "groovefm.radio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "groovefm";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "5.6.1";
}
