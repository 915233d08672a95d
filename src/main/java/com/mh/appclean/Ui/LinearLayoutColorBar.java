/*
 * A LinearLayout that paints a horizontal bar behind its children in onDraw, sized by two ratios
 * passed to setRatios. The primary ratio is a fraction of the view's width. The secondary ratio is
 * a fraction of that primary segment, drawn in a second color from the left edge.
 */
package com.mh.appclean.Ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mh.appclean.R;

public class LinearLayoutColorBar extends LinearLayout {

    /**
     * Static, so every instance shares both paints, and each constructor sets them to the same two
     * colors again.
     */
    private static Paint primaryPaint = new Paint();
    private Float primaryRatio;

    private static Paint secondaryPaint = new Paint();
    private Float secondaryRatio;

    public LinearLayoutColorBar(Context context) {
        super(context);
        initPaints(context);
    }

    public LinearLayoutColorBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public LinearLayoutColorBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // A layout skips onDraw unless told otherwise, and the bar is drawn there.
        setWillNotDraw(false);
        primaryPaint.setColor(ContextCompat.getColor(context, R.color.LayoutColorBar));
        primaryPaint.setStyle(Paint.Style.FILL);

        secondaryPaint.setColor(ContextCompat.getColor(context, R.color.LayoutColorBar2));
        secondaryPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The ratios are only stored as floats, with null kept as null; they appear at the next draw,
     * because this method does not request one.
     */
    public void setRatios(Double primary, Double secondary) {
        if (primary == null) {
            primaryRatio = null;
        } else {
            primaryRatio = primary.floatValue();
        }
        if (secondary == null) {
            secondaryRatio = null;
        } else {
            secondaryRatio = secondary.floatValue();
        }
    }

    /**
     * With width 400, primary 0.5 and secondary 0.4, the primary segment ends at 200 and its
     * secondary part covers 0 to 80, leaving 80 to 200 in the primary color. A null secondary
     * draws just the primary bar, and a null primary draws nothing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (primaryRatio != null && secondaryRatio != null) {
            float primaryWidth = width * primaryRatio;
            float secondaryWidth = primaryWidth * secondaryRatio;
            canvas.drawRect(0, 0, secondaryWidth, height, secondaryPaint);
            canvas.drawRect(secondaryWidth, 0, primaryWidth, height, primaryPaint);
        } else if (primaryRatio != null) {
            canvas.drawRect(0, 0, width * primaryRatio, height, primaryPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
