/*
 * Holds one user's profile strings and makes them Parcelable, so a user can travel in an Intent or
 * Bundle. writeToParcel writes the eight fields in a fixed order and the Parcel constructor reads
 * them back in that same order.
 */
package com.selretix.qliqsign;

import android.os.Parcel;
import android.os.Parcelable;

public class QliqSignUser implements Parcelable
{
	public String avatarUrl;
	public String email;
	public String firstName;
	public String lastName;
	public String initials;
	public String key;
	public String profession;
	public String status;

	// Constructor
	public QliqSignUser()
	{
	}

	/**
	 * The reads must follow writeToParcel's order exactly; adding a field means inserting it at
	 * the same position in both places.
	 */
	public QliqSignUser(Parcel in) {
		avatarUrl = in.readString();
		email = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		initials = in.readString();
		key = in.readString();
		profession = in.readString();
		status = in.readString();
	}

	/**
	 * Android uses this static CREATOR to rebuild users and arrays of users from a Parcel.
	 */
	public static final Creator<QliqSignUser> CREATOR = new Creator<QliqSignUser>() {
		@Override
		public QliqSignUser createFromParcel(Parcel in) {
			return new QliqSignUser(in);
		}

		@Override
		public QliqSignUser[] newArray(int size) {
			return new QliqSignUser[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(avatarUrl);
		dest.writeString(email);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(initials);
		dest.writeString(key);
		dest.writeString(profession);
		dest.writeString(status);
	}
}
