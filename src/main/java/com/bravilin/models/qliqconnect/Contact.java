/*
 * Models an address-book entry that can be serialized, sorted by last name and then first name,
 * and compared for equality by id or email. The two nested enums map stored integer codes to a
 * status and a type, and fall back to a default when the code is null or unknown. Display text
 * joins the last name and first name, and a blank first name is replaced by the email or the
 * mobile number. toString also loads the linked user by contactId and appends that user's
 * credentials when isQliqUsers is set.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import com.bravilin.services.db.QliqUserDAO;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements java.io.Serializable, Comparable<Contact> {

	public static enum QliqContactStatus {

		QliqContactStatusDefault(0x1),

		QliqContactStatusNew(2),

		ContactStatusInvitationInProcess(3),

		ContactStatusDeleted(4);

		private final Integer value;

		QliqContactStatus(int value) {
			this.value = Integer.valueOf(value);
		}

		/**
		 * Linear scan over values(). A null or unmatched code such as 7 yields
		 * QliqContactStatusDefault instead of null, so callers always get a constant.
		 */
		public static QliqContactStatus fromValue(Integer value) {
			if(value != null) {
				for(QliqContactStatus t : values()) {
					if(t.value.equals(value)) {
						return t;
					}
				}
			}
			return getDefault();
		}

		public int toValue() {
			return value.intValue();
		}

		public static QliqContactStatus getDefault() {
			return QliqContactStatusDefault;
		}
	}

	public static enum QliqContactType {

		QliqContactTypeUnknown(-1),

		QliqContactTypeQliqUser(0x0),

		QliqContactTypeReferringProvider(1),

		QliqContactTypeFhirPatient(98),

		QliqContactTypeAddressBookContact(99),

		QliqContactTypeLocalContact(100);

		private final Integer value;

		QliqContactType(int value) {
			this.value = Integer.valueOf(value);
		}

		/**
		 * Same lookup as the status enum, but misses fall back to QliqContactTypeUnknown (-1). For
		 * example, 98 yields QliqContactTypeFhirPatient.
		 */
		public static QliqContactType fromValue(Integer value) {
			if(value != null) {
				for(QliqContactType t : values()) {
					if(t.value.equals(value)) {
						return t;
					}
				}
			}
			return getDefault();
		}

		public int toValue() {
			return value.intValue();
		}

		public static QliqContactType getDefault() {
			return QliqContactTypeUnknown;
		}
	}

	private static final long serialVersionUID = 1L;
	public long contactId;
	public String uuid;
	public String firstName;
	public String middleName;
	public String groupName;
	public String lastName;
	public String phone;
	public String mobile;
	public String fax;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String avatarUrl;
	public String email;
	public String nameDescription;
	public String simpleName;
	/**
	 * Starts true, so toString queries the user store for every contact unless a caller clears
	 * this flag.
	 */
	public boolean isQliqUsers = true;
	/**
	 * Ordered key/value rows; Pair is Serializable so the list can travel with the contact.
	 */
	public ArrayList<Pair> patientData;
	public boolean selected;
	public QliqContactType contactType;
	public QliqContactStatus contactStatus;

	public static class Pair implements Serializable {

		public final String key;
		public final String value;

		public Pair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	@Override
	public String toString() {
		// Example: lastName "Smith", blank firstName and email "a@b" give "Smith, a@b". A null or
		// empty last name leaves the builder empty, so no comma is added.
		StringBuilder builder = new StringBuilder();
		if (lastName != null) {
			builder.append(lastName);
		}
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(getFirstName());
		// append the user's credentials as a suffix when known
		if (isQliqUsers) {
			QliqUser user = QliqUserDAO.getUserWithContactId(contactId);
			if (user != null && !TextUtils.isEmpty(user.credentials)) {
				builder.append(" ");
				builder.append(user.credentials);
			}
		}
		return builder.toString();
	}

	/**
	 * Only firstName is trimmed; the email or mobile fallback is returned as stored. The result is
	 * never null, and it is "" when all three are empty.
	 */
	public String getFirstName() {
		String value = firstName;
		if (value != null) {
			value = value.trim();
		}

		// Fall back to email or mobile when there is no first name
		if (TextUtils.isEmpty(value)) {
			if (!TextUtils.isEmpty(email)) {
				value = email;
			} else if (!TextUtils.isEmpty(mobile)) {
				value = mobile;
			} else {
				value = "";
			}
		}
		return value;
	}

	@Override
	public int compareTo(Contact another) {
		int result = nullSafeStringComparator(lastName, another.lastName);
		if (result != 0) {
			return result;
		}
		return nullSafeStringComparator(firstName, another.firstName);
	}

	/**
	 * Non-null strings sort before null ones: ("a", null) returns -1, (null, "a") returns 1, and
	 * two nulls return 0.
	 */
	public static int nullSafeStringComparator(final String one, final String two) {
		if (one == null ^ two == null) {
			return one == null ? 1 : -1;
		}

		if (one == null && two == null) {
			return 0;
		}

		return one.compareToIgnoreCase(two);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || !(o instanceof Contact)) {
			return false;
		}

		Contact that = (Contact) o;
		if (contactId == that.contactId) {
			return true;
		}
		if (email != null && email.equals(that.email)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Contacts equal by contactId may differ in email and vice versa, so only a constant is
		// consistent with equals.
		return 0;
	}

	/**
	 * Gives the same text as toString without the credentials suffix or a database lookup; the
	 * "last, " prefix is inserted only when lastName is non-empty.
	 */
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFirstName());
		if (!TextUtils.isEmpty(lastName)) {
			sb.insert(0, lastName + ", ");
		}
		return sb.toString();
	}
}
