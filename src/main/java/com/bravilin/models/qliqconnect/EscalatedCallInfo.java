/*
 * Holds call-escalation settings: a caller-ID name and number, an escalation number, and flags for
 * weekends, weeknights and weekdays. The settings round-trip through a JSONObject and are stored
 * as one JSON string in a private SharedPreferences file named after the class. load therefore
 * returns a blank instance when nothing is stored or parsing fails. The class also writes a
 * caller-ID entry into the device address book. addPhoneContact first deletes any contact found by
 * a fixed email, then inserts a new raw contact with name, number, email, company, website and
 * note in one batch.
 */
package com.bravilin.models.qliqconnect;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bravilin.R;
import com.bravilin.utils.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EscalatedCallInfo {

	/**
	 * These keys are shared by toJson and fromJson and name the stored preference, so renaming one
	 * makes previously saved settings unreadable.
	 */
	private static String KEY_JSON = "json";
	private static String KEY_CALLERID_NUMBER = "callerid_number";
	private static String KEY_CALLERID_NAME = "callerid_name";
	private static String KEY_ESCALATION_NUMBER = "escalation_number";
	private static String KEY_ESCALATE_WEEKENDS = "escalate_weekends";
	private static String KEY_ESCALATE_WEEKNIGHTS = "escalate_weeknights";
	private static String KEY_ESCALATE_WEEKDAYS = "escalate_weekdays";
	private static final String TAG = EscalatedCallInfo.class.getSimpleName();
		
	/**
	 * The caller-ID fields have no setters and are filled only by fromJson.
	 */
	private String callerIdNumber;
	private String callerIdName;
	private String escalationNumber;
	private boolean escalateWeekends;
	private boolean escalateWeeknights;
	private boolean escalateWeekdays;

	public String getCallerIdNumber() {
		return callerIdNumber;
	}
	
	public String getCallerIdName() {
		return callerIdName;
	}
	
	public String getEscalationNumber() {
		return escalationNumber;
	}
	
	public void setEscalationNumber(String escalationNumber) {
		this.escalationNumber = escalationNumber;
	}
	
	public boolean isEscalateWeekends() {
		return escalateWeekends;
	}
	
	public void setEscalateWeekends(boolean escalateWeekends) {
		this.escalateWeekends = escalateWeekends;
	}
	
	public boolean isEscalateWeeknights() {
		return escalateWeeknights;
	}
	
	public void setEscalateWeeknights(boolean escalateWeeknights) {
		this.escalateWeeknights = escalateWeeknights;
	}
	
	public boolean isEscalateWeekdays() {
		return escalateWeekdays;
	}
	
	public void setEscalateWeekdays(boolean escalateWeekdays) {
		this.escalateWeekdays = escalateWeekdays;
	}

	/**
	 * Empty caller-ID name or number is left out. The escalation number is always put, and
	 * org.json drops the key when the value is null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject(); 
		if (!TextUtils.isEmpty(callerIdName)) {
			json.put(KEY_CALLERID_NAME, callerIdName);
		}
		if (!TextUtils.isEmpty(callerIdNumber)) {
			json.put(KEY_CALLERID_NUMBER, callerIdNumber);
		}
		json.put(KEY_ESCALATION_NUMBER, escalationNumber);
		json.put(KEY_ESCALATE_WEEKENDS, escalateWeekends);
		json.put(KEY_ESCALATE_WEEKNIGHTS, escalateWeeknights);
		json.put(KEY_ESCALATE_WEEKDAYS, escalateWeekdays);
		return json;
	}
	
	/**
	 * optString returns "" for missing keys, so loaded strings are never null, and missing flags
	 * default to false. A null escalation number that was saved and then loaded comes back as "".
	 */
	public static EscalatedCallInfo fromJson(JSONObject json) {
		EscalatedCallInfo eci = new EscalatedCallInfo();
		eci.callerIdName = json.optString(KEY_CALLERID_NAME);
		eci.callerIdNumber = json.optString(KEY_CALLERID_NUMBER);
		eci.escalationNumber = json.optString(KEY_ESCALATION_NUMBER);
		eci.escalateWeekends = json.optBoolean(KEY_ESCALATE_WEEKENDS, false);
		eci.escalateWeeknights = json.optBoolean(KEY_ESCALATE_WEEKNIGHTS, false);
		eci.escalateWeekdays = json.optBoolean(KEY_ESCALATE_WEEKDAYS, false);
		return eci;
	}

	/**
	 * apply() writes in the background. On a JSON error nothing is written, and the previously
	 * stored value stays.
	 */
	public void save(Context context) {
		SharedPreferences pref = context.getSharedPreferences(EscalatedCallInfo.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		try {
			JSONObject json = toJson();
			edit.putString(KEY_JSON, json.toString());
			edit.apply();
		} catch (JSONException e) {
			Log.e(TAG, "Cannot save JSON", e);
		}
	}

	/**
	 * With no stored JSON, or JSON that fails to parse, the result is a fresh instance: strings
	 * null, flags false.
	 */
	public static EscalatedCallInfo load(Context context) {
		EscalatedCallInfo eci = new EscalatedCallInfo();
		SharedPreferences pref = context.getSharedPreferences(EscalatedCallInfo.class.getSimpleName(), Context.MODE_PRIVATE);
		String jsonStr = pref.getString(KEY_JSON, null);
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				eci = EscalatedCallInfo.fromJson(json);
			} catch (JSONException e) {
				Log.e(TAG, "Cannot parse JSON", e);
			}
		}
		return eci;
	}
	/**
	 * Finds the first email row matching the fixed address and deletes every raw contact belonging
	 * to that contact. Only the first match is handled, and any throwable is printed and
	 * swallowed.
	 */
	public static void deleteExistingPhoneContactId(Context context){
		String contactId = null;
		try {
		String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
				ContactsContract.CommonDataKinds.Email.DATA + " LIKE 'support@vendor.example'", null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// Index 0 is CONTACT_ID because it comes first in the projection.
				contactId = c.getString(0); //contactId
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				String note = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
			c.close();
		}

		if (!TextUtils.isEmpty(contactId)) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Selecting RawContacts by CONTACT_ID removes all raw contacts aggregated into that
			// contact, not just one.
			ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
					.withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId}).build());
			try {
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				Log.e(TAG, "Cannot delete existing phone contact", e);
			}
		}
	} catch (Throwable ex) {
           ex.printStackTrace();
    	    }
	}

	/**
	 * Deleting first means repeated calls replace the entry instead of duplicating it. Returns
	 * true only when the batch applies without throwing.
	 */
	public static boolean addPhoneContact(Context context, EscalatedCallInfo eci) {
		boolean success = false;
		String note = context.getString(R.string.ecalated_call_contact_note);
		deleteExistingPhoneContactId(context);
		// Operation 0 inserts a raw contact with null account type and name, so it stays local to
		// the device. Each later insert back-references index 0 to attach its data row to that raw
		// contact, so the insert must stay first.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		//raw contact id by using ContentProviderOperation
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// Name
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, eci.getCallerIdName())
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, eci.getCallerIdName())
				.build());

		//Number
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, eci.getCallerIdNumber())
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());

		//Email
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA, "support@vendor.example")
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
				.build());

		//Company
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "Vendor")
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.build());

		// WebPage
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.URL, "http://vendor.example")
				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
				.build());

		// Note.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
				.build());

		try {
			// All inserts are applied as one batch; if it throws, the stack trace is printed and
			// the method returns false.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			success = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

}
