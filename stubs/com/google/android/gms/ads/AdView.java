/*
 * Stand-in for Google Play services' AdView (an ad service, not rebuilt here): a plain, empty view
 * that takes the app's ad requests, shows no ad and so takes no height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing is fetched or shown.
    }

    public void pause() {
    }
}
