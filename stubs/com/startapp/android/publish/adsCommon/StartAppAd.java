// Stand-in for the StartApp interstitial ad service: it loads and shows no ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public static void showAd(Context context) {
    }
}
