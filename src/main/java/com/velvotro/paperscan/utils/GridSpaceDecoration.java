/*
 * Spaces RecyclerView items by giving each item a top and right inset equal to the margin.
 */
package com.velvotro.paperscan.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private int margin;
    private int halfMargin;

    private int spanCount = 1;


    public GridSpaceDecoration(int spanCount, int margin) {
        setSpanCount(spanCount);
        setMargin(margin);
    }

    public void setMargin(int margin) {
        this.margin = margin;

        // This is integer division, so a margin of 5 gives 2.
        this.halfMargin = margin /2;

    }

    /**
     * Span counts below 1 are raised to 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;

        if(spanCount < 1) {
            this.spanCount = 1;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Every item gets the same offsets whatever its position or span; the left and bottom
        // offsets are left as RecyclerView passes them in.
        outRect.top = margin;
        outRect.right = margin;
    }
}
