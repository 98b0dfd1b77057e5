/*
 * Binds an invitation cursor to rows: bindView turns the current cursor row into an Invitation and
 * shows its name and the date it was received or sent. Only received invitations show the accept
 * and decline buttons. Each button starts a SendInvitationTask with the matching action, and once
 * the task reports success a local broadcast carries the invitation's uuid under
 * "invitation_guid". setLoadData sets a flag that makes bindView skip binding. getItem hands out
 * Invitation objects instead of the cursor.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.qliqconnect.asynctasks.SendInvitationTask;

import java.text.DateFormat;

/**
 * Received and sent invitations. A received one that is still open can be accepted or declined
 * from its row; the lists reload once the server has it.
 */
public class InvitationsListAdapter extends CursorAdapter {

    /**
     * Set through setLoadData; while true, bindView returns early, so recycled rows keep whatever
     * they showed before.
     */
    private boolean mLoadData;

    public InvitationsListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    /**
     * True while the list is being loaded; rows are not rebound meanwhile, as in the other
     * contact lists.
     */
    public void setLoadData(boolean loadData) {
        mLoadData = loadData;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.invitation_row, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        if (mLoadData) {
            return;
        }
        final Invitation invitation = InvitationDAO.cursorToInvitation(cursor);
        boolean received = invitation.operation == Invitation.InvitationOperation.received;

        ((TextView) view.findViewById(R.id.invitation_name)).setText(invitation.getDisplayName());
        // Only the date is shown, in the device locale's default date style, so two invitations on
        // the same day read alike.
        String date = DateFormat.getDateInstance().format(invitation.invitedAt.getTime());
        ((TextView) view.findViewById(R.id.invitation_info)).setText(
                context.getString(received ? R.string.invitation_received_on : R.string.invitation_sent_on, date));

        View actions = view.findViewById(R.id.invitation_actions);
        // The received list holds only invitations not yet accepted or declined.
        actions.setVisibility(received ? View.VISIBLE : View.GONE);
        // Listeners are replaced on every bind and capture the Invitation itself, not the
        // position, so a recycled row's buttons act on the invitation it now shows.
        view.findViewById(R.id.invitation_accept).setOnClickListener(v ->
                runAction(context, invitation, Invitation.Action.ACCEPT, QliqConnect.ACTION_INVITATION_ACCEPTED));
        view.findViewById(R.id.invitation_decline).setOnClickListener(v ->
                runAction(context, invitation, Invitation.Action.DENY, QliqConnect.ACTION_INVITATION_DECLINED));
    }

    /**
     * The broadcast is sent only from the success listener, and SendInvitationTask calls that only
     * when no error occurred and the screen is not finishing; on failure the task shows the error
     * and no broadcast goes out.
     */
    private static void runAction(Context context, final Invitation invitation, Invitation.Action action, final String doneBroadcast) {
        SendInvitationTask task = new SendInvitationTask(context, invitation.uuid, action);
        task.setOnReceiveListener(url -> {
            Intent intent = new Intent(doneBroadcast);
            intent.putExtra("invitation_guid", invitation.uuid);
            QliqApplication.sendLocalBroadcast(intent);
        });
        task.execute();
    }

    /**
     * CursorAdapter would return the cursor itself; this returns an Invitation instead, or null
     * when no cursor is set or the position cannot be reached.
     */
    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return InvitationDAO.cursorToInvitation(cursor);
        }
        return null;
    }
}
