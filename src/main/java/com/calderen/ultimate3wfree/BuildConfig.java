package com.calderen.ultimate3wfree;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
