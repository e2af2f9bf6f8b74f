/*
 * Shows a picture with a caption in a dialog that has no frame of its own. The constructor keeps
 * the drawable and the text; onCreate, run when the dialog is first shown, inflates the layout and
 * puts both into it.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a picture with its text, such as a member's photo and profile.
 */
public class ImageDialog extends Dialog {
    private Drawable picture;
    private String text;

    public ImageDialog(Context context, Drawable picture, String text) {
        super(context, R.style.AlertDialogCustom);
        this.picture = picture;
        this.text = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window lets only the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.image_dialog);
        ((ImageView) findViewById(R.id.iv_image)).setImageDrawable(this.picture);
        ((TextView) findViewById(R.id.tv_info)).setText(this.text);
    }
}
