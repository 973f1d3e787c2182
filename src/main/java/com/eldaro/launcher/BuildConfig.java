package com.eldaro.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldaro.launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "launcher";
  public static final int VERSION_CODE = 493295;
  public static final String VERSION_NAME = "2.1 (20261204.1335)";
  public static final boolean GAME_BUILT_IN = false;
}
