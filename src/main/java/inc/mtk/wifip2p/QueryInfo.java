/*
 * Carries five string fields of a query result as an Android Parcelable. writeToParcel and
 * readFromParcel use one fixed order: friendly name, scope, type, xaddr, endpoint. CREATOR builds
 * each object through the Parcel constructor, which reads through readFromParcel.
 */
package inc.mtk.wifip2p;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class QueryInfo implements Parcelable {
	private String mFriendlyName;
	private String mSScope;
	private String mType;
	private String mXaddr;
	private String mEndp;
	
	public QueryInfo() {
		Log.i(Wsdsrv.TAG, "QueryInfo default constructor");
	}
	
	public QueryInfo(Parcel in) {
		Log.i(Wsdsrv.TAG, "QueryInfo ext-constructor");
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<QueryInfo> CREATOR =
		new Parcelable.Creator<QueryInfo>() {
		
			public QueryInfo createFromParcel(Parcel in) {
				Log.i(Wsdsrv.TAG, "QueryInfo createFromParcel");
				return new QueryInfo(in);
			}
			
			// Allocates an array of the given length whose slots stay null.
			public QueryInfo[] newArray(int size) {
				Log.i(Wsdsrv.TAG, "newArray");
				return new QueryInfo[size];
			}
	};

	public void setmFrienidlyName(String mFriendlyName) {
		this.mFriendlyName = mFriendlyName;
	}

	public String getmFrienidlyName() {
		return mFriendlyName;
	}

	public void setmSScope(String mSScope) {
		this.mSScope = mSScope;
	}

	public String getmSScope() {
		return mSScope;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmType() {
		return mType;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		Log.i(Wsdsrv.TAG, "QueryInfo writeToParcel");
		out.writeString(mFriendlyName);
		out.writeString(mSScope);
		out.writeString(mType);
		out.writeString(mXaddr);
		out.writeString(mEndp);
	}

	/**
	 * Reads strings in exactly the order writeToParcel wrote them. Adding or moving a field means
	 * changing both methods together; otherwise every later field receives the wrong value.
	 */
	public void readFromParcel(Parcel in) {
		Log.i(Wsdsrv.TAG, "QueryInfo readFromParcel");
		
		mFriendlyName = in.readString();
		mSScope = in.readString();
		mType = in.readString();
		mXaddr = in.readString();
		mEndp = in.readString();
	}
	
	@Override
	public int describeContents() {
		Log.i(Wsdsrv.TAG, "describeContents");
		return -87098674;
	}

	public void setmXaddr(String mXaddr) {
		this.mXaddr = mXaddr;
	}

	public String getmXaddr() {
		return mXaddr;
	}

	public void setmEndp(String mEndp) {
		this.mEndp = mEndp;
	}

	public String getmEndp() {
		return mEndp;
	}
}
