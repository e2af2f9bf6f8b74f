/*
 * Shows a popup menu of app actions (share, rate, more apps by the developer, refund, no ads,
 * overlay) with the app icon and version name, sliding it up from below as it opens. The
 * constructor stores the refund flag, and onCreate reads it when it builds the rows. Each row
 * click stores a numeric code, runs that row's action if it has one, and closes the dialog. A
 * caller can read the code afterwards through getSelectedAction.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppMenuDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown; later changes do
     * not hide or show the refund row.
     */
    private boolean refundVisible;

    /**
     * Codes: 0 share, 1 rate, 2 more, 3 refund, 4 no ads, 5 overlay. It reads 0 before any click,
     * the same value as share.
     */
    private int selectedAction;

    private LinearLayout popupRoot;

    public AppMenuDialog(Context context, boolean refundVisible) {
        super(context, R.style.AlertDialogCustom);

        this.context = context;
        this.refundVisible = refundVisible;

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Returns an empty string when the package lookup fails, so the version label is blank instead
     * of missing.
     */
    private String getVersionName() {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String versionName = "";
        if (pi != null)
            versionName = pi.versionName;

        return versionName;
    }

    /**
     * Slides the popup up from 1000 px below its place with an overshoot, fading in over the same
     * 300 ms. It needs popupRoot, so it can only run after onCreate has inflated the layout.
     */
    private void startEntryAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation transAnimation = new TranslateAnimation(0, 0, 1000, 0);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);

        transAnimation.setDuration(300);
        transAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.overshoot_interpolator));
        fadeInAnimation.setDuration(300);

        animationSet.addAnimation(transAnimation);
        animationSet.addAnimation(fadeInAnimation);
        animationSet.setRepeatCount(Animation.INFINITE);
        popupRoot.startAnimation(animationSet);
    }

    private void shareLink() {
        // The store page link is built from the package name, so it points at whichever
        // application ID this build has.
        String text = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        getContext().startActivity(Intent.createChooser(shareIntent, "Share link!"));
    }

    private void openRatePage() {
        String applicationId = context.getPackageName();
        String url = "https://play.google.com/store/apps/details?id=" + applicationId;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Restricts the view intent to the store app's package, so the page opens there instead of
        // in a browser.
        intent.setPackage("com.android.vending");
        context.startActivity(intent);
    }

    private void openDeveloperPage() {
        String url = "market://search?q=pub:"+ context.getString(R.string.developer);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Encodes '&' as %26 so that a developer name containing it stays inside the q parameter
        // and does not begin a new query parameter.
        intent.setData(Uri.parse(url.replace("&", "%26")));
        context.startActivity(intent);
    }

    private void requestRefund() {
    }

    public int getSelectedAction() {
        return selectedAction;
    }

    @Override
    public void onClick(View view) {
        // Only the six known row IDs get as far as dismiss(); any other view returns early and
        // leaves the dialog open. The no-ads and overlay rows only record their code, and the
        // caller acts on it.
        switch (view.getId()) {
            case R.id.layout_app_share:
                selectedAction = 0;
                shareLink();
                break;
            case R.id.layout_app_rate:
                selectedAction = 1;
                openRatePage();
                break;
            case R.id.layout_app_more:
                selectedAction = 2;
                openDeveloperPage();
                break;
            case R.id.layout_app_refund:
                selectedAction = 3;
                requestRefund();
                break;
            case R.id.layout_app_no_ads:
                selectedAction = 4;
                break;
            case R.id.layout_app_overlay:
                selectedAction = 5;
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can't be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.app_icon_menu);

        popupRoot = findViewById(R.id.layout_popup_root);

        ImageView appIcon = findViewById(R.id.iv_app_icon);
        appIcon.setImageResource(R.mipmap.ic_launcher_round);

        LinearLayout appShareButton = findViewById(R.id.layout_app_share);
        appShareButton.setOnClickListener(this);

        LinearLayout appRateButton = findViewById(R.id.layout_app_rate);
        appRateButton.setOnClickListener(this);

        LinearLayout appMoreButton = findViewById(R.id.layout_app_more);
        appMoreButton.setOnClickListener(this);

        LinearLayout appRefundButton = findViewById(R.id.layout_app_refund);
        appRefundButton.setOnClickListener(this);

        LinearLayout appNoAdsButton = findViewById(R.id.layout_app_no_ads);
        appNoAdsButton.setOnClickListener(this);

        LinearLayout appOverlayButton = findViewById(R.id.layout_app_overlay);
        // The overlay row shows and gets a listener only on API 23 (M) and above; on older devices
        // it is gone and never clickable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appOverlayButton.setVisibility(View.VISIBLE);
            appOverlayButton.setOnClickListener(this);
        } else {
            appOverlayButton.setVisibility(View.GONE);
        }

        if (refundVisible)
            appRefundButton.setVisibility(View.VISIBLE);
        else
            appRefundButton.setVisibility(View.GONE);

        // The no-ads row is always hidden, even though it has a click listener.
        appNoAdsButton.setVisibility(View.GONE);

        TextView versionView = findViewById(R.id.tv_version);
        String version = getVersionName();
        versionView.setText(version);

        // Started last, after popupRoot has been looked up from the inflated layout.
        startEntryAnimation();
    }
}
