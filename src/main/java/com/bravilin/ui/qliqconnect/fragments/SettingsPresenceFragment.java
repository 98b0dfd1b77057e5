/*
 * Lets the user pick a presence status (online, do not disturb or away), an away message and,
 * while away, one contact to forward messages to, then sends the choice to the server. updateUI
 * copies the stored values from QliqUserDAO into the radio buttons, the message field and the chip
 * input. The listeners keep the three buttons exclusive and record the choice in
 * mEstablishedPresenceStatus and mEstablishedForwardingQliqId. The toolbar save button starts
 * SetPresenceStatusAsyncTask, which sends those fields, writes them to the local user record on
 * success and then goes back. onCreateView must bind views and listeners before onActivityCreated
 * calls updateUI, so the listeners react to the restored state.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.SetPresenceStatusService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ContactsSelectedListActivity;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

import java.util.List;

/**
 * The selected status and forwarding id live in the two fields below until save, and the save task
 * reads them from its background thread.
 */
public class SettingsPresenceFragment extends Fragment {

    private static final String TAG = "SettingsPresenceFragment";

    @BindView(R.id.presence_online) RadioButton mOnlineCheckBox;
    @BindView(R.id.presence_do_not_disturb) RadioButton mDontDisturbCheckBox;
    @BindView(R.id.presence_away) RadioButton mAwayCheckBox;
    @BindView(R.id.away_box) View mAwayBox;
    @BindView(R.id.presence_message) EditText mPresenceMessageEdTx;
    @BindView(R.id.delete_presence_message) ImageButton mDeletePresenceMessage;
    @BindView(R.id.presence_recipient) ChipsInput mContactsInput;


    /**
     * Null until updateUI or a listener sets it; the save task then sends ONLINE.
     */
    private QliqUser.EstablishedPresenceStatus mEstablishedPresenceStatus;
    /**
     * Holds the qliq id of the forwarding contact; null or empty means no forwarding.
     */
    private String mEstablishedForwardingQliqId;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns quietly if the fragment is not attached, which leaves the save button and the
        // stored state untouched.
        BaseActivity baseActivity = (BaseActivity)getActivity();
        if (baseActivity == null) return;
        // The bottom toolbar is hidden and the save button is shown in the activity's top toolbar,
        // so that toolbar owns the save listener.
        UIUtils.setGone(baseActivity.findViewById(R.id.toolbar_bottom));

