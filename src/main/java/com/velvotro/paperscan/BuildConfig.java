package com.velvotro.paperscan;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
