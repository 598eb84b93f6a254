package com.dordavan.sex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
