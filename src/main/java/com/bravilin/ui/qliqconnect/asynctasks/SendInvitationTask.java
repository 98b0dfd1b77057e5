package com.bravilin.ui.qliqconnect.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.web.InvitationService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.Log;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.UIUtils;

/**
 * Sends a new invitation, or accepts, declines or cancels one, on the server while a progress
 * dialog shows. On success the listener gets the invitation's URL (null for an action), or with
 * no listener a toast says it was sent; on failure the error is shown instead.
 */
public class SendInvitationTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SendInvitationTask";

    public interface OnReceiveListener {
        void onReceivedUrl(String url);
    }

    private final Context mContext;
    private QliqUser mSender;
    private Contact mReceiver;
    private boolean mIsEmail;
    private boolean mNotifyReceiver;
    private String mInvitationUuid;
    private Invitation.Action mAction;
    private OnReceiveListener mListener;
    private ProgressDialog mProgressDialog;
    private Exception mError;

    /**
     * Creates an invitation for receiver, sent to its e-mail when isEmail, else to its mobile. With
     * notifyReceiver the server itself tells the receiver.
     */
    public SendInvitationTask(Context context, QliqUser sender, Contact receiver, boolean isEmail, boolean notifyReceiver) {
        mContext = context;
        mSender = sender;
        mReceiver = receiver;
        mIsEmail = isEmail;
        mNotifyReceiver = notifyReceiver;
    }

    public SendInvitationTask(Context context, String invitationUuid, Invitation.Action action) {
        mContext = context;
        mInvitationUuid = invitationUuid;
        mAction = action;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.sending_request));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        Credentials credentials = Session.getInstance().getCredentials();
        InvitationService service = new InvitationService(mContext);
        try {
            if (mAction != null) {
                service.invitationAction(credentials.getEmail(), credentials.getPasswordBase64(), mInvitationUuid, mAction);
                return null;
            }
            return service.createInvitation(credentials.getEmail(), credentials.getPasswordBase64(), mSender, mReceiver, mIsEmail, mNotifyReceiver);
        } catch (Exception e) {
            Log.e(TAG, "invitation failed", e);
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        UIUtils.hideProgress(mProgressDialog);
        // A screen closed meanwhile gets neither the error nor the result.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        if (mError != null) {
            String message = NetworkUtils.hasInternetConnection(mContext) ? mError.getMessage() : mContext.getString(R.string.no_internet);
            UIUtils.showMessage(mContext, mContext.getString(R.string.alert_dialog_error_title), message);
        } else if (mListener != null) {
            mListener.onReceivedUrl(url);
        } else {
            Toast.makeText(mContext, R.string.invitation_sent, Toast.LENGTH_SHORT).show();
        }
    }
}
