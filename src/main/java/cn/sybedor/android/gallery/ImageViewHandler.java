/*
 * Ends a background operation on the image viewer by first dismissing the progress dialog for
 * every message. Codes 1, 2 and 4 then toast delete done, delete failed and share-link failed, and
 * other codes show nothing.
 */
package cn.sybedor.android.gallery;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sybedor.skyworth.R;

class ImageViewHandler extends Handler{
final ImageViewActivity activity;
	
	ImageViewHandler(ImageViewActivity act){
		this.activity = act;
	}
	
	@Override
	public void handleMessage(Message msg) {
		activity.dismissProgressDialog();
		switch (msg.what) {
			case 1:
				Toast.makeText(activity, R.string.message_delete_end,Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(activity, R.string.message_delete_fail,Toast.LENGTH_LONG).show();
				break;
			case 4:
			    Toast.makeText(activity, R.string.message_sharelink_fail,Toast.LENGTH_LONG).show();
			    break;
		}
	}
}
