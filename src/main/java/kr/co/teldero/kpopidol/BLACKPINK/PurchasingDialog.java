/*
 * A yes/no confirmation dialog with a warning label. onCreate inflates the layout, wires both
 * buttons to onClick and starts a slide-up fade-in. A button click records the answer in confirmed
 * and dismisses the dialog, and callers read it through isConfirmed afterwards.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchasingDialog extends Dialog implements View.OnClickListener {
    /**
     * This is false by default, so a dialog closed by back or an outside touch reads as a no.
     */
    private boolean confirmed;
    private Button noButton;
    private LinearLayout popupRoot;
    private Button yesButton;

    private void startEntryAnimation() {
        AnimationSet set = new AnimationSet(true);
        // The card rises from 1000 px below its laid-out position over 300 ms, while fading in
        // over the same 300 ms.
        TranslateAnimation transAnimation = new TranslateAnimation(0.0f, 0.0f, 1000.0f, 0.0f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        transAnimation.setDuration(300);
        transAnimation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.overshoot_interpolator));
        fadeIn.setDuration(300);
        set.addAnimation(transAnimation);
        set.addAnimation(fadeIn);
        set.setRepeatCount(Animation.INFINITE);
        this.popupRoot.startAnimation(set);
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_yes:
                this.confirmed = true;
                break;
            case R.id.bt_no:
                this.confirmed = false;
                break;
            default:
                // Clicks on any other view return without dismissing and leave confirmed as it
                // was.
                return;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.purchasing_menu);
        this.popupRoot = findViewById(R.id.layout_popup_root);
        ((TextView) findViewById(R.id.tv_purchasing_warning)).setSelected(true);
        this.yesButton = findViewById(R.id.bt_yes);
        this.yesButton.setOnClickListener(this);
        this.noButton = findViewById(R.id.bt_no);
        this.noButton.setOnClickListener(this);
        startEntryAnimation();
    }

    public PurchasingDialog(Context context) {
        super(context, R.style.AlertDialogCustom);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
