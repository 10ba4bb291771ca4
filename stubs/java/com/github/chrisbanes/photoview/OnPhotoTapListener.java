// Stand-in for PhotoView's OnPhotoTapListener (not served under this package by any registry).
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** Told of a single tap on the photo shown in a PhotoView. */
public interface OnPhotoTapListener {

    /**
     * @param view the PhotoView tapped
     * @param x    where, as a fraction (0..1) of the drawable's width from its left edge
     * @param y    where, as a fraction (0..1) of the drawable's height from its top edge
     */
    void onPhotoTap(ImageView view, float x, float y);
}
