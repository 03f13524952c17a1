/*
 * RecyclerView decoration that gives every item the same bottom offset in pixels. Left, top and
 * right are left as they come in, so items are spaced only vertically below each one.
 */
package com.sellevex.estorage.filepicker;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * SpacingDecoration - RecyclerView decoration that adds spacing below each item.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    
    private final int bottomSpacing;
    
    public SpacingDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }
    
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = bottomSpacing;
    }
}
