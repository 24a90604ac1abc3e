package com.dravitia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
