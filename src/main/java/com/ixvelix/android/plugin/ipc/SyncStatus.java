/*
 * Carries the authentication flag, account name and token as a Parcelable, and it is what
 * ISyncService.getStatus returns. Its setters are protected, so callers outside the package or
 * subclasses can only read it.
 */
package com.ixvelix.android.plugin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncStatus implements Parcelable {
	private boolean mAuthenticated = false;
	private String mAccountName;
	private String mAuthenticationToken;
	
	public SyncStatus() {
	}
	
	public SyncStatus(Parcel in) {
		readFromParcel(in);
	}
	
	protected void setAuthenticated(boolean authenticated) {
		mAuthenticated = authenticated;
	}
	
	public boolean isAuthenticated() {
		return mAuthenticated;
	}
	
	protected void setAccountName(String name) {
		mAccountName = name;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	protected void setAuthenticationToken(String token) {
		mAuthenticationToken = token;
	}
	
	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel field for field; the boolean goes in as
		// the int 1 or 0.
		dest.writeInt((mAuthenticated) ? 1 : 0);
		dest.writeString(mAccountName);
		dest.writeString(mAuthenticationToken);
	}
	
	public void readFromParcel(Parcel in) {
		// Any value other than 1 reads back as false.
		mAuthenticated = (in.readInt() == 1) ? true : false;
		mAccountName = in.readString();
		mAuthenticationToken = in.readString();
	}

	/**
	 * Android finds this static field by name when it rebuilds a SyncStatus from a Parcel.
	 */
	public static final Parcelable.Creator<SyncStatus> CREATOR = new Parcelable.Creator<SyncStatus>() {
		
		@Override
		public SyncStatus createFromParcel(Parcel source) {
			return new SyncStatus(source);
		}
		
		@Override
		public SyncStatus[] newArray(int size) {
			return new SyncStatus[size];
		}
	};
}
