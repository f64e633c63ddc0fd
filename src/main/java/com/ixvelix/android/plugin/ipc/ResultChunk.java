/*
 * Holds one byte slice of a chunked response body and moves it over IPC as a Parcelable. The
 * service fills it with setContent and the receiver reads it with getContent.
 */
package com.ixvelix.android.plugin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultChunk implements Parcelable {
	private byte[] mArray = new byte[1];

	public ResultChunk() {
	}
	
	public ResultChunk(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	protected void setContent(byte[] array) {
		mArray = array;
	}
	
	public byte[] getContent() {
		return mArray;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(mArray);
	}
	
	public void readFromParcel(Parcel in) {
		// createByteArray reads back the length-prefixed array that writeByteArray produced,
		// replacing the one-byte default array.
		mArray = in.createByteArray();        
	}
	
	public static final Parcelable.Creator<ResultChunk> CREATOR  = new Parcelable.Creator<ResultChunk>() {
		@Override
		public ResultChunk createFromParcel(Parcel source) {
			return new ResultChunk(source);
		}
		
		@Override
		public ResultChunk[] newArray(int size) {
			return new ResultChunk[size];
		}
	};
}
