/*
 * Toggles zoom on double tap for the selected page of the flip gallery. A bitmap zoomed past its
 * scale rate animates back to that rate, and otherwise it animates to scale 1, both around the
 * screen center with 200 as the duration argument.
 */
package cn.sybedor.android.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.sybedor.skyworth.R;

class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
final FlipGallery gallery ;
	
	ImageGestureListener(FlipGallery gallery){
		this.gallery = gallery;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
	        ViewGroup rootChild = (ViewGroup) gallery.getSelectedView();
		if (rootChild == null) return false;

		// The found view is stored on the gallery itself, replacing any earlier one.
		gallery.scaleView = (ScaleImageView) rootChild
				.findViewById(R.id.adapter_slidegallery_scaleimageview);
		// Non-bitmap drawables are left as they are, but the tap is still reported as handled.
		if (gallery.scaleView.getDrawable() != null &&
				gallery.scaleView.getDrawable() instanceof BitmapDrawable) {
			if (gallery.scaleView.getScale() > gallery.scaleView.getScaleRate()) {
				gallery.scaleView.animateZoom(gallery.scaleView.getScaleRate(),
					gallery.screenWidth / 2, gallery.screenHeight / 2, 200.0f);
			} else {
				gallery.scaleView.animateZoom(1.0f, gallery.screenWidth / 2, gallery.screenHeight / 2, 200.0f);
			}
		}
		return true;
	}
}
