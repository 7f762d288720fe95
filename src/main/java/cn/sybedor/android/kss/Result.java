/*
 * Carries an operation's outcome across a Parcel: a Parcelable under "result" or a Throwable under
 * "error", both kept in one Bundle that is written and read whole.
 */
package cn.sybedor.android.kss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Result implements Parcelable {
	public static final Creator CREATOR = new ResultCreator();
	private Bundle mBundle;
	
	Result(){ 
		mBundle = new Bundle();
	}
	Result(Parcel src){
		readFromParcel(src);
	}
	private void readFromParcel(Parcel src){
		mBundle = src.readBundle();
		// An unparcelled bundle needs this class loader to rebuild the app's own result and error
		// classes.
		mBundle.setClassLoader(getClass().getClassLoader());
	}
	
	public Throwable getError() {
		return (Throwable) mBundle.getSerializable("error");
	}
	
	void setResult(Parcelable result) {
		mBundle.putParcelable("result", result);
	}
	
    void setError(Throwable error) {
        mBundle.putSerializable("error", error);
    }
    
	public Parcelable getResult(){
		return mBundle.getParcelable("result");
	}
	public Bundle getBundle(){
		return mBundle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mBundle);
	}
	
}
