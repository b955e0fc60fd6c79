/*
 * An empty request that the builder makes with no settings, carrying nothing for an ad view to
 * send.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request (the ad service is not rebuilt here): it asks for
 * nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
