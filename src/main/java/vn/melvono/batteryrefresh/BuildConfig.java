package vn.melvono.batteryrefresh;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
