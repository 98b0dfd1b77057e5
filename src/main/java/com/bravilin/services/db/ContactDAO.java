/*
 * Stores and reads contacts and favorite contacts in the local SQLite tables named by the
 * constants below. Favorites are a link table keyed by contact_id and contact_type, and each
 * favorite write or delete sends a local broadcast so listeners can refresh. Contacts are matched
 * by email when saved and fetched by id, email or digits-only mobile number, each fetch returning
 * the first matching row. Favorites are listed by joining the link table with the qliq_user table
 * and then, optionally, with the contact table.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.utils.Log;

import java.util.Map;

public class ContactDAO {

	private static final String TAG = "ContactDAO";
	
	public static final String DB_TABLE_CONTACTS = "contact";
	public static final String DB_TABLE_FAVORITE_CONTACTS = "favorite_contacts";

	/**
	 * Sorts case-insensitively by first name, then last name, email and mobile; the query it is
	 * appended to must select columns with these qu_ names.
	 */
	public static final String QUERY_ORDER_BY_MAIN = " order by qu_first_name collate nocase, qu_last_name collate nocase, "
			+ " qu_email collate nocase, qu_mobile collate nocase ";
	
	public static final String USER_MODIFIED_FAVORITE_BROADCAST = "USER_MODIFIED_FAVORITE_BROADCAST";
	
	
	/**
	 * Contact table named columns 
	 */
	public static final String[] allContactColumns = { "contact_id", "email", "first_name", "middle_name", "last_name", "address", "city", "state", "zip", "mobile", "phone", "fax", "status" };

	// **********************************************************************
	// Physical writes to underlying storage.
	// **********************************************************************
	
	
	/*
	 * Favorites.
	 */

	/**
	 * Favorite contact provided. Save the contact.
	 * 
	 * @param c A contact to save
	 * @return true if a new favorite row was created
	 */
	public static boolean saveFavoriteContact(Contact c)
	{
		// The update path leaves id at 0, so the result is true only when an insert returned a row
		// id above zero.
		long id = 0; // only set if created
		if (!ContactDAO.isFavoriteContact(c)) {
			id = ContactDAO.createFavoriteContact(c);
		} else {
			ContactDAO.updateFavoriteContact(c);
		}
		// Sent after both the create and the update path, so listeners hear of every save.
		QliqApplication.sendLocalBroadcast(new Intent(USER_MODIFIED_FAVORITE_BROADCAST));
		return (id > 0);			
	}
	
	/**
	 * Gen truth about favorite
	 * 
	 * @param c	A contact
	 * @return	true if this contact is listed as a favorite
	 */
	public static boolean isFavoriteContact(Contact c){
		// Matching is by contact_id only; contact_type is not part of the check.
		return DbUtil.exists("SELECT * FROM " + DB_TABLE_FAVORITE_CONTACTS + " WHERE contact_id = ?", String.valueOf(c.contactId));
	}

	public static long createFavoriteContact(Contact c) {
		ContentValues args = favoriteContactToArgs(c);
		return DbUtil.getWritableDatabase().insert(DB_TABLE_FAVORITE_CONTACTS, null, args);
	}

	public static boolean updateFavoriteContact(Contact c) {
		ContentValues arg = favoriteContactToArgs(c);
		// Since the new values carry the same contact_id used in the where clause, only
		// contact_type can actually change.
		int affected = DbUtil.getWritableDatabase().update(DB_TABLE_FAVORITE_CONTACTS, arg, "contact_id = ?", new String[]{String.valueOf(c.contactId)});
		return (affected > 0);
	}

	public static boolean removeFavoriteContactById(long contactId)
	{
		try {
			// The result is true whenever no exception is thrown, even if no row matched; the
			// broadcast is sent only in that case.
			DbUtil.getWritableDatabase().delete(DB_TABLE_FAVORITE_CONTACTS, "contact_id = ?", new String[] { String.valueOf(contactId) });
			QliqApplication.sendLocalBroadcast(new Intent(USER_MODIFIED_FAVORITE_BROADCAST));
			return true;
		} catch (RuntimeException e){
			Log.e(TAG, "DELETE FAILED: " + e.getMessage());
			return false;
		}
	}
	
	
	// *******************************************************************************************************
	// Various read queries.
	// *******************************************************************************************************
	
	/*
	 * Favorites
	 */
	
