package com.elrevio.AdPlatform;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
