package com.pririrex.piptec;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pririrex.piptecgreen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "piptecGreen";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "1.4.2";

  public static final String APP_ID__DARK_FLIGHT = "com.pririrex.darkflight";

  public static final String APP_ID__DARK_FLIGHT_FREE = "com.pririrex.darkflightfree";

  public static final String APP_ID__DARK_VOID = "com.pririrex.darkvoid";

  public static final String APP_ID__DARK_VOID_FREE = "com.pririrex.darkvoidfree";

  public static final String APP_ID__FLIGHT = "com.pririrex.flight";

  public static final String APP_ID__FLIGHT__LITE = "com.pririrex.flightlite";

  public static final String APP_ID__LIGHT_VOID = "com.pririrex.lightvoid";

  public static final String APP_ID__LIGHT_VOID_FREE = "com.pririrex.lightvoidfree";

  public static final String APP_ID__LINES = "com.pririrex.lines";

  public static final String APP_ID__LINES_DARK = "com.pririrex.linesdark";

  public static final String APP_ID__LINES_DARK_FREE = "com.pririrex.linesdarkfree";

  public static final String APP_ID__LINES__FREE = "com.pririrex.linesfree";

  public static final String APP_ID__MATERIAL_THINGS__FREE = "com.pririrex.materialfree";

  public static final String APP_ID__MATERIAL_THINGS__PRO = "com.pririrex.materialthings";

  public static final String APP_ID__PASTY = "com.pririrex.pastyicons";

  public static final String APP_ID__PASTY_FREE = "com.pririrex.pastyiconsfree";

  public static final String APP_ID__PIPTEC__AMBER = "com.pririrex.piptecamber";

  public static final String APP_ID__PIPTEC__BLUE = "com.pririrex.piptecblue";

  public static final String APP_ID__PIPTEC__CLASSIC = "com.pririrex.piptecclassic";

  public static final String APP_ID__PIPTEC__FREE = "com.pririrex.piptec";

  public static final String APP_ID__PIPTEC__GREEN = "com.pririrex.piptecgreen";

  public static final String APP_ID__PIPTEC__PINK = "com.pririrex.piptecpink";

  public static final String APP_ID__PIPTEC__RED = "com.pririrex.piptecred";

  public static final String APP_ID__PIPTEC__WHITE = "com.pririrex.piptecwhite";

  public static final String APP_ID__RAD_PACK = "com.pririrex.radpack";

  public static final String APP_ID__RAD_PACK_FREE = "com.pririrex.radpackfree";

  public static final String APP_ID__THEMECRAFT = "com.pririrex.themecraft";

  public static final String APP_ID__THEMECRAFT_FREE = "com.pririrex.themecraftfree";

  public static final String[] INTERNAL_APP_IDS = { "com.pririrex.darkflight", "com.pririrex.darkflightfree", "com.pririrex.darkvoid", "com.pririrex.darkvoidfree", "com.pririrex.flight", "com.pririrex.flightlite", "com.pririrex.lightvoid", "com.pririrex.lightvoidfree", "com.pririrex.lines", "com.pririrex.linesdark", "com.pririrex.linesdarkfree", "com.pririrex.linesfree", "com.pririrex.materialfree", "com.pririrex.materialthings", "com.pririrex.pastyicons", "com.pririrex.pastyiconsfree", "com.pririrex.piptecamber", "com.pririrex.piptecblue", "com.pririrex.piptecclassic", "com.pririrex.piptec", "com.pririrex.piptecgreen", "com.pririrex.piptecpink", "com.pririrex.piptecred", "com.pririrex.piptecwhite", "com.pririrex.radpack", "com.pririrex.radpackfree", "com.pririrex.themecraft", "com.pririrex.themecraftfree" };

  public static final String MASTER_PERMISSION = "com.pririrex.piptecgreen.f81c2f81_ff18_44b5_9335_d77c5207d098";

  public static final String MASTER_PERMISSION_PATH_PART = "f81c2f81_ff18_44b5_9335_d77c5207d098";
}
