package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.services.db.LocalListDAO;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's personal lists, each ticked when the contact is in it; ticking or unticking a row
 * adds the contact to that list or takes it out at once.
 */
public class LocalListsAdapter extends ArrayAdapter<ContactGroup> {

    private final long mContactId;
    // Lists are matched by name, as LocalListDAO finds them.
    private final Set<String> mMemberOf = new HashSet<>();

    public LocalListsAdapter(Context context, long contactId) {
        super(context, 0);
        mContactId = contactId;
        for (ContactGroup list : LocalListDAO.getLocalListsForContact(contactId)) {
            mMemberOf.add(list.name);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.local_list_row, parent, false);
        final ContactGroup list = getItem(position);
        ((TextView) view.findViewById(R.id.local_list_name)).setText(list.name);
        CheckBox check = view.findViewById(R.id.local_list_check);
        // The old listener goes first, so setting a recycled row's state saves nothing.
        check.setOnCheckedChangeListener(null);
        check.setChecked(mMemberOf.contains(list.name));
        check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                LocalListDAO.addContactToList(mContactId, list);
                mMemberOf.add(list.name);
            } else {
                LocalListDAO.removeContactFromList(mContactId, list);
                mMemberOf.remove(list.name);
            }
        });
        view.setOnClickListener(v -> check.toggle());
        return view;
    }
}