        Toolbar bar = baseActivity.getToolBar();
        if(bar != null){
            Button saveButton = bar.findViewById(R.id.report_save_button);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(v -> {
                // The listener sits on the activity's toolbar and can fire after this fragment has
                // been removed, so it does nothing unless the fragment is still added.
                if(isAdded()){
                    KeyboardListener.hideSoftInput(getActivity());
                    // The message is trimmed here, but the task sends it only when the status is
                    // AWAY.
                    new SetPresenceStatusAsyncTask(getActivity(), mPresenceMessageEdTx.getText().toString().trim()).execute();
                }
            });
        }
        // The listeners are already attached, so each setChecked call below that actually changes
        // a button runs that button's listener.
        updateUI();
    }

    private void updateUI() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // If there is no local user record, the screen keeps the default state from the layout.
        QliqUser me = QliqUserDAO.getMyUser();
        if(me == null) return;

        mEstablishedPresenceStatus = me.establishedPresenceStatus;
        mEstablishedForwardingQliqId = me.establishedForwardingQliqId;

        // The message is set before the buttons; if a button change unchecks away, the away
        // listener clears this text again.
        mPresenceMessageEdTx.setText(me.establishedPresenceMessage);
        // Any earlier chip is removed, so the chip input shows at most the stored forwarding
        // contact.
        removeAllChips();

        // show the contact messages are forwarded to
        if (mEstablishedPresenceStatus != null &&
                mEstablishedPresenceStatus == QliqUser.EstablishedPresenceStatus.AWAY && isForwardingSet()) {
            // Added before the away button is checked; a null lookup result leaves the chip input
            // empty.
            setStatusForwardingUser(QliqUserDAO.getUserWithId(mEstablishedForwardingQliqId));
        }

        // initialize status selector
        if (mEstablishedPresenceStatus != null) {
            // OFFLINE unchecks all three buttons, so the status stays OFFLINE and is sent as such
            // unless the user picks another.
            switch (mEstablishedPresenceStatus) {
                case AWAY: {
                    mAwayCheckBox.setChecked(true);
                    mDontDisturbCheckBox.setChecked(false);
                    mOnlineCheckBox.setChecked(false);
                    break;
                }
                case DO_NOT_DISTURB: {
                    mDontDisturbCheckBox.setChecked(true);
                    mAwayCheckBox.setChecked(false);
                    mOnlineCheckBox.setChecked(false);
                    break;
                }
                case ONLINE: {
                    mOnlineCheckBox.setChecked(true);
                    mDontDisturbCheckBox.setChecked(false);
                    mAwayCheckBox.setChecked(false);
                    break;
                }
                case OFFLINE: {
                    mOnlineCheckBox.setChecked(false);
                    mDontDisturbCheckBox.setChecked(false);
                    mAwayCheckBox.setChecked(false);
                    break;
                }
            }
        } else {
            // default to online
            mOnlineCheckBox.setChecked(true);
            // A null status is also treated as ONLINE when the task builds its request.
            mDontDisturbCheckBox.setChecked(false);
            mAwayCheckBox.setChecked(false);
        }
    }

    /**
     * True for any non-empty id, whether it came from storage, a chip or the picker.
     */
    private boolean isForwardingSet() {
        return !TextUtils.isEmpty(mEstablishedForwardingQliqId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment_presence, container, false);
        // ButterKnife fills the @BindView fields here, and every listener below depends on that.
        ButterKnife.bind(this, rootView);
        // If the activity is finishing, the view is returned without listeners.
        if (getActivity() != null && getActivity().isFinishing()) {
            return rootView;
        }

        // Checking online unchecks away, and the away listener's else branch then clears the
        // message and forwarding contact and hides the away box.
        mOnlineCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                KeyboardListener.hideSoftInput(getActivity());
                mDontDisturbCheckBox.setChecked(false);
                mAwayCheckBox.setChecked(false);
                fireStatusChanged(QliqUser.EstablishedPresenceStatus.ONLINE);
            }
        });

        mDontDisturbCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                KeyboardListener.hideSoftInput(getActivity());
                mOnlineCheckBox.setChecked(false);
                mAwayCheckBox.setChecked(false);
                fireStatusChanged(QliqUser.EstablishedPresenceStatus.DO_NOT_DISTURB);
            }
        });

        // Leaving away always wipes the message and forwarding contact, so they cannot carry over
        // to another status.
        mAwayCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                // Focus goes to the message field, and the soft keyboard is not hidden as it is
                // for the other two statuses.
                mPresenceMessageEdTx.requestFocus();
                mOnlineCheckBox.setChecked(false);
                mDontDisturbCheckBox.setChecked(false);
                fireStatusChanged(QliqUser.EstablishedPresenceStatus.AWAY);
                mAwayBox.setVisibility(View.VISIBLE);

            } else {
                removeStatusForwardingUser();
                clearAwayStatusMessage();
                mAwayBox.setVisibility(View.GONE);
            }
        });

        mPresenceMessageEdTx.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text, for example "x" shows
                // it and "" hides it.
                mDeletePresenceMessage.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Clearing also hides the button directly, whether or not the text watcher runs.
        mDeletePresenceMessage.setOnClickListener((View v) -> clearAwayStatusMessage());
        // Opens the contact picker with no filter; runSelectContacts ignores the tap unless away
        // is checked.
        rootView.findViewById(R.id.add_qliq_member).setOnClickListener((View v) -> runSelectContacts(""));

        // the chip in the away box holds the contact messages are forwarded to
        mContactsInput.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(ChipInterface chip, int newSize) {
                // The chip's id becomes the forwarding qliq id, and the last chip added wins.
                mEstablishedForwardingQliqId = chip.getId().toString();
            }

            @Override
            public void onChipRemoved(ChipInterface chip, int newSize) {
                mEstablishedForwardingQliqId = null;
            }

            @Override
            public void onTextChanged(CharSequence text) {
                // Any typed text in the chip field opens the picker, using that text as its
                // filter.
                if (!TextUtils.isEmpty(text)) {
                    runSelectContacts(text.toString());
                }
            }
        });


        // Tapping the row checks its radio button, which runs the same listener as tapping the
        // button.
        rootView.findViewById(R.id.ll_online).setOnClickListener(view -> mOnlineCheckBox.setChecked(true));

        rootView.findViewById(R.id.ll_do_not_disturb).setOnClickListener(view -> mDontDisturbCheckBox.setChecked(true));

        rootView.findViewById(R.id.ll_away).setOnClickListener(view -> mAwayCheckBox.setChecked(true));

        // Animates size changes in ln_body, such as the away box showing or hiding; this needs API
        // 16 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            ((ViewGroup) rootView.findViewById(R.id.ln_body)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        return rootView;
    }

    public void runSelectContacts(String defaultFilter) {
        // A forwarding contact can be chosen only while the status is away.
        if (!mAwayCheckBox.isChecked()) return;
        // The picker is offered the whole contact network as a single group.
        ContactGroup myContactGroup = new ContactGroup();
        myContactGroup.name = getString(R.string.my_qliq_network);
        myContactGroup.type = ContactGroup.ContactGroupType.AllContacts;
        // request code REQ_CODE_SELECTED_CONTACTS: forwarding contact selection
        startActivityForResult(ContactsSelectedListActivity.createStartActivityIntent(getActivity(),
                myContactGroup, null, getString(R.string.select_contact),
                getString(R.string.next_button_caption), defaultFilter,
                false), ContactsSelectedListActivity.REQ_CODE_SELECTED_CONTACTS);
    }

    /**
     * Only records the choice; nothing is sent until the save button is pressed.
     */
    protected void fireStatusChanged(QliqUser.EstablishedPresenceStatus status) {
        mEstablishedPresenceStatus = status;
    }


    /**
     * A null user, for example an id not found locally, leaves both the chips and the stored id
     * unchanged.
     */
    private void setStatusForwardingUser(@Nullable QliqUser user) {
        if(user != null){
            mContactsInput.addChip(user);
            mEstablishedForwardingQliqId = user.qliqId;
        }
    }

    /**
     * Chips and the id are cleared together, and only when an id is set.
     */
    private void removeStatusForwardingUser() {
        if (isForwardingSet()) {
            removeAllChips();
            mEstablishedForwardingQliqId = null;
        }
    }

    private void clearAwayStatusMessage() {
        mPresenceMessageEdTx.setText("");
        mDeletePresenceMessage.setVisibility(View.GONE);
    }

    /**
     * An inner class, so it reads the fragment's current status and forwarding fields when it
     * runs, not when it is created.
     */
    private class SetPresenceStatusAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private ProgressDialog progressDialog;
        private String mStatus;

        SetPresenceStatusAsyncTask(Context context, String status) {
            this.mContext = context;
            this.mStatus = status;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(TAG, "Updating presence status");

            Credentials credentials = Session.getInstance().getCredentials();
            if (credentials == null)
                return false;

            String username = credentials.getEmail();
            String password = credentials.getPasswordBase64();
            // Defaults to ONLINE when no status has been chosen.
            String status = QliqUser.EstablishedPresenceStatus.ONLINE.getApiString();
            if (mEstablishedPresenceStatus != null) {
                status = mEstablishedPresenceStatus.getApiString();
            }

            // Both values stay empty unless the status is AWAY: with DO_NOT_DISTURB and the text
            // "In surgery", "" is sent for both and "" is also saved locally as the message.
            String statusText = "";
            String statusForwardingPassword = "";
            if (mEstablishedPresenceStatus == QliqUser.EstablishedPresenceStatus.AWAY) {
                statusText = mStatus;
                if (isForwardingSet()) {
                    // The forwarding qliq id travels in statusForwardingPassword.
                    statusForwardingPassword = mEstablishedForwardingQliqId;
                }
            }
            boolean updateResult = false;
            try {
                updateResult = new SetPresenceStatusService(mContext.getApplicationContext())
                        .setPresenceStatus(username, password, status, statusText, statusForwardingPassword);
            } catch (Exception e) {
                // Any exception is logged and treated the same as a failed update.
                Log.e(TAG, "Updating presence status error: " + e.toString());
            }

            // The local record is changed only after the server reports success, so a failure
            // keeps the old stored values.
            QliqUser qliqUser = updateResult ? QliqUserDAO.getMyUser() : null;
            if (qliqUser != null) {
                qliqUser.establishedPresenceStatus = mEstablishedPresenceStatus;
                qliqUser.establishedForwardingQliqId = mEstablishedForwardingQliqId;
                qliqUser.establishedPresenceMessage = statusText;
                QliqUserDAO.saveUser(qliqUser);
            }
            return updateResult;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // The dialog is hidden before the attachment check, so it is closed even if the
            // fragment has gone.
            UIUtils.hideProgress(progressDialog);

            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Every failure shows the no-internet message, including missing credentials, while
            // success leaves the screen.
            if (!res) {
                Toast.makeText(getActivity(), QliqApplication.getApp().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } else {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed result from this fragment's own picker request is handled.
        if (requestCode == ContactsSelectedListActivity.REQ_CODE_SELECTED_CONTACTS && resultCode == Activity.RESULT_OK) {
            // The old chip is removed first, so only the new selection is kept.
            removeAllChips();
            List objects = data.getParcelableArrayListExtra("ItemsSelected");
            if (objects != null && objects.size() > 0) {
                for (Object o : objects) {
                    if (o instanceof QliqUser) {
                        setStatusForwardingUser((QliqUser) o);
                        // Only the first QliqUser in the result becomes the forwarding contact,
                        // and any others are ignored.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every selected chip is treated as a QliqUser, because setStatusForwardingUser adds users as
     * chips.
     */
    private void removeAllChips() {
        // clear all chips
        List selectedChipList = mContactsInput.getSelectedChipList();
        if(selectedChipList != null) {
            for (QliqUser user : (List<QliqUser>) selectedChipList) {
                mContactsInput.removeChip(user);
            }
        }
    }
}
