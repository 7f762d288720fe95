/*
 * Stand-in for the QR code login scanner (camera preview and decoding), which is not part of the
 * first commit. With no camera to scan from, the screen finishes at once without a result, so the
 * caller gets RESULT_CANCELED.
 */
package cn.sybedor.android.qrcode;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first; Activity throws SuperNotCalledException if it is skipped.
		super.onCreate(savedInstanceState);
		// Finishing in onCreate skips onStart and onResume, so the screen never becomes visible.
		finish();
	}
}
