// Stand-in for Google Mobile Ads' AdListener: the one ad event the app listens for.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
