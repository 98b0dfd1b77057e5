/*
 * Binds contact rows from a cursor into a selectable list and keeps the chosen recipients in an
 * in-memory list. getItem turns the cursor row at a position into a QliqGroup or QliqUser and
 * marks it selected from that list. bindView fills a recycled row from that item and adds letter
 * headers unless a filter is on. A tap on the check icon goes through onCheck, which only lets the
 * selection hold users or a single group, then toggles the row and reports to the Listener with
 * the measured row and header heights. setSelectRecipients seeds the list, and getSelectRecipients
 * hands back that same list object.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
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
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.StatusUtils;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactsSelectedListAdapter extends CursorAdapter{
	/**
	 * Qliq ids treated as new. They are consulted only for the first row, where a match shows the
	 * new-contacts separator; null means no separator.
	 */
	private Set<String> mNewUserQliqIds;
	/**
	 * Selection state lives here: getItem sets each item's selected flag by scanning this list
	 * with equals, and onCheck adds or removes entries.
	 */
	private List<IRecipient> mSelectRecipients = new ArrayList<IRecipient>();
	/**
	 * When false, bindView hides the check icon, so no row can be toggled from the list.
	 */
	private boolean			  mMultiSelected = true;
	
	/**
	 * Row and header heights in pixels, captured at the first laid-out header and passed to the
	 * listener; both stay 0 until then.
	 */
	int mHeightRow = 0;
	int mHeightHeader = 0;
	
	/**
	 * No-op default, so the listener calls in onCheck do nothing until setListener is used.
	 */
	private Listener mListener = new Listener() {
	
		@Override
		public void selectRecipient(IRecipient recipient, int heightRow, int heightHeader, boolean addedRecipient, int position) {
		}
	};
	
	/**
	 * When true, bindView draws no section headers at all.
	 */
	private boolean mExistFiter = false;
	/**
	 * While true, bindView returns before touching the row, so recycled views keep whatever they
	 * showed last.
	 */
	private boolean mLoadData   = false;
	
	public ContactsSelectedListAdapter(Context ctx, Cursor pCursor) {
		super(ctx, pCursor, 0);	
		this.context = ctx;
	}
    
    /**
     * Stores the set itself, so later changes to it show on the next bind.
     */
    public void setNewUsersQliqIds(Set<String> list) {
    	mNewUserQliqIds = list;
    }
    
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.contact_selected_list_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Taken before any getItem call, because getItem moves the shared cursor; pos is also
		// handed to the check icon's click.
		int pos = cursor.getPosition();
		
		if (this.getLoadData()){
			return;
		}
		
		// Rows are inflated without a holder, so the first bind of each view looks up its children
		// and caches them in the tag.
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		if ( holder == null) {
			holder = new ContactViewHolder();
			holder.separatorBefore = view.findViewById(R.id.separator_before);
			holder.contactName = view.findViewById(R.id.contact_name);
			holder.contactSpeciality = view.findViewById(R.id.contact_speciality);
			holder.avatar    = view.findViewById(R.id.icon_avatar);
			holder.status    = view.findViewById(R.id.icon_status);
			holder.sectionLetterHeader = view.findViewById(R.id.section_letter_header);
			holder.listCheckBox     = view.findViewById(R.id.local_list_row_checkbox);
	        view.setTag(holder);
		}
		
		Object obj = null;
		// Hidden first because the view may be recycled from a row that had a header.
		holder.sectionLetterHeader.setVisibility(View.GONE);
		boolean showLetterHeader = true;
		if (!this.mExistFiter){
			// Row 0 always gets a header; later rows are compared with the row above.
			if (pos != 0) {
				// Reading the previous item moves the cursor to pos - 1, and the getItem(pos)
				// below moves it back, which the cursor reads further down rely on.
				Object objPrevious  = getItem(pos - 1);
				boolean matrixPrevious = false;
				if (getCursor().getColumnIndex("qu_matrix_cursor") != -1){
					matrixPrevious = true;
				}
				obj = getItem(pos);
				boolean matrixCurrent = false;
				if (getCursor().getColumnIndex("qu_matrix_cursor") != -1){
					matrixCurrent = true;
				}
				
				// Letter headers only between regular rows; a single header marks the selected (matrix) block
				if (!matrixPrevious && !matrixCurrent){
					// Example: 'adler' after 'Adams' gives 'A' both times, so no header; 'Baker'
					// after 'Adams' gets a 'B' header. Two rows with empty names both give '' and
					// get no header.
					showLetterHeader = !getFirstLetter(obj).equalsIgnoreCase(getFirstLetter(objPrevious));
				}else{
					showLetterHeader = !matrixPrevious || !matrixCurrent;
				}
			} else {
				obj = getItem(pos);
			}
			
			if (showLetterHeader){
				holder.sectionLetterHeader.setVisibility(View.VISIBLE);
				// getHeight is 0 before layout, so the capture repeats on later binds until a
				// laid-out header is seen.
				if (mHeightHeader == 0){
					mHeightHeader = holder.sectionLetterHeader.getHeight(); 
					mHeightRow = view.getHeight();
				}
				// Rows from the selected block carry this column and get the selected title
				// instead of a letter.
				int matrixIndex = getCursor().getColumnIndex("qu_matrix_cursor");
				if (matrixIndex != -1){
					holder.sectionLetterHeader.setText(R.string.selected_title_list);
				}else{
					holder.sectionLetterHeader.setText(getFirstLetter(obj).toUpperCase());
				}
			}
		}else{
			obj = getItem(pos);
		}
		
		Contact rec=null;
		
		// For a group, rec is built only to carry the group's name and selected flag for the check
		// icon below.
		if (obj != null && obj instanceof QliqGroup) {
			
			QliqGroup group = (QliqGroup) obj;
			rec = new Contact();
			rec.firstName = group.name;
			rec.selected = group.selected;
			holder.contactName.setText(group.toString());
			holder.contactName.setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
			holder.contactSpeciality.setVisibility(View.GONE);
			holder.avatar.setVisibility(View.VISIBLE);
			AvatarLetterUtils.setQliqGroupAvatar(holder.avatar, group);
			// Cleared so a recycled row does not keep a contact's details click.
			holder.avatar.setOnClickListener(null);
			holder.separatorBefore.setVisibility(View.GONE);
			holder.status.setVisibility(View.INVISIBLE);
		}else if (obj !=null && obj instanceof Contact) {
			rec = (Contact) obj;
			final Contact oRec =  rec;
	    	
	    	QliqUser qu = null;
	    	// Only QliqUser rows flagged isQliqUsers get a profession, status and connected
	    	// avatar; for the rest qu stays null.
	    	if (rec.isQliqUsers && rec instanceof QliqUser){
	    		qu = (QliqUser)rec;
	    	}
	    	
	    	String title = qu != null ? qu.getDisplayName(): rec.getDisplayName();
	    	holder.contactName.setText(title);
	    	String speciality = qu != null && !TextUtils.isEmpty(qu.profession) ?  qu.profession : "";
	    	holder.contactSpeciality.setText(speciality);
	    	holder.contactSpeciality.setVisibility(View.VISIBLE);
	    	
	    	// oRec is a final local, so each bind's new click listener opens details for the
	    	// contact bound at that time.
	    	holder.avatar.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v){
	    			getContext().startActivity(ContactDetailsActivity.createStartActivityIntent(
	    					getContext(), oRec, getContext().getResources().getString(R.string.tab_contacts)));    		
	    		}
	    	});
			if (rec.contactType.equals(Contact.QliqContactType.QliqContactTypeQliqUser)) {
				holder.avatar.setVisibility(View.VISIBLE); 
				holder.avatar.setImageResource( R.drawable.contact_default_avatar  );
				// The default image is set first, so a recycled row shows it unless the cursor row
				// says this user is connected and a QliqUser is available.
				if (ContactDAO.isConnectedToMe2(cursor, rec) && qu != null){
					AvatarLetterUtils.setQliqUserAvatar(holder.avatar, rec.avatarUrl, title);
				}
			}else if (rec.contactType.equals(Contact.QliqContactType.QliqContactTypeAddressBookContact) 
					|| rec.contactType.equals(Contact.QliqContactType.QliqContactTypeLocalContact)){
				// Local address book contacts carry their id shifted by 45000
				if (!rec.isQliqUsers && rec.contactId >= 45000L){
					holder.avatar.setVisibility(View.VISIBLE);
					holder.avatar.setImageResource( R.drawable.contact_default_avatar  );
					
					// Example: contactId 45012 loads the photo for address-book id 12; if no photo
					// comes back the default image stays.
					long contactIdOriginal = rec.contactId - 45000L;
					Bitmap localContactPhoto = MediaUtils.loadContactPhoto(getContext(), contactIdOriginal);
					if (localContactPhoto != null) {
						holder.avatar.setImageBitmap(localContactPhoto);
					}
				}else{
					holder.avatar.setVisibility(View.VISIBLE); 
					holder.avatar.setImageResource( R.drawable.contact_default_avatar  );
					if (ContactDAO.isConnectedToMe2(cursor, rec) && qu != null){
						AvatarLetterUtils.setQliqUserAvatar(holder.avatar, rec.avatarUrl, title);
					}
				}
			}
			
	        StatusUtils.setActionForColorContactName(holder.contactName, qu, getContext());
	        
			// Only position 0 can show the new-contacts header, and only when its qliq id is in
			// mNewUserQliqIds.
			if (needSeparatorBefore(qu, pos)) {
				holder.separatorBefore.setVisibility(View.VISIBLE);
				holder.separatorBefore.setText(context.getString(R.string.new_contacts));
			} else {
				holder.separatorBefore.setVisibility(View.GONE);
			}
			StatusUtils.setActionForStatusImage(holder.status, qu);
		}
		// The old listener is removed before the image is swapped and a new one is attached, since
		// the view may be recycled.
		holder.listCheckBox.setOnClickListener(null);
		holder.listCheckBox.setImageDrawable(ContextCompat.getDrawable(getContext(), rec.selected ? R.drawable.contact_checked : R.drawable.contact_unchecked));
		// onCheck and setActionSelectRecipient read this tag and update its flag, so for a group
		// the built Contact, not the group, carries the row's selected state.
		holder.listCheckBox.setTag(rec);
		
		final IRecipient oRec = (IRecipient) obj;
		holder.listCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// pos is the position bound at that time and is passed on to the listener.
				onCheck(oRec, v, pos);
			}
		});
		
		holder.listCheckBox.setVisibility(!this.getMultiSelected() ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Adding is refused when it would hold two groups or mix a group with users. With a group
	 * already chosen nothing can be added, and with users chosen a group cannot. Removing a
	 * selected recipient always goes through. A group with members asks first, and its toggle and
	 * listener call run only from the dialog callback. v must be the check icon whose tag is a
	 * Contact.
	 */
	public void onCheck(final IRecipient oRec, final View v, final int position){
		Contact rec = (Contact) v.getTag();
		boolean existRecipient = isSelected(oRec);
		boolean canAdd = true;
		String message = null;
		
		if (!existRecipient){
			boolean isGroup = (oRec.getSipContactType() == SipContact.SipContactType.Group);
			if (hasGroupSelected()){
				canAdd = false;
				message = isGroup ? context.getString(R.string.participants_cannot_contain_more_one_group):
						context.getString(R.string.participants_cannot_contain_group_and_user);
			}else if (this.mSelectRecipients.size() > 0){
				if (isGroup){
					canAdd = false;
					message = context.getString(R.string.participants_cannot_contain_group_and_user);
				}
			}
			if (!canAdd){
				UIUtils.showMessage(context, context.getString(R.string.cannot_add_recipient), message);
			}else if (isGroup){
				// A positive member count turns into a warning that names the count; with 0
				// members the group is added directly below.
				int count = QliqGroupDAO.getMemberCountForQliqId(oRec.getQliqId());
				if (count > 0 ){
					canAdd = false;
					UIUtils.showMessage(context, context.getString(R.string.warning), context.getString(R.string.selected_group_with_some_members, String.valueOf(count)), R.string.alert_dialog_yes, R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setActionSelectRecipient(oRec, v);
							if (getListener() != null){
								getListener().selectRecipient(oRec, mHeightRow, mHeightHeader, rec.selected, position);
							}
						}
					});
				}
			}
		}
		
		// rec.selected has already been flipped by setActionSelectRecipient, so the listener
		// learns whether the recipient is now added.
		if (canAdd){
			setActionSelectRecipient(oRec, v);
			if (getListener() != null){
				getListener().selectRecipient(oRec, mHeightRow, mHeightHeader, rec.selected, position);
			}
		}
	}
	
	/**
	 * Returns the live list, so callers see the adapter's selection and can change it.
	 */
	public List<IRecipient> getSelectRecipients() {
		return mSelectRecipients;
	}
	
	/**
	 * The row flag is set from the state before the change, so it ends equal to the new
	 * membership: a selected recipient is removed and flagged false, an unselected one is added
	 * and flagged true.
	 */
	public void setActionSelectRecipient(IRecipient rec, View v){
		Contact recContact = (Contact) v.getTag();
		recContact.selected = !isSelected(rec);
		if (isSelected(rec)) {
			this.mSelectRecipients.remove(rec);
		}else {
			this.mSelectRecipients.add(rec);
		}
	}
	
	/**
	 * Linear scan by equals, so the cost grows with the selection and a match depends on
	 * IRecipient equality.
	 */
	public boolean isSelected(IRecipient rec){
		boolean result = false;
		for (IRecipient recipient : this.mSelectRecipients){
			if (recipient.equals(rec)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Copies the given entries into the existing list, and null just clears it; rows pick up the
	 * change on their next bind.
	 */
	public void setSelectRecipients(List<IRecipient> recipients) {
		this.mSelectRecipients.clear();
		if (recipients != null) {
			this.mSelectRecipients.addAll(recipients);
		}
	}
	
	private boolean hasGroupSelected(){
		boolean result = false;
		for (IRecipient rec : this.mSelectRecipients) {
			if (rec.getSipContactType() == SipContact.SipContactType.Group){
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
    public Object getItem(int pos) {
		Object result =  super.getItem(pos);
		if (result != null){
			if (result instanceof MergeCursor){
				int matrixIndex = getCursor().getColumnIndex("qu_matrix_cursor");
				if (matrixIndex != -1){
					int typeUser = getCursor().getColumnIndex("type_qliq_user");
					boolean isGroup = getCursor().isNull(typeUser);
					if (isGroup){
						QliqGroup group = QliqGroupDAO.cursorToGroup(getCursor(), "");
						group.selected = true;
						return group;
					}else{
						QliqUser qliqUser = QliqUserDAO.cursorToMatrixUser(getCursor());
						qliqUser.selected = true;
						return qliqUser;
					}
				}
			}
			if (getCursor().getColumnIndex("parent_qliq_id") != -1 ) {
				final QliqGroup group = QliqGroupDAO.cursorToGroup(getCursor(), "");
				group.selected = isSelected(group);
				return group;
			}else{
				QliqUser qliqUser = QliqUserDAO.cursorToSummaryQliqUser(getCursor());
				if (TextUtils.isEmpty(qliqUser.firstName) && TextUtils.isEmpty(qliqUser.lastName)){
					qliqUser = QliqUserDAO.getUserWithId(qliqUser.qliqId);
				}
				qliqUser.selected = isSelected(qliqUser);
				// Example: contactId 45012 gives false and 12 gives true; bindView uses this to
				// choose the local-photo branch.
				qliqUser.isQliqUsers = qliqUser.contactId >= 45000L ? false : true;
				return qliqUser; 
			}
		}
		return null;
    }
    
    private Context getContext(){
        return context;
    }
    
    private boolean needSeparatorBefore(QliqUser person, int pos) {
		return (person != null && mNewUserQliqIds != null && pos == 0 && mNewUserQliqIds.contains(person.qliqId));
	}
	
	private final Context context;
	
	private static class ContactViewHolder {
		TextView contactName;
		TextView contactSpeciality;
		TextView sectionLetterHeader;
		TextView separatorBefore;
		public ImageView status;
		public RoundedImageView avatar;
		ImageView listCheckBox;
	}
		
	public static interface Listener {
		void selectRecipient(IRecipient recipient, int heightRow, int heightHeader, boolean addedRecipient, int position);
	}
	
	public void setListener(Listener listener) {
		this.mListener = listener;
	}
	public Listener getListener() {
		return mListener;
	}
	
	public void setExistFilter(boolean value){
		this.mExistFiter = value;
	}
	/**
	 * Returns the first character of the display name in upper case, or an empty string for
	 * non-recipients and empty names.
	 */
	private String getFirstLetter(Object obj){
		String result = "";
		if (obj instanceof IRecipient){
			String title = ((IRecipient)obj).getDisplayName();
			if (!TextUtils.isEmpty(title)){
				result = title.substring(0, 1).toUpperCase();
			}
		}
		return result;
	}
	public boolean getLoadData(){
		return mLoadData;
	}
    public void setLoadData(boolean flag){
    	this.mLoadData = flag;
    }
	
	public boolean getMultiSelected() {
		return mMultiSelected;
	}
	public void setMultiSelected(boolean mMultiSelected) {
		this.mMultiSelected = mMultiSelected;
	}
}
