package com.cysavio.toolkit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
