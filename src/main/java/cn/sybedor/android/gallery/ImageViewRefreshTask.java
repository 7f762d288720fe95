/*
 * Runnable that hides the image viewer's bottom bar and then its top bar.
 */
package cn.sybedor.android.gallery;

class ImageViewRefreshTask implements Runnable{
final ImageViewActivity activity;
	
	ImageViewRefreshTask(ImageViewActivity act){
		this.activity = act;
	}
	
	@Override
	public void run() {
	    	activity.hideBottomBar();
		activity.hideTopBar();
	}
}
