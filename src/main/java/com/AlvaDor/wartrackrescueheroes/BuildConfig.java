package com.AlvaDor.wartrackrescueheroes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
