package com.sybedor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The answer to an update check: status "ok" when the server knows a version, version its code,
 * description its upgrade text and url where the package is fetched.
 */
public class VersionInfo implements Parcelable, Serializable
{
	public static final Parcelable.Creator CREATOR = new VersionInfoCreator();

	public String status;
	public String version;
	public String description;
	public String url;

	public VersionInfo(){}

	public VersionInfo(Parcel source)
	{
		status = source.readString();
		version = source.readString();
		description = source.readString();
		url = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeString(version);
		dest.writeString(description);
		dest.writeString(url);
	}
}
