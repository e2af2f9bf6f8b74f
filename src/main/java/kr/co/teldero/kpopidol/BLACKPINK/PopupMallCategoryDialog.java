/*
 * A borderless dialog that lets the user pick one of six shop categories laid out in three rows.
 * The constructor creates the density and display helpers, which onCreate then uses. onCreate
 * sizes the popup to the real screen width minus 30 dp, makes each row half that width tall, wires
 * every category tile to onClick and starts a slide-up fade-in. A tile click records a category
 * index and dismisses the dialog, and callers read it through getSelectedCategory afterwards.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopupMallCategoryDialog extends Dialog implements View.OnClickListener {
    private DeviceInfo densityHelper;
    private CardView popupRoot;
    /**
     * -1 means no category has been chosen, which is what a caller reads if the dialog closes
     * without a tile click.
     */
    private int selectedCategory = -1;
    private DisplaySupport screenInfo;

    private void startEntryAnimation() {
        AnimationSet set = new AnimationSet(true);
        // The card slides up from 1000 px below its laid-out position over 300 ms, while an alpha
        // animation fades it in over the same 300 ms.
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

    public int getSelectedCategory() {
        return this.selectedCategory;
    }

    @Override
    public void onClick(View v) {
        // Tile ids map to indices 0 dvd, 1 beauty, 2 goods, 3 fashion, 4 travel and 5 ticket; any
        // other id leaves the previous index but still dismisses.
        switch (v.getId()) {
            case R.id.layout_dvd:
                this.selectedCategory = 0;
                break;
            case R.id.layout_beauty:
                this.selectedCategory = 1;
                break;
            case R.id.layout_goods:
                this.selectedCategory = 2;
                break;
            case R.id.layout_fashion:
                this.selectedCategory = 3;
                break;
            case R.id.layout_travel:
                this.selectedCategory = 4;
                break;
            case R.id.layout_ticket:
                this.selectedCategory = 5;
                break;
        }
        // Each click ends the dialog, so the selection is final once the dialog has closed.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, which the platform enforces
        // by throwing if the order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the popup's own layout show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_mall_category);
        this.popupRoot = findViewById(R.id.layout_popup_root);
        ViewGroup.LayoutParams popupParams = this.popupRoot.getLayoutParams();
        Log.d("PopupMallCategoryDlg", "+++ mWidth, screenWidth : " + this.screenInfo.width + ", " + this.screenInfo.realWidth + " +++");
        // Example: with realWidth 1080 px and dpToPx(30) returning 90, the popup is 990 px wide
        // and each row is 495 px tall.
        int popupWidth = this.screenInfo.realWidth - ((int) this.densityHelper.dpToPx(30.0f));
        int rowHeight = popupWidth / 2;
        popupParams.width = popupWidth;
        this.popupRoot.setLayoutParams(popupParams);
        // All three rows get the same height, half the popup width, so the grid scales with the
        // screen.
        LinearLayout row0Layout = findViewById(R.id.layout_mall_row0);
        ViewGroup.LayoutParams row0Params = row0Layout.getLayoutParams();
        row0Params.height = rowHeight;
        row0Layout.setLayoutParams(row0Params);
        LinearLayout row1Layout = findViewById(R.id.layout_mall_row1);
        ViewGroup.LayoutParams row1Params = row1Layout.getLayoutParams();
        row1Params.height = rowHeight;
        row1Layout.setLayoutParams(row1Params);
        LinearLayout row2Layout = findViewById(R.id.layout_mall_row2);
        ViewGroup.LayoutParams row2Params = row2Layout.getLayoutParams();
        row2Params.height = rowHeight;
        row2Layout.setLayoutParams(row2Params);
        ((TextView) findViewById(R.id.tv_mall_dvd)).setSelected(true);
        ((TextView) findViewById(R.id.tv_mall_beauty)).setSelected(true);
        ((TextView) findViewById(R.id.tv_mall_goods)).setSelected(true);
        ((TextView) findViewById(R.id.tv_mall_fashion)).setSelected(true);
        ((TextView) findViewById(R.id.tv_mall_travel)).setSelected(true);
        ((TextView) findViewById(R.id.tv_mall_ticket)).setSelected(true);
        ((ConstraintLayout) findViewById(R.id.layout_dvd)).setOnClickListener(this);
        ((ConstraintLayout) findViewById(R.id.layout_beauty)).setOnClickListener(this);
        ((ConstraintLayout) findViewById(R.id.layout_goods)).setOnClickListener(this);
        ((ConstraintLayout) findViewById(R.id.layout_fashion)).setOnClickListener(this);
        ((ConstraintLayout) findViewById(R.id.layout_travel)).setOnClickListener(this);
        ((ConstraintLayout) findViewById(R.id.layout_ticket)).setOnClickListener(this);
        // The animation starts only after the layout params are set, so it runs on the final size.
        startEntryAnimation();
    }

    public PopupMallCategoryDialog(Context context) {
        super(context, R.style.AlertDialogCustom);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Both helpers must exist before onCreate runs, because onCreate reads their widths and
        // density conversion.
        this.densityHelper = new DeviceInfo(context);
        this.screenInfo = new DisplaySupport(context);
    }
}
