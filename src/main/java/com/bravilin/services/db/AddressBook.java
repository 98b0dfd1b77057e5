package com.bravilin.services.db;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.bravilin.models.qliqconnect.Contact;

import java.util.List;

/**
 * The phone contacts last read into the address_book table. The list is dropped whenever the
 * phone's contacts change, so the next read loads them again.
 */
public class AddressBook {
    private static AddressBook instance;

    private List<Contact> mListContact;

    public static synchronized AddressBook getInstanse(Context context) {
        if (instance == null) {
            instance = new AddressBook();
            context.getApplicationContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(new Handler(Looper.getMainLooper())) {
                        @Override
                        public void onChange(boolean selfChange) {
                            instance.setListContact(null);
                        }
                    });
        }
        return instance;
    }

    /**
     * Null until read, and again after a change of the phone's contacts.
     */
    public synchronized List<Contact> getListContact() {
        return mListContact;
    }

    public synchronized void setListContact(List<Contact> listContact) {
        mListContact = listContact;
    }
}
