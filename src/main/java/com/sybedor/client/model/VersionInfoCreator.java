/*
 * Android Parcelable.Creator for VersionInfo; the generic createFromParcel and newArray delegate
 * to typed helpers that call VersionInfo's Parcel constructor or allocate an array of nulls.
 */
package com.sybedor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

final class VersionInfoCreator
	implements Parcelable.Creator
{

	public VersionInfo createVersionInfo(Parcel source)
	{
		return new VersionInfo(source);
	}

	public VersionInfo[] newVersionInfoArray(int size)
	{
		return new VersionInfo[size];
	}

	@Override
	public Object createFromParcel(Parcel source)
	{
		return createVersionInfo(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return newVersionInfoArray(size);
	}

	VersionInfoCreator()
	{
	}
}
