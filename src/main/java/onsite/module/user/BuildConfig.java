package onsite.module.user;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "onsite.module.user";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Prod";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final String ENVIRONMENT_DISPLAY_NAME = "";
  public static final boolean SHOW_QA_TOOLS = false;
}
