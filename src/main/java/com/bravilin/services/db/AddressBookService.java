package com.bravilin.services.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.bravilin.models.qliqconnect.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's own contacts: for each contact its given and family name, first mobile,
 * first other phone and first e-mail.
 */
public class AddressBookService {

    private static final String[] PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3
    };

    public List<Contact> getAllEntries(ContentResolver resolver) {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION,
                ContactsContract.Data.MIMETYPE + " IN (?, ?, ?)",
                new String[]{
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Data.CONTACT_ID);
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                Contact contact = contacts.get(contactId);
                if (contact == null) {
                    contact = new Contact();
                    // Device contacts carry their id offset by 45000, which is how the lists and
                    // the details screen tell them from qliq users and find their photo.
                    contact.contactId = contactId + 45000;
                    contact.isQliqUsers = false;
                    contact.contactType = Contact.QliqContactType.QliqContactTypeAddressBookContact;
                    contacts.put(contactId, contact);
                }
                String mimeType = cursor.getString(1);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // StructuredName: DATA2 is the given name, DATA3 the family name.
                    contact.firstName = cursor.getString(3);
                    contact.lastName = cursor.getString(4);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Phone: DATA1 is the number, DATA2 its type.
                    boolean mobile = cursor.getInt(3) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                    if (mobile && TextUtils.isEmpty(contact.mobile)) {
                        contact.mobile = cursor.getString(2);
                    } else if (!mobile && TextUtils.isEmpty(contact.phone)) {
                        contact.phone = cursor.getString(2);
                    }
                } else if (TextUtils.isEmpty(contact.email)) {
                    contact.email = cursor.getString(2);
                }
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
