/*
 * Three modes; parse maps null or any unrecognised text to AUTO and matches names regardless of
 * case.
 */
package cn.sybedor.android.kss;

public enum NotifyMode {
	NOT_DO, AUTO, FORCE;
	
	public static NotifyMode parse(String value) {
		if (value == null) {
			return AUTO;
		}
		
		try {
			return NotifyMode.valueOf(value.toUpperCase());
		} catch (Throwable e) {
			return AUTO;
		}
	}
}
