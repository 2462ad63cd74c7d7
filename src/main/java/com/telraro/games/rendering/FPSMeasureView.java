/*
 * Shows a frames-per-second figure. The renderer calls onDrawFrame once per frame; it counts calls
 * and, once more than a second has passed, stores the count and requests a redraw. onDraw then
 * paints the last stored figure. The text colour comes from the textColor attribute or from
 * setTextColor.
 */
package com.telraro.games.rendering;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.telraro.gamecorelib.R;

public class FPSMeasureView extends View {

    private int textColor = Color.RED;
    private TextPaint mTextPaint;

    private int mFPS = 0;
    /**
     * -1 means no frame has been seen yet, so the first onDrawFrame call opens the window.
     */
    private long mStart = -1;
    private int mCount;


    public FPSMeasureView(Context context) {
        super(context);
        init(null, 0);
    }

    public FPSMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public FPSMeasureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // attrs is null for the one-argument constructor; the current red is passed as the
        // fallback colour.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FPSMeasureView, defStyle, 0);

        textColor = a.getColor(R.styleable.FPSMeasureView_textColor, textColor);

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(50);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(mFPS + " fps", 50, 50, mTextPaint);
    }

    public void onDrawFrame() {
        long now = SystemClock.elapsedRealtime();
        if (mStart == -1) {
            mStart = now;
        }
        mCount++;

        // The window must exceed 1000 ms, and the count includes the call that closes it: with a
        // call every 16 ms, the 64th call closes the window and 64 fps is shown.
        if (now - mStart > 1000) {
            mFPS = mCount;
            mCount = 0;
            mStart = now;
            // postInvalidate queues the redraw on the UI thread, so onDrawFrame may be called from
            // a render thread.
            postInvalidate();
        }
    }

    /**
     * Gets the text color.
     *
     * @return The text color.
     */
    public int getTextColor() {
        return textColor;
    }


    /**
     * Nothing is invalidated here, so a new colour shows at the next redraw, which onDrawFrame
     * triggers about once a second.
     */
    public void setTextColor(int color) {
        textColor = color;
        invalidateTextPaintAndMeasurements();
    }

}
