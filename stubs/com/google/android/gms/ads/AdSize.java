package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's banner sizes (the ad service is not rebuilt here).
 */
public final class AdSize {
    /**
     * Both sizes are empty markers here; unlike the ads library's AdSize, they hold no width or
     * height.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
