/*
 * Draws a divider drawable after each visible child of a RecyclerView and reserves room for it:
 * below each child in vertical lists, or to its right in horizontal ones. The drawable lives in a
 * static field loaded by the first constructor, and later instances reuse it whatever context they
 * are given. getItemOffsets adds the drawable's intrinsic height or width to each item's bottom or
 * right edge, and the draw methods paint into exactly that gap. Both therefore rely on the
 * orientation checked by setOrientation.
 */
package com.mh.appclean.Adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mh.appclean.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{

            android.R.attr.listDivider
    };

    /**
     * Shared by all instances; only the first constructor's context is used to load it.
     */
    private static Drawable divider = null;

    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        if (divider == null) {
            divider = ContextCompat.getDrawable(context, R.drawable.list_item_bg);
        }
        setOrientation(orientation);
    }
    /**
     * Sets the orientation for this divider.
     *
     * @param orientation LinearLayoutManager.HORIZONTAL or LinearLayoutManager.VERTICAL
     */
    public void setOrientation(int orientation) {

        // Only HORIZONTAL and VERTICAL are accepted. Anything else throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // Since setOrientation rejects anything else, the else branch is always HORIZONTAL.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Each divider spans the parent's width minus its side padding and starts just below the
     * child's bottom margin. For example, a child bottom of 200, a margin of 8 and an intrinsic
     * height of 2 give bounds from 208 to 210.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            // The single drawable is re-bounded and drawn once per child, so its bounds end up at
            // the last child's divider.
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);

            divider.draw(c);
        }
    }

    /**
     * Mirrors drawVertical: the divider spans the parent's height minus padding and starts right
     * after the child's right margin, with the drawable's intrinsic width.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
