package com.sybedor.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The answer to a daily sign-in: status 1 means signed in now, code -102 already signed in today,
 * space the MB granted.
 */
public class SignInfo implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new SignInfo(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new SignInfo[size];
		}
	};

	public int status;
	public int code;
	public int space;

	public SignInfo(Map response)
	{
		status = toInt(response.get("status"));
		code = toInt(response.get("code"));
		space = toInt(response.get("space"));
	}

	SignInfo(Parcel source)
	{
		status = source.readInt();
		code = source.readInt();
		space = source.readInt();
	}

	private static int toInt(Object value){
		return value == null ? 0 : ((Number) value).intValue();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeInt(code);
		dest.writeInt(space);
	}
}
