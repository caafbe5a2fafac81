package com.nornetra.ir.nakhlemeysam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
