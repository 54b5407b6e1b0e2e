package com.pelvivio.aps.onsite.datacenter;

/**
 * BuildConfig for library project
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean SHOW_QA_TOOLS = false;
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvivio.aps.onsite.datacenter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Prod";
  public static final String ENVIRONMENT_DISPLAY_NAME = "";
}
