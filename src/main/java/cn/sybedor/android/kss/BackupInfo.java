/*
 * Parcelable record of a backup folder. writeToParcel and the Parcel constructor must keep the
 * same order (path, name, isDefault, finished, addFolder), with the booleans stored as int 1 or 0.
 */
package cn.sybedor.android.kss;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One local folder that is backed up. Two entries are the same folder when their paths are equal,
 * so a parcelled copy is found again in the stored list.
 */
public class BackupInfo implements Parcelable {
	public static final Parcelable.Creator<BackupInfo> CREATOR = new BackupInfoCreator();
	public String path;
	public String name;
	public boolean isDefault;
	public boolean finished;
	/** In insertOrUpdate: true starts watching the folder, false stops it. */
	public boolean addFolder;

	public BackupInfo() {
	}

	BackupInfo(Parcel src) {
		path = src.readString();
		name = src.readString();
		isDefault = src.readInt() != 0;
		finished = src.readInt() != 0;
		addFolder = src.readInt() != 0;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals treats two null paths as equal.
		return o instanceof BackupInfo && TextUtils.equals(path, ((BackupInfo) o).path);
	}

	@Override
	public int hashCode() {
		// Hashes the path only, with 0 for null, so hash-based collections agree with equals.
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(name);
		dest.writeInt(isDefault ? 1 : 0);
		dest.writeInt(finished ? 1 : 0);
		dest.writeInt(addFolder ? 1 : 0);
	}
}
