package com.brilavik.beautiecam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
