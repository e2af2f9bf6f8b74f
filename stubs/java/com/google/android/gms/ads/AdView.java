// Stand-in for Google Mobile Ads' AdView (banner): no network; once an ad is "loaded" the view
// shows a plain grey bar so a screenshot shows where the banner sits.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int BAR_COLOR = Color.rgb(0xB0, 0xB0, 0xB0);

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout XML may carry ads:adSize / ads:adUnitId; read them by name, whatever the namespace.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("adUnitId".equals(name)) {
                    adUnitId = attrs.getAttributeValue(i);
                } else if ("adSize".equals(name) && "BANNER".equals(attrs.getAttributeValue(i))) {
                    adSize = AdSize.BANNER;
                }
            }
        }
    }

    public void setAdSize(AdSize size) {
        this.adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String id) {
        this.adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        setBackgroundColor(BAR_COLOR);
        if (getMinimumHeight() == 0) {
            int heightDp = adSize != null ? adSize.getHeight() : AdSize.BANNER.getHeight();
            setMinimumHeight((int) (heightDp * getResources().getDisplayMetrics().density + 0.5f));
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void destroy() {
        loaded = false;
    }
}
