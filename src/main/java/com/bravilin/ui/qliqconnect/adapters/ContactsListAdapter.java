/*
 * Binds rows of a contacts cursor into list items that show a contact group, a person, or, in
 * on-call mode, a shift row or a header row. getItem turns the current cursor row into a QliqUser
 * or a group, choosing by which columns the cursor has, and bindView styles the row from that
 * object. In on-call mode, bindView also reads mQliqUsers at the same position, so that list has
 * to line up row for row with the cursor. getRecipients walks the whole cursor and then puts its
 * position back, because binding and getItem depend on where the cursor stands.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.OnCallGroup;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.ui.qliqconnect.NotesDetailActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.StatusUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ContactsListAdapter extends CursorAdapter {

    /**
     * On-call entries indexed by cursor position; bindView casts each entry it reads to QliqUser
     * and only reads while the position is below the list size.
     */
    public List<IRecipient> mQliqUsers;
    /**
     * Read when a row's holder is first created as well as on every bind, so it should be set
     * before rows are created; a row keeps the shift, delete and arrow visibility it got when its
     * holder was made.
     */
    public boolean mOnCallView;
    /**
     * Group id passed to the notes screen and used by hasNotes to find that group's notes.
     */
    public String mOnCallGroupId;
    /**
     * A shift can be highlighted as active only while this is true.
     */
    public boolean mIsToday;
    /**
     * Chooses what the on-call header shows: the current time when true, the 24-hours text
     * otherwise.
     */
    public boolean isOnCallUsersWithHours;
    /**
     * Display format; together with srcTime a stored shift time of "19:30" is shown as "7:30 PM"
     * in an English locale.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm a");
    /**
     * Parses the 24-hour shift times; a string it cannot parse throws, and the shift binding
     * catches that.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat srcTime = new SimpleDateFormat("HH:mm");


    /**
     * Caches the row's child views in the row's tag so findViewById runs once per inflated row
     * instead of on every bind.
     */
    private static class ContactViewHolder {
        TextView sectionHeader;
        TextView separatorBefore;
        TextView contactName;
        public TextView contactGroup;
        TextView contactStatus;
        TextView contactSpeciality;
        public ImageView status;
        public RoundedImageView avatar;
        Button btnInvite;
        ImageView arrow;

        View onCallShift;
        View onCallShiftDel;
        public TextView startDateLabel;
        public TextView overnightLabel;
        public TextView endDateLabel;
        public TextView typeLabel;
        public View notes;
        View onCallHeader;
        View actionsView;
        TextView onCallDate;
    }

    private final Context context;

    /**
     * Flags 0 means no automatic requery and no content observer, so the list only changes when
     * the caller changes or swaps the cursor.
     */
    public ContactsListAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context = context;
    }

    /**
     * Every row uses one layout; bindView decides what kind of row it is by toggling visibility.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.contact_list_row, parent, false);
    }

    /**
     * Resolves the row object through getItem at the cursor's current position, then styles the
     * row as a group, an on-call header, an on-call shift or a contact. Visibility and listeners
     * are set again on each branch because a view recycled from one kind of row can be bound as
     * another.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int currPos = cursor.getPosition();

        // While load data is set, binding is skipped and the recycled view keeps whatever it last
        // showed.
        if (getLoadData()) {
            return;
        }

        ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ContactViewHolder();
            viewHolder.sectionHeader = view.findViewById(R.id.section_header);
            viewHolder.separatorBefore = view.findViewById(R.id.separator_before);
            viewHolder.contactName = view.findViewById(R.id.contact_name);

            viewHolder.contactGroup = view.findViewById(R.id.contact_group);
            viewHolder.contactStatus = view.findViewById(R.id.contact_status);
            viewHolder.contactSpeciality = view.findViewById(R.id.contact_speciality);

            viewHolder.avatar = view.findViewById(R.id.icon_avatar);
            viewHolder.status = view.findViewById(R.id.icon_status);
            viewHolder.btnInvite = view.findViewById(R.id.btn_invite);
            viewHolder.arrow = view.findViewById(R.id.icon_arrow);

            viewHolder.onCallShift = view.findViewById(R.id.on_call_shift);
            viewHolder.onCallShiftDel = view.findViewById(R.id.on_call_shift_del);
            viewHolder.startDateLabel = view.findViewById(R.id.startDateLabel);
            viewHolder.overnightLabel = view.findViewById(R.id.overnightLabel);
            viewHolder.endDateLabel = view.findViewById(R.id.endDateLabel);
            viewHolder.typeLabel = view.findViewById(R.id.typeLabel);
            viewHolder.notes = view.findViewById(R.id.on_call_notes);
            viewHolder.onCallHeader = view.findViewById(R.id.on_call_header);
            viewHolder.actionsView = view.findViewById(R.id.actions_item);
            viewHolder.onCallDate = view.findViewById(R.id.on_call_time);

            // Done only when the holder is created; the listener reads the user id from the notes
            // view's tag at click time, and each on-call bind sets that tag.
            if (mOnCallView) {
                viewHolder.onCallShift.setVisibility(View.VISIBLE);

                viewHolder.onCallShiftDel.setVisibility(View.VISIBLE);
                viewHolder.arrow.setVisibility(View.VISIBLE);

                viewHolder.notes.setOnClickListener(view1 -> {
                    // Requires the adapter's context to be a BaseActivity whose layout has a
                    // right_title TextView; its text is passed on as the shift.
                    String myShift = ((TextView)((BaseActivity)mContext).findViewById(R.id.right_title)).getText().toString();

                    Intent intent = NotesDetailActivity.createStartActivityIntent(mContext, (String)view1.getTag(), mOnCallGroupId, myShift);
                    mContext.startActivity(intent);
                });
            }

            view.setTag(viewHolder);
        }

        // Defaults are reset first so a recycled row that last showed a header or an invite button
        // starts clean; the branches below only turn things back on.
        viewHolder.btnInvite.setVisibility(View.GONE);
        viewHolder.onCallHeader.setVisibility(View.GONE);
        viewHolder.actionsView.setVisibility(View.VISIBLE);

        // getItem moves the cursor to the position it is already on, so later cursor reads in this
        // method, such as isConnectedToMe2, still see this row.
        Object item = getItem(currPos);
        // Group rows hide status and subtitle, clear every click listener, and make the status
        // icon invisible rather than gone so it still takes up its space.
        if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            viewHolder.contactName.setText(group.toString());
            viewHolder.contactName.setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
            viewHolder.contactGroup.setVisibility(View.GONE);

            viewHolder.contactStatus.setVisibility(View.GONE);
            viewHolder.contactSpeciality.setVisibility(View.GONE);

            viewHolder.avatar.setVisibility(View.VISIBLE);
            AvatarLetterUtils.setContactGroupAvatar(viewHolder.avatar, group);
            viewHolder.avatar.setOnClickListener(null);
            viewHolder.actionsView.setOnClickListener(null);
            viewHolder.actionsView.setClickable(false);
            viewHolder.btnInvite.setOnClickListener(null);
            viewHolder.separatorBefore.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.INVISIBLE);

        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            QliqUser qliqUser = null;
            // Only an object that is flagged isQliqUsers and is also a QliqUser counts as a user;
            // otherwise qliqUser stays null, which skips the on-call branches and the profession,
            // and passes null to StatusUtils.
            if (contact.isQliqUsers && item instanceof QliqUser) {
                qliqUser = (QliqUser) item;
            }

            // A user whose qliqId is "-1" is drawn as the on-call header: the header shows and the
            // action area is hidden.
            if (mOnCallView && qliqUser != null && qliqUser.qliqId.equals("-1")) {
                viewHolder.onCallHeader.setVisibility(View.VISIBLE);
                viewHolder.actionsView.setVisibility(View.GONE);
                if (isOnCallUsersWithHours) {
                    viewHolder.onCallDate.setText(fmtTime.format(new Date()));
                } else {
                    viewHolder.onCallDate.setText(mContext.getString(R.string.hours_24));
                }

            } else if (mOnCallView && qliqUser != null && mQliqUsers != null && currPos < mQliqUsers.size()) { //On-call view
                QliqUser oncallQliqUser = (QliqUser) mQliqUsers.get(currPos);
                if (oncallQliqUser != null && oncallQliqUser.shift != null) {
                    // Read back by the notes click listener set when the holder was created.
                    viewHolder.notes.setTag(oncallQliqUser.qliqId);
                    viewHolder.typeLabel.setText(oncallQliqUser.taxonomyCode);
                    // A parse failure, such as a time not in HH:mm form, clears both labels
                    // instead of failing the bind.
                    try {
                        viewHolder.startDateLabel.setText(oncallQliqUser.shift.currentDay.weekDay + " " + fmtTime.format(srcTime.parse(oncallQliqUser.shift.currentDay.startTime)));
                        viewHolder.endDateLabel.setText(oncallQliqUser.shift.currentDay.endWeekDay() + " " + fmtTime.format(srcTime.parse(oncallQliqUser.shift.currentDay.endTime)));
                    } catch (Throwable e) {
                        viewHolder.startDateLabel.setText(null);
                        viewHolder.endDateLabel.setText(null);
                    }
                    // Shows "-" when the day is not overnight; otherwise full day when start
                    // equals end, such as 08:00 to 08:00, and overnight when they differ.
                    viewHolder.overnightLabel.setText(oncallQliqUser.shift.currentDay.isOvernight() == false ? "-" : (getContext().getResources().getString(oncallQliqUser.shift.currentDay.startTime.equals(oncallQliqUser.shift.currentDay.endTime) ? R.string.fullday : R.string.overnight)));

                    // The shift is highlighted, white text on blue, only when the list shows today
                    // and the day reports it is active now; otherwise secondary text on white.
                    boolean active = (mIsToday && oncallQliqUser.shift.currentDay.isActiveNow());
                    int textColor = ContextCompat.getColor(getContext(), active == true ? R.color.white : R.color.contacts_secondary_text);
                    int bkgColor = ContextCompat.getColor(getContext(), active == true ? R.color.text_main_blue : R.color.background_white);

                    viewHolder.startDateLabel.setTextColor(textColor);
                    viewHolder.overnightLabel.setTextColor(textColor);
                    viewHolder.endDateLabel.setTextColor(textColor);
                    viewHolder.typeLabel.setTextColor(textColor);

                    viewHolder.startDateLabel.setBackgroundColor(bkgColor);
                    viewHolder.overnightLabel.setBackgroundColor(bkgColor);
                    viewHolder.endDateLabel.setBackgroundColor(bkgColor);
                    viewHolder.typeLabel.setBackgroundColor(bkgColor);

                    // hasNotes reloads the on-call groups each time a row is bound here.
                    viewHolder.notes.setVisibility(hasNotes(oncallQliqUser.qliqId, mOnCallGroupId) == true ? View.VISIBLE : View.GONE);
                } else {
                    // No shift data: clear the labels and backgrounds so a recycled row does not
                    // show the previous user's shift.
                    viewHolder.notes.setTag(null);
                    viewHolder.notes.setVisibility(View.GONE);
                    viewHolder.typeLabel.setText(null);
                    viewHolder.startDateLabel.setText(null);
                    viewHolder.overnightLabel.setText(null);
                    viewHolder.endDateLabel.setText(null);
                    int bkgColor = ContextCompat.getColor(getContext(), R.color.background_white);
                    viewHolder.startDateLabel.setBackgroundColor(bkgColor);
                    viewHolder.overnightLabel.setBackgroundColor(bkgColor);
                    viewHolder.endDateLabel.setBackgroundColor(bkgColor);
                    viewHolder.typeLabel.setBackgroundColor(bkgColor);
                }
            }
            // Name, status and subtitle are set for every contact, including header and shift
            // rows.
            String name = contact.getDisplayName();
            viewHolder.contactName.setText(name);

            viewHolder.contactStatus.setVisibility(View.VISIBLE);
            viewHolder.contactGroup.setVisibility(View.GONE);
            viewHolder.contactSpeciality.setVisibility(View.VISIBLE);

            String speciality = "";
            if (qliqUser != null && !TextUtils.isEmpty(qliqUser.profession)) {
                speciality = qliqUser.profession;
            }
            viewHolder.contactSpeciality.setText(speciality);

            // The avatar and the action area both open the contact details screen for this
            // contact.
            viewHolder.avatar.setOnClickListener(v -> getContext().startActivity(ContactDetailsActivity.createStartActivityIntent(getContext(), contact, getContext().getResources().getString(R.string.tab_contacts))));

            viewHolder.actionsView.setOnClickListener(v -> getContext().startActivity(ContactDetailsActivity.createStartActivityIntent(getContext(), contact, getContext().getResources().getString(R.string.tab_contacts))));

            // Users get AvatarLetterUtils' avatar; address-book and local contacts with contactId
            // of 45000 or more get the default image and then a device photo if one loads; other
            // types keep the default image.
            if (contact.contactType != null && contact.contactType.equals(Contact.QliqContactType.QliqContactTypeQliqUser)) {
                viewHolder.avatar.setVisibility(View.VISIBLE);
                AvatarLetterUtils.setQliqUserAvatar(viewHolder.avatar, contact.avatarUrl, name);

            } else if (contact.contactType != null && (contact.contactType.equals(Contact.QliqContactType.QliqContactTypeAddressBookContact) || contact.contactType.equals(Contact.QliqContactType.QliqContactTypeLocalContact))) {
                if (!contact.isQliqUsers && contact.contactId >= 45000) {
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                    viewHolder.avatar.setImageResource(R.drawable.contact_default_avatar);
                    // Removes the 45000 offset before loading the photo, so contactId 45012 asks
                    // MediaUtils for photo 12.
                    long deviceContactId = contact.contactId - 45000;
                    Bitmap contactPhoto = MediaUtils.loadContactPhoto(getContext(), deviceContactId);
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

            // The invite button stays visible only for address-book or local contacts that are not
            // connected, match no existing user by email or mobile, and have no invitation yet.
            if (ContactDAO.isConnectedToMe2(cursor, contact)) {
                viewHolder.btnInvite.setVisibility(View.GONE);
            } else if (contact.contactType == Contact.QliqContactType.QliqContactTypeQliqUser) {
                viewHolder.btnInvite.setVisibility(View.GONE);
            } else if (contact.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact
                    || contact.contactType == Contact.QliqContactType.QliqContactTypeLocalContact) {
                viewHolder.btnInvite.setVisibility(View.VISIBLE);

                Contact existingContact = null;
                // Email is tried first; mobile is looked up only when email found no contact.
                if (!TextUtils.isEmpty(contact.email)) {
                    existingContact = ContactDAO.getContactByEmail(contact.email);
                }
                if (existingContact == null && !TextUtils.isEmpty(contact.mobile)) {
                    existingContact = ContactDAO.getContactByMobile(contact.mobile);
                }
                QliqUser existingUser = null;
                if (existingContact != null) {
                    existingUser = QliqUserDAO.getUserWithContactId(existingContact.contactId);
                }

                viewHolder.contactGroup.setVisibility(View.VISIBLE);
                viewHolder.contactSpeciality.setVisibility(View.VISIBLE);
                viewHolder.contactSpeciality.setText(null);
                viewHolder.contactGroup.setText(null);
                // The subtitle becomes the email, then the mobile on a new line when both exist,
                // replacing the profession set above; with only a mobile it is just the mobile.
                String contactValue = "";
                if (!TextUtils.isEmpty(contact.email)) {
                    contactValue = contactValue + contact.email;
                }
                if (!TextUtils.isEmpty(contact.mobile)) {
                    if (!TextUtils.isEmpty(contactValue)) {
                        contactValue = contactValue + "\n";
                    }
                    contactValue = contactValue + contact.mobile;
                }
                viewHolder.contactSpeciality.setText(contactValue);

                Invitation invitation = InvitationDAO.getInvitationForContact(contact);
                if (existingUser == null && invitation == null) {
                    viewHolder.btnInvite.setText(R.string.invitations_invite);

                    // The extra true argument is passed to the details screen only from the invite
                    // button; avatar and row clicks leave it out.
                    viewHolder.btnInvite.setOnClickListener(view1 -> getContext().startActivity(ContactDetailsActivity.createStartActivityIntent(getContext(), contact, getContext().getResources().getString(R.string.tab_contacts), true)));
                } else {
                    viewHolder.btnInvite.setOnClickListener(null);
                    viewHolder.btnInvite.setVisibility(View.GONE);
                }
            }

            // qliqUser is null here for contacts that are not users.
            StatusUtils.setActionForColorContactName(viewHolder.contactName, qliqUser, getContext());
            StatusUtils.setActionForStatusText(viewHolder.contactStatus, qliqUser, context);

            viewHolder.sectionHeader.setVisibility(View.GONE);
            viewHolder.separatorBefore.setVisibility(View.GONE);

            StatusUtils.setActionForStatusImage(viewHolder.status, qliqUser);
            viewHolder.contactStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads all on-call groups on each call and answers from the first group whose id equals
     * groupId: true when it has at least one note for qliqId. Returns false when groups are not
     * loaded or no group matches.
     */
    private boolean hasNotes(String qliqId, String groupId) {
        OnCallGroups ocgroups = QliqGroupDAO.getOnCallGroups();
        if (ocgroups == null || ocgroups.message == null || ocgroups.message.groups == null) {
            return false;
        }
        for(OnCallGroup g : ocgroups.message.groups) {
            if (g.qliqId.equals(groupId) == true) {
                ArrayList<OnCallGroup.Note> notes = g.notesForUser(qliqId);
                return notes != null && notes.size() > 0;
            }
        }
        return false;
    }

    private boolean isCurrentTimeBetweenTwoDates(String startTime, String endTime) {
        try {
            final Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY);
            int m = now.get(Calendar.MINUTE);
            Date dnow = srcTime.parse(h + ":" + m);

            Date otherStartTime = srcTime.parse(startTime);
            Date otherEndTime = srcTime.parse(endTime);

            if (otherStartTime.after(otherEndTime) == true || otherStartTime.equals(otherEndTime)) {
                if (h > 11 || otherStartTime.equals(otherEndTime)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(otherEndTime);
                    calendar.add(Calendar.DATE, 1);
                    otherEndTime = calendar.getTime();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(otherStartTime);
                    calendar.add(Calendar.DATE, -1);
                    otherStartTime = calendar.getTime();
                }
            }
            if (otherStartTime.before(dnow) && otherEndTime.after(dnow) == true) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * super.getItem moves the cursor to position, so the reads below see that row; null comes back
     * when the superclass gives no row. A cursor without a parent_qliq_id column, or a row whose
     * type_qliq_user is not null, becomes a QliqUser; any other row becomes a group read from
     * qg_-prefixed columns.
     */
    @Override
    public Object getItem(int position) {
        Object obj = super.getItem(position);
        Object item = null;
        if (obj != null) {
            if (getCursor().getColumnIndex("parent_qliq_id") == -1 || getCursor().isNull(getCursor().getColumnIndex("type_qliq_user")) == false) {
                QliqUser qliqUser;
                // Users from a matrix cursor skip the isQliqUsers assignment below and keep what
                // cursorToMatrixUser set.
                if (getCursor().getColumnIndex("qu_matrix_cursor") != -1) {
                    qliqUser = QliqUserDAO.cursorToMatrixUser(getCursor());
                } else {
                    int i = getCursor().getColumnIndex("qliq_id");
                    // Column names carry a qu_ prefix when there is no plain qliq_id column, so
                    // one cursor shape is checked for qu_profession and the other for profession.
                    if (mCursor.getColumnIndex((i == -1 ? "qu_" : "") + "profession") != -1) {
                        // User has profession field
                        qliqUser = QliqUserDAO.cursorToSummaryQliqUser(getCursor());
                        // A summary row with neither a first nor a last name is replaced by a full
                        // lookup by qliqId.
                        if (TextUtils.isEmpty(qliqUser.firstName) && TextUtils.isEmpty(qliqUser.lastName)) {
                            qliqUser = QliqUserDAO.getUserWithId(qliqUser.qliqId);
                        }
                    } else {
                        qliqUser = QliqUserDAO.cursorToAndroidUser(getCursor());
                    }
                    // contactId below 45000 sets isQliqUsers; 45000 and above is the range
                    // bindView turns into a device photo id.
                    qliqUser.isQliqUsers = qliqUser.contactId < 45000;
                }
                return qliqUser;

            } else {
                return QliqGroupDAO.cursorToGroup(getCursor(), "qg_");
            }
        }
        return item;
    }

    private boolean needSeparatorBefore(QliqUser qliqUser, int position) {
        return false;
    }

    // FIXME check if can be removed
    private Context getContext() {
        return context;
    }

    /**
     * Builds one recipient per cursor row. The column test depends only on the cursor's columns,
     * so every row takes the same branch: groups when neither qu_qliq_id nor qliq_id exists, full
     * users otherwise, read with the qu_ prefix when qliq_id is missing. An empty cursor gives an
     * empty list.
     */
    public List<IRecipient> getRecipients() {
        List<IRecipient> recipients = new ArrayList<>();
        int currPosition = getCursor().getPosition();
        if (getCursor().moveToFirst()) {
            do {
                if (getCursor().getColumnIndex("qu_qliq_id") == -1 && getCursor().getColumnIndex("qliq_id") == -1) {

                    recipients.add(QliqGroupDAO.cursorToGroup(getCursor(), "qg_"));
                }
                else {
                    recipients.add(QliqUserDAO.cursorToFullQliqUser(getCursor(), (getCursor().getColumnIndex("qliq_id") != -1 ? "" : "qu_")));
                }
            } while (getCursor().moveToNext());
        }
        // Restore original position

        getCursor().moveToPosition(currPosition);
        return recipients;
    }

    /**
     * Checked at the start of bindView; while it is true, rows are not rebound.
     */
    public boolean getLoadData() {
        return mLoadData;
    }

    public void setLoadData(boolean loadData) {
        mLoadData = loadData;
    }

    private boolean mLoadData = false;
}
