package com.brirovio.xiaoer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
