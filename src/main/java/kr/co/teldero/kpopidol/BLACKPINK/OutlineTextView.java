/*
 * A text view that, when the outlined attribute is set, draws its text twice: first as a stroke in
 * the configured colour and width, then as normal filled text on top, which gives an outline. Its
 * attributes are read once, in the constructor.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {
    private int strokeColor;
    private boolean outlined = false;
    private float strokeWidth = 0.0f;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The indices read below are positions in ThemeAttrs.textStrokeAttrs, so reordering that array
        // changes which attribute each read returns.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ThemeAttrs.textStrokeAttrs);
        outlined = styledAttributes.getBoolean(0, false);
        strokeWidth = styledAttributes.getFloat(2, 0.0f);
        strokeColor = styledAttributes.getColor(1, -1);
        styledAttributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke pass temporarily swaps the paint style and the text colour, so the original
        // ColorStateList is saved first and restored afterwards; the second super.onDraw then
        // fills with the normal colours.
        if (outlined) {
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(this.strokeWidth);
            setTextColor(this.strokeColor);
            super.onDraw(canvas);
            // The style must return to FILL before the second draw, or the fill pass would also be
            // drawn as a stroke.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }
        super.onDraw(canvas);
    }
}
