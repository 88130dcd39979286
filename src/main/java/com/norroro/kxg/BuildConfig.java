package com.norroro.kxg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