/**
   * Get the Favorites list.
   * 
   * @param constraint An optional search constraint
   * @return A cursor as the list of favorites. Null is returned if the query fails.
   */
  public static Cursor getFavoriteContacts(CharSequence constraint) {
	  String select;
	  // Stays null when there is no constraint, so rawQuery gets no arguments for a statement that
	  // has no placeholders.
	  String[] selectionArgs = null;
	  Cursor cursor = null;
      try {
          select = "";
          // A null or empty constraint lists every favorite; otherwise both name orders are
          // matched.
          if (!(constraint == null || constraint.length() == 0)) {
              // In SQLite || binds tighter than LIKE, so each test is a prefix match: the
              // constraint "Jo" matches "John Smith" through the first test and "Jones Ann"
              // through the second.
              select = 
              "where ( ((qliq_user.first_name || ' ' || qliq_user.last_name) like ? || '%') " +
              	   "or       ((qliq_user.last_name || ' ' || qliq_user.first_name) like ? || '%')) ";
              selectionArgs = new String[] { constraint.toString(), constraint.toString() };
          }
          int contactTypeQliqUser = Contact.QliqContactType.QliqContactTypeQliqUser.toValue();
 	      // The variable is reused, so the where clause built above is spliced in after the joins.
 	      // The inner join drops favorites whose qliq_user row is deleted or whose contact_type
 	      // differs, and the left join still keeps users without a contact row.
 	      select = "select " + ContactGroupDAO.getFieldsForQliqUser(contactTypeQliqUser) +
 	      " from " + DB_TABLE_FAVORITE_CONTACTS + 
 	      " join qliq_user on  " +
 	      "(" + DB_TABLE_FAVORITE_CONTACTS + ".contact_id = qliq_user.contact_id and " +
 	      		"qliq_user.status != 'deleted' and  " + DB_TABLE_FAVORITE_CONTACTS + ".contact_type = " + Integer.toString(contactTypeQliqUser) + ")  " +
 	      "left join " + ContactDAO.DB_TABLE_CONTACTS + " on " + 
 	      "(qliq_user.contact_id = " + ContactDAO.DB_TABLE_CONTACTS + ".contact_id) " +
 	      select + 
 	      " order by qliq_user.last_name collate nocase, qliq_user.first_name collate nocase ";
 	       
 	      // The caller owns the returned cursor and must close it; it is null when the query
 	      // threw.
 	      cursor = DbUtil.getReadableDatabase().rawQuery(select, selectionArgs);
      } catch (RuntimeException ex) {
          ex.printStackTrace();
      }
      return cursor;
  }

  /**
   * Get a valued contact to save to favorites.
   * 
   * @param c	Valued contact e.g. correct id
   * @return	Arguments ready for saving to the DB.
   */
  private static ContentValues favoriteContactToArgs(Contact c) {
      ContentValues args = new ContentValues();
      args.put("contact_type", Integer.valueOf(c.contactType.toValue()));
      args.put("contact_id", Long.valueOf(c.contactId));
      return args;
  }
  
  //
  // Basic contact read and write
  //
  
  /**
   * Update the contact found by email, or create it with an "insert or replace"
   * when no contact has that email.
   * 
   * @param c Contact
   * @return True if the statement ran without an exception.
   */
  public static boolean saveContactEx(Contact c)
  {
	boolean res = false;
    try {
      ContentValues args = ContactDAO.contactToArgs(c);
      // contact_id is written into the SQL as a subquery; its placeholder is bound to the email
      args.put("contact_id", "(select contact_id from " 
          + ContactDAO.DB_TABLE_CONTACTS + " where email = ?)");
      String[] fieldsPlaceholders = new String[args.size()];
      int i = 0;
      String sFields = "";
      String sSetters = "";
      // Fields, value expressions and bound values are built in the same iteration, so they stay
      // aligned whatever order valueSet yields.
      for(Map.Entry<String, Object> entry : args.valueSet()) {
    	  sFields += TextUtils.isEmpty(sFields) ? "" : ", ";
    	  sFields += entry.getKey();
    	  if(entry.getKey().equals("contact_id")) {
    		  sSetters += TextUtils.isEmpty(sSetters) ? "" : ", ";
    		  sSetters += entry.getValue();
    		  fieldsPlaceholders[i] = c.email;
    	  } else {
    		  sSetters += TextUtils.isEmpty(sSetters) ? "" : ", ";
    		  sSetters += "?";
    		  fieldsPlaceholders[i] = entry.getValue().toString();
    	  }
    	  ++i;
      }
      
      // Built before the update but run only when no row has this email.
      String query = "insert or replace into " + ContactDAO.DB_TABLE_CONTACTS 
    		  + " (" + sFields 
    		  + ")  values (" + sSetters + ")";
      
      // An existing row is updated by email first; contact_id is left out of these values, so the
      // key of that row is kept.
      int affected = DbUtil.getWritableDatabase().update(ContactDAO.DB_TABLE_CONTACTS,
          ContactDAO.contactToArgs(c), "email = ?", new String[] { c.email });
      if (affected == 0) {
        DbUtil.getWritableDatabase().execSQL(query, fieldsPlaceholders);
      }
      res = true;
    }
    catch (RuntimeException ex)
    {
    	Log.e(TAG, "saveContactEx error: " + ex.getMessage());
    }
    return(res);
  }
  
  /**
   * Save a contact.
   * @param c Contact
   * @return A contact_id
   */
  public static long saveContact(Contact c)
  {
      long id = 0;
      // Rows are matched by email, so two contacts with the same email share one row.
      if(!isContact(c)) {
          id = createContact(c);
      } else {
    	  // look up the contact, and update the pkey
    	  Contact existingContact = ContactDAO.getContactByEmail(c.email);
    	  id = existingContact.contactId;
    	  c.contactId = id;
          updateContact(c);
      }
      // This is the new row id on insert and the existing key on update.
      return id;
  }
  
 
  
  /**
   * Get truth about this contact
   * 
   * @param c	Contact as valued promise
   * @return true if in contact table.
   */
  public static boolean isContact(Contact c){
	  return DbUtil.exists("SELECT * FROM " + DB_TABLE_CONTACTS + " WHERE email = ?", c.email);
  }

  /**
   * Create a contact.
   */
  public static long createContact(Contact c) {
      ContentValues args = ContactDAO.contactToArgs(c);
      // Inserts all fields from contactToArgs; the table assigns contact_id.
      return DbUtil.getWritableDatabase().insert(DB_TABLE_CONTACTS, null, args);
  }

  public static boolean updateContact(Contact c) {
      ContentValues arg = ContactDAO.contactToArgs(c);
      int affected = DbUtil.getWritableDatabase().update(DB_TABLE_CONTACTS, arg, "contact_id = ?", new String[]{String.valueOf(c.contactId)});
      return (affected > 0);
  }
  
  public static boolean deleteContact(long contactId) {
	  int affectedRows = DbUtil.getWritableDatabase()
			  .delete(DB_TABLE_CONTACTS, "contact_id = ?", new String[] { String
			  .valueOf(contactId) });
      // False when no row had that id.
      return (affectedRows > 0);
  }
  
  public static Contact getContactById(long id) {
	  Cursor cursor = null;
	  Contact c = null;
	  try {
		  // Only the first matching row is read; the result is null when none matches or the query
		  // throws, and the cursor is closed in either case.
		  cursor = DbUtil.getWritableDatabase().query(DB_TABLE_CONTACTS,
				  allContactColumns, "contact_id=?", new String[]{String.valueOf(id)}, null, null, null);
		  if (cursor != null && cursor.moveToFirst())
			  c = cursorToContact(cursor);
	  }
	  catch(RuntimeException ex)
	  {
		  Log.e(TAG, ex.getMessage());
	  }
	  finally {
		  if (cursor != null) {
			  cursor.close();
		  }
	  }
	  return c;
  }
  
  public static Contact getContactByEmail(String email) {
	  Cursor cursor = null;
	  Contact c = null;
	  try {
		  cursor = DbUtil.getWritableDatabase().query(DB_TABLE_CONTACTS,
				  allContactColumns, "email=?", new String[] {email}, null, null, null);
		  if (cursor != null && cursor.moveToFirst())
			  c = cursorToContact(cursor);
	  }
	  catch(RuntimeException ex)
	  {
		  Log.e(TAG, ex.getMessage());
	  }
	  finally {
		  if (cursor != null) {
			  cursor.close();
		  }
	  }
	  return c;
  }
  
  public static Contact getContactByMobile(String mobileNumber) {
	  // The caller must pass a non-null number. Non-digits are removed, so "(555) 123-4567"
	  // becomes "5551234567", and a number with no digits returns null without querying.
	  mobileNumber = mobileNumber.replaceAll("\\D+","");
	  if(TextUtils.isEmpty(mobileNumber)) {
		  return null;
	  }
	  
	  Cursor cursor = null;
	  Contact c = null;
	  try {
		  // Matches only a mobile column stored exactly as that digit string.
		  cursor = DbUtil.getWritableDatabase().query(DB_TABLE_CONTACTS,
				  allContactColumns, "mobile=?", new String[] {mobileNumber}, null, null, null);
		  if (cursor != null && cursor.moveToFirst())
			  c = cursorToContact(cursor);
	  }
	  catch(RuntimeException ex)
	  {
		  Log.e(TAG, ex.getMessage());
	  }
	  finally {
		  if (cursor != null) {
			  cursor.close();
		  }
	  }
	  return c;
  }
  
  public static boolean isConnectedToMe(Contact u) {
	  // Connected means a qliq_user row exists for this contact id.
	  if(QliqUserDAO.getUserWithContactId(u.contactId) == null) {
		  return false;
	  }
	  return true;
  }
  
  /**
   * The cursor must be on a row. A joined contact_id1 column decides first, then a qu_contact_id1
   * column; a non-null value in either means connected, and only when neither column exists does
   * it fall back to a database lookup with u.
   */
  public static boolean isConnectedToMe2(Cursor cursor, Contact u) {
	  if(cursor.getColumnIndex("contact_id1") != -1) {
		  if(cursor.getString(cursor.getColumnIndex("contact_id1")) != null) {
			  return true;
		  }
		  return false;
		  
	  } else if(cursor.getColumnIndex("qu_contact_id1") == -1) {
		  return isConnectedToMe(u);

	  } else if(cursor.getString(cursor.getColumnIndex("qu_contact_id1")) != null) {
		  return true;
		  
	  } else {
		  return false;
	  }
  }

	
	/**
	 * Contact table values for the given contact.
	 */
	public static ContentValues contactToArgs(Contact c) {
	    // contact_id is not included, so callers decide how the key is set: insert lets the table
	    // assign it, and update names it in the where clause.
	    ContentValues arg = new ContentValues();
	    arg.put("email", c.email);
	    arg.put("first_name", c.firstName);
	    arg.put("middle_name", c.middleName);
	    arg.put("last_name", c.lastName);
	    arg.put("address", c.address);
	    arg.put("city", c.city);
	    arg.put("state", c.state);
	    arg.put("zip", c.zip);
	    arg.put("mobile", c.mobile);
	    arg.put("phone", c.phone);
	    arg.put("fax", c.fax);
	    return arg;
	}
	
	/**
	 * Get the valued contact based on a cursor known to have a valid contact.
	 * @param cursor	A valid contact cursor already anchored on the row of interest
	 * @return			Contact valued
	 */
	private static Contact cursorToContact(Cursor cursor) {
	    // Every column is looked up with getColumnIndexOrThrow, so the cursor must contain all of
	    // them, as the allContactColumns projection does.
	    Contact c = new Contact();
	    c.contactId = cursor.getInt(cursor.getColumnIndexOrThrow("contact_id"));
	    c.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
	    c.firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
	    c.middleName = cursor.getString(cursor.getColumnIndexOrThrow("middle_name"));
	    c.lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
	    c.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
	    c.city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
	    c.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
	    c.zip = cursor.getString(cursor.getColumnIndexOrThrow("zip"));
	    c.mobile = cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
	    c.phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
	    c.fax = cursor.getString(cursor.getColumnIndexOrThrow("fax"));
	    // For first name "John" and last name "Smith" this gives "Smith, John", and the next line
	    // gives "John Smith"; a null part is printed as "null".
	    c.nameDescription = c.nameDescription = (c.lastName + ", " + c.firstName);
	    c.simpleName = c.firstName + " " + c.lastName;
	    return c;
	}




}
