/*
 * Image gallery in which each item holds a ScaleImageView. A fling becomes a D-pad key press, so
 * the gallery steps one item. A drag either pans an enlarged image or scrolls the gallery,
 * depending on whether the image's edge has reached the screen. On finger release, a zoomed image
 * taller than the screen is flung back so no gap shows above or below it. The cached screen width
 * and height are the bounds for all these checks, and a PinchZoomListener is installed as the
 * touch listener.
 */
package cn.sybedor.android.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import cn.sybedor.skyworth.R;
import com.sybedor.log.Logger;

public class FlipGallery extends Gallery {
	private GestureDetector gestureDetector;
	private Activity activity;
	/**
	 * Display size in pixels; it is the bound for deciding whether a scaled image fits and whether
	 * an edge has been reached.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * The ScaleImageView found by the most recent onScroll.
	 */
	ScaleImageView scaleView;
	View.OnTouchListener touchListener = new PinchZoomListener(this);

	public FlipGallery(Context context) {
		super(context);
	}

	/**
	 * Only this constructor, the one layout inflation calls, caches the activity and display size,
	 * creates the gesture detector that onTouchEvent feeds, and installs the pinch listener.
	 */
	public FlipGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = ((Activity) context);
		screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		gestureDetector = new GestureDetector(context, new ImageGestureListener(this));
		this.setOnTouchListener(touchListener);
	}

	public FlipGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-reads the display size after a rotation, so the edge checks use the new width and
		// height; other orientation values keep the old size.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  
			screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {  
			screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		}
	}

	/**
	 * A finger moving right (e2 to the right of e1) sends DPAD_LEFT, the previous item; any other
	 * fling sends DPAD_RIGHT, so a fling moves one item regardless of its speed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		if (e2.getX() > e1.getX()) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		ViewGroup vGroup = (ViewGroup) this.getSelectedView();
		if (vGroup == null) return false;
		// Any other kind of view in the item, or none at all, falls through to a normal gallery
		// scroll.
		View scaleImageView = vGroup.findViewById(R.id.adapter_slidegallery_scaleimageview);
		if (scaleImageView instanceof ScaleImageView) {
			scaleView = (ScaleImageView) scaleImageView;
			float[] matrixarray = new float[9];
			scaleView.getImageMatrix().getValues(matrixarray);
			// MTRANS_X is the image's left edge in view coordinates, and right adds the scaled
			// width; for example, left -100 with scale 2 and width 500 gives right 900.
			float distance_x = matrixarray[Matrix.MTRANS_X];
			float right = distance_x + scaleView.getScale() * scaleView.getImageWidth();
			// An image that fits the screen in both directions can't be panned, so the drag always
			// scrolls the gallery.
			if ((int) (scaleView.getScale() * scaleView.getImageWidth()) <= screenWidth
					&& (int) (scaleView.getScale() * scaleView.getImageHeight()) <= screenHeight) {
				super.onScroll(e1, e2, distanceX, distanceY);
			} else {
				Rect globalVisibleRect = new Rect();
				scaleView.getGlobalVisibleRect(globalVisibleRect);
				// an enlarged image is panned until one of its edges is reached, then the gallery scrolls
				if (distanceX > 0) {
					// distanceX > 0 means the finger moves left. With screen width 720, scale 2,
					// width 500 and visible left 0, the image is panned; once its left edge passes
					// -280, right drops below 720 and the gallery scrolls instead.
					if (globalVisibleRect.left > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else if (right < screenWidth) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						scaleView.translateBy(-distanceX, -distanceY);
					}
				} else if (distanceX < 0) {
					// Mirror case for a finger moving right: the gallery scrolls once the item's
					// right side is off the screen edge or the image's left edge is inside the
					// screen.
					if (globalVisibleRect.right < screenWidth) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else if (distance_x > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
					} else {
						scaleView.translateBy(-distanceX, -distanceY);
					}
				}
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		// Returns false in every case, including after the gallery has scrolled.
		return false;
	}
	
	/**
	 * Every event goes to the gesture detector first; the release snap-back below then runs, and
	 * the event goes on to Gallery.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.gestureDetector.onTouchEvent(event);
		ViewGroup vGroup = null;
		float[] matrixarray = null;
		View scaleImageView = null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			vGroup = (ViewGroup) this.getSelectedView();
			// With no selected item, the event returns false without reaching
			// Gallery.onTouchEvent.
			if (vGroup == null) return false;
			scaleImageView = vGroup.findViewById(R.id.adapter_slidegallery_scaleimageview);
			if (!(scaleImageView instanceof ScaleImageView)) break; 
			ScaleImageView scaleview = (ScaleImageView) scaleImageView;
			// Only an image taller than the screen snaps back vertically on release.
			if ((int) (scaleview.getScale() * scaleview.getImageHeight()) > screenHeight) {
				matrixarray = new float[9];
				scaleview.getImageMatrix().getValues(matrixarray);
				float top = matrixarray[Matrix.MTRANS_Y];
				Logger.info("top", top + "   ");
				Logger.info("height", scaleview.getScale() * scaleview.getImageHeight() + "   ");
				float bottom = top + scaleview.getScale() * scaleview.getImageHeight();
				Logger.info("manga", "bottom = " + bottom);
				// With screen height 1280 and scaled height 1600, a top of 50 gives
				// startFling(-50, 200); a top of -400 gives bottom 1200 and startFling(80, 200).
				if (top > 0) {
					scaleview.startFling(-top, 200);
				}
				Logger.info("manga", "bottom:" + bottom);
				// A gap below the image is closed too. Only one of the two gaps can exist here.
				if (bottom < screenHeight) {
					scaleview.startFling((screenHeight - bottom), 200);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
