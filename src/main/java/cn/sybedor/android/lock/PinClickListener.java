/*
 * Binds one pin-pad button to its value and forwards its clicks: pinDel calls clearPreviousDigit,
 * and any other value goes to onDigitInput.
 */
package cn.sybedor.android.lock;

import android.view.View;

class PinClickListener implements View.OnClickListener {

	final LockActivity activity;
	final int pinValue;
	
	PinClickListener(LockActivity activity, int pinValue) {
		this.activity = activity;
		this.pinValue = pinValue;
	}

	@Override
	public void onClick(View view) {
		if (pinValue == LockActivity.pinDel) {
			activity.clearPreviousDigit();
		} else {
			activity.onDigitInput(pinValue);
		}
	}	
}
