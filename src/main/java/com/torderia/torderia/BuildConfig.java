package com.torderia.torderia;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.torderia.operator";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 156;

  public static final String VERSION_NAME = "1.56";
}
