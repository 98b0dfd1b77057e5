/*
 * Runs the chat screen, which both composes new messages and shows existing conversations, and
 * switches between them by swapping two fragments: ChatToListFragment picks recipients and
 * ChatListFragment shows the message list. handleIntent reads the launch intent and sets the
 * shared state: mEditMode, mRecipients, mBroadcast and the pending attachment fields.
 * onSendPressed then runs checkConversation, which may show a dialog whose button calls
 * onSendPressed again, before handing a SendMessageTaskParameter to ChatListFragment.
 * onHandleMessageSendResult later clears the attachment and flag state. Results from pickers,
 * camera and recorders arrive in onActivityResult and refill those same fields, while local
 * broadcasts keep recipients and contact status current.
 */
package com.bravilin.ui.qliqconnect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessage.Priority;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.MultiParty;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.models.sip.SipContact.SipContactType;
import com.bravilin.qx.web.CareChannelDao;
import com.bravilin.qx.web.EncounterDao;
import com.bravilin.qx.web.Patient;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.sip.AttachmentTransferListener;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.CreateMultiPartyService;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.services.web.GetPresenceStatusService;
import com.bravilin.services.web.ModifyMultiPartyService;
import com.bravilin.services.web.ModifyMultiPartyService.Operation;
import com.bravilin.sip.service.Credentials;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.fragments.ChatListFragment;
import com.bravilin.ui.qliqconnect.fragments.ChatListFragment.SendMessageTaskParameter;
import com.bravilin.ui.qliqconnect.fragments.ChatListFragment.SendMessageTaskResult;
import com.bravilin.ui.qliqconnect.fragments.ChatToListFragment;
import com.bravilin.ui.qliqconnect.media.AllMediaActivity;
import com.bravilin.ui.qliqconnect.media.AudioRecordActivity;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.DiskUtils;
import com.bravilin.utils.Helper;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.LockerUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.PhoneUtils;
import com.bravilin.utils.SipContactHelper;
import com.bravilin.utils.StringUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.EditTextBspace;
import com.bravilin.widget.EditTextBspace.OnRemoveAttachmentListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the dialog-cancel, popup-menu, attachment-transfer and recipient-list callbacks, so
 * the progress dialog, overflow menu, attachment downloader and ChatToListFragment all report back
 * into this activity's shared fields.
 */
public class ChatActivity extends BaseActivity implements OnCancelListener, PopupMenu.OnMenuItemClickListener, AttachmentTransferListener, ChatToListFragment.ChatToListActionListener {
	
	private final static String TAG = ChatActivity.class.getSimpleName();

	/**
	 * Intent extra keys shared by the factory methods and handleIntent. EXTRA_RECIPIENTS and
	 * KEY_RECIPIENTS hold the same string, so recipients restored from saved state can be put back
	 * into the intent and read as if they came with the launch.
	 */
	public static final String EXTRA_ATTACHMENT_DELETE = "EXTRA_ATTACHMENT_DELETE";
	public static final String EXTRA_QLIQ_ID = "MESSAGE_RECEIVER_QLIQ_ID";
	public static final String EXTRA_MESSAGE_TEXT = "MESSAGE_TEXT";
	public static final String EXTRA_MESSAGE_UUID = "MESSAGE_UUID";
	public static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";
	public static final String EXTRA_CONVERSATION_UUID = "CONVERSATION_UUID";
	public static final String EXTRA_CONVERSATION_RECIPIENT_ID = "RECIPIENT_ID";
	public static final String EXTRA_SENDPRESSED = "SENDPRESSED";
	public static final String EXTRA_BROADCAST = "BROADCAST";
	public static final String EXTRA_PERSONAL_GROUP = "EXTRA_PERSONAL_GROUP";
	public static final String EXTRA_ASAP = "ASAP";
	public static final String EXTRA_FYI = "FYI";
	public static final String EXTRA_ACK = "ACK";
	public static final String EXTRA_URGENT = "URGENT";
	public static final String EXTRA_ATTACH_DELETE = "attach_delete";
	public static final String EXTRA_ATTACHMENT_URI = "ATTACHMENTS_URI";
	public static final String EXTRA_ATTACHMENT_MIME = "EXTRA_ATTACHMENT_MIME";
	public static final String EXTRA_BACK_BUTTON_TEXT = "CHAT_ACTIVITY_BACK_BUTTON_TEXT";
	public static final String EXTRA_SUBJECT = "SUBJECT";
	public static final String EXTRA_MEDIA_ID = "MEDIA_ID";
	public static final String EXTRA_MESSAGE_ID = "MESSAGE_ID";
	public static final String EXTRA_ATTACHMENTS_ID = "ATTACHMENTS_ID";
	public static final String EXTRA_FORWARDED = "FORWARDED";
	public static final String EXTRA_RECIPIENTS = "mRecipients";
	public static final String EXTRA_SKIP_NON_QLIQ_SEND = "EXTRA_SKIP_NON_QLIQ_SEND";

	/**
	 * Preference key written by saveMessageFieldFocus: true when the message field gains focus,
	 * false on toolbar back. A quick-message result reads it, with true as the default, to decide
	 * whether to refocus the field and toggle the keyboard.
	 */
	public static final String MESSAGE_FIELD_HAS_FOCUS_KEY = "MESSAGE_FIELD_HAS_FOCUS";

	/**
	 * Operation codes taken by runOperation, which archives, restores or deletes one conversation
	 * by id.
	 */
	public final static int CONVERSATION_DELETE = 0;
	public final static int CONVERSATION_ARCHIVE = 1;
	public final static int CONVERSATION_RESTORE = 2;
	
	/**
	 * Screen modes. VIEW shows an existing conversation, EDIT shows the recipient list to change
	 * its participants, and NEW composes a message to recipients chosen on this screen.
	 */
	public static final int MODE_VIEW=0;
	public static final int MODE_EDIT=1;
	public static final int MODE_NEW=2;
	/**
	 * Set from saved state, then from the intent's KEY_EDIT_MODE in handleIntent, and later by
	 * onAddPressed, onEditModePressed, finishEditConversation and a successful send.
	 */
	private int mEditMode=MODE_VIEW;
	
	/**
	 * Length limit for pager mode. It is used both by the input filter and by the
	 * remaining-characters counter, so a 40-character message shows 240 - 40 = 200 remaining.
	 */
	private static final int MAX_PAGER_MESSAGE = 240;
	
	public static final int BIG_GROUP_MEMBER_COUNT_THRESHOLD = 0;
	
	private ProgressDialog mDialog;

	/**
	 * Recipients of the message being composed or of the open conversation. handleIntent can
	 * replace this list object with the one carried in the intent, rather than refill it.
	 */
	private List<IRecipient> mRecipients = new ArrayList<IRecipient>();
	private EditText mBuddyToText;
	private AutoCompleteTextView mRegarding;
	private EditTextBspace mMessage;
	private CheckBox mAkcReq;
	private CheckBox mAsap;
	private CheckBox mUrgent;
	private CheckBox mFyi;
	
	private View pagerOnlyPanel;
	private TextView pagerOnlyWarning;
	private View akcReqPanel;
	
	/**
	 * True when the intent carries no conversation id of 1 or more. It enables the group send-type
	 * checks in checkConversation and the group-permission check in hasModifyAccess.
	 */
	boolean newChat = false;
	
	private View mChatAttachPanel;
	private View flagPanel;
	
	private View mSendButton;
	private View mChatSendPanel;
	/**
	 * Broadcast type passed with each send. It is taken from the conversation when one is loaded,
	 * and set in a new chat by the intent's EXTRA_BROADCAST or by the choices made in
	 * checkConversation.
	 */
	private BroadcastType mBroadcast = BroadcastType.NotBroadcastType;
	private boolean mPersonalGroup;
	private String mConversationUuid;
	private String mMessageUuid;
	private ChatListFragment mChatListFragment;
	private ChatToListFragment mChatToListFragment;
	/**
	 * Set only by checkConversationForPagerOnlyUsers. When true, the pager warning panel replaces
	 * the ack/flag panel, the attach button is hidden and message length is limited.
	 */
	private boolean mIsPagerMode;
	/**
	 * Records that the user checked ack themselves, so that choosing ASAP or FYI unchecks ack only
	 * when the urgent flag had turned it on.
	 */
	private boolean mAckCheckedByUser;

	/**
	 * Blank new-message intent: every optional extra is null, so only MODE_NEW is set.
	 */
	public static Intent createChatActivityIntent(Context context) {
		return createChatActivityIntent(context, null, null, null, null);
	}

	public static Intent createChatActivityIntent(Context context, ArrayList recipients) {
		return createChatActivityIntent(context, recipients, null);
	}

	public static Intent createChatActivityIntent(Context context, ArrayList recipients, ArrayList<String> attachmentIds) {
		return createChatActivityIntent(context, null, null, recipients, attachmentIds);
	}

