// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served under this package by any
// registry): an ImageView that reports single taps on its photo to an OnPhotoTapListener. No zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnPhotoTapListener photoTapListener;

    private float downX;
    private float downY;
    private long downTime;
    private boolean tapCandidate;
    /** Position of a tap being delivered through performClick, or NaN for a click without one. */
    private float tapX = Float.NaN;
    private float tapY = Float.NaN;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    /** Sets (or clears, with null) the listener told of single taps on the photo. */
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * A press and release within the touch slop and the tap timeout is a single tap: it is
     * delivered through performClick (so click listeners and accessibility see it too).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return isClickable();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                tapCandidate = true;
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tapCandidate && movedTooFar(event)) {
                    tapCandidate = false;
                    setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                return true;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (tapCandidate && !movedTooFar(event)
                        && event.getEventTime() - downTime <= ViewConfiguration.getLongPressTimeout()) {
                    tapX = event.getX();
                    tapY = event.getY();
                    try {
                        performClick();
                    } finally {
                        tapX = Float.NaN;
                        tapY = Float.NaN;
                    }
                }
                tapCandidate = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                tapCandidate = false;
                return true;
            default:
                return true;
        }
    }

    private boolean movedTooFar(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        return dx * dx + dy * dy > (float) slop * slop;
    }

    /**
     * A click: runs any click listener, then tells the photo tap listener where the photo was
     * tapped. A click with no touch position (e.g. from accessibility or a key) counts as a tap at
     * the centre of the view. A tap outside the shown photo is not reported; with no photo shown
     * the position is a fraction of the view itself.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        float x = Float.isNaN(tapX) ? getWidth() / 2f : tapX;
        float y = Float.isNaN(tapY) ? getHeight() / 2f : tapY;
        return dispatchPhotoTap(x, y) || handled;
    }

    private boolean dispatchPhotoTap(float viewX, float viewY) {
        OnPhotoTapListener listener = photoTapListener;
        if (listener == null) {
            return false;
        }
        float[] fraction = toPhotoFraction(viewX, viewY);
        if (fraction == null) {
            return false;
        }
        listener.onPhotoTap(this, fraction[0], fraction[1]);
        return true;
    }

    /** The view point as fractions of the drawable, or null when it falls outside the drawable. */
    private float[] toPhotoFraction(float viewX, float viewY) {
        Drawable d = getDrawable();
        int dw = d == null ? -1 : d.getIntrinsicWidth();
        int dh = d == null ? -1 : d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            float w = getWidth();
            float h = getHeight();
            return new float[]{w > 0 ? viewX / w : 0.5f, h > 0 ? viewY / h : 0.5f};
        }
        // where the drawable is drawn, in view coordinates
        RectF shown = new RectF(0, 0, dw, dh);
        Matrix m = getImageMatrix();
        if (m != null) {
            m.mapRect(shown);
        }
        shown.offset(getPaddingLeft(), getPaddingTop());
        if (shown.width() <= 0 || shown.height() <= 0 || !shown.contains(viewX, viewY)) {
            return null;
        }
        return new float[]{(viewX - shown.left) / shown.width(), (viewY - shown.top) / shown.height()};
    }
}
