/*
 * Keeps named contact lists in one SQLite table and the contact-to-list links in a second table,
 * all through static methods that get their database handles from DbUtil. Most public methods
 * identify a list by its name. They first read that name's row to get its numeric id, then insert
 * or delete link rows keyed by contact_id and list_id. Read methods turn list rows into
 * ContactGroup objects through cursorToLocalList. Every cursor is closed in a finally block, and a
 * SQLiteException is printed and turned into a fallback return value instead of being thrown.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LocalListDAO {
    /**
     * Rows here hold a list's id and name, the two columns every query below selects.
     */
    public static final String DB_TABLE_LOCAL_LISTS = "local_list";
    /**
     * Each row links one contact_id to one list_id from the list table.
     */
    public static final String DB_TABLE_CONTACT_LISTS = "contact_local_list";
    private static final String TAG = "LocalListDAO";

    /**
     * Only the name is written, and the result is SQLiteDatabase.insert's new row id, or -1 if the
     * insert fails.
     */
    public static long createLocalList(ContactGroup localList) {
        ContentValues cv = localListToArgs(localList);
        return DbUtil.getWritableDatabase().insert(DB_TABLE_LOCAL_LISTS, null, cv);
    }
    
    /**
     * The argument is bound against the id column, and the result is whatever DbUtil.update
     * reports.
     */
    public static boolean delete(String list) {
        String sql = "DELETE FROM " + DB_TABLE_LOCAL_LISTS + " WHERE id = ?";
        return DbUtil.update(sql, String.valueOf(list));
    }

    /**
     * Returns the new link's row id when a link is inserted, 1 when the link already exists, and
     * -1 when no list has this name or SQLite throws.
     */
    public static long addContactToList(long contactId, ContactGroup list) {
        String name = list.name;
        Cursor c = null;
        try {
            // The "1" limit means that if several lists share this name, only the first row SQLite
            // returns is used.
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				"name=?", new String[] {name},  
				null, null, null, "1");	
				
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					int idCol = c.getColumnIndexOrThrow("id");
					int listId = c.getInt(idCol);
					// The first cursor is closed here because c is reassigned next, and the
					// finally block can only close the second one.
					c.close();
					//check if we already set up this list for this contact
					c = DbUtil.getReadableDatabase().query(DB_TABLE_CONTACT_LISTS, 
						new String[] {"contact_id", "list_id"},
						"contact_id=? and list_id = ?", new String[] {Long.toString(contactId), Integer.toString(listId)},  
						null, null, null, "1");	
					//if no, add it
					if (c == null || !c.moveToFirst()) {
						// The listId int widens to long, so this resolves to the private insert
						// overload, not a recursive call.
						return addContactToList(contactId, listId);	
					}
					return 1;//already had a list			
				}
			}
			return -1;//no list found by this name
		} catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    private static long addContactToList(long contact, long list) {
    	ContentValues cv = new ContentValues();
    	cv.put("contact_id", contact);
    	cv.put("list_id", list);
		return DbUtil.getWritableDatabase().insert(DB_TABLE_CONTACT_LISTS, null, cv);
    }
    
    public static long removeContactFromList(long contactId, ContactGroup list) {
    	 String name = list.name;
        Cursor c = null;
        try {
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				"name=?", new String[] {name},  
				null, null, null, "1");	
				
			if (c != null) {
				c.moveToFirst();
				// When the name matches nothing, -1 is returned and no delete is attempted.
				if (!c.isAfterLast()) {
					int idCol = c.getColumnIndexOrThrow("id");
					int listId = c.getInt(idCol);
					// Returns the count of deleted link rows, so 0 means the contact was not in
					// that list.
					return removeContactFromList(contactId, listId);
				}
			}
			return -1;
		} catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    private static long removeContactFromList(long contactId, long listId) {
        // Every row matching the pair is deleted, so duplicate links for one contact and list go
        // together.
        return DbUtil.getWritableDatabase().delete(DB_TABLE_CONTACT_LISTS, "contact_id=? AND list_id=?", new String[] {""+contactId, ""+listId});
    }

    public static long removeContactFromAllLists(long contactId) {
    	// Returns how many memberships were removed, which is 0 for a contact in no list.
    	return DbUtil.getWritableDatabase().delete(DB_TABLE_CONTACT_LISTS, "contact_id = ?", new String[] { "" +  contactId });
    }
    
    public static List<ContactGroup> getLocalListsForContact(long contactId) {
    	List<ContactGroup> list = new ArrayList<ContactGroup>();
    	Cursor c = null;
    	try {
    		// Selecting b.* gives cursorToLocalList the name column it reads, and results come
    		// back sorted by list name.
    		c = DbUtil.getReadableDatabase().rawQuery("select b.* from " + 
				DB_TABLE_CONTACT_LISTS + " a join " + DB_TABLE_LOCAL_LISTS + 
				" b on (a.list_id = b.id) where (a.contact_id = ?) order by b.name", 
				new String[]{""+contactId});
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					ContactGroup cl = cursorToLocalList(c);
					if (cl != null) {
						list.add(cl);
					}
					c.moveToNext();	
				}
			}
    	} catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
    
    /**
     * Maps only the first row with this id, and returns null when none exists or SQLite throws.
     */
    private static ContactGroup getLocalListById(int id) {
       Cursor c = null;
        try {
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				"id=?", new String[] {""+id},  
				null, null, null);	
				
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					return cursorToLocalList(c);
				}
			}
			return null;
		} catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Unlike addContactToList this query has no limit, but only the first row is mapped.
     */
    public static ContactGroup getLocalListByName(String name) {
    	Cursor c = null;
        try {
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				"name=?", new String[] {name},  
				null, null, null);	
				
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					return cursorToLocalList(c);
				}
			}
			return null;
		} catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
   	/**
   	 * Returns an empty list when the table has no rows, but null when SQLite throws, so callers
   	 * see two different empty cases.
   	 */
   	public static List<ContactGroup> getLocalLists() {
        Cursor c = null;
		List<ContactGroup> lists = new ArrayList<ContactGroup>();
        try {
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				null, null,  
				null, null, null);	
				
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					lists.add(cursorToLocalList(c));
					c.moveToNext();
				}
			}
			return lists;
		} catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
	}
	
	/**
	 * With no ORDER BY, the row counted as first is whichever one SQLite returns first.
	 */
	public static ContactGroup getFirstLocalList() {
		 Cursor c = null;
        try {
            c = DbUtil.getReadableDatabase().query(DB_TABLE_LOCAL_LISTS, 
				new String[] {"id", "name"},
				null, null,  
				null, null, null, "1");	
				
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					return cursorToLocalList(c);
				}
			}
			return null;
		} catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
	}
	
    public static List<Contact> getContactsOfList(ContactGroup list, List<Contact> contacts) {
		List<Contact> lists = new ArrayList<Contact>();
		String name = list.name;
		// The WHERE test on local_list.name drops link rows that have no matching list, because
		// their joined name is null.
		String sql = "SELECT * FROM " + DB_TABLE_CONTACT_LISTS + " LEFT JOIN " + DB_TABLE_LOCAL_LISTS + " ON " + DB_TABLE_CONTACT_LISTS + ".list_id = " + DB_TABLE_LOCAL_LISTS + ".id WHERE " + DB_TABLE_LOCAL_LISTS + ".name = ?"; 
		Cursor c = null;
		try {
			c = DbUtil.getReadableDatabase().rawQuery(sql, new String[] {name});	
				
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int idCol = c.getColumnIndexOrThrow("contact_id");
					int contactId = c.getInt(idCol);
					// Contact ids are looked up in the caller's list, so links to contacts missing
					// from it are skipped and results follow cursor order.
					Contact contact = getContactById(contactId, contacts);
					if (contact != null) {
						lists.add(contact);
					}
					c.moveToNext();
				}
			}
			return lists;
		} catch (SQLiteException e) {
            e.printStackTrace();
            // On error, any contacts collected before the exception are still returned.
            return lists;
        } finally {
            if (c != null) {
                c.close();
            }
        }	
	}
	
	/**
	 * Linear scan that returns the first match. For ids 4, 7, 7 and a search for 7, the second
	 * element is returned, and a search for 9 returns null.
	 */
	private static Contact getContactById(long id, List<Contact> contacts){
		Contact res = null;
		for ( Contact c : contacts ){
			if ( c.contactId == id ){
				res = c;
				break;
			}
		}
		return res;
	}
    
	/**
	 * Only the name is copied from the row, the id is not set on the group, and the type is always
	 * LocalList.
	 */
	private static ContactGroup cursorToLocalList(Cursor c) {
		ContactGroup list = new ContactGroup(); 
		list.type = ContactGroup.ContactGroupType.LocalList;
		int idCol = c.getColumnIndexOrThrow("name");
		list.name = c.getString(idCol);
		return list;
	}
    
    /**
     * Only the name is put, so an insert built from these values sets no other column.
     */
    private static ContentValues localListToArgs(ContactGroup list) {
        ContentValues vals = new ContentValues();
        vals.put("name", list.name);
        return vals;
    }
}
