package com.briremex.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
