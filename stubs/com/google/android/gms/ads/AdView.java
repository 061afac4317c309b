/*
 * Stand-in for Google Play services' AdView (an ad service, not rebuilt here): a plain, empty view
 * that takes the app's ad requests and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing is fetched or shown.
    }

    public void pause() {
    }
}
