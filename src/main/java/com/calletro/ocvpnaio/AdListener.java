package com.calletro.ocvpnaio;

/**
 * The app's listener of interstitial ads; AioActivity's listener extends it.
 */
public class AdListener extends com.google.android.gms.ads.AdListener {
}
