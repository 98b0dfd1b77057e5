/*
 * Binds a cursor of chosen recipients into participant rows, each showing a group or a contact
 * and, when more than one row exists, a remove button. Each bind turns the current row into an
 * IRecipient through QliqUserDAO.cursorToMatrixIRecipient and then styles the row for a group or a
 * contact. A remove click hands that object to the ActionListener set through setListener; the
 * adapter itself changes nothing.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.StatusUtils;

public class ContactsPreviewSelectListAdapter extends CursorAdapter {

    /**
     * Receives the recipient whose remove button was tapped.
     */
    public interface ActionListener {
        void removeRecipient(IRecipient recipient);
    }

    /**
     * Holds the row's child views in the row's tag so lookups run once per inflated row.
     */
    private static class ViewHolder {
        public TextView contactName;
        public TextView contactGroup;
        public TextView contactStatus;
        public ImageView status;
        public RoundedImageView avatar;
        public TextView contactSpeciality;
        public ImageView arrow;
        public TextView btRemove;
    }

    /**
     * May be null; remove clicks then do nothing.
     */
    private ActionListener mListener;

    /**
     * Flags 0 means no automatic requery and no content observer; the caller refreshes the cursor.
     */
    public ContactsPreviewSelectListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.participant_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.contactName = view.findViewById(R.id.contact_name);

            viewHolder.contactGroup = view.findViewById(R.id.contact_group);
            viewHolder.contactStatus = view.findViewById(R.id.contact_status);
            viewHolder.contactSpeciality = view.findViewById(R.id.contact_speciality);

            viewHolder.avatar = view.findViewById(R.id.icon_avatar);
            viewHolder.status = view.findViewById(R.id.icon_status);
            viewHolder.arrow = view.findViewById(R.id.icon_arrow);
            viewHolder.btRemove = view.findViewById(R.id.remove);

            view.setTag(viewHolder);
        }

        // Built on each bind; the click listeners below capture this object instead of reading the
        // cursor later, so they still refer to this row after the cursor moves.
        final IRecipient item = QliqUserDAO.cursorToMatrixIRecipient(cursor);

        // Remove shows only when the cursor holds more than one row, so 2 rows show it and a
        // single row hides it.
        viewHolder.btRemove.setVisibility(getCursor().getCount() > 1 ? View.VISIBLE : View.GONE);
        viewHolder.btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.removeRecipient(item);
                }
            }
        });

        // Group rows show the name in blue with a group avatar, drop the avatar click and keep the
        // status icon invisible.
        if (item != null && item instanceof QliqGroup) {
            viewHolder.contactName.setText(((QliqGroup) item).name);
            viewHolder.contactName.setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
            viewHolder.contactGroup.setVisibility(View.GONE);

            viewHolder.contactStatus.setVisibility(View.GONE);
            viewHolder.contactSpeciality.setVisibility(View.GONE);

            viewHolder.avatar.setVisibility(View.VISIBLE);
            AvatarLetterUtils.setQliqGroupAvatar(viewHolder.avatar, (QliqGroup) item);
            viewHolder.avatar.setOnClickListener(null);
            viewHolder.status.setVisibility(View.INVISIBLE);
        } else if (item != null && item instanceof Contact) {
            final Contact contact = (Contact) item;

            // Only an object flagged isQliqUsers that is also a QliqUser gets a profession and
            // user status; for others null goes to StatusUtils.
            final QliqUser qliqUser = contact.isQliqUsers && item instanceof QliqUser ? ((QliqUser) item) : null;
            String name = contact.getDisplayName();
            viewHolder.contactName.setText(name);
            viewHolder.contactStatus.setVisibility(View.VISIBLE);
            viewHolder.contactGroup.setVisibility(View.GONE);
            viewHolder.contactSpeciality.setVisibility(View.VISIBLE);

            String subtitle = "";
            if (qliqUser != null && !TextUtils.isEmpty(qliqUser.profession)) {
                subtitle = qliqUser.profession;
            }

            viewHolder.contactSpeciality.setText(subtitle);

            // Tapping the avatar opens the contact details screen for this contact.
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mContext.startActivity(ContactDetailsActivity.createStartActivityIntent(mContext, contact, mContext.getResources().getString(R.string.tab_contacts)));
                }
            });

            // Same avatar rules as the contacts list: AvatarLetterUtils for users, a device photo
            // for address-book or local contacts with contactId at or above 45000, the default
            // image otherwise.
            if (contact.contactType.equals(Contact.QliqContactType.QliqContactTypeQliqUser)) {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                AvatarLetterUtils.setQliqUserAvatar(viewHolder.avatar, contact.avatarUrl, name);

            } else if (contact.contactType.equals(Contact.QliqContactType.QliqContactTypeAddressBookContact)
                    || contact.contactType.equals(Contact.QliqContactType.QliqContactTypeLocalContact)) {
                if (!contact.isQliqUsers && contact.contactId >= 45000) {
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                    viewHolder.avatar.setImageResource(R.drawable.contact_default_avatar);
                    // contactId 45007 loads device photo 7; the default image set above stays if
                    // no photo loads.
                    long deviceContactId = contact.contactId - 45000;
                    Bitmap contactPhoto = MediaUtils.loadContactPhoto(mContext, deviceContactId);
                    if (contactPhoto != null) {
                        viewHolder.avatar.setImageBitmap(contactPhoto);
                    }
                } else {
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                    AvatarLetterUtils.setQliqUserAvatar(viewHolder.avatar, contact.avatarUrl, name);
                }
            } else {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.avatar.setImageResource(R.drawable.contact_default_avatar);
            }
            StatusUtils.setActionForColorContactName(viewHolder.contactName, qliqUser, mContext);
            StatusUtils.setActionForStatusText(viewHolder.contactStatus, qliqUser, mContext);
            StatusUtils.setActionForStatusImage(viewHolder.status, qliqUser);
            viewHolder.contactStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier listener; rows already bound use the new one, because their click
     * handlers read the field at click time.
     */
    public void setListener(ActionListener listener) {
        this.mListener = listener;
    }
}
