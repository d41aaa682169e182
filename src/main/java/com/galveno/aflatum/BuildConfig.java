package com.galveno.aflatum;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
