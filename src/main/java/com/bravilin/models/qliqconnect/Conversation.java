/*
 * Holds a conversation record and works out who it is with. It looks up the type of contactQliqId
 * and then loads the matching user, group or multi-party record. Nothing is cached, so every call
 * to getType, isGroupChat, getSipContact and the others queries the data layer again.
 * getContactNameEx is the main path: it fills a RecipientData with name, avatar, initials and a
 * subject decorated for broadcasts and group messages. When a record is missing it logs an error
 * and falls back to an empty name.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.utils.Log;

public class Conversation {
	private static final String TAG = Conversation.class.getSimpleName();
    public int conversationId;
    public String uuid;
    public String groupQliqId;
    public String fromQliqId;
    public String contactQliqId;
    public String subject;
    public boolean canMessage;
    public String redirectQliqId;
    public boolean archived;
    public BroadcastType broadcastType;
	public boolean isMuted;
	public boolean deleted;

	/**
	 * The subject is set first and may be overwritten below. For a one-to-one conversation inside
	 * a group, the group-broadcast format is applied whenever the group loads, whatever
	 * broadcastType is.
	 */
	public RecipientData getContactNameEx() {

		RecipientData data=new RecipientData();

		SipContact.SipContactType type = SipContactDAO.getTypeForQliqId(contactQliqId);

		// checkForNull keeps the format string from showing "null" for a missing subject.
		data.subject=isBroadcast()?QliqApplication.getApp().getString(R.string.subject_broadcast,checkForNull(subject)):subject;

		if (type == SipContact.SipContactType.User) {
			QliqUser user = QliqUserDAO.getUserWithId(contactQliqId);
			if (user != null) {
				data.recipientName=user.getDisplayName();
				data.recipientAvatarUrl=user.avatarUrl;
				if (!TextUtils.isEmpty(groupQliqId)) {
					QliqGroup group = QliqGroupDAO.getGroupWithQliqId(groupQliqId);
					if (group != null) {
						data.subject=QliqApplication.getApp().getString(R.string.subject_group_broadcast,group.name,checkForNull(subject));
					}
				}
			} else {
				Log.e(TAG, "Cannot load QliqUser from db for qliq id: " + contactQliqId);
			}
		} else if (type == SipContact.SipContactType.Group) {
			QliqGroup group = QliqGroupDAO.getGroupWithQliqId(contactQliqId);
			if (group != null) {
				data.recipientName=group.getDisplayName();
				data.recipientInitials=new String[]{group.getDisplayName()};
				// In a group chat that belongs to a group or is a broadcast, a message from
				// someone else shows the sender's name instead of the group's. The subject gains
				// the group name only in that case, and the initials stay the group name.
				if (!TextUtils.isEmpty(groupQliqId) ||isBroadcast()) {
					//If we are not the sender of the message then we show the sender's name as contact
					QliqUser user = QliqUserDAO.getMyUser();
					if(fromQliqId!=null && user!=null){
						if (!fromQliqId.equals(user.qliqId)) {
							QliqUser sender = QliqUserDAO.getUserWithId(fromQliqId);
							if (sender != null) {
								data.recipientName=sender.getDisplayName();
							}
							data.subject=QliqApplication.getApp().getString((isBroadcast())?R.string.subject_group_broadcast:R.string.subject_group_message, group.name, checkForNull(subject));
						}
					}
				}
			} else {
				Log.e(TAG, "Cannot load QliqGroup from db for qliq id: " + contactQliqId);
			}
		} else if (type == SipContact.SipContactType.MultiPartyChat) {
			MultiParty party = MultiPartyDAO.getMultiParty(contactQliqId);
			if (party != null) {
				data.recipientName=party.getParticipantsNames("; ");
			} else {
				Log.e(TAG, "Cannot load MP from db for qliq id: " + contactQliqId);
			}
		} else {
			Log.e(TAG, "Cannot get sip contact type for qliq id: " + contactQliqId);
		}

		// Ensures recipientName is never null, so getContactName always returns a string.
		if (data.recipientName == null) {
			data.recipientName = "";
			Log.e(TAG, "Cannot load contact object of type " + type + " for qliq id: " + contactQliqId);
		}
		return data;
	}

	public String getContactName() {
		return getContactNameEx().recipientName;
	}

	/**
	 * Returns one array per type. A user gives five slots, with the name at 0, the avatar URL at 4
	 * and null in between. A missing user or group gives null. Any other type falls back to a
	 * one-element array from getContactName.
	 */
	public String[] getContactNames(){
        SipContact.SipContactType type = SipContactDAO.getTypeForQliqId(contactQliqId);

		if (type == SipContact.SipContactType.MultiPartyChat) {
			return MultiPartyDAO.getParticipantsNames(contactQliqId);
		} else if (type == SipContact.SipContactType.User) {
			QliqUser user = QliqUserDAO.getUserWithId(contactQliqId);
			if (user != null) {
                return new String[]{user.getDisplayName(),null,null,null,user.avatarUrl};
			} else {
				Log.e(TAG, "Cannot load QliqUser from db for qliq id: " + contactQliqId);
				return null;
			}
		} else if (type == SipContact.SipContactType.Group) {
			QliqGroup group = QliqGroupDAO.getGroupWithQliqId(contactQliqId);
			if (group == null) {
				Log.e(TAG, "Cannot load QliqGroup from db for qliq id: " + contactQliqId);
				return null;
			}
			ContactGroup contactGroup = new ContactGroup();
			contactGroup.id = contactQliqId;
			contactGroup.name = group.name;
			contactGroup.type = ContactGroup.ContactGroupType.UserGroup;
			// Builds a temporary ContactGroup keyed by the conversation's contact id and typed
			// UserGroup, so ContactGroupDAO can list the member names.
			return ContactGroupDAO.getNameOfMembers(contactGroup);
		}
		return new String[]{getContactName()};
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null subject gives "".
		if (subject != null) {
			sb.append(subject.toLowerCase());
		}
		return sb.toString();
	}

	public SipContact.SipContactType getType() {
		return SipContactDAO.getTypeForQliqId(contactQliqId);
	}

	public SipContact getSipContact() {
		// The id "-1" returns null without any type lookup.
		if ("-1".equals(contactQliqId)){
			return null;
		}
		SipContact contact = null;
		// An unrecognised type leaves the result null.
		SipContact.SipContactType type = getType();
		if (type == SipContact.SipContactType.User) {
			contact = QliqUserDAO.getUserWithId(contactQliqId);
		} else if (type == SipContact.SipContactType.Group) {
			contact = QliqGroupDAO.getGroupWithQliqId(contactQliqId);
		} else if (type == SipContact.SipContactType.MultiPartyChat) {
			contact = MultiPartyDAO.getMultiParty(contactQliqId);
		}
		return contact;
	}

	public boolean isSingleUserChat(){
		return getType() == SipContact.SipContactType.User;
	}
	public boolean isGroupChat(){
		return getType() == SipContact.SipContactType.Group;
	}
	public boolean isMultipartyChat(){
		return getType() == SipContact.SipContactType.MultiPartyChat;
	}

	/**
	 * Only the encrypted and plain-text types count as sent; received broadcasts are tested
	 * separately.
	 */
	public boolean isSentBroadcast(){
		return (broadcastType == BroadcastType.EncryptedBroadcastType || broadcastType == BroadcastType.PlainTextBroadcastType);
	}
    public boolean isReceivedBroadcast(){
        return (broadcastType == BroadcastType.ReceivedBroadcastType);
    }
	public boolean isBroadcast(){
		// A null broadcastType is not NotBroadcastType, so it counts as a broadcast here.
		return broadcastType!=BroadcastType.NotBroadcastType;
	}
	public String checkForNull(String text){
		return text==null?"":text;
	}
}
