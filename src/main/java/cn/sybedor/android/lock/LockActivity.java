/*
 * Runs a four-digit PIN screen in one of four modes taken from the launching intent: setting a new
 * code, unlocking, changing the code, or turning the lock off. Pin-pad buttons call onDigitInput
 * and clearPreviousDigit through PinClickListener, which fill four disabled fields in order while
 * inputStep tracks the next one. When the fourth digit arrives, the mode picks a handler. That
 * handler either checks the MD5 of the digits against the hash LockUtil stores or saves a new one.
 * Success calls setResult(RESULT_OK) and finishes, and a wrong entry clears the fields to start
 * again.
 */
package cn.sybedor.android.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.sybedor.android.BasicActivity;
import cn.sybedor.android.utils.StringUtils;
import cn.sybedor.skyworth.R;
import cn.sybedor.widget.ActionBarIcon;
import cn.sybedor.widget.ActionBarItem;

public class LockActivity extends BasicActivity {
	
	/**
	 * Position 1 to 4 of the field that gets the next digit; it stays 4 after the last digit until
	 * clearDigits resets it or the screen finishes.
	 */
	private int inputStep = 1;
	/**
	 * Replaced in onCreate by the intent extra, or by -1 when the extra is absent;
	 * verifyOldPassword switches it to CONFIRM partway through the flow.
	 */
	private int mode = LockUtil.CONFIRM;
	
	/**
	 * Holds the first entry while a new code is being set; null means the next four digits are
	 * that first entry.
	 */
	private String firstPassword = null;
	final static int pin0 = 0;
	final static int pin1 = 1;
	final static int pin2 = 2;
	final static int pin3 = 3;
	final static int pin4 = 4;
	final static int pin5 = 5;
	final static int pin6 = 6;
	final static int pin7 = 7;
	final static int pin8 = 8;
	final static int pin9 = 9;
	/**
	 * Marks the delete key and lies outside 0 to 9, so PinClickListener can tell it apart from a
	 * digit.
	 */
	final static int pinDel = -1;
	
	@Override
	public ActionBarIcon getActionBarType() {
		return ActionBarIcon.Back;
	}
	
	@Override
	public int getInnerLayoutId() {
		return R.layout.lock_code_screen;
	}
	
	/**
	 * Clears the last filled field, which is the one before inputStep: with three digits typed,
	 * inputStep is 4, so field 3 is cleared and the step drops to 3.
	 */
	final void clearPreviousDigit() {
		// Clear the previously entered digit
		
		if (inputStep == 1) {
			// this icon could not delete in 1st step
			return;
		}
		
		if(inputStep == 2) {
			EditText digit1 = (EditText) findViewById(R.id.lock_digit_1);
			digit1.getEditableText().clear();
			inputStep -= 1;
			digit1.requestFocus();
		} else if (inputStep == 3) {
			EditText digit2 = (EditText) findViewById(R.id.lock_digit_2);
			digit2.getEditableText().clear();
			inputStep -= 1;
			digit2.requestFocus();
		} else if (inputStep == 4) {
			EditText digit3 = (EditText) findViewById(R.id.lock_digit_3);
			digit3.getEditableText().clear();
			inputStep -= 1;
			digit3.requestFocus();
		}
	}
	
	private String getInputPassword() {
		EditText digit1 = (EditText) findViewById(R.id.lock_digit_1);
		EditText digit2 = (EditText) findViewById(R.id.lock_digit_2);
		EditText digit3 = (EditText) findViewById(R.id.lock_digit_3);
		EditText digit4 = (EditText) findViewById(R.id.lock_digit_4);

		String d1 = digit1.getEditableText().toString();
		String d2 = digit2.getEditableText().toString();
		String d3 = digit3.getEditableText().toString();
		String d4 = digit4.getEditableText().toString();
		
		String inputPassword = d1 + d2 + d3 + d4;
		return inputPassword;
	}
	
