/*
 * A blank view whose size, unit id, load and destroy calls are all ignored; unlike the ads
 * library's AdView, loadAd fetches and shows no banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here): a plain empty
 * view that loads no ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
