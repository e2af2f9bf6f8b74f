// Stand-in for Google Mobile Ads' AdView (banner): no network; once an ad is "loaded" the view
// shows a plain grey bar so a screenshot shows where the banner sits.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize size) {
        this.adSize = size;
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(0xB0, 0xB0, 0xB0));
        setMinimumHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density + 0.5f));
    }
}
