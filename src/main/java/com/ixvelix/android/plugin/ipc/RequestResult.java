/*
 * Returns the outcome of one request over IPC: an error code, the last sequence number, a response
 * body and chunking data for large bodies. The transaction id is the key used to fetch those parts
 * with getChunk. Status setters are protected, so package or subclass code such as the service
 * fills them. The parcel layout written and read below must stay in the same order on both sides.
 */
package com.ixvelix.android.plugin.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestResult implements Parcelable {
	/**
	 * The service maps HTTP statuses to these codes, and RESYNC_WANTED replaces the HTTP-derived
	 * code whenever the server asks for a resync.
	 */
	public static final int NO_ERROR = 0;
	public static final int CONNECTION_ERROR = 1;
	public static final int AUTH_ERROR = 2;
	public static final int REQUEST_ERROR = 3;
	public static final int RESYNC_WANTED = 4;

	private int mErrorCode = NO_ERROR;
	private int mSequence;
	private String mResultBody;
	private boolean mChunkedResponse = false;
	private int mTotalChunks = 0;
	private long mTransactionId = 0;
	
	public RequestResult() {
	}
	
	public RequestResult(Parcel in) {
		readFromParcel(in);
	}
	
	protected void setErrorCode(int code) {
		mErrorCode = code;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	protected void setLastSequence(int id) {
		mSequence = id;
	}
	
	public int getLastSequence() {
		return mSequence;
	}
	
	public void setResultBody(String body) {
		mResultBody = body;
	}

	public String getResultBody() {
		return mResultBody;
	}
	
	protected void setChunkedResponse(boolean chunked) {
		mChunkedResponse = chunked;
	}
	
	public boolean isChunkedResponse() {
		return mChunkedResponse;
	}
	
	protected void setTotalChunks(int chunks) {
		mTotalChunks = chunks;
	}
	
	public int getTotalChunks() {
		// Returns -1 when the response is not chunked, so a stored count is ignored unless the
		// chunked flag is set.
		return (isChunkedResponse()) ? mTotalChunks : -1;
	}
	
	protected void setTransactionId(long id) {
		mTransactionId = id;
	}
	
	public long getTransactionId() {
		return mTransactionId;
	}
	
	public boolean isSuccessful() {
		return mErrorCode == NO_ERROR;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mErrorCode);
		dest.writeInt(mSequence);
		// A 0/1 flag precedes the optional body so a null body survives the round trip.
		if (mResultBody != null) {
			dest.writeInt(1);
			dest.writeString(mResultBody);
		} else {
			dest.writeInt(0);
		}
		dest.writeInt((mChunkedResponse) ? 1 : 0);
		dest.writeInt(mTotalChunks);
		dest.writeLong(mTransactionId);
	}
	
	public void readFromParcel(Parcel in) {
		mErrorCode = in.readInt();
		mSequence = in.readInt();
		
        if (in.readInt() == 1) {
        	mResultBody = in.readString();
        }
        mChunkedResponse = (in.readInt() == 1) ? true : false;
        mTotalChunks = in.readInt();
        mTransactionId = in.readLong();
	}


	public static final Parcelable.Creator<RequestResult> CREATOR = new Parcelable.Creator<RequestResult>() {
		
		@Override
		public RequestResult createFromParcel(Parcel source) {
			return new RequestResult(source);
		}
		
		@Override
		public RequestResult[] newArray(int size) {
			return new RequestResult[size];
		}
	};

}
