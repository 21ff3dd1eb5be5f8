package com.bravifen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
