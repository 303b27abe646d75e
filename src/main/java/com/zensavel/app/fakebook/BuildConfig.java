package com.zensavel.app.fakebook;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
