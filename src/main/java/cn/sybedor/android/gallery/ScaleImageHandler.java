/*
 * Hands a Bitmap taken from msg.obj to the image view on this handler's thread; all other codes
 * are ignored.
 */
package cn.sybedor.android.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class ScaleImageHandler extends Handler {
	 final ScaleImageView imageView ;
	
	ScaleImageHandler(ScaleImageView view){
		imageView = view;
	}
	
	@Override
        public void handleMessage(Message msg) {
		// 1000: a decoded bitmap is ready
		if(1000 == msg.what){
		    imageView.setBitmap((Bitmap) msg.obj);
		}
        }
	
}
