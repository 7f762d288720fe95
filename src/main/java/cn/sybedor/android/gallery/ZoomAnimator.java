/*
 * Animates zoom frame by frame: each run applies the scale for the elapsed time at a fixed focus
 * point, reposting until duration is reached.
 */
package cn.sybedor.android.gallery;

class ZoomAnimator implements Runnable {
	private final ScaleImageView view;
	private final float duration;
	private final long startTime;
	private final float startScale;
	private final float scaleStep;
	private final float focusX, focusY;
	
	ZoomAnimator(ScaleImageView view, float duration, long startTime,
			float startScale, float scaleStep, float focusX, float focusY){
		this.view = view;
		
		this.duration = duration;
		this.startTime = startTime;
		
		this.startScale = startScale;
		this.scaleStep = scaleStep;
		
		this.focusX = focusX;
		this.focusY = focusY;
	}
    	 
    @Override
    public void run() {
            long curTime = System.currentTimeMillis();
            float deltaTime = Math.min(duration, curTime - startTime);
            // Scale grows linearly and stops at the end because time is clamped. Start 1.0, step
            // 0.005 per ms and duration 200 give 1.5 at 100 ms and 2.0 from 200 ms on.
            float scale = startScale + scaleStep * deltaTime;
            view.scaleAt(scale, focusX, focusY);
            if (deltaTime < duration) {
                    view.animationHandler.post(this);
            }
    }
}
