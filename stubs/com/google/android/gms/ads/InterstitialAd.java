// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): loading serves nothing, as there
// is no network here.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
