/*
 * Rebuilds Result objects from a Parcel for the parcel framework, such as the ICallback Stub
 * reading a callback, and creates typed Result arrays.
 */
package cn.sybedor.android.kss;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result Creator
 * 
 * @see Result
 */
final class ResultCreator implements Parcelable.Creator<Result> {

	/**
	 * Delegates to Result(Parcel), which must read fields in written order.
	 */
	@Override
	public Result createFromParcel(Parcel source) {
		return new Result(source);
	}

	@Override
	public Result[] newArray(int size) {
		return new Result[size];
	}

}
