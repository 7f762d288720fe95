/*
 * Animates a vertical fling one frame per run and reposts itself until duration has elapsed.
 */
package cn.sybedor.android.gallery;

class ScrollAnimator implements Runnable {
	private final ScaleImageView view;
	private final float duration;
	private final long startTime;
	private final float speed;
	
	ScrollAnimator(ScaleImageView view, float duration,
			long startTime, float flingSpeed)  {
		this.view = view;
		this.duration = duration;
		this.startTime = startTime;
		this.speed = flingSpeed;
	}
	
	@Override
    public void run() {
        long curTime = System.currentTimeMillis();

        float deltaTime = Math.min(duration, curTime - startTime);
        float dx = 0f;
        // Moves only the distance not yet applied, with flingOffset as the running total. At speed
        // 2 and 30 ms elapsed with offset 40, it translates by 20.
        float dy = speed * deltaTime - view.flingOffset;
        view.translateBy(dx, dy);
        
        view.flingOffset = speed * deltaTime;

        if (deltaTime < duration) {
            view.animationHandler.post(this);
        }
	}
}
