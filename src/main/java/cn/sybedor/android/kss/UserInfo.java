/*
 * Parcelable holder of one user's account values, filled only through the package-private update.
 * writeToParcel writes id, name, maxFileSize, total, used and recycled in that order. CREATOR
 * passes the same six reads straight into update, whose parameters follow that order. Changing
 * either side alone would put values into the wrong fields.
 */
package cn.sybedor.android.kss;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account name, id and quota of a user, as KssUser last stored them from the server. Sizes in
 * bytes.
 */
public class UserInfo implements Parcelable {
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			UserInfo info = new UserInfo();
			// Java evaluates the reads left to right, so each lands in the parameter of the same
			// position, with the String second.
			info.update(source.readLong(), source.readString(), source.readLong(),
					source.readLong(), source.readLong(), source.readLong());
			return info;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
	private long id;
	private String name;
	private long maxFileSize;
	private long total;
	private long used;
	private long recycled;

	void update(long id, String name, long maxFileSize, long total, long used, long recycled) {
		this.id = id;
		this.name = name;
		this.maxFileSize = maxFileSize;
		this.total = total;
		this.used = used;
		this.recycled = recycled;
	}

	public long getUserId() {
		return id;
	}

	public String getAccount() {
		return name;
	}

	public long getMaxUploadSize() {
		return maxFileSize;
	}

	public long getTotalSpace() {
		return total;
	}

	public long getUsedSpace() {
		return used;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeLong(maxFileSize);
		dest.writeLong(total);
		dest.writeLong(used);
		dest.writeLong(recycled);
	}
}
