/*
 * Stand-in for the AdMarvel ad view (com.admarvel.android.ads), an ad service that is not rebuilt
 * here: an empty view that shows no third-party ad and keeps the targeting it is handed.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout {
    public Map<String, String> targetParams;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestNewAd(Map<String, String> targetParams) {
        this.targetParams = targetParams;
    }
}