	/**
	 * Only a correct old code switches the mode to CONFIRM, so the next entries set and confirm
	 * the new code; a wrong one keeps CHANGE_PASSWORD and asks again.
	 */
	private void verifyOldPassword() {
		if (isPasswordCorrect()) {
			clearDigits();
			mode = LockUtil.CONFIRM;
			updateHint();
		} else {
			clearDigits();
			showToast(getString(R.string.password_error_reinput));
		}
	}
	
	private void confirmNewPassword() {
		String inputPassword = getInputPassword();
		
		if (firstPassword == null) { // firstPassword == null means that it's first input.
			this.firstPassword = inputPassword;
			
			clearDigits();
			updateHint();
			
		} else if (!firstPassword.equals(inputPassword)) { // not equal for two input.
			// A mismatch drops the first entry too, so the user starts over from the first
			// new-code prompt.
			this.firstPassword = null;
			clearDigits();
			updateHint();
			showToast(getString((R.string.not_equal_please_reinput)));
		} else {
			String md5 = StringUtils.md5String(inputPassword);
			LockUtil.saveLockMd5(this, md5);
			
			// Checks the intent extra rather than mode, because a change flow has already moved
			// mode to CONFIRM.
			if (getIntent().getIntExtra(LockUtil.MODE_NAME, -1) == LockUtil.CHANGE_PASSWORD) {
				showToast(getString(R.string.change_password_success));
			} else {
				showToast(getString(R.string.lock_code_on));
			}
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void bindPinButton(int btnId, int pinValue) {
		View pinButton = findViewById(btnId);
		pinButton.setOnClickListener(new PinClickListener(this, pinValue));
	}
	
	final void onDigitInput(int pinValue) {
		if (inputStep == 1) {
			EditText digit1 = (EditText) findViewById(R.id.lock_digit_1);
			digit1.append(String.valueOf(pinValue));
			inputStep += 1;
			
			EditText digit2 = (EditText) findViewById(R.id.lock_digit_2);
			digit2.requestFocus();
		} else if (inputStep == 2) {
			EditText digit2 = (EditText) findViewById(R.id.lock_digit_2);
			digit2.append(String.valueOf(pinValue));
			inputStep += 1;
			
			EditText digit3 = (EditText) findViewById(R.id.lock_digit_3);
			digit3.requestFocus();
		} else if (inputStep == 3) {
			EditText digit3 = (EditText) findViewById(R.id.lock_digit_3);
			digit3.append(String.valueOf(pinValue));
			inputStep += 1;
			
			EditText digit4 = (EditText) findViewById(R.id.lock_digit_4);
			digit4.requestFocus();
		} else if (inputStep == 4) {
			EditText digit4 = (EditText) findViewById(R.id.lock_digit_4);
			digit4.append(String.valueOf(pinValue));
			
			// The checks run in this order on purpose: verifyOldPassword turns CHANGE_PASSWORD
			// into CONFIRM, and because the CONFIRM test has already run, the old code is not also
			// taken as the first new one in the same call.
			if(mode == LockUtil.VERIFY || mode == LockUtil.CLOSE_PASSWORD) {
				finishVerification();
			}
			if(mode == LockUtil.CONFIRM) {
				confirmNewPassword();
			}
			if(mode == LockUtil.CHANGE_PASSWORD) {
				verifyOldPassword();
			}
		}
	}
	
	private void disableDigitField(int digitId) {
		EditText field = (EditText) findViewById(digitId);
		field.setEnabled(false);
	}
	
	private void bindPinButtons() {
		bindPinButton(R.id.pin0, pin0);
		bindPinButton(R.id.pin1, pin1);
		bindPinButton(R.id.pin2, pin2);
		bindPinButton(R.id.pin3, pin3);
		bindPinButton(R.id.pin4, pin4);
		bindPinButton(R.id.pin5, pin5);
		bindPinButton(R.id.pin6, pin6);
		bindPinButton(R.id.pin7, pin7);
		bindPinButton(R.id.pin8, pin8);
		bindPinButton(R.id.pin9, pin9);
		bindPinButton(R.id.pin_del, pinDel);
	}
	
	private void updateHint() {
		TextView codeText = (TextView) findViewById(R.id.code_text);
		
		// initial
		codeText.setText("");
		
		if (mode == LockUtil.VERIFY || mode == LockUtil.CLOSE_PASSWORD) {
			codeText.setText(getString(R.string.please_input_password));
		}

		if (mode == LockUtil.CONFIRM
				&& firstPassword == null) {
			codeText.setText(getString(R.string.please_input_new_password));
		}

		if (mode == LockUtil.CONFIRM
				&& firstPassword != null) {
			codeText.setText(getString(R.string.please_input_new_password_again));
		}

		if (mode == LockUtil.CHANGE_PASSWORD) {
			codeText.setText(getString(R.string.please_input_old_password));
		}
	}
	
	/**
	 * Accepts any input when no hash is stored, because the hash comparison only runs while
	 * LockUtil reports the lock as enabled.
	 */
	private boolean isPasswordCorrect() {
		String inputPassword = getInputPassword();
		String md5 = LockUtil.getLockMd5(this);

		if (LockUtil.isLockEnabled(this)
				&& !StringUtils.md5String(inputPassword).equals(md5)) {
			return false;
		}

		return true;
	}
	
	private void finishVerification() {
		if (isPasswordCorrect()) {
			if(mode == LockUtil.CLOSE_PASSWORD) {
				// Closing removes the stored hash, which LockUtil then reports as the lock being
				// disabled.
				LockUtil.saveLockMd5(this, null);
				showToast(getString(R.string.close_secret_success));
			}
			setResult(RESULT_OK);
			finish();
	    } else {
	    	clearDigits();
	    	showToast(getString(R.string.password_error_reinput));
	    }
	}
	
	private void clearDigits() {
		EditText digit1 = (EditText) findViewById(R.id.lock_digit_1);
		EditText digit2 = (EditText) findViewById(R.id.lock_digit_2);
		EditText digit3 = (EditText) findViewById(R.id.lock_digit_3);
		EditText digit4 = (EditText) findViewById(R.id.lock_digit_4);

		digit1.getEditableText().clear();
		digit2.getEditableText().clear();
		digit3.getEditableText().clear();
		digit4.getEditableText().clear();
		
		inputStep = 1;
		digit1.requestFocus();
	}
	
	@Override
	protected boolean isLockEnabled() {
		return false;
	}
	
	@Override
	public int getServiceFlags() {
		return 1;
	}

	@Override
	public boolean onActionBarAction(int actionId) {
		switch (actionId) {
		// Action id -2 takes the same path as the hardware back key, so the VERIFY rule in
		// onBackPressed also applies here.
		case -2:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// when lock activity is doing unlockScreen, it cannot back to before page, 
		if (mode == LockUtil.VERIFY) {
			// Going to the home screen instead of finishing keeps the screens underneath from
			// being shown without the code.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean handleActionBarItem(ActionBarItem item, int id) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fields are disabled so digits only arrive through the pin pad, which keeps inputStep
		// in line with their contents.
		disableDigitField(R.id.lock_digit_1);
		disableDigitField(R.id.lock_digit_2);
		disableDigitField(R.id.lock_digit_3);
		disableDigitField(R.id.lock_digit_4);

		EditText firstDigit = (EditText) findViewById(R.id.lock_digit_1);
		firstDigit.requestFocus();

		bindPinButtons();
		
		Intent intent = getIntent();
		// Any other value, including the -1 default, sets no title, and updateHint then leaves the
		// hint empty.
		mode = intent.getIntExtra(LockUtil.MODE_NAME, -1);
		switch (mode) {
		case LockUtil.CONFIRM:
			setTitle(R.string.title_set_secret);
			break;
		case LockUtil.VERIFY:
			setTitle(R.string.title_unlock_screen);
			break;
		case LockUtil.CHANGE_PASSWORD:
			setTitle(R.string.reset_password);
			break;
		case LockUtil.CLOSE_PASSWORD:
			setTitle(R.string.title_close_secret);
			break;
		default:
			break;
		}
		updateHint();
		
		// keep the soft keyboard hidden, digits come from the pin pad
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
}