	/**
	 * New-message intent with preset recipients and broadcast/personal-group choice. Because
	 * EXTRA_BROADCAST is present, handleIntent uses it and checkConversation will not ask the
	 * group chat type question.
	 */
	public static Intent createChatActivityIntent(Context context, ArrayList recipients, boolean isBroadcast, boolean isPersonalGroup) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(EXTRA_RECIPIENTS, recipients);
		intent.putExtra(EXTRA_BROADCAST, isBroadcast);
		intent.putExtra(EXTRA_PERSONAL_GROUP, isPersonalGroup);
		intent.putExtra(KEY_EDIT_MODE, MODE_NEW);
		return intent;
	}

	/**
	 * Adds each optional extra only when it has content, so handleIntent sees a missing key
	 * instead of an empty value; the mode is always MODE_NEW.
	 */
	public static Intent createChatActivityIntent(Context context, String messageText, String subject, ArrayList recipients,
			ArrayList<String> attachmentIds) {
		Intent intent = new Intent(context, ChatActivity.class);
		if (!TextUtils.isEmpty(messageText)) {
			intent.putExtra(EXTRA_MESSAGE_TEXT, messageText);
		}
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(EXTRA_SUBJECT, subject);
		}
		if (recipients != null) {
			intent.putExtra(EXTRA_RECIPIENTS, recipients);
		}
		if (attachmentIds != null) {
			intent.putExtra(EXTRA_ATTACHMENTS_ID, attachmentIds);
		}
		intent.putExtra(KEY_EDIT_MODE, MODE_NEW);
		return intent;
	}

	/**
	 * Builds the intent for a message that is ready to send. EXTRA_SENDPRESSED is true, which
	 * makes handleIntent copy the flags and attachment into the fields when no conversation id is
	 * given. No edit mode is set, so the activity starts in MODE_VIEW.
	 */
	private static Intent fillParamsStartActivity(Context context, String messageText, String subject, ArrayList recipients, Uri attachmentUri,
			boolean urgent, boolean asap, boolean fyi, boolean ack, String attachmentMime, boolean deleteAttachment) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(EXTRA_SUBJECT, subject);
		intent.putExtra(EXTRA_MESSAGE_TEXT, messageText);
		intent.putExtra(EXTRA_URGENT, urgent);
		intent.putExtra(EXTRA_ASAP, asap);
		intent.putExtra(EXTRA_FYI, fyi);
		intent.putExtra(EXTRA_ACK, ack);
		intent.putExtra(EXTRA_RECIPIENTS, recipients);
		intent.putExtra(EXTRA_SENDPRESSED, true);
		intent.putExtra(EXTRA_ATTACHMENT_URI, attachmentUri);
		intent.putExtra(EXTRA_ATTACHMENT_MIME, attachmentMime);
		intent.putExtra(EXTRA_ATTACHMENT_DELETE, deleteAttachment);
		return intent;
	}

	/**
	 * Ready-to-send intent without broadcast options; it delegates all fields to
	 * fillParamsStartActivity.
	 */
	public static Intent createStartActivityIntent(Context context, String messageText, String subject, ArrayList recipients, Uri attachmentUri,
			boolean urgent, boolean asap, boolean fyi, boolean ack, String attachmentMime, boolean deleteAttachment) {
		return fillParamsStartActivity(context, messageText, subject, recipients, attachmentUri, urgent, asap, fyi, ack, attachmentMime, deleteAttachment);
	}

	/**
	 * Same as the shorter overload, plus the broadcast and personal-group extras that handleIntent
	 * reads for a new chat.
	 */
	public static Intent createStartActivityIntent(Context context, String messageText, String subject, ArrayList recipients, Uri attachmentUri,
			boolean urgent, boolean asap, boolean fyi, boolean isBroadcast, boolean isPersonalGroup, boolean ack, String attachmentMime,
			boolean deleteAttachment) {
		Intent intent = fillParamsStartActivity(context, messageText, subject, recipients, attachmentUri, urgent, asap, fyi, ack, attachmentMime, deleteAttachment);
		intent.putExtra(EXTRA_BROADCAST, isBroadcast);
		intent.putExtra(EXTRA_PERSONAL_GROUP, isPersonalGroup);
		return intent;
	}

	/**
	 * Ready-to-send text-only intent with no attachment or flags. The conversation and message
	 * UUIDs are copied into mConversationUuid and mMessageUuid and passed to the send task.
	 */
	public static Intent createStartActivityIntent(Context context, String messageText, String subject, ArrayList recipients,
			String conversationUuid, String messageUuid) {
		Intent intent = fillParamsStartActivity(context, messageText, subject, recipients, null, false, false, false, false, null, false);
		intent.putExtra(EXTRA_CONVERSATION_UUID, conversationUuid);
		intent.putExtra(EXTRA_MESSAGE_UUID, messageUuid);
		intent.putExtra(EXTRA_SKIP_NON_QLIQ_SEND, true);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Returns before any layout is inflated if the activity is already finishing once
		// super.onCreate has run; no receiver is registered yet, so onDestroy must tolerate this
		// path.
		if(isFinishing())
			return;
		
		setContentView(R.layout.chat_activity);

		setToolbar();
		
		pagerOnlyPanel = findViewById(R.id.pager_only_toolbar);
		pagerOnlyWarning = findViewById(R.id.pager_only_warning);

		mChatAttachPanel = findViewById(R.id.chat_attach_panel);
		// The attach and flag panels start hidden; showAttachPanel and showFlagPanel toggle them,
		// and both keep the ack panel and the attach panel mutually exclusive.
		mChatAttachPanel.setVisibility(View.GONE);

		akcReqPanel = findViewById(R.id.chat_quick_message_panel);
		flagPanel = findViewById(R.id.chat_flag_message_panel);
		flagPanel.setVisibility(View.GONE);
		
		// Taps on the flag labels are forwarded to their checkboxes. initMembersViews sets click
		// listeners on the same labels again, and a view keeps only the last click listener, so
		// those later ones are the ones in effect.
		findViewById(R.id.tvFyi).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.cbFyi).performClick();
			}
		});
		
		findViewById(R.id.tvAsap).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.cbAsap).performClick();
			}
		});
		
		findViewById(R.id.tvUrgent).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.cbUrgent).performClick();
			}
		});
		
		// The flag button opens the flag panel, which hides the ack panel, and closes the attach
		// panel so only one bottom panel is visible at a time.
		findViewById(R.id.flagText_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (flagPanel != null) {
					showFlagPanel(true);
					showAttachPanel(false, false);
				}
			}
		});
		
		findViewById(R.id.flagText).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (flagPanel != null) {
					showFlagPanel(false);
				}
			}
		});

		BaseActivityUtils.setSubtitleText(this, "");
		BaseActivityUtils.setLogoVisible(this, false);
		
		initMembersViews();

		// Local receivers: attachment deletion, user changes and multiparty chat changes. All
		// three are unregistered in onDestroy.
		QliqApplication.registerLocalReceiver(mAttachUpdateReceiver, new IntentFilter("qliq.action.refresh.media"));
		QliqApplication.registerLocalReceiver(mContactUpdateReceiver,new IntentFilter("USER_MODIFIED_BROADCAST"));
		QliqApplication.registerLocalReceiver(mChatUpdateReceiver,new IntentFilter("com.bravilin.ACTION_MULTIPARTY_CHAT_CHANGED"));
		
		// After a restore, the saved recipients are put back into the intent so that handleIntent
		// rebuilds the screen the same way as a fresh launch; the attachment fields are restored
		// so a pending capture survives rotation.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
            ArrayList<IRecipient> tmp = (ArrayList<IRecipient>) savedInstanceState.get(KEY_RECIPIENTS);
			if (tmp != null) {
				getIntent().putExtra(EXTRA_RECIPIENTS, tmp);
			}
			mEditMode = savedInstanceState.getInt(KEY_EDIT_MODE, MODE_VIEW);
			mUriMime = savedInstanceState.getString(KEY_URI_MIME);
			mAttachmentUri = savedInstanceState.getParcelable(KEY_ATTACHMENT_URI);
			photoFileUriHolder = savedInstanceState.getParcelable(KEY_PHOTO_FILE_URI_HOLDER);
			mDeleteUri = savedInstanceState.getBoolean(KEY_DELETE_URI, false);
			mDateTaken = savedInstanceState.getLong(KEY_DATE_TAKEN);
		}

		// handleIntent must run before the mode switch below, because it can change mEditMode from
		// the intent and fills mRecipients, which onAddPressed and onEditModePressed pass to the
		// recipient list.
		handleIntent(getIntent());
		
		if(mEditMode==MODE_NEW){
			onAddPressed(null);
		}else if(mEditMode==MODE_EDIT){
			onEditModePressed(null);
		}

		// Shows the thumbnail of an attachment restored from saved state or preset by the intent;
		// ready-to-send launches skip this preview.
		if ((!getIntent().getBooleanExtra(EXTRA_SENDPRESSED, false) && (mAttachmentUri != null || mAttachmentMedia != null)))
			updateNewMessageThumbnail(mAttachmentMedia);
		// Cleared here and set only by onRetainCustomNonConfigurationInstance, so onDestroy can
		// tell a configuration change from a real exit.
		mConfigChanged = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		QliqApplication.unregisterLocalReceiver(mAttachUpdateReceiver);
		QliqApplication.unregisterLocalReceiver(mContactUpdateReceiver);
		QliqApplication.unregisterLocalReceiver(mChatUpdateReceiver);

		
		// Deletes a temporary captured file only on a real exit, and only while this screen still
		// owns it: onSendPressed and removeAttachment clear mDeleteUri once the file is handed off
		// or removed.
		if(!mConfigChanged && mDeleteUri && mAttachmentUri != null) {
			Helper.deleteUri(this, mAttachmentUri, mDateTaken);
			mDateTaken = 0L;
		} 
	}

	private boolean mConfigChanged = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this before destroying the activity for a configuration change, so
        // setting the flag here keeps onDestroy from deleting the pending capture the recreated
        // activity will restore.
        mConfigChanged = true;
        return null;
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if(isFinishing())
			return;
		
		// In landscape the message field's focus callbacks do not adjust the panels, so the ack
		// panel is shown here before the new intent is handled.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			setAkcPanelVisibility(true);
		handleIntent(intent);
	}

	/**
	 * Guard set by runSelectContacts and cleared when a picker result arrives, so repeated taps
	 * cannot open the contact picker twice.
	 */
	private boolean mParticipantSelectionStarted = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SELECT_CONTACTS_CODE_ADD_PARTICIPANTS comes from the participants menu and
		// SELECT_CONTACTS_CODE_EDIT from the contact picker.
		if (requestCode == SELECT_CONTACTS_CODE_ADD_PARTICIPANTS) {
			// Clearing the guard first lets the user open the picker again even when the result
			// was cancelled.
			mParticipantSelectionStarted = false;
			if (resultCode == RESULT_OK && data != null) {
				List<IRecipient> selectedRecipients;

				selectedRecipients = BaseActivityUtils.getRecipientsFromIntent(data, "ItemsSelected");

				if (selectedRecipients.size() > 0) {
				    Conversation conversation = mChatListFragment.getConversation();
                    // Copies the current recipients because onConversationEdited replaces
                    // mRecipients with the new selection before comparing old and new lists.
                    List<IRecipient> oldSelectedRecipients = new ArrayList<>();
                    for (IRecipient recipient : mRecipients) {
                        oldSelectedRecipients.add(recipient);
                    }
					String subject = (conversation != null) ? conversation.subject : "";
					// A subject returned by the picker wins; otherwise the conversation's existing
					// subject is kept, and with no conversation it falls back to an empty string.
					String newSubject = (!TextUtils.isEmpty(data.getStringExtra(EXTRA_SUBJECT))) ? data.getStringExtra(EXTRA_SUBJECT) : subject;
					onConversationEdited(oldSelectedRecipients, selectedRecipients, newSubject);
				}
			}
			// Runs for every result, including cancel, so the recipient list and pager mode always
			// match mRecipients again.
			mChatToListFragment.setRecipients(mRecipients, false);
			checkConversationForPagerOnlyUsers();
		}

		if (requestCode == SELECT_CONTACTS_CODE_EDIT) {
			mParticipantSelectionStarted = false;
			if (resultCode == RESULT_OK && data != null) {
				List<IRecipient> selectedRecpients = BaseActivityUtils.getRecipientsFromIntent(data, "ItemsSelected");

				if (selectedRecpients.size() > 0) {
					// The fragment gets both the current and the selected recipients so it can
					// show the change.
					mChatToListFragment.setRecipients(mRecipients, selectedRecpients, true);
				}

				// Only a new message takes the picked recipients directly; an existing
				// conversation changes participants through onConversationEdited instead.
				if (mEditMode == MODE_NEW) {
					mRecipients.clear();
					mRecipients.addAll(selectedRecpients);

					updateSendButton();
					checkConversationForPagerOnlyUsers();
				}
			}
		}

		if (requestCode == QUICK_MESSAGE_ACTION && data != null) {
			if(resultCode == RESULT_OK && mMessage != null) {
				mMessage.clearFocus();
				String text = data.getStringExtra("MESSAGE");

                SharedPreferences preference = PreferenceManager .getDefaultSharedPreferences(ChatActivity.this);
                // Defaults to true, so when the preference was never written the message field is
                // refocused and the keyboard toggled.
                boolean isFocus = preference.getBoolean(MESSAGE_FIELD_HAS_FOCUS_KEY, true);
                if(isFocus){
                    setEditTextFocus(mMessage, true);
                    KeyboardListener.toggleSoftInput(this);
                }

				// An empty field takes the quick text with the cursor at its end; otherwise the
				// text replaces the current selection. With a reversed selection of start 7, end
				// 3, min/max replace characters 3 to 7.
				if (TextUtils.isEmpty(mMessage.getText())) {
					mMessage.setText(text);
					mMessage.setSelection(text.length());
				} else {
					int start = mMessage.getSelectionStart();
					int end = mMessage.getSelectionEnd();
					mMessage.getText().replace(Math.min(start, end), Math.max(start, end),text, 0, text.length());
				}

				supportInvalidateOptionsMenu();
				updateSendButton();
			}
		}
		// A media item picked from the app's own gallery is loaded by id in handleMediaData, which
		// decrypts it or downloads it first.
		if (requestCode == PICK_QLIQ_MEDIA_REQUEST_CODE) {
			try {
				if (!isFinishing() && resultCode == RESULT_OK) {
					handleMediaData(data);
					updateSendButton();
					showAttachPanel(false, true);
				}
			} catch (Throwable e) {
				Log.e(TAG, e.toString());
			}
		} else if ((requestCode == CAPTURE_AUDIO_REQUEST_CODE) || (requestCode == CAPTURE_VIDEO_REQUEST_CODE)) {
			try {
				if (resultCode == RESULT_OK) {
					// Recorded media is a new temporary file, so mDeleteUri is set and the file is
					// deleted when the attachment is removed, or on exit if it is never sent.
					mAttachmentUri = data !=null ? data.getData() : null;
					mAttachmentMedia = null;
					mDeleteUri = true;
					if (CAPTURE_AUDIO_REQUEST_CODE == requestCode) {
						if(data!=null){
							mUriMime = data.getStringExtra("mime");
						}else{
							// With no result data the MIME type falls back to 3gp audio; video
							// keeps mUriMime as it was.
							mUriMime="audio/3gp";
						}
					}

					if (!isFinishing()) {
						updateNewMessageThumbnail(null);

						if ((mRecipients.size() > 0) && (mAttachmentUri != null) && (mSendButton != null)) {
							updateSendButton();
						}

						showAttachPanel(false, true);
					}
				} else {
					// A cancelled recording clears the pending attachment so send-button state and
					// the thumbnail no longer refer to it.
					mAttachmentUri = null;
					mUriMime = null;
					mDeleteUri = false;
				}
			} catch (Throwable e) {
				Log.e(TAG, e.toString());
			}
		} else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE || requestCode == REQUEST_SELECT_DOCUMENT) {
			try {					// No data in the result means the photo was written to photoFileUriHolder
				Uri tmpURI = (data !=null) ? data.getData() : null;
			
				if (resultCode == RESULT_OK) {
					// A camera result often carries no data, in which case the photo was written
					// to photoFileUriHolder, set up before the camera started; a document pick
					// returns its own URI.
					mAttachmentUri = (tmpURI == null)?  photoFileUriHolder:tmpURI; 
					mAttachmentMedia = null;

					if (!isFinishing()) {
						if (mSendButton != null) {
							updateNewMessageThumbnail(null);
							updateSendButton();
						}
					}
				} else {
					mAttachmentUri = null;
					mUriMime = null;
					mDeleteUri = false;
					// On cancel, asks Helper to delete the last photo using mDateTaken, then
					// resets that time so it is not reused.
					Helper.deleteLastPhoto(this, mDateTaken);
					mDateTaken = 0L;
				}
			} catch (Throwable e) {
			    Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Bundle keys for the state that must survive recreation: recipients, mode and the pending
	 * attachment with its ownership flag and capture time.
	 */
	private static final String KEY_RECIPIENTS = "mRecipients";
	private static final String KEY_EDIT_MODE = "mEditMode";
	private static final String KEY_URI_MIME = "mUriMime";
	private static final String KEY_ATTACHMENT_URI = "mAttachmentUri";
	private static final String KEY_PHOTO_FILE_URI_HOLDER = "photoFileUriHolder";
	private static final String KEY_DELETE_URI = "mDeleteUri";
	private static final String KEY_DATE_TAKEN = "mDateTaken";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Everything saved here is read back in onCreate, before handleIntent runs.
		BaseActivityUtils.putRecipientsToBundle(mRecipients, KEY_RECIPIENTS, outState);
		outState.putInt(KEY_EDIT_MODE, mEditMode);
		outState.putParcelable(KEY_ATTACHMENT_URI, mAttachmentUri);
		outState.putString(KEY_URI_MIME, mUriMime);
		outState.putParcelable(KEY_PHOTO_FILE_URI_HOLDER, photoFileUriHolder);
		outState.putBoolean(KEY_DELETE_URI, mDeleteUri);
		outState.putLong(KEY_DATE_TAKEN, mDateTaken);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Removes the pending attachment when another screen broadcasts the refresh action with
	 * attach_delete set to true; any other refresh is ignored.
	 */
	private BroadcastReceiver mAttachUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && (intent.getExtras() != null)) {
				if (intent.getExtras().containsKey(EXTRA_ATTACH_DELETE) && intent.getExtras().getBoolean(EXTRA_ATTACH_DELETE))
					removeAttachment();
			} 
		}
	};

	/**
	 * Builds the preview in the background. For a stored media file it tries, in order, a saved
	 * attachment thumbnail, an image thumbnail, an audio thumbnail, then a resource icon by type;
	 * otherwise it uses mAttachmentUri.
	 */
	private void updateNewMessageThumbnail(final MediaFile mediaFile) {

		final ImageView imgView = this.findViewById(R.id.new_message_thumbnail_image);

		AsyncTask<Void, Void, Bitmap> shartTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap thumb;
				try {

					if (mediaFile != null) {
						ChatMessageAttachment chatMessageAttachment = ChatMessageAttachmentDAO.getAttachmentsByPath(mediaFile.filePath);
						if(chatMessageAttachment != null && !TextUtils.isEmpty(chatMessageAttachment.thumbnail)) {
							thumb = chatMessageAttachment.getThumbnailBitmap();
						} else if (MediaUtils.isImage(mediaFile.mimeType)) {
							thumb = MediaUtils.getThumbnail(ChatActivity.this, mediaFile);
						} else if(MediaUtils.isAudio(mediaFile.mimeType)) {
							thumb = MediaUtils.getThumbnail(ChatActivity.this, mediaFile.filePath, mediaFile.filePath, mUriMime);
						} else {
							thumb = MediaUtils.getThumbnailFromResources(ChatActivity.this, mediaFile.mimeType, mediaFile.name);
						}
					} else {
						if (mAttachmentUri != null) {
							thumb = MediaUtils.getThumbnail(ChatActivity.this, mAttachmentUri, mUriMime);
						} else {
							thumb = null; 
						}
					}
				}
				catch (Throwable e) {
					Log.e(TAG, e.toString());
					return null;
				}

				return thumb;
			}

			@Override
			protected void onPostExecute(Bitmap thumb) {
				// Kept even when null, because onSendPressed passes it as the message thumbnail.
				uriThumb = thumb;
				if (!isFinishing()) {
					if (thumb != null) {
						imgView.setImageBitmap(thumb);
						imgView.setVisibility(View.VISIBLE);
					} else {
						
						// A null thumbnail with no media and no URI just hides the view; only a
						// failed load of an existing source shows the file-not-found toast.
						if (mediaFile != null) {
							Log.e(TAG, "updateNewMessageThumbnail error loading media file: " + mediaFile.filePath + "| id=" + mediaFile.mediafileId);
							Toast.makeText(ChatActivity.this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
						} else if (mAttachmentUri != null) {
							Log.e(TAG, "updateNewMessageThumbnail error loading attachment file: " + mAttachmentUri);
							Toast.makeText(ChatActivity.this, getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
						}
						imgView.setBackgroundDrawable(null);
						imgView.setVisibility(View.GONE);
				}
			}
			}
		};
		shartTask.execute(null, null, null);
	}

	private void updateSendButton() {
		// Reads the trimmed message text, using an empty string when the field or its text is
		// null.
		String t = mMessage != null && mMessage.getText() != null ? mMessage.getText().toString().trim() : "";
		updateSendButton(t);
	}

	/**
	 * Enables send only when there is non-blank text or an attachment URI, and at least one
	 * recipient. A media file counts only after TemporaryDecryptMediaTask has set mAttachmentUri
	 * for it.
	 */
	private void updateSendButton(String t) {
		try {
			if (t.trim().length() > 0 || mAttachmentUri != null)
				if (mRecipients.size() > 0)
					mSendButton.setEnabled(true);
				else
					mSendButton.setEnabled(false);
			else
				mSendButton.setEnabled(false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hooks send-button updates to typing. A null message field means the layout is unusable, so
	 * the activity finishes.
	 */
	private void setSendButtonActivator() {
		if (mMessage != null) {
			mMessage.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					updateSendButton(s.toString());
					if (mPagerOnlyRemain != null) {
						// Updates the pager countdown on every change, for example 235 characters
						// leaves 5.
						mPagerOnlyRemain.setText(String.valueOf(MAX_PAGER_MESSAGE - s.length())); 
					}
					 
					LockerUtils.resetLock(); 
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			Log.e(TAG, "mMessage is null");
			finish();
		}

		// In a new message, typing a subject also re-evaluates the button using the subject text,
		// so a subject alone can enable it; onSendPressed still refuses a message with no body and
		// no attachment.
		if (mEditMode == MODE_NEW) {
			if (mRegarding != null) {
				mRegarding.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						String t = mRegarding != null && mRegarding.getText() != null ? mRegarding.getText().toString() : "";
						updateSendButton(t);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}

				});
			} else {
				Log.e(TAG, "mRegarding is null");
				finish();
			}
		}
	}

	/**
	 * Called by ChatListFragment when a send finishes. The attachment and flag state is cleared
	 * whatever the outcome, so a failed send does not keep the attachment.
	 */
	public void onHandleMessageSendResult(SendMessageTaskResult result) {
		mUriMime = null;
		mDeleteUri = false;
		mAttachmentUri = null;
		mAttachmentMedia = null;
		updateNewMessageThumbnail(null);
		mDateTaken = 0L;

		mMessageUuid = null;
		mAkcReq.setChecked(false);
		mAckCheckedByUser = false;
		mAsap.setChecked(false);
		mUrgent.setChecked(false);
		mFyi.setChecked(false);
		updateSendButton(mMessage.getText().toString());	
		
		// On failure, a missing QliqService makes the app log out and close this screen; otherwise
		// the error is shown in a dialog.
		if (result.resultCode != SendMessageTaskResult.RESULT_CODE_OK) {
			if (QliqService.getInstance() == null) {
				QliqApplication.getApp().doLogout(true, null);
				finish();
				return;
			} 

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Cannot send message");
			builder.setMessage(result.errorMessage);
			builder.setNeutralButton("OK", null);
			this.showDialog(builder);
		} else {
			if (mMessage != null) {
				mMessage.setText("");
			}
			
			// Writes the new conversation id into the intent, because the overflow menu,
			// care-channel checks and archive or delete actions read it from there.
			if (getIntent() != null) {
				if (result.msg != null)  {
					Bundle b = getIntent().getExtras();
					if (b != null) {
						b.putLong(EXTRA_CONVERSATION_ID, result.msg.conversationId);
						getIntent().putExtras(b);
					} else {
						b = new Bundle();
						b.putLong(EXTRA_CONVERSATION_ID, result.msg.conversationId);
						getIntent().putExtras(b);
					}
				}

				getIntent().putExtra(KEY_EDIT_MODE, MODE_VIEW);
			}

			// After the first send of a new chat, the forwarding flag is read and written back
			// through the same accessors; if the fragment now holds a conversation, the flag is
			// stored in the per-conversation map.
			if (newChat) {
				setForwardingWarningShown(isForwardingWarningShown());
			}
			newChat = false;
			mEditMode = MODE_VIEW;
		}
		
		UIUtils.hideProgress(mDialog);
		this.setEditButtonVisible(true);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		UIUtils.hideProgress(mDialog);
	}

	@Override
	public void onBackPressed(View view) {
		// Toolbar-style back: closes the attach panel, records that the message field is not
		// focused, and always returns to the main screen.
		if ((mChatAttachPanel != null) && (mChatAttachPanel.getVisibility() == View.VISIBLE))
			showAttachPanel(false, false);
		
		saveMessageFieldFocus(false);
		
		// need to go back to the contacts list
		startActivity(new Intent(ChatActivity.this, MainActivity.class));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// While an existing conversation's recipient list is open, back leaves edit mode
			// instead of leaving the screen. At the task root the main screen is started, so back
			// does not leave the app.
			if ((mEditMode != MODE_NEW) && (mChatToListFragment.isVisible())) {
				finishEditConversation();
			} else {
				if (!isFinishing()) {
					super.onBackPressed();
				}
				
				// Navigate to the Home activity if the activity is the Root activity
				if (isTaskRoot()) {
					startActivity(new Intent(this, MainActivity.class));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void onAttachMediaPressed(View view) {	
		toggleAttachPanel();
	}

	public void onQuickMessagePressed(View view) {
    	startActivityForResult(new Intent(this, QuickMessageActivity.class), QUICK_MESSAGE_ACTION);
	}
					
	/**
	 * The media reference is always dropped. The URI state is cleared only when a URI exists, and
	 * the file is deleted only if this screen owns it through mDeleteUri.
	 */
	public void removeAttachment() {

		  mAttachmentMedia = null;
		  
		  if (mAttachmentUri != null) {
		   if (mDeleteUri)
			   Helper.deleteUri(this, mAttachmentUri, mDateTaken);
		    mAttachmentUri = null;
		    mUriMime = null;
		    updateNewMessageThumbnail(null);
		    mDeleteUri = false;
		    mDateTaken = 0L;
		   }
	}

	/**
	 * A stored media file opens the viewer by id. A URI is resolved to a path and opened with the
	 * MIME type guessed from its extension, and an empty path does nothing.
	 */
	public void onAttachmentPressed(View view) {

		try {
			Intent intent = new Intent();
			if(mAttachmentMedia != null) {
				intent.putExtra(EXTRA_MEDIA_ID, mAttachmentMedia.mediafileId);
				intent.setClass(this, AttachmentViewerActivity.class);
			}
			else {
                try {
                	String path = Helper.uriToPath(this, mAttachmentUri);
                    if(TextUtils.isEmpty(path))
                    	return;

                    String ext = MediaUtils.getExtenstion(path);
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                    intent.putExtra("EXTRA_ANDROID_MEDIA_PATH", path);
                    intent.setClass(this, AttachmentViewerActivity.class);
                    intent.setType(mime);
                }
                catch (Throwable e) {
                    Log.e(TAG, "Cannot determine attachment's path from URI: " + mAttachmentUri);
            	    intent.setAction(Intent.ACTION_VIEW);
            	    String ext = MediaUtils.getExtenstion(Helper.uriToPath(this, mAttachmentUri));
            	    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            	    intent.setDataAndType(mAttachmentUri, mime);
                }
			}

			startActivity(intent);
		} catch(Exception ex) {
			Log.w(TAG, "Cannot show attachment", ex);
			UIUtils.showMessage(this,
					getString(R.string.cannot_show_attachment),
					getString(R.string.application_not_found));
		}
	}

	public void onSendPressed(View view) {

		// Without the local user nothing can be sent, so the screen closes.
		if (QliqUserDAO.getMyUser() == null) {
			finish();
			return;
		}
			
		// Because the button is disabled right below, a second tap or editor action during a send
		// returns here. The dialog callbacks in checkConversation can call back in because each
		// early return re-enables the button through updateSendButton.
		if(!mSendButton.isEnabled())
			return;
			
		mSendButton.setEnabled(false);

		String messageText = mMessage.getText().toString().trim();

		// Recipients are required only for a new message; an existing conversation sends to its
		// own participants.
		if ((mEditMode == MODE_NEW) && ((mRecipients == null) || (mRecipients.isEmpty()))) {
			UIUtils.showMessage(this, getString(R.string.cannot_send_a_message), getString(R.string.please_enter_recipient_name));
			updateSendButton();
			return;
		}

		// Nothing to send: only a new message explains why, and the button state is recomputed
		// from the untrimmed text.
		if (messageText.length() == 0 && mAttachmentUri == null) {
			if (mEditMode == MODE_NEW) {
				UIUtils.showMessage(this, getString(R.string.cannot_send_a_message), getString(R.string.please_enter_message));
			}
			updateSendButton(mMessage.getText().toString());
			return;
		}

		Log.i(TAG, "onSendPressed with text: " + messageText + " ;attach: " + (mAttachmentUri != null));


		// checkConversation returns false both on a hard refusal and when it shows a dialog; in
		// the dialog case the chosen button calls onSendPressed again.
		if (checkConversation()) {

			mMessage.setText("");

			// The recipient list is hidden once a send is under way.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(mChatToListFragment);
			ft.commit();
			
			SendMessageTaskParameter param = new SendMessageTaskParameter();
			param.messageText = messageText;
			param.ackRequired = mAkcReq.isChecked();
			param.attachmentURI = mAttachmentUri;
			param.uriMime = mUriMime;

			TextView regardingText = findViewById(R.id.chat_regarading_edit);
			param.subject = regardingText.getText().toString();

			param.participants = mRecipients;
			// Priority comes from the flag checkboxes; see getPriority for the order when several
			// are checked.
			param.priority = getPriority();
			
			param.isBroadcast = mBroadcast;
			param.isPersonalGroup = mPersonalGroup;

			param.conversationUuid = mConversationUuid;
			param.messageUuid = mMessageUuid;
			param.deleteUri = mDeleteUri;
			param.uriDateTaken = mDateTaken;
            param.thumbnail = uriThumb;
			mChatListFragment.sendMessage(param);

			// The send task now holds the temporary file with its own deleteUri flag, so clearing
			// it here keeps onDestroy and removeAttachment from deleting that file.
			mDeleteUri = false;
		} else { 
			updateSendButton(mMessage.getText().toString());
		}
	}
	
	/**
	 * Resets delivery status to 0 and clears receivedAt before the message goes back through the
	 * same send path as a new one.
	 */
	public void resendMessage(ChatMessage msg) {
		
		if (msg != null) {
			Log.i(TAG, "resendMessage: " + msg.callId + " text: " + msg.message);
			
			msg.setDeliveryStatus(0);
			msg.receivedAt = null;

			SendMessageTaskParameter param = new SendMessageTaskParameter();
			param.resendMessage = msg;

			mChatListFragment.sendMessage(param);
		}
	}

	/**
	 * At most one flag is normally checked, because checking one unchecks the others; if several
	 * are checked, urgent wins over ASAP, and ASAP over FYI.
	 */
	private Priority getPriority() {
		if(mUrgent.isChecked()) return Priority.URGENT;
		if(mAsap.isChecked()) return Priority.AS_SOON_AS_POSSIBLE;
		if(mFyi.isChecked()) return Priority.FOR_YOUR_INFORMATION;			
		return Priority.NORMAL;
	}

	protected void initMembersViews() {
		mBuddyToText = findViewById(R.id.chat_to_edit);
		mRegarding = findViewById(R.id.chat_regarading_edit);
		mMessage = findViewById(R.id.new_message);
		mAkcReq = findViewById(R.id.akcReq);

		mSendButton = findViewById(R.id.send);

		mChatSendPanel = findViewById(R.id.chat_send_panel);

		// Any user check of ack marks it as chosen by the user; unchecking does not clear the
		// mark.
		mAkcReq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) mAckCheckedByUser=true;
			}
		});
		
		mAsap = findViewById(R.id.cbAsap);
		findViewById(R.id.tvAsap).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAsap.performClick();
			}
		});
		
		// ASAP excludes urgent and FYI and drops ack only when the user did not choose it, for
		// example ack turned on by urgent.
		mAsap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mUrgent.setChecked(false);
					mFyi.setChecked(false);
					if(mAkcReq.isChecked() && !mAckCheckedByUser) 
						mAkcReq.setChecked(false);
				}
			}
		});
		
		mUrgent = findViewById(R.id.cbUrgent);
		findViewById(R.id.tvUrgent).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUrgent.performClick();
			}
		});
		
		mUrgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mFyi.setChecked(false);
					mAsap.setChecked(false);
					// Urgent forces ack on; the saved mAckCheckedByUser is restored afterwards so
					// the ack listener does not record this as a user choice.
					boolean akcReqbuf = mAckCheckedByUser;
					mAkcReq.setChecked(true);
					mAckCheckedByUser=akcReqbuf;
				}
			}
		});
		
		mFyi = findViewById(R.id.cbFyi);

		findViewById(R.id.tvFyi).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFyi.performClick();
			}
		});
		// FYI follows the same rule as ASAP.
		mFyi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mUrgent.setChecked(false);
					mAsap.setChecked(false);
					if(mAkcReq.isChecked() && !mAckCheckedByUser) 
						mAkcReq.setChecked(false);
				}
			}
		});
		
		// One progress dialog is shared by decryption, mute and send progress; onStop dismisses
		// it.
		mDialog = new ProgressDialog(this);
		mMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus)
					saveMessageFieldFocus(true);
				}
			}
		);

		// The message field reports attachment removal, back key and focus so the bottom panels
		// can be adjusted.
		mMessage.setOnRemoveAttachmentListener(new OnRemoveAttachmentListener() {
			
			@Override
			public void onRemoveAttachment() {
				removeAttachment();
			}

			// In portrait, back hides the panels one by one: the ack panel first, then the flag
			// panel, then the attach panel; an existing conversation only hides the ack panel. The
			// pager icon row then returns.
			@Override
			public void onBackPressed() {
				if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE){
					if(mEditMode != MODE_NEW) {
						setAkcPanelVisibility(false);
					} else if (akcReqPanel.isShown()){
						setAkcPanelVisibility(false);
					}else if(flagPanel.isShown()){
						flagPanel.setVisibility(View.GONE);
					}else{
						mChatAttachPanel.setVisibility(View.GONE);
					}			
					
					showPagerOnlyPanel(true);
				}	
			}

			// In portrait, focus changes show or hide whichever bottom panel is already showing
			// and close the other two; landscape leaves the panels unchanged.
			@Override
			public void onFocused(boolean hasFocus) {
				if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE){
					if(mEditMode != MODE_NEW) {
						setAkcPanelVisibility(hasFocus);
					} else {
						if(akcReqPanel.isShown()){
							setAkcPanelVisibility(hasFocus);
							mChatAttachPanel.setVisibility(View.GONE);
							flagPanel.setVisibility(View.GONE);
						} 
						else if(flagPanel.isShown()){
							setAkcPanelVisibility(false);
							mChatAttachPanel.setVisibility(View.GONE);
							flagPanel.setVisibility(hasFocus?View.VISIBLE:View.GONE);
						}
						else if(mChatAttachPanel.isShown()){
							setAkcPanelVisibility(false);
							flagPanel.setVisibility(View.GONE);
							mChatAttachPanel.setVisibility(hasFocus?View.VISIBLE:View.GONE);
						}
					}
				}
			}
		});

		// The keyboard's Done or Send action sends directly and consumes the event; other actions
		// fall through.
		mMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEND)) {
					Log.i(TAG, "onSendPressed from onEditorAction");
					onSendPressed(null);
					LockerUtils.resetLock();
					return true;
				}
				return false;
			}
		});

		mMessage.setClickable(true);
		// Tapping the field brings back the ack panel and closes the attach panel while keeping
		// the keyboard.
		mMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setAkcPanelVisibility(true);
				showAttachPanel(false, true);
			}
		});

		// Touch listeners return false so the field still receives the touch and gains focus.
		mRegarding.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setAkcPanelVisibility(true);
				showAttachPanel(false, true);
				return false;
			}
		});
		
		// Both fragments are in the layout; the screen never recreates them and only shows or
		// hides them.
		mChatListFragment = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.chat_list_fragment);
		mChatToListFragment = (ChatToListFragment) getSupportFragmentManager().findFragmentById(R.id.chat_to_list_fragment);
		
		mBuddyToText.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showAttachPanel(false, false);
				return false;
			}
		});
		
		mRegarding.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showAttachPanel(false, false);
				return false;
			}
		});
		
		// Tapping around the message field focuses it, shows the keyboard, and closes the attach
		// panel if it is open.
		findViewById(R.id.new_message_lay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMessage.requestFocus();
				setAkcPanelVisibility(true);
				
				KeyboardListener.showSoftInput(ChatActivity.this, mMessage);
				if((mChatAttachPanel != null) && (mChatAttachPanel.getVisibility() == View.VISIBLE)) {
					showAttachPanel(false, false);
				}
			}
		});
		
		mPagerOnlyRemain = findViewById(R.id.pager_only_remain);
	}

    /**
     * Writes the focus flag asynchronously with apply(); it is read later when a quick message
     * returns.
     */
    private void saveMessageFieldFocus(boolean focus) {
        SharedPreferences preference = PreferenceManager .getDefaultSharedPreferences(ChatActivity.this);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(MESSAGE_FIELD_HAS_FOCUS_KEY, focus);
        editor.apply();
    }

    /**
     * Applies an intent to the screen. It is called from onCreate and onNewIntent, so each new
     * intent re-evaluates the mode, recipients, text, media and pager state.
     */
    protected void handleIntent(Intent intent) {
		if(intent == null)
		    return;
		
		// The message id, truncated to int, doubles as the notification id, so opening the message
		// clears its notification; 0 or below is ignored.
		if(intent.hasExtra(EXTRA_MESSAGE_ID)) {
			int notificationId = (int) intent.getLongExtra(EXTRA_MESSAGE_ID, 0);
			if(notificationId > 0) {
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
			    notificationManager.cancel(notificationId);
			}
		}
		
		if(intent.hasExtra(KEY_EDIT_MODE))
			mEditMode=intent.getIntExtra(KEY_EDIT_MODE, MODE_VIEW);

		// Runs after the mode is read, because the subject watcher is added only in MODE_NEW.
		setSendButtonActivator();
		
		// Forwarded content hides the edit and call controls, and the list fragment is told about
		// it.
		boolean isForwarded = intent.getBooleanExtra(EXTRA_FORWARDED, false);
		if(isForwarded){
			setEditButtonVisible(false);
		}

		mChatListFragment.setIsForwardedMsg(isForwarded);
		
		// A missing id defaults to -1, so newChat is true for -1 and 0 and false for 1 or more.
		long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
		newChat = conversationId < 1;
		String recipientId = intent.getStringExtra(EXTRA_CONVERSATION_RECIPIENT_ID);
		String subject = intent.getStringExtra(EXTRA_SUBJECT);

		// A single recipient id opens the compose view with the subject panel and that contact or
		// group as the recipient; the contact's type decides which table it is read from.
		if (recipientId != null) {
			
			IRecipient recipient;
			if(SipContactDAO.getTypeForQliqId(recipientId) == SipContactType.Group){
				recipient = QliqGroupDAO.getGroupWithQliqId(recipientId);
				this.onChatToRecipientSelected(recipient);
			} else {
				recipient = QliqUserDAO.getUserWithId(recipientId);
				this.onChatToRecipientSelected(recipient);
			}

		    BaseActivityUtils.setSubtitleText(this, SipContactHelper.getDisplayName(recipientId));
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			ft.show(mChatToListFragment);
			ft.commit();

			findViewById(R.id.chat_regarging_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.chat_to_panel).setVisibility(View.GONE);
			
		} else {
			if (newChat) {
				
				// Creating a new conversation
				
				setEditButtonVisible(false);

				// hide conversation list as not relevant to the new message
				mChatListFragment.clearConversation(); 
				// Clears recipients before the intent's list, if any, replaces them below, so a
				// reused activity does not keep old recipients.
				mRecipients.clear();
				mChatToListFragment.setRecipients(mRecipients, true);	
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(mChatListFragment);
				ft.show(mChatToListFragment);
				ft.commit();
				
		        // Runs the fragment change now, so the recipient list is showing before the To
		        // field takes focus below.
		        getSupportFragmentManager().executePendingTransactions();

				findViewById(R.id.chat_to_panel).setVisibility(View.VISIBLE);
				findViewById(R.id.chat_regarging_panel).setVisibility(View.VISIBLE);
			
				if(subject != null){
					mRegarding.setText(subject);
				} else {
					mRegarding.setText("");
				}
				
				updateSendButton(mMessage.getText().toString());
				BaseActivityUtils.setSubtitleText(this, "");
				BaseActivityUtils.setTitleText(this, "");
				BaseActivityUtils.updateChatMembersStatus(this, null);
				
				if(mBuddyToText.getVisibility()==View.VISIBLE){
					mBuddyToText.requestFocus();
					KeyboardListener.showSoftInput(this, mBuddyToText);
				}

				// For ready-to-send launches the flags and attachment come from the intent.
				// Checking urgent after ack runs the urgent listener, which may turn ack on again.
				if(getIntent().getBooleanExtra(EXTRA_SENDPRESSED, false)){
					mAkcReq.setChecked(intent.getBooleanExtra(EXTRA_ACK, false));
					mUrgent.setChecked(intent.getBooleanExtra(EXTRA_URGENT, false));
					mFyi.setChecked(intent.getBooleanExtra(EXTRA_FYI, false));
					mAsap.setChecked(intent.getBooleanExtra(EXTRA_ASAP, false));
					mAttachmentUri = intent.getParcelableExtra(EXTRA_ATTACHMENT_URI);
					mUriMime = intent.getStringExtra(EXTRA_ATTACHMENT_MIME);
					mDeleteUri = intent.getBooleanExtra(EXTRA_ATTACHMENT_DELETE, false);
				}
				
				// Only an explicit EXTRA_BROADCAST sets the type here; without it the type stays
				// as it was, and checkConversation may choose it for a group.
				if((getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().containsKey(EXTRA_BROADCAST)) {
					mBroadcast = getIntent().getBooleanExtra(EXTRA_BROADCAST, false) ? BroadcastType.EncryptedBroadcastType : BroadcastType.NotBroadcastType;
				}
				mPersonalGroup = getIntent().getBooleanExtra(EXTRA_PERSONAL_GROUP, false);
				mConversationUuid =  getIntent().getStringExtra(EXTRA_CONVERSATION_UUID);
				mMessageUuid = getIntent().getStringExtra(EXTRA_MESSAGE_UUID);
			} else {
				// Load conversation
				
				mChatListFragment.getConversation(conversationId);
				// The fragment loads the conversation first; a null result leaves the screen as it
				// was, with no title or recipients.
				Conversation c = mChatListFragment.getConversation();
				if (c != null) {
					updateTitle(c);
					
					getRecipientsFromConversation(c);
					
					mBroadcast = c.broadcastType;
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.hide(mChatToListFragment);
					ft.show(mChatListFragment);
					// Uses commitAllowingStateLoss because this can run from onNewIntent after
					// state has been saved.
					ft.commitAllowingStateLoss();
					
					findViewById(R.id.chat_regarging_panel).setVisibility(View.GONE);

					setEditButtonVisible(true);
					// An existing conversation already has its chat type, so checkConversation
					// must not ask for it.
					mWasGroupChatTypeQuestionShown = true;
				}
			}
			
			// If opening a multiple.step dialog, for example selecting a contact to create a new conversation will need to
			// pass back the contact. Also when transitioning from ContactsList to this should the contact be passed.
			@SuppressWarnings("unchecked")
			ArrayList<IRecipient>  recipients = (ArrayList<IRecipient>) intent.getSerializableExtra(ChatActivity.EXTRA_RECIPIENTS);
			// Recipients passed in the intent replace the list, also for an existing conversation,
			// and are shown in the recipient fragment.
			if (recipients != null) {
				mRecipients = recipients;
				mChatToListFragment.setRecipients(mRecipients, true);	
			}
		}
		
		// Preset text enables send at once, without checking recipients.
		String msgText = intent.getStringExtra(EXTRA_MESSAGE_TEXT);
		if (msgText != null) {
			mMessage.setText(msgText);
			mSendButton.setEnabled(true);
		}

		// Only the first attachment id is used; the file is decrypted to a temporary URI in the
		// background.
		ArrayList<String> mediaIds = intent.getStringArrayListExtra(EXTRA_ATTACHMENTS_ID);
		if(mediaIds != null && mediaIds.size() > 0) {
			mAttachmentMedia = MediaFilesDAO.getMediaFileWithId(Long.valueOf(mediaIds.get(0)));
			new TemporaryDecryptMediaTask().execute(mAttachmentMedia);
			
		}
		
		// Runs in every case; it loads media passed under EXTRA_MEDIA_ID, which the media picker
		// result also uses.
		handleMediaData(intent);
		// Runs last, because pager mode depends on the recipients and conversation set above.
		checkConversationForPagerOnlyUsers();
	}

	/**
	 * A group conversation has the group itself as its only recipient and no status line;
	 * otherwise the conversation's users become recipients and their presence is refreshed.
	 */
	private void getRecipientsFromConversation(Conversation conversation) {
		mRecipients.clear();
		if (SipContactDAO.getTypeForQliqId(conversation.contactQliqId) == SipContactType.Group) {
			QliqGroup grp = QliqGroupDAO.getGroupWithQliqId(conversation.contactQliqId);
			mRecipients.add(grp);

			BaseActivityUtils.updateChatMembersStatus(ChatActivity.this, null);
		} else {
			List<QliqUser> cu = ConversationDAO.getUsers(conversation);
			mRecipients.addAll(cu);

			// A status is shown only for a one-to-one conversation; with several users the status
			// helper gets null.
			String userId = mRecipients.size() == 1 ? mRecipients.get(0).getQliqId() : null;
			BaseActivityUtils.updateChatMembersStatus(ChatActivity.this, SipContactHelper.getDisplayUserStatus(userId));
			updatePresenceStatus();
		}
	}

	/**
	 * Care channels use the subject as title and the contact name as subtitle; other conversations
	 * use the contact name as title.
	 */
	public void updateTitle(Conversation c) {
		BaseActivityUtils.setSubtitleText(this, getSubjectLine(this, c));
		if (isCareChannel(c)) {
			BaseActivityUtils.setTitleText(this, c.subject);
		} else {
			BaseActivityUtils.setTitleText(this, SipContactHelper.getDisplayName(c.contactQliqId));
		}
	}

	/**
	 * Care channel: contact name. No subject: the broadcast label or an empty string. Otherwise
	 * the subject is inserted into the broadcast or reply template.
	 */
	public static String getSubjectLine(Context ctx, Conversation conversation) {
		if (isCareChannel(conversation)) {
			return SipContactHelper.getDisplayName(conversation.contactQliqId);
		}
		if (TextUtils.isEmpty(conversation.subject)) {
			if (conversation.isBroadcast()) {
				return ctx.getString(R.string.subject_broadcast, "");
			} else {
				return "";
			}
		} else {
			return conversation.isBroadcast() ?
					ctx.getString(R.string.subject_broadcast_short, conversation.subject):
					ctx.getString(R.string.subject_re, conversation.subject);
		}
	}

	/**
	 * Switches to composing a new message: recipient list and subject visible, send panel shown,
	 * edit and done buttons hidden. The transaction is committed only after focus and keyboard are
	 * requested.
	 */
	@Override
	public void onAddPressed(View view) {
		super.onAddPressed(view);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.show(mChatToListFragment);
		mChatToListFragment.setRecipients(mRecipients, true);
		findViewById(R.id.chat_regarging_panel).setVisibility(View.VISIBLE);
		showAttachPanel(false, false);

		mChatSendPanel.setVisibility(View.VISIBLE);
		setEditButtonVisible(false);
		setDoneButtonVisible(false);
		mEditMode = MODE_NEW;
		
		mBuddyToText.requestFocus();
		KeyboardListener.showVirtualKeyboard(this);
		ft.commitAllowingStateLoss();
		
		// Shows the ack panel, or the pager warning in pager mode.
		setAkcPanelVisibility(true);
		mChatSendPanel.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_edit)).setText(R.string.new_message_caption);
	}

	/**
	 * Edit mode needs modify access. Pressing it while the recipient list is already showing
	 * passes the edit to the fragment, which reports back through onConversationEdited.
	 */
	@Override
	public void onEditModePressed(View view) {
		if (!hasModifyAccess(getString(R.string.cannot_modify_conversation), false)) {
			return;
		}

		super.onEditModePressed(view);
		if (mChatToListFragment.isVisible()) {
			mChatToListFragment.onConversationEdited();
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(mChatListFragment);
			ft.show(mChatToListFragment);

			mChatToListFragment.setRecipients(mRecipients, true);
			// The current subject is passed to the fragment, which returns it with the edited
			// recipients.
			String regardingText = (mChatListFragment.getConversation() != null) ? mChatListFragment.getConversation().subject : "";
			mChatToListFragment.setRegarding(regardingText);
			findViewById(R.id.chat_regarging_panel).setVisibility(View.VISIBLE);

			showAttachPanel(false, false);

			mChatSendPanel.setVisibility(View.GONE);
			setEditButtonVisible(false);
			setDoneButtonVisible(true);
			mEditMode = MODE_EDIT;
			mBuddyToText.requestFocus();
			KeyboardListener.showVirtualKeyboard(this);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Leaves recipient editing and returns to VIEW. commitNowAllowingStateLoss applies the change
	 * before any dialog or new conversation that follows.
	 */
	private void finishEditConversation() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(mChatToListFragment);
		ft.show(mChatListFragment);

		findViewById(R.id.chat_regarging_panel).setVisibility(View.GONE);

		mMessage.requestFocus();
		mChatSendPanel.setVisibility(View.VISIBLE);

		setEditButtonVisible(true);
		setDoneButtonVisible(false);
		mEditMode = MODE_VIEW;
		ft.commitNowAllowingStateLoss();
	}

	 /**
	  * Only the first id under EXTRA_MEDIA_ID is used. An existing file is decrypted now;
	  * otherwise the download is started and onAttachmentTransferFinished decrypts it.
	  */
	 protected void handleMediaData(Intent intent) {
		ArrayList<String> tmpIds = intent.getStringArrayListExtra(EXTRA_MEDIA_ID);
		if(tmpIds != null && tmpIds.size() > 0) {
			mAttachmentMedia = MediaFilesDAO.getMediaFileWithId(Long.valueOf(tmpIds.get(0)));
			
			if(mAttachmentMedia != null) {
				if (new File(mAttachmentMedia.filePath).exists()) {
					new TemporaryDecryptMediaTask().execute(mAttachmentMedia);
				} else {
					// Missing files are downloaded through the first chat attachment that refers
					// to the media, with this activity as the progress and completion listener.
					List<ChatMessageAttachment> chatMessageAttachments = ChatMessageAttachmentDAO.getAttachmentsForMediaFileId(mAttachmentMedia.mediafileId);
					QliqConnect qliconnect = null;
					if(QliqService.getInstance() != null) {
						qliconnect = QliqService.getInstance().getConnect();
					} else {
						Log.e(TAG, "QliqService service is null, cannot download file");
					}
					// Without a connection the download cannot start, so the attachment is
					// silently not loaded.
					if(qliconnect == null) {
						Log.e(TAG, "QliqConnect is null, cannot download file");
						return;
					}
					if(chatMessageAttachments.size() > 0) {
						chatMessageAttachments.get(0).mediaFile = mAttachmentMedia;
						qliconnect.downloadAttachment(chatMessageAttachments.get(0), this);
					} else {
						Log.e(TAG, "chatMessageAttachments size = 0, cannot find chatMessageAttachment");
					}
				}
			}
		}
	}

	/**
	 * Only an existing conversation with id 0 or more is checked; new messages always pass.
	 * Refusals show a message titled with errorTitle.
	 */
	protected boolean hasModifyAccess(String errorTitle, boolean isSend) {
        final Conversation c = mChatListFragment.getConversation();
        if ((c != null) && (c.conversationId >= 0)) {
            SipContactType type = SipContactDAO.getTypeForQliqId(c.contactQliqId);
            if(type == SipContactType.MultiPartyChat) {
                MultiParty chat = MultiPartyDAO.getMultiParty(c.contactQliqId);
                if(chat != null) {
                    // A multiparty chat refuses when messaging is off or no participant remains;
                    // an unknown chat is allowed.
                    if (!chat.canMessage || !MultiPartyDAO.hasNonDeletedParticipants(c.contactQliqId)) {
                        UIUtils.showMessage(this, errorTitle, getString(R.string.not_mp_member));
                        return false;
                    }
                }
            } else if((type == SipContactType.Group)) {
                QliqGroup qliqGroup = QliqGroupDAO.getGroupWithQliqId(c.contactQliqId);
                if(qliqGroup == null || qliqGroup.isDeleted) {
                    UIUtils.showMessage(this, errorTitle, getString(R.string.no_group_access));
                    return false;
                } else if((newChat || !isSend) && (!qliqGroup.canBroadcast && !qliqGroup.canMessage)) {
                    UIUtils.showMessage(this, errorTitle,
                            getString(R.string.no_group_access));
                    return false;
                }
            } else if (type == SipContactType.User) {

                QliqUser user = QliqUserDAO.getUserWithId(c.contactQliqId);
                // A one-to-one conversation is refused only when the contact exists and its status
                // is the string deleted.
                if(user != null && "deleted".equals(user.status)){
                    Log.e(TAG, "The recipient is no longer a contact; user already deleted: " + c.contactQliqId);
                    UIUtils.showMessage(this, errorTitle, getString(R.string.no_longer_a_contact));
                    return false;
                }
            } else if (type == SipContactType.Unknown) {
                Log.e(TAG, "The recipient is no longer a contact; Unknown SipContactType for userId: " + c.contactQliqId);
                UIUtils.showMessage(this, errorTitle, getString(R.string.no_longer_a_contact));
                return false;
            }
        }

        return true;
    }

	/**
	 * Set once the user has confirmed sending to a whole group, or when the conversation already
	 * has sent messages, so the member-count warning appears at most once.
	 */
	private boolean mWasGroupWarningShown = false;
	/**
	 * Set when the broadcast-or-chat question has been asked or an existing conversation is
	 * loaded.
	 */
	private boolean mWasGroupChatTypeQuestionShown = false;

	/**
	 * Forwarding-warning flag used while no conversation exists; afterwards the flag lives in the
	 * application's per-conversation map.
	 */
	private boolean isForwardingWarningShown = false;
	/**
	 * Pre-send checks. They return false when sending is refused or a dialog was shown, and a
	 * dialog's button calls onSendPressed again after setting the flag that lets the second pass
	 * through.
	 */
	protected boolean checkConversation() {

		if (!hasModifyAccess(getString(R.string.cannot_send_a_message), true)) {
			return false;
		}

		if (mRecipients.isEmpty()) {
			UIUtils.showMessage(this, getString(R.string.cannot_send_a_message), getString(R.string.please_enter_recipient_name));
			
			return false;
		}
		
		// Only the first group recipient is considered.
		boolean hasGroup = false;		
		IRecipient group = null;
		for(IRecipient obj :mRecipients){
			if (obj.getSipContactType() == SipContactType.Group) {
				hasGroup=true;		
				group = obj;
				break;
			} 
		}
		
		if(hasGroup){
			QliqGroup selectedGroup = ((QliqGroup)group);
			// Group send-type rules apply only to a new chat. Neither permission refuses;
			// broadcast-only forces an encrypted broadcast unless the intent chose; both ask once;
			// messaging-only keeps the current type.
			if (newChat) {
				boolean isBroadcastState = (getIntent() != null) && (getIntent().getExtras() != null) && getIntent().getExtras().containsKey(EXTRA_BROADCAST);
				if (!selectedGroup.canBroadcast) {											
					if(!selectedGroup.canMessage){											
						UIUtils.showMessage(this, getString(R.string.chat_msg_forbidden), getString(R.string.chat_msg_not_allow_send_msg_group));							
						return false;
					}							
				} else if (!selectedGroup.canMessage && !isBroadcastState) {
					mBroadcast = BroadcastType.EncryptedBroadcastType;
				} else {
					if(selectedGroup.canMessage && selectedGroup.canBroadcast) {
						if (!isBroadcastState && !mWasGroupChatTypeQuestionShown) {
							mWasGroupChatTypeQuestionShown = true;

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.choose_conversation_type_title);
							builder.setMessage(R.string.choose_conversation_type_message);

							builder.setPositiveButton(R.string.broadcast_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mBroadcast = BroadcastType.EncryptedBroadcastType;
									Log.i(TAG, "onSendPressed from choose alert - Broadcast");
									onSendPressed(null);
								}
							});

							builder.setNegativeButton(R.string.group_chat_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mBroadcast = BroadcastType.NotBroadcastType;
									Log.i(TAG, "onSendPressed from choose alert - Group Chat");
									onSendPressed(null);
								}
							});

							this.showDialog(builder); 
							// The question dialog takes over; each button sets mBroadcast and
							// resends, and the asked flag keeps the second pass from asking again.
							return false;
						}
					}
				}
			}
		}else{
			// Non-group recipients always send a plain, non-broadcast message.
			mBroadcast = BroadcastType.NotBroadcastType; //plain message
			boolean isSingleContact = (mRecipients.size() == 1) && (mRecipients.get(0).getSipContactType() == SipContactType.User);
			if (isSingleContact && !isForwardingWarningShown()) {
				QliqUser userToCheck = QliqUserDAO.getUserWithId(mRecipients.get(0).getQliqId());
				// Warns only when the single user is away and forwards to someone other than the
				// local user.
				if ((userToCheck != null) && (userToCheck.getPresenceStatus() == QliqUser.EstablishedPresenceStatus.AWAY)
						&& !TextUtils.isEmpty(userToCheck.establishedForwardingQliqId)
						&& !TextUtils.equals(userToCheck.establishedForwardingQliqId, QliqUserDAO.getMyUser().qliqId)) {
					QliqUser forwardUser = QliqUserDAO.getUserWithId(userToCheck.establishedForwardingQliqId);

					String recipientName = userToCheck.getDisplayName();
					String forwardingName;

					// An unknown forwarding target is shown with a placeholder name, and its
					// contact info is requested on a background thread so a later attempt can name
					// it.
					if (forwardUser != null) {
						forwardingName = forwardUser.getDisplayName();
					} else {
						forwardingName = getString(R.string.unknown_contact, userToCheck.establishedForwardingQliqId);
						Log.e(TAG, "Cannot find user for forwarding qliq id: " + userToCheck.establishedForwardingQliqId);

						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									GetContactInfoService service = new GetContactInfoService(getBaseContext());           
									service.getContactById(userToCheck.establishedForwardingQliqId);
								} catch(Throwable e) {
									e.printStackTrace();
								}
							}
						});

						t.start();
					}

					String message = getString(R.string.recipient_is_away_message, recipientName, forwardingName, forwardingName);

					AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
					builder.setTitle(R.string.recipient_is_away_title);
					builder.setMessage(message);
					builder.setPositiveButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							setForwardingWarningShown(true);

							// Yes starts a new conversation with the forwarding user under the
							// subject prefixed by FWD:, then sends to them. If the forwarding user
							// is unknown, Yes only records that the warning was shown.
							if (forwardUser != null) {
								ArrayList<IRecipient> recs = new ArrayList<IRecipient>();
								recs.add(forwardUser);

								Conversation c = mChatListFragment.getConversation();

								String forwardSubject = "FWD: " + ((c != null) ? c.subject : mRegarding.getText().toString());
								newConversation(recs, forwardSubject);
								mRecipients.clear();
								mRecipients.add(forwardUser);
								mRegarding.setText(forwardSubject);
								setEditButtonVisible(true);
								// Cleared again because the send now goes to the forwarding user's
								// new conversation, not to the away user.
								setForwardingWarningShown(false);

								Log.i(TAG, "onSendPressed from away alert - forwarding");
								onSendPressed(null);    
							}
						}
					});

					// No records the warning as shown, which is why the second pass skips it, and
					// sends to the away user anyway.
					builder.setNegativeButton(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setForwardingWarningShown(true);
							Log.i(TAG, "onSendPressed from away alert");
							onSendPressed(null);    
						}
					});

					AlertDialog alert = builder.create();
					alert.show();

					return false;
				}
			}
		}

		
		// With no conversation yet, the message list is shown in place of the recipient list, and
		// the first message counts as having passed the group warning.
		Conversation conv = mChatListFragment.getConversation();
		if (conv == null) {
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(mChatToListFragment);
			ft.show(mChatListFragment);
			ft.commit();

			findViewById(R.id.chat_regarging_panel).setVisibility(View.GONE);

			mWasGroupWarningShown=true;
		} else {
			// A conversation that already has a sent message counts as having had the group
			// warning.
			if (!mWasGroupWarningShown && hasGroup && mChatListFragment != null && mChatListFragment.hasSentMessage()) {
				mWasGroupWarningShown = true;
			}

			// Received broadcasts are exempt. Otherwise the first send to a group asks for
			// confirmation, showing the member count of the first recipient, for example 25
			// members.
			if (!mWasGroupWarningShown && hasGroup && !(conv.isBroadcast() && conv.isReceivedBroadcast())) {
				int totalGroupMemberCount = QliqGroupDAO.getMemberCountForQliqId(mRecipients.get(0).getQliqId());

				if (totalGroupMemberCount > 0) {
					UIUtils.showMessage(this, getString(R.string.warning), getString(R.string.send_message_to_group, Integer.toString(totalGroupMemberCount)),
							R.string.alert_dialog_yes, R.string.alert_dialog_no, new DialogInterface.OnClickListener () {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									mWasGroupWarningShown = true;
									Log.i(TAG, "onSendPressed from group alert");
									onSendPressed(null);
								}
							});

					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * With no conversation the local flag is used; with one, the flag is set when either the local
	 * flag is true or the map holds a positive value for the conversation id.
	 */
	private boolean isForwardingWarningShown() {
		if (mChatListFragment.getConversation() == null) {
            return isForwardingWarningShown;
        } else {
            return isForwardingWarningShown || ((mChatListFragment.getConversation() != null) &&
					(QliqApplication.getApp().mConversationWarningsArray.get(mChatListFragment.getConversation().conversationId) > 0));
        }
	}
	
	/**
	 * Writes the flag where isForwardingWarningShown will read it: the application map while a
	 * conversation exists, the local field otherwise; clearing removes the map entry.
	 */
	private void setForwardingWarningShown(boolean set) {
		if (mChatListFragment.getConversation() != null) {
			if (set) {
				QliqApplication.getApp().mConversationWarningsArray.put(mChatListFragment.getConversation().conversationId, 1);
			} else {
				QliqApplication.getApp().mConversationWarningsArray.delete(mChatListFragment.getConversation().conversationId);
			}
	    } else {
	        isForwardingWarningShown = set;
	    }
	}
	
	public void doTakePhoto(View view){
		doTakePhoto();
	}
        
	/**
	 * Opens the app's own media gallery as a picker; its result comes back under
	 * PICK_QLIQ_MEDIA_REQUEST_CODE.
	 */
	public void doPickMediaFromQliqGallery(View view) {
            try {
             final Intent pickIntent = new Intent(this, AllMediaActivity.class);
             pickIntent.putExtra("BACK_BUTTON_TEXT", getResources().getString(R.string.conversation));
             pickIntent.setAction(Intent.ACTION_PICK);
             startActivityForResult(pickIntent, PICK_QLIQ_MEDIA_REQUEST_CODE);
        } catch(ActivityNotFoundException ex) {
                    Log.e(TAG, "Activity not found", ex);
            }
	}
        
	public void doPickDocFromGallery(View view){
		doPickDocFromGallery();
	}

	/**
	 * Both progress helpers reuse mDialog and do nothing while it is already showing, so
	 * overlapping tasks do not stack dialogs.
	 */
	protected void showDecryptionProgress() { 
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.setMessage(getResources().getString(R.string.decrypting));
			mDialog.setIndeterminate(true);
			mDialog.show();
		}
	}

	protected void showProgress() { 
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.setMessage(getResources().getString(R.string.please_wait));
			mDialog.setIndeterminate(true);
			mDialog.show();
		}
	}

	/**
	 * On return, compares the newest stored message with the adapter's first item: if they match
	 * only the rows are redrawn, otherwise the chat is reloaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {		
			if (mChatListFragment != null) {
				Conversation c = mChatListFragment.getConversation();
				if ((c != null) && (c.conversationId >= 0)) {
					ChatMessage lastMsg = ChatMessageDAO.getLatestMsg(c.conversationId);
					if (lastMsg != null) {
						if ((mChatListFragment.getChatListAdapter() != null) && (mChatListFragment.getChatListAdapter().getItemCount() > 0)) {
							if (mChatListFragment.getChatListAdapter().getItem(0) != null && (mChatListFragment.getChatListAdapter().getItem(0).messageId == lastMsg.messageId)) {
								mChatListFragment.getChatListAdapter().notifyDataSetChanged();
							} else {
								mChatListFragment.updateChat(true);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Log.e(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The dialog is dismissed on stop so it does not stay attached to a hidden window.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * On a user change, refreshes the status line if the user is the conversation's contact and
	 * swaps in a fresh copy of that user in mRecipients. An intent without qliqUserId yields an
	 * empty id, which matches no contact.
	 */
	private BroadcastReceiver mContactUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(mChatListFragment != null) {
				Conversation c = mChatListFragment.getConversation();
				if(c != null){
					String userId = "";
					if ((intent == null) || (intent.getExtras() == null) || !intent.getExtras().containsKey("qliqUserId")) {
						userId = "";
					} else {
						userId = intent.getExtras().getString("qliqUserId");
					}

					if ((userId != null) && (!TextUtils.isEmpty(c.contactQliqId)) && userId.equals(c.contactQliqId)) {
						BaseActivityUtils.updateChatMembersStatus(ChatActivity.this, SipContactHelper.getDisplayUserStatus(c.contactQliqId));
					}
					
					if ((userId != null) && (mRecipients != null)) {
						for (int i = 0; i < mRecipients.size(); i++) {
							// Only the first matching user is replaced.
							if (mRecipients.get(i) instanceof QliqUser && TextUtils.equals(((QliqUser)mRecipients.get(i)).qliqId, userId)) {
								mRecipients.set(i, QliqUserDAO.getUserWithId(userId));
								break;
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Reloads the conversation and its recipients when the broadcast names its contact id or, with
	 * an id above 0, its conversation id.
	 */
	private BroadcastReceiver mChatUpdateReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        try {
            int conversationId = intent.getIntExtra("conversationId", 0);
            String qliqId = intent.getStringExtra("qliqId");

            Conversation c = mChatListFragment.getConversation();
            if ((c != null) && (c.contactQliqId.equals(qliqId) || (conversationId > 0) && (c.conversationId == conversationId))) {
                c = ConversationDAO.getConversationWithId(c.conversationId);
                getRecipientsFromConversation(c);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
      }
    };

	/**
	 * Pending attachment. mAttachmentUri is what gets sent, while mAttachmentMedia marks a stored
	 * media file that is decrypted into that URI; uriThumb is the last computed preview.
	 */
	private Uri mAttachmentUri;
	private MediaFile mAttachmentMedia;
	private String mUriMime;
	private TextView mPagerOnlyRemain;
	private Bitmap uriThumb;

	/**
	 * Decrypts a stored media file to a temporary file and makes it the pending attachment,
	 * showing the shared progress dialog meanwhile.
	 */
	private class TemporaryDecryptMediaTask extends AsyncTask<MediaFile, Void, MediaFile> {
		boolean hasFreeSpace = true;

		@Override
		protected void onPreExecute() {
			showDecryptionProgress();
		}
		
		@Override
		protected MediaFile doInBackground(MediaFile...params) {
			if (params.length != 0) {
				MediaFile mediaToDecrypt = params[0];
				
				try { 
					File file = new File(mediaToDecrypt.filePath);
					
					// The decrypted name is the DECRYPTED prefix plus the source file's name, or
					// the prefix alone when the path is empty.
					StringBuilder sb = new StringBuilder();
					sb.append(MediaUtils.DECRYPTED);
					if(!TextUtils.isEmpty( mediaToDecrypt.filePath)){
										
						sb.append(file.getName());
					}
					String decryptedFileName = sb.toString();
					
					if (file.exists()) {
						// The URI and MIME type are written from the background thread and used by
						// the UI once onPostExecute runs.
						mAttachmentUri = Uri.fromFile(MediaUtils.decryptFile(ChatActivity.this, mediaToDecrypt.filePath, mediaToDecrypt.encryptionKey, decryptedFileName));
						mUriMime = mediaToDecrypt.mimeType;
						return mediaToDecrypt;
					}
					else {
                        Log.e(TAG, "media file not exist: " + mediaToDecrypt.filePath + "; id=" + mediaToDecrypt.mediafileId);
                        return null;
					}
				}
				catch (Throwable e) {
				    Log.e(getClass().getSimpleName(), "media file decryption error", e);
				    // Free space is checked only after a failure, so the storage hint appears only
				    // when a failed decryption coincides with low space.
				    hasFreeSpace = DiskUtils.hasFreeSpace();
				    return null;
				}
			}
			return null;
		}

		/**
		 * A null result still runs the thumbnail update, which then shows file-not-found if
		 * mAttachmentUri is set.
		 */
		@Override
		protected void onPostExecute(final MediaFile m) {
			UIUtils.hideProgress(mDialog);
			updateNewMessageThumbnail(m);
			updateSendButton();
			
			if (!hasFreeSpace) {
			    DiskUtils.showStorageHint(ChatActivity.this);
			}
		}
	}

	/**
	 * Cursor, focusability and focus request follow one flag; focus is requested only when
	 * enabling.
	 */
	public void setEditTextFocus(EditText mEditText, boolean isFocusable) {
		mEditText.setCursorVisible(isFocusable);
		mEditText.setFocusable(isFocusable);
		mEditText.setFocusableInTouchMode(isFocusable);

		if (isFocusable) {
			mEditText.requestFocus();
		}
	}

	/**
	 * Receives the edited recipients and subject. No change just leaves edit mode; otherwise the
	 * user chooses between a new conversation and an in-place update, depending on the
	 * conversation type.
	 */
	@Override
	public void onConversationEdited(List<IRecipient> oldSelectedRecipients, List<IRecipient> newSelectedRecipients, String subject) {
		
	    // An empty selection keeps the current recipients.
	    if (!newSelectedRecipients.isEmpty()) {
			mRecipients.clear();
			mRecipients.addAll(newSelectedRecipients);
		}

        final boolean isRecipientsModified = !newSelectedRecipients.equals(oldSelectedRecipients);
        // With no conversation the subject counts as unchanged.
        final boolean isSubjectModified = (mChatListFragment.getConversation() != null) ? !mChatListFragment.getConversation().subject.equals(subject) : false;
        if (!isRecipientsModified && !isSubjectModified) {
        	finishEditConversation();
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setNegativeButton(R.string.cancel, null);
        	
        	final Conversation c = mChatListFragment.getConversation();

        	SipContactType type = SipContactType.Unknown;
        	if (c != null && !TextUtils.isEmpty(c.contactQliqId)) {
        		type = SipContactDAO.getTypeForQliqId(c.contactQliqId);
        	}
        	
        	// A recipients-only change in a non-group conversation offers both options; care
        	// channels are updated in place without asking.
        	if (!isSubjectModified && type != SipContactType.Group) {
				// Care channels are modified in place
	        	if (isCareChannel()) {
	        		modifyConversation(c, true, false, oldSelectedRecipients, newSelectedRecipients, subject);
	            	return;
	        	}

        		final String [] items= new String[]
	        	        {
	        			getString(R.string.chat_new_conversation),
	        			getString(R.string.chat_update_conversation)
	        	        };

		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);

		        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                dialog.dismiss();

		                switch (item) {
		                	case 0:
		                		newConversation(newSelectedRecipients, subject);
		                		break;
		                	case 1:
		               			modifyConversation(c, true, false, oldSelectedRecipients, newSelectedRecipients, subject);
		                		break;
		                	default:
		                		break;
		                }
		            }
		        });
		        AlertDialog alert = this.showDialog(builder); 

		        // The choice dialog cannot be cancelled by tapping outside; only its items or the
		        // Cancel button close it.
		        alert.setCancelable(false);
        	} else if (((type == SipContactType.MultiPartyChat) || (newSelectedRecipients.size() >= 2)) || (type == SipContactType.Group)) {
        		final String [] items= new String[]
        	        {
                			getString(R.string.chat_new_conversation)
        				};
	        	
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
		        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		                dialog.dismiss();

		                switch (item) {
		                case 0:
		                	newConversation(newSelectedRecipients, subject);
		                	break;
		                default:
		                	break;                    
		                }
		            }
		        });
		        this.showDialog(builder);
        	} else {
        		// Other cases, for example a subject change with one recipient, start a new
        		// conversation directly.
        		newConversation(newSelectedRecipients, subject);
        	}
        }
	}

	/**
	 * Applies a participant change to an existing conversation on a background thread. The subject
	 * passed in is written to the conversation inside the task even when isSubjectModified is
	 * false.
	 */
	private void modifyConversation(final Conversation c, boolean isRecipientsModified, boolean isSubjectModified,
			final List<IRecipient> oldSelectedRecipients, 
			final List<IRecipient> newSelectedRecipients, 
			final String subject) {
		
		Log.i(TAG, "[modifyConversation] isRecipientsModified" + isRecipientsModified);
		// Edit mode closes first, so the message list is visible while the server call runs.
		finishEditConversation();
		
			if (isSubjectModified) {
				c.subject = subject;
				BaseActivityUtils.setSubtitleText(this, getSubjectLine(this, c));
			}
			
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean complete = false;
					try {
						c.subject = subject;
						
						Credentials credentials = Session.getInstance().getCredentials();
						
						SipContactType type = SipContactDAO.getTypeForQliqId(c.contactQliqId);
						
						boolean systemMessage = true;
						ArrayList<String> addedParticipants = new ArrayList<String>();
						ArrayList<String> removedParticipants = new ArrayList<String>();
						
						// A multiparty chat sends the computed add/remove operations for the old
						// and new participant ids.
						if (type == SipContactType.MultiPartyChat) {
							ModifyMultiPartyService service = new ModifyMultiPartyService(getApplicationContext());
							List<Operation> ops = new ArrayList<Operation>();
							
							if (isRecipientsModified) {
								List<String> oldQliqIds = new ArrayList<String>();
								List<String> newQliqIds = new ArrayList<String>();

								for (IRecipient o : oldSelectedRecipients) {
									oldQliqIds.add(o.getQliqId());
								}
								for (IRecipient n : newSelectedRecipients) {
									newQliqIds.add(n.getQliqId());
								}

								ops.addAll(service.getMultipartyOperations(oldQliqIds, newQliqIds));
							} 
							
							try {
								complete = service.modifyMultiParty(credentials.getEmail(), credentials.getPasswordBase64(), mChatListFragment.getConversation().contactQliqId,
										mChatListFragment.getConversation().subject, ops);
							} catch (Throwable t) {
								Log.e(TAG,"Error modifying multiparty", t);
								complete = false;
							}

							systemMessage = false;
						} else if (type == SipContactType.User) {
							List<String> qliqIds = new ArrayList<String>();
							
							for (IRecipient n : newSelectedRecipients) {
								qliqIds.add(n.getQliqId());
								
								if (!oldSelectedRecipients.contains(n)) {
									addedParticipants.add(n.getQliqId());
								}
							}
							
							CreateMultiPartyService service = new CreateMultiPartyService(ChatActivity.this);
							try {
								String newQliqId = service.createMultiParty(credentials.getEmail(), credentials.getPasswordBase64(), mChatListFragment.getConversation().subject, qliqIds, false);
								if (newQliqId != null) {
									c.contactQliqId = newQliqId;
									complete = true;
								}
							} catch (Exception ex) {
								Log.e(TAG, "Cannot create multiparty chat: " + ex.getClass().getName() + ": " + ex.getMessage());
								systemMessage = false;
							}
						} else {
							// Any other type swaps the contact to the first new recipient and
							// records the old contact as removed; no server call or system
							// message.
							for (IRecipient n : newSelectedRecipients) {
								if (!oldSelectedRecipients.contains(n)) {
									addedParticipants.add(n.getQliqId());
								}
							}

							removedParticipants.add(c.contactQliqId);
							c.contactQliqId = newSelectedRecipients.get(0).getQliqId();
							complete = true;
							systemMessage = false;
						}
						
						// Only a completed change is saved to the database.
						if (complete) {
							ConversationDAO.updateConversation(c);
							
							if (systemMessage) {
								new CreateMultiPartyService(ChatActivity.this).sendParticipantsChangedEventMessage(
										c.contactQliqId, 
										mChatListFragment.getConversation().subject, 
										addedParticipants, 
										removedParticipants);
							}
						}
					} catch (Throwable e) {
						Log.e(TAG, e.toString(), e);
					}

					return complete;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					String errorMessage = null;
					// Any failure, whatever its cause, is reported as no internet connection.
					if (!result) {
						errorMessage = getString(R.string.cannot_change_conversation) + ": " + getString(R.string.no_internet); 
						UIUtils.showMessage(ChatActivity.this, null, errorMessage, true);
					} else {
						// Recipients are reloaded from the stored conversation users; the title
						// uses the selected recipients.
						List<QliqUser> cu = ConversationDAO.getUsers(c);
						mRecipients.clear();
						for (QliqUser u : cu) {
							mRecipients.add(u);
						}
					}

					String title = getParticipantsNames(newSelectedRecipients);
					
					if (isCareChannel()) {
						BaseActivityUtils.setSubtitleText(ChatActivity.this, title);
					} else {
						BaseActivityUtils.setTitleText(ChatActivity.this, title);
					}

					String userId = newSelectedRecipients.size() == 1 ? newSelectedRecipients.get(0).getQliqId() : null;
					BaseActivityUtils.updateChatMembersStatus(ChatActivity.this, SipContactHelper.getDisplayUserStatus(userId));
					
					// The adapter is cleared before reloading so messages from the previous
					// contact do not remain.
					if (mChatListFragment != null) {
						mChatListFragment.getChatListAdapter().clear();
						mChatListFragment.updateChat(true);
					}
				}
			}.execute(null, null, null);
	}

	/**
	 * Starts an empty conversation that keeps the old broadcast type and the given subject, then
	 * switches to new-message mode through onAddPressed.
	 */
	private void newConversation(final List<IRecipient> newSelectedRecipients, final String subject) {
		finishEditConversation();

		String title = getParticipantsNames(newSelectedRecipients);
		BaseActivityUtils.setTitleText(this, title);

		Conversation c = new Conversation();
		c.subject = subject;
		
		if (mChatListFragment.getConversation() != null) {
			c.broadcastType = mChatListFragment.getConversation().broadcastType;
		} else {
			c.broadcastType = BroadcastType.NotBroadcastType;
		}

		// The subject is stored in the intent, where the add-participants menu reads it.
		getIntent().putExtra(EXTRA_SUBJECT, subject);
		BaseActivityUtils.setSubtitleText(this, getSubjectLine(this, c));

		String userId = newSelectedRecipients.size() == 1 ? newSelectedRecipients.get(0).getQliqId() : null;
		BaseActivityUtils.updateChatMembersStatus(ChatActivity.this, SipContactHelper.getDisplayUserStatus(userId));

		setEditButtonVisible(true);
		
		// The list fragment forgets the old conversation, so getConversation returns null until
		// the first send creates one.
		mChatListFragment.clearConversation();
		mChatListFragment.updateChat(true);

		if (subject != null) {
			mRegarding.setText(subject);
		} else {
			mRegarding.setText("");
		}
		
		onAddPressed(null);
	}

	/**
	 * Display names, skipping null members, sorted then joined with a comma and space: Zoe and
	 * Adam become "Adam, Zoe". A null list gives an empty join.
	 */
	public String getParticipantsNames(List<IRecipient> members) {
		ArrayList<String> array = new ArrayList<String>();
		if(members != null) {
			for(IRecipient member: members) {
				if(member != null) {
					array.add(member.getDisplayName());
				}
			}
			Collections.sort(array);
		}
		return StringUtils.join(array, ", ");
	}

	/**
	 * Returns an empty string when there are no recipients.
	 */
	public String getLastRecipientName() {
		int last = mRecipients.size() - 1;
		
		if (last >= 0) {
			return mRecipients.get(last).getDisplayName();
		}
		
		return "";
	}

	/**
	 * Removing a recipient may disable send when none are left.
	 */
	@Override
	public void onChatToRecipientRemoved(IRecipient recipient) {
		if (recipient != null) {
			mRecipients.remove(recipient);
			updateSendButton(mMessage.getText().toString());
		}
	}

	/**
	 * Adding a recipient may enable send; the status line shows a presence only while there is
	 * exactly one recipient.
	 */
	@Override
	public void onChatToRecipientSelected(IRecipient recipient) {
		if (recipient != null) {
			mRecipients.add(recipient);
			updateSendButton(mMessage.getText().toString());
			
			String userId = mRecipients.size() == 1 ? mRecipients.get(0).getQliqId() : null;

			BaseActivityUtils.updateChatMembersStatus(this, SipContactHelper.getDisplayUserStatus(userId));
		}
	}
	
	@Override
	public void onMessageFieldFocusRequested() {
		mMessage.requestFocus();
		KeyboardListener.showSoftInput(this, mMessage);
	}

	/**
	 * Converts dp to pixels with the display density, for example 12 dp at density 2.0 gives 24
	 * px.
	 */
	public float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Closing the attach panel keeps the keyboard on the message field; opening it hides the
	 * keyboard.
	 */
	protected void toggleAttachPanel() {
		if ((mChatAttachPanel != null) && (mChatAttachPanel.getVisibility() == View.VISIBLE)){
			showAttachPanel(false, true);
		} else {
			showAttachPanel(true, false);
		}
	}

	/**
	 * Flag panel and ack panel are shown as alternatives.
	 */
	private void showFlagPanel(boolean show){
		try {
			if (show) {
				setAkcPanelVisibility(false);
				flagPanel.setVisibility(View.VISIBLE);
			} else {
				setAkcPanelVisibility(true);
				flagPanel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows or hides the attach panel and restyles its button. Hiding brings back the ack panel
	 * unless the flag panel is open.
	 */
	private void showAttachPanel(boolean show, boolean keepFocus) { // keepFocus = true means that after hiding the attach panel
																	// the message field is focused and the keyboard is shown
		try {
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			final ImageButton attachMediaImageButton = this.findViewById(R.id.new_attach);
			if (show) {
				attachMediaImageButton.setImageResource(R.drawable.ic_chat_action_attach_white);
				attachMediaImageButton.setBackgroundResource(R.drawable.apptheme_list_pressed_holo_light);

				setAkcPanelVisibility(false);	
				flagPanel.setVisibility(View.GONE);
			} else {
				attachMediaImageButton.setImageResource(R.drawable.ic_chat_action_attach);
				attachMediaImageButton.setBackgroundResource(R.drawable.selectable_background_qliq);
				
				if(flagPanel.getVisibility()==View.GONE) 
					setAkcPanelVisibility(true);
			}
			
			int padding = (int)dpToPx(12);
			attachMediaImageButton.setPadding(padding, padding, padding, padding);

			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			
			if (show) {
                mChatAttachPanel.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
            } else {
            	mChatAttachPanel.setVisibility(View.GONE);
            	
            	if (keepFocus) {
            		mMessage.requestFocus();
					// The keyboard is requested after 200 ms, once the panel change has been laid
					// out.
					mMessage.postDelayed(() -> imm.showSoftInput(mMessage, InputMethodManager.SHOW_IMPLICIT), 200);
            	}
            }
			
			// The pager icon row shows only when the keyboard is not kept, and the pager countdown
			// shows while typing.
			showPagerOnlyPanel(!keepFocus);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record audio
	public void doRecordAudio(View view) {
		// Starts the in-app recorder; its result arrives under CAPTURE_AUDIO_REQUEST_CODE with a
		// mime extra.
		try {
			startActivityForResult(new Intent(this, AudioRecordActivity.class), CAPTURE_AUDIO_REQUEST_CODE);
		}
		catch (ActivityNotFoundException e) {
            Log.e(TAG, "doRecordAudio", e);
            Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_LONG).show();
		}
	}

	// Record video
	public void doRecordVideo(View view) {
		doRecordVideo();
	}

	@Override
	protected void setToolbar(){
		try {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if(toolbar != null) {
				setToolBar(toolbar);

				Drawable arrowIcon = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
				arrowIcon.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
				toolbar.setNavigationIcon(arrowIcon);
				// At the task root, the arrow first closes recipient editing, otherwise rebuilds
				// the parent stack; inside a task it acts as back.
				toolbar.setNavigationOnClickListener(v -> {
					if (isTaskRoot()) {
						if (mChatToListFragment.isVisible()) {
							finishEditConversation();
						} else {
							Intent upIntent = NavUtils.getParentActivityIntent(ChatActivity.this);
							TaskStackBuilder.create(ChatActivity.this).addNextIntentWithParentStack(upIntent).startActivities();
						}
					} else {
						onBackPressed();
					}
				});

				toolbar.findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCallPressed();
					}
				});

				toolbar.findViewById(R.id.title_cancel_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEditModePressed(v);

					}
				});

				toolbar.findViewById(R.id.overflow_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PopupMenu popupMenu = new PopupMenu(ChatActivity.this, v);
						popupMenu.setOnMenuItemClickListener(ChatActivity.this);
						popupMenu.getMenuInflater().inflate(isCareChannel()?R.menu.care_channel_actions:R.menu.chat_actions, popupMenu.getMenu());
						popupMenu.show();

						boolean archived = false;
						boolean muted = false;

						// Archive/restore and mute/unmute items are toggled from the stored
						// conversation; without a conversation id both default to not archived and
						// not muted.
						long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
						if ((conversationId > 0)) {
							Conversation c = ConversationDAO.getConversationWithId(conversationId);
							if (c != null) {
								archived = c.archived;
								muted = c.isMuted;
							}
						}

						popupMenu.getMenu().findItem(R.id.conversations_list_row_archive).setVisible(!archived);
						popupMenu.getMenu().findItem(R.id.conversations_list_row_restore).setVisible(archived);

						// Edit is disabled while there are no recipients.
						popupMenu.getMenu().findItem(R.id.conversations_list_row_edit).setEnabled(mRecipients.size() > 0);
						popupMenu.getMenu().findItem(R.id.conversations_list_row_mute).setVisible(!muted);
						popupMenu.getMenu().findItem(R.id.conversations_list_row_unmute).setVisible(muted);
					}
				});
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs access and a mobile number for every user recipient; any user without one stops the
	 * call. The last user recipient is the one called.
	 */
	private void onCallPressed() {
		if (!hasModifyAccess(getString(R.string.cannot_call), false)) {
		    return;
		}

		Contact c = null;
		for (IRecipient r : mRecipients) {
			if (r instanceof QliqUser) {
				c = (Contact) r;
				if (!TextUtils.isEmpty(c.mobile)) {
					continue;
				} else {
					UIUtils.showMessage(this, getString(R.string.no_phone_title), getString(R.string.no_phone_number));
					return;
				}
			}
		}

		if (c != null) {
			PhoneUtils.onCallPressed(this, c.getDisplayName(), c.mobile);
		}
	}

	/**
	 * Add-participants shortcut with the default title and an empty hint.
	 */
	private void runSelectContacts(int requestCode, List<IRecipient> recepients, String subject) {
		runSelectContacts(requestCode, recepients, R.string.select_add_participants, subject, "");
	}

	public void runSelectContacts(int requestCode, List<IRecipient> recepients, int titleResId, String subject) {
		runSelectContacts(requestCode, recepients, titleResId, "", subject);
	}
	
	/**
	 * Opens the matching contact picker once at a time, after checking modify access.
	 */
	private void runSelectContacts(int requestCode, List<IRecipient> recepients, int titleResId, String subject, String hintText) {
		if (!hasModifyAccess(getString(R.string.cannot_modify_conversation), false)) {
			return;
		}

		if (!mParticipantSelectionStarted) {
			mParticipantSelectionStarted = true;

			// SELECT_CONTACTS_CODE_ADD_PARTICIPANTS edits the participants of the current
			// conversation. Care channels use their own detail screen. Any other code opens the
			// plain contact picker.
			if (SELECT_CONTACTS_CODE_ADD_PARTICIPANTS == requestCode) {
				KeyboardListener.hideSoftInput(this);
				// Care channels edit participants on their own detail screen, found by the UUID of
				// the conversation stored in the intent.
				if (isCareChannel()) {
					Intent intent = CareChannelDetailActivity.createStartActivityIntent(this,
							ConversationDAO.getConversationWithId(getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1)).uuid,
							recepients,
							subject);
					startActivityForResult(intent, requestCode);
				} else {
					// Other conversations pass their id and contact, or 0 and null when there is
					// none.
					Conversation mConversation = mChatListFragment.getConversation();
					Intent intent = ContactsPreviewSelectedListActivity.createStartActivityIntent(this, recepients, subject,
							mConversation != null ? mConversation.conversationId : 0, mConversation != null ? mConversation.contactQliqId : null);
					startActivityForResult(intent, requestCode);
				}
			} else {
				// Any other request code opens the plain picker with a Next button.
				Intent intent = ContactsSelectedListActivity.createStartActivityIntent(this, null, recepients, getString(titleResId), getString(R.string.next_button_caption),
						hintText);
				startActivityForResult(intent, requestCode);
			}
		}
	}

	/**
	 * Overflow actions. Each handled item returns true; unknown items return false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.conversations_list_row_upload: {
				// Upload requires the EMR integration feature; the upload screen is opened for the
				// conversation's UUID.
				if (!UserFeatureInfo.load(this).emr_integration) {
					UIUtils.showMessage(ChatActivity.this, null, getString(R.string.emr_not_activated));
				} else {
					Conversation conversation = mChatListFragment.getConversation();
					if (conversation != null) {
						ChatActivity.this.startActivity(UploadToEmrActivity.createIntent(ChatActivity.this, conversation.uuid));
					}
				}
				return true;
			}
			case R.id.patient_info: {
				Conversation conversation = mChatListFragment.getConversation();
				if (conversation != null) {
					// Patient details come from the encounter with the conversation's UUID, turned
					// into a contact for the details screen.
					Contact contact = getContactForFhirPatient(this, EncounterDao.selectOneByUuid(conversation.uuid).getPatient());
					startActivity(ContactDetailsActivity.createStartActivityIntent(this, contact, getString(R.string.care_channel)));
				}
				return true;
			}
			case R.id.add_p_conversation: {
				String subject = getIntent().getStringExtra(EXTRA_SUBJECT);
				runSelectContacts(SELECT_CONTACTS_CODE_ADD_PARTICIPANTS, mRecipients, subject);
				return true;
			}
			case R.id.conversations_list_row_edit: {
				onEditModePressed(null);
				return true;
			}
			case R.id.conversations_list_row_archive: {
				long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
				runOperation(conversationId, CONVERSATION_ARCHIVE);
				return true;
			}
			case R.id.conversations_list_row_restore: {
				long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
				runOperation(conversationId, CONVERSATION_RESTORE);
				return true;
			} case R.id.conversations_list_row_delete: {
				// Delete also closes the screen, since the conversation is gone.
				long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
				runOperation(conversationId, CONVERSATION_DELETE);
				finish();
				return true;
			} case R.id.conversations_list_row_mute: {
				long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
				muteConversation(conversationId, true);
				return true;
			} case R.id.conversations_list_row_unmute: {
				long conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
				muteConversation(conversationId, false);
				return true;
			}
		}

		return false;
	}

	/**
	 * Edit controls are shown or hidden together with the title; the call button additionally
	 * needs a one-to-one conversation where neither the local user nor the contact has status
	 * deleted.
	 */
	@Override
	public void setEditButtonVisible(boolean visible) {
		Conversation c = mChatListFragment.getConversation();
		boolean isCallVisible = false;

		if ((c != null) && (c.conversationId >= 0)) {
			SipContactType type = SipContactDAO.getTypeForQliqId(c.contactQliqId);
			if (type == SipContactType.User) {
				isCallVisible = true;
			}

			if(isCallVisible) {
				QliqUser myUser = QliqUserDAO.getMyUser();
				if(myUser != null && "deleted".equals(myUser.status))
					isCallVisible = false;

				QliqUser user = QliqUserDAO.getUserWithId(c.contactQliqId);
				if(user != null && "deleted".equals(user.status))
					isCallVisible = false;
			}
		}

		findViewById(R.id.call_button).setVisibility((visible && isCallVisible) ? View.VISIBLE : View.GONE);
		findViewById(R.id.overflow_button).setVisibility(visible ? View.VISIBLE : View.GONE);

		findViewById(R.id.title_panel_content).setVisibility(visible ? View.VISIBLE : View.GONE);
		findViewById(R.id.title_edit).setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Showing done also hides the edit controls and shows the edit title.
	 */
	public void setDoneButtonVisible(boolean visible) {
		View done = findViewById(R.id.title_cancel_button);
		if (done != null) {
			done.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				setEditButtonVisible(false);
			}
		}
	}

	/**
	 * Works on stored conversations only: ids of 0 or below do nothing.
	 */
	public static void runOperation(long conversationId, int mode) {
		if (conversationId > 0) {
			List<Conversation> conversations = new ArrayList<Conversation>();
			Conversation conversation = ConversationDAO.getConversationWithId(conversationId);
			conversations.add(conversation);
			if (mode == CONVERSATION_DELETE) {
				isCareChannel(conversation);
				ConversationDAO.deleteConversations(conversations);
			} else if (mode == CONVERSATION_ARCHIVE) {
				ConversationDAO.archiveConversations(conversations);
			} else if (mode == CONVERSATION_RESTORE) {
				ConversationDAO.restoreConversations(conversations);
			}
		}
	}

	/**
	 * A successful download is decrypted into the pending attachment; a failure leaves it unset.
	 */
	@Override
	public void onAttachmentTransferFinished(ChatMessageAttachment attachment, boolean success) {
		if (success) {
			new TemporaryDecryptMediaTask().execute(attachment.mediaFile);
		}
	}

	@Override
	public void onAttachmentTransferProgress(ChatMessageAttachment attachment, int kb) {}

	/**
	 * Only runs while the service and its connection exist. The callback can arrive off the UI
	 * thread, so hiding progress and showing errors is posted to it.
	 */
	public void muteConversation(long conversationId, boolean isMuted) {
		if ((QliqService.getInstance() != null) && (QliqService.getInstance().getConnect() != null)) {
			showProgress();
			QliqConnect.setConversationMuted(conversationId, null, isMuted, Session.getInstance().getCredentials(), new BaseService.ResultCallback() {

				@Override
				public void onResponse(BaseService.Result result) {
					ChatActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							UIUtils.hideProgress(mDialog);
							if(result.errorCode > 0) {
								UIUtils.showMessage(ChatActivity.this, null, result.errorMessage);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * The icon row and the countdown are alternatives; the warning banner shows only while the
	 * countdown does and pager mode is on.
	 */
	private void showPagerOnlyPanel(boolean show) {
		if (show) {
			findViewById(R.id.pager_only_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.pager_only_remain).setVisibility(View.GONE);
			setPagerOnlyPanel(false);
		} else {
			findViewById(R.id.pager_only_icon).setVisibility(View.GONE);
			findViewById(R.id.pager_only_remain).setVisibility(View.VISIBLE);
		}
		
		if (mIsPagerMode && !show) {
			setPagerOnlyPanel(true);
		}
	}
	
	/**
	 * In pager mode the warning banner replaces the ack panel entirely.
	 */
	private void setAkcPanelVisibility(boolean visible){
		if(mIsPagerMode){
			akcReqPanel.setVisibility(View.GONE);
			setPagerOnlyPanel(visible);
		}else{ 
			setPagerOnlyPanel(false);
			akcReqPanel.setVisibility(visible?View.VISIBLE:View.GONE);
		}	
	}

	/**
	 * The flashing animation starts only when the banner goes from hidden to visible, so repeated
	 * calls do not restart it.
	 */
	private void setPagerOnlyPanel(boolean show) {
		if (show) {
			int gone = pagerOnlyPanel.getVisibility();
			pagerOnlyPanel.setVisibility(View.VISIBLE);
			if (gone != View.VISIBLE) {
				setPagerOnlyFlashAnimation();
			}
		} else {
			pagerOnlyPanel.setVisibility(View.GONE);
			pagerOnlyWarning.clearAnimation();
		}
	}
	
	
	/**
	 * Slides the warning in from below over 200 ms, holds 1500 ms, slides it out, switches between
	 * the two warning texts and repeats while the panel stays visible; once hidden it ends on the
	 * not-include-PHI text.
	 */
	private void setPagerOnlyFlashAnimation() {
		TranslateAnimation anim = new TranslateAnimation(0, 0, pagerOnlyWarning.getHeight(), 0);
		anim.setDuration(200);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				pagerOnlyPanel.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (pagerOnlyPanel.getVisibility() == View.VISIBLE) {
							TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -pagerOnlyWarning.getHeight());
							anim.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) { }
								
								@Override
								public void onAnimationRepeat(Animation animation) { }
								
								@Override
								public void onAnimationEnd(Animation animation) {
									if (pagerOnlyPanel.getVisibility() == View.VISIBLE) {
										if (pagerOnlyWarning.getText().toString().equals(getString(R.string.pager_user))) {
											pagerOnlyWarning.setText(getString(R.string.not_include_phi));
										} else {
											pagerOnlyWarning.setText(getString(R.string.pager_user));
										}
										
										pagerOnlyWarning.post(new Runnable() {
											
											@Override
											public void run() {
												setPagerOnlyFlashAnimation();
											}
										});
									} else {
										pagerOnlyWarning.setText(getString(R.string.not_include_phi));
									}
								}
							});
							
							anim.setDuration(200);
							pagerOnlyWarning.startAnimation(anim);
						}
					}
				}, 1500);
			}
		});
		
		pagerOnlyWarning.clearAnimation();
		pagerOnlyWarning.startAnimation(anim);
	}

	/**
	 * Strips angle brackets, drops the first five characters and keeps the part before the first
	 * @. For example "<abcde1234@x>" becomes "abcde1234@x", then "1234@x", then "1234"; text of
	 * five characters or fewer is returned unchanged.
	 */
	private String getPagerNumber(String pagerInfo) {
	    if (!TextUtils.isEmpty(pagerInfo)) {
            pagerInfo = pagerInfo.replaceAll("<", "").replaceAll(">", ""); 
            if (pagerInfo.length() > 5) {
                pagerInfo = pagerInfo.substring(5);
                String [] pagers = pagerInfo.split("@");
                if (pagers.length > 0) {
                    pagerInfo = pagers[0];
                }
            }
        }
        return pagerInfo;
	}
	
	/**
	 * Decides pager mode from the open conversation, or from the recipients when there is none,
	 * then applies the limits.
	 */
	private void checkConversationForPagerOnlyUsers() {
		Conversation c = mChatListFragment.getConversation();
		boolean isPager = false;
		String pagerNumber = null;
		if ((c != null) && (c.conversationId >= 0)) {
			SipContactType sipContactType = SipContactDAO.getTypeForQliqId(c.contactQliqId);
			if (sipContactType == SipContactType.MultiPartyChat) {
				for (IRecipient r : mRecipients) {
					if (r instanceof QliqUser && ((QliqUser) r).isPagerUser) {
						isPager = true;  
						pagerNumber = getPagerNumber(((QliqUser) r).pagerInfo);
						break;
					}
				}
			} else if (sipContactType == SipContactType.Group) {
				// A group conversation is pager mode if it is a plain-text broadcast or any group
				// member is a pager user.
				isPager = c.broadcastType == BroadcastType.PlainTextBroadcastType;
				if (!isPager && QliqGroupDAO.isPagerUsersContainsInGroup(c.contactQliqId)) {
					isPager = true;
				}
			} else if (sipContactType == SipContactType.User) {
				QliqUser qliqUser = QliqUserDAO.getUserWithId(c.contactQliqId);
				if (qliqUser != null) {
					isPager = qliqUser.isPagerUser;
					pagerNumber = getPagerNumber(qliqUser.pagerInfo);
				}
			}
		} else {
			boolean isGroup = false;
			IRecipient groupIRecipient = null;
			
			// Without a conversation the first group recipient decides; with no group, any pager
			// user among the recipients does. The pager number is shown only for a single
			// recipient.
			if (mRecipients.size() > 0) {
				for (IRecipient r : mRecipients) {
					if (r.getSipContactType() == SipContactType.Group) {
						isGroup = true;
						groupIRecipient = r;
						break;
					} 
				}
				
				if (!isGroup) {
					for (IRecipient r : mRecipients) {
						if (r instanceof QliqUser && ((QliqUser) r).isPagerUser) {
							isPager = true;
							if (mRecipients.size() == 1) {
								pagerNumber = getPagerNumber(((QliqUser) r).pagerInfo);
							}
							break;
						}
					}
				} else {
					// A pager-user group can only receive broadcasts; as a non-broadcast chat the
					// screen explains that and closes.
					if (QliqGroupDAO.isPagerUsersContainsInGroup(((QliqGroup)groupIRecipient).qliqId)) {
						if (mBroadcast != BroadcastType.NotBroadcastType) {
							isPager = true;
						} else {
							Toast.makeText(this, R.string.group_messages_for_pager_users, Toast.LENGTH_LONG).show();
							finish();
						}
					}
				}
			}
		}
		
		mIsPagerMode = isPager;
		
		findViewById(R.id.new_attach).setVisibility(mIsPagerMode ? View.GONE : View.VISIBLE);
		findViewById(R.id.pager_only_panel).setVisibility(mIsPagerMode ? View.VISIBLE : View.GONE);
		if (mIsPagerMode) {
			// The filter limits input to MAX_PAGER_MESSAGE; the input filters set here stay in
			// place if pager mode is later switched off.
			mMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_PAGER_MESSAGE) });
			((TextView)findViewById(R.id.pager_only_info)).setText(pagerNumber);
		}
		
		showPagerOnlyPanel(true);
	}

	/**
	 * Uses the conversation id stored in the intent, not the fragment's conversation; -1 when
	 * absent.
	 */
	private boolean isCareChannel() {

	    return isCareChannel(ConversationDAO.getConversationWithId(getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1)));
	}

	/**
	 * Needs an existing conversation with id 0 or more whose UUID has a care channel record.
	 */
	private static boolean isCareChannel(Conversation conversation) {
        return (conversation != null && conversation.conversationId >= 0 && CareChannelDao.existsWithUuid(conversation.uuid));
    }

	/**
	 * Builds a display contact for a patient; the email field carries a gender and age summary,
	 * for example both, either one, or empty when neither is known.
	 */
	public static Contact getContactForFhirPatient(Context context, Patient p) {
		Contact contact = new Contact();
		contact.contactType = Contact.QliqContactType.QliqContactTypeFhirPatient;
		contact.uuid = p.getUuid();
		contact.firstName = p.getFirstName();
		contact.lastName = p.getLastName();
		contact.middleName = p.getMiddleName();
		// An age of 0 is treated as unknown.
		if (p.getGender() != null && p.age() != 0) {
			contact.email = context.getString(R.string.patient_TitleGender, p.getGender().toString(), p.age());
		} else if (p.getGender() != null) {
			contact.email = p.getGender().toString();
		} else if (p.age() != 0) {
			contact.email = context.getString(R.string.patient_TitleAge, p.age());
		} else {
			contact.email = "";
		}
		// Each detail is added as a titled pair only when it has a value; deceased is added as a
		// title with an empty value.
		contact.patientData = new ArrayList<Contact.Pair>();

		if (!TextUtils.isEmpty(p.getDateOfBirth())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleDateOfBirdth), p.getDateOfBirth()));
		}
		if (p.getDeceased()) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleDeceased), ""));
		}
		if (!TextUtils.isEmpty(p.getDateOfDeath())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleDateOfDeath), p.getDateOfDeath()));
		}
		if (!TextUtils.isEmpty(p.getRace())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleRace), p.getRace()));
		}
		if (!TextUtils.isEmpty(p.getInsurance())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleInsurance), p.getInsurance()));
		}
		if (!TextUtils.isEmpty(p.getMasterPatientIndex())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleMasterPatientIndex), p.getMasterPatientIndex()));
		}
		if (!TextUtils.isEmpty(p.getMedicalRecordNumber())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleMedicalRecordNumber), p.getMedicalRecordNumber()));
		}
		if (!TextUtils.isEmpty(p.getPatientAccountNumber())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitlePatientAccountNumber), p.getPatientAccountNumber()));
		}
		if (!TextUtils.isEmpty(p.getSocialSecurityNumber())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleSocialSecurityNumber), p.getSocialSecurityNumber()));
		}
		if (!TextUtils.isEmpty(p.getDriversLicenseNumber())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleDriversLicenceNumber), p.getDriversLicenseNumber()));
		}
		if (!TextUtils.isEmpty(p.getUuid())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleFhirID), p.getUuid()));
		}
		if (!TextUtils.isEmpty(p.getPhoneHome())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitlePhoneHome), p.getPhoneHome()));
		}
		if (!TextUtils.isEmpty(p.getPhoneWork())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitlePhoneWork), p.getPhoneWork()));
		}
		if (!TextUtils.isEmpty(p.getEmail())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleEmail), p.getEmail()));
		}
		if (!TextUtils.isEmpty(p.getAddress())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleAddress), p.getAddress()));
		}

		if (!TextUtils.isEmpty(p.getNationality())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleNationality), p.getNationality()));
		}
		if (!TextUtils.isEmpty(p.getLanguage())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleLanguage), p.getLanguage()));
		}
		if (!TextUtils.isEmpty(p.getMaritalStatus())) {
			contact.patientData.add(new Contact.Pair(context.getString(R.string.patient_TitleMaritalStatus), p.getMaritalStatus()));
		}
		return contact;
	}

	@Override
	public void setEditButtonText(String text) {
	}

	/**
	 * Requests presence for each user recipient on a background thread; a failure stops the loop
	 * and is only logged.
	 */
	private void updatePresenceStatus() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                GetPresenceStatusService presence = new GetPresenceStatusService(ChatActivity.this);
                try
                {
                    Credentials credentials = Session.getInstance().getCredentials();

                    for (IRecipient recipient : mRecipients) {
                        if (recipient instanceof QliqUser) {
                            final String qliqId = ((QliqUser)recipient).qliqId;
                            presence.getPresenceStatus(credentials.getEmail(), credentials.getPasswordBase64(), qliqId, "conversation view");
                        }
                    }
                }
                catch(Throwable e)
                {
                    Log.e(TAG, "Cannot get presence status: " + e.getMessage());
                }
            }
        });
        t.start();
	}
}
