/*
 * Assigns each TransferResult constant a case index from 1 to 6, looked up by ordinal; ordinals
 * not assigned below keep the default 0.
 */
package cn.sybedor.android.kss;

import com.sybedor.transfer.core.TransferResult;

// Maps TransferResult ordinals to the case indices used when switching on a result
class ResultCodeMap {
	static final int[] RESULT_SWITCH_MAP = new int[TransferResult.values().length];

	static {
		// Each assignment sits in its own try, so a constant missing at run time
		// (NoSuchFieldError) leaves only its slot at 0 instead of failing the whole initialiser.
		try {
			RESULT_SWITCH_MAP[TransferResult.OK.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			RESULT_SWITCH_MAP[TransferResult.SpaceOver.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			RESULT_SWITCH_MAP[TransferResult.Error.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			RESULT_SWITCH_MAP[TransferResult.Cancel.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			RESULT_SWITCH_MAP[TransferResult.NetTimeout.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			RESULT_SWITCH_MAP[TransferResult.DataCorrupted.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
	}
}
