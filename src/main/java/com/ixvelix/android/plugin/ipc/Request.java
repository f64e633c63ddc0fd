/*
 * Carries one IPC request (a path, a method name and an optional Bundle form) across processes as
 * a Parcelable. writeToParcel and readFromParcel must keep the same field order, and CREATOR
 * rebuilds instances on the receiving side.
 */
package com.ixvelix.android.plugin.ipc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Request implements Parcelable {
	private String mPath = "";
	private String mMethod = "";
	private Bundle mForm = null;
	
	public Request(){
	}
	
	public Request(Parcel parcel) {
		readFromParcel(parcel);
	}	
	
	public Request(String path, String method) {
		this(path, method, null);
	}
	
	public Request(String path, String method, Bundle form) {
		mPath = path;
		mMethod = method;
		mForm = form;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	public String getMethod() {
		return mMethod;
	}
	
	public void setMethod(String method) {
		mMethod = method;
	}
	
	public Bundle getForm() {
		return mForm;
	}
	
	public void setForm(Bundle form) {
		mForm = form;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPath);
		dest.writeString(mMethod);
		// The int flag tells the reader whether a bundle follows, so a null form stays null after
		// transfer.
		if (mForm != null) {
			dest.writeInt(1);
			dest.writeBundle(mForm);
		} else {
			dest.writeInt(0);
		}
	}
	
	public void readFromParcel(Parcel in) {
		mPath = in.readString();
		mMethod = in.readString();
        // Reads in the order written: path, method, then the 0/1 flag before the optional bundle.
        if (in.readInt() == 1) {
        	mForm = in.readBundle();
        }
	}
	
	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		
		@Override
		public Request createFromParcel(Parcel source) {
			return new Request(source);
		}
		
		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};
}
