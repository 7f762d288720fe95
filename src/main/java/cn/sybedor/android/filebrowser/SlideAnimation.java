/*
 * Drives the view's layout height from the animation's interpolated time and requests a layout on
 * each frame; willChangeBounds returns true because the view's size changes.
 */
package cn.sybedor.android.filebrowser;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view open (height 0 to height) or closed (height to 0). The view is VISIBLE from the
 * start of an opening and GONE at the end of a closing, so callers may test its visibility.
 */
public class SlideAnimation extends Animation {

    private final View view;
    private final boolean show;
    private final int height;

    /**
     * @param last unused by this animation
     */
    public SlideAnimation(View view, int duration, boolean show, int height, boolean last) {
        this.view = view;
        this.show = show;
        this.height = height;
        setDuration(duration);
        // An opening starts from height 0, so the view does not flash at full size before the
        // first frame.
        if (show) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (interpolatedTime >= 1.0f) {
            // The last frame restores the full height even when closing, so a closed view ends up
            // GONE while still carrying that height.
            params.height = height;
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            // For example, height 200 at time 0.25 gives 50 when opening and 150 when closing.
            params.height = (int) (height * (show ? interpolatedTime : 1.0f - interpolatedTime));
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
