/*
 * Checked exception that carries an integer error code set at construction.
 */
package cn.sybedor.android.kss;

/**
 * Kss异常，包含错误码
 */
public class KssErrorException extends Exception {
	private final int errorCode;

	public KssErrorException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

}
