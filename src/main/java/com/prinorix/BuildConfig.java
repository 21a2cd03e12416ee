package com.prinorix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.toongoggles.gtv";
  public static final String BUILD_TYPE = "tg";
  public static final String FLAVOR = "ToonGogglesTvb";
  public static final int VERSION_CODE = 10060;
  public static final String VERSION_NAME = "10.060";
  public static final String APP_STRUCTURE = "APP_STRUCTURE_TV";
  public static final String FLAVOR_apptype = "ToonGoggles";
  public static final String FLAVOR_structure = "tvb";
}
