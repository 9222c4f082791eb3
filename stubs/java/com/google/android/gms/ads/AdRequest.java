package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads request; a() builds it, as the app calls it. */
public class AdRequest {

    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
