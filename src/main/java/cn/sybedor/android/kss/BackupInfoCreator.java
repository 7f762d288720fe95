/*
 * Parcelable.Creator that rebuilds BackupInfo objects through BackupInfo's Parcel constructor and
 * allocates BackupInfo arrays.
 */
package cn.sybedor.android.kss;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BackupInfo Creator
 * 
 * @see BackupInfo
 */
final class BackupInfoCreator implements Parcelable.Creator<BackupInfo> {

	@Override
	public BackupInfo createFromParcel(Parcel source) {
		return new BackupInfo(source);
	}

	@Override
	public BackupInfo[] newArray(int size) {
		return new BackupInfo[size];
	}

}
