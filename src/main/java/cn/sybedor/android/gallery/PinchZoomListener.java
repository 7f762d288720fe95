/*
 * Turns two-finger drags on the gallery's selected page into zoom on that page's ScaleImageView.
 * On each touch it looks up the image view, stores it in the gallery's scaleView field, notes the
 * current scale at touch-down, and scales relative to the first two-finger distance it sees. It
 * always returns false, so the gallery still gets every event for its own paging.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.sybedor.skyworth.R;

class PinchZoomListener implements View.OnTouchListener {
    float startDistance;
    float startScale;
    final FlipGallery gallery;

    PinchZoomListener(FlipGallery flipGallery) {
        gallery = flipGallery;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewGroup list = (ViewGroup) gallery.getSelectedView();
        if (list != null) {
            View imageview = list
                    .findViewById(R.id.adapter_slidegallery_scaleimageview);
            if (imageview instanceof ScaleImageView) {
                gallery.scaleView = (ScaleImageView) imageview;
                // Zooming needs a BitmapDrawable; pages without one, for example while still
                // loading, are ignored.
                if (gallery.scaleView.getDrawable() != null && gallery.scaleView
                            .getDrawable() instanceof BitmapDrawable) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startDistance = 0;
                        startScale = gallery.scaleView.getScale();
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (event.getPointerCount() == 2) {
                            float x = event.getX(0) - event.getX(1);
                            float y = event.getY(0) - event.getY(1);
                            float distance = (float) Math.sqrt(x * x + y * y);
                            // The first two-finger move only records the baseline distance, so the
                            // zoom starts from the finger spread at that moment rather than at
                            // touch-down.
                            if (startDistance == 0) {
                                startDistance = distance;
                            } else {
                                // Example: startScale 1, baseline 100 px, fingers now 150 px
                                // apart: scale 1.5 goes to scaleAt, which clamps it.
                                float scale = distance / startDistance;
                                // x + getX(1) equals getX(0), and likewise for y, so the zoom
                                // pivots on the first pointer.
                                gallery.scaleView.scaleAt(startScale * scale,
                                        x + event.getX(1), y + event.getY(1));
                            }
                        }
                    }
                }
            } else {
                // When the selected page has no ScaleImageView, touch-down still resets the
                // baseline, using the view stored on an earlier touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startDistance = 0;
                    startScale = gallery.scaleView.getScale();
                }
            }
        }
        return false;
    }
}
