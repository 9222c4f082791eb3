package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads interstitial, which can't be had here. It keeps the names the
 * app calls: a(String) sets the ad unit, a() tells whether an ad is loaded, b() shows it. No ad
 * network is asked: a request loads at once and showing uses the ad up.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adListener.c();
                }
            });
        }
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        loaded = false;
    }
}
