/*
 * Binds a cursor of contact groups to list rows, turning each cursor row into a ContactGroup
 * through ContactGroupDAO and filling a view holder cached on the row. Rows may show a join or
 * leave button, driven by an optional "can_show_button" column. Tapping it asks for confirmation,
 * then runs the membership change in a background task and reports the result. A synchronized set
 * holds batch-selected groups: bindView reads it to mark rows selected, and callers change it with
 * toggleSelection and clearSelection.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.web.UpdateGroupMembershipService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.Session;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter for showing list of groups in UI.
 */
public class ContactGroupsListAdapter extends CursorAdapter {

	public interface ItemClickListener {
		void onItemClick(ContactGroup item);

		void onItemLongClick(ContactGroup item);
	}

	/**
	 * Flags 0 turn off CursorAdapter's auto-requery and content observer, so the owner must swap
	 * or change the cursor to refresh rows.
	 */
	public ContactGroupsListAdapter(final Context ctx, final Cursor cursor) {
		super(ctx, cursor, 0);
	}

	/**
	 * Rows are matched by ContactGroup equality, because getItem builds a fresh object on every
	 * bind.
	 */
	private final Set<ContactGroup> batchSelected = Collections.synchronizedSet(new HashSet<ContactGroup>());

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.contact_group_row, parent, false);
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		// getItem moves the adapter's cursor to this row, so the later mCursor reads in this
		// method see the same row.
		ContactGroup cg = (ContactGroup) getItem(cursor.getPosition());

		ContactGroupsViewHolder holder = (ContactGroupsViewHolder) view.getTag();

		// The holder is built only when the view is first inflated and is reused when the row is
		// recycled.
		if (holder == null) {
			holder = new ContactGroupsViewHolder();

			holder.itemView = view.findViewById(R.id.item_row_group);
			holder.itemRowDelimiter = view.findViewById(R.id.item_row_delimiter);
			holder.avatar = view.findViewById(R.id.icon_avatar);
			holder.secondaryText = view.findViewById(R.id.text3);
			holder.nameText = view.findViewById(R.id.text1);
			holder.acronimArea = view.findViewById(R.id.parent_acromin_area);
			holder.acronimText = view.findViewById(R.id.parent_acromin);
			holder.hasUnreadIndicator = view.findViewById(R.id.new_indicator);
			holder.operationButton = view.findViewById(R.id.group_button);

			view.setTag(holder);
		}
		holder.itemView.setSelected(batchSelected.contains(cg));

		holder.itemRowDelimiter.setVisibility(View.GONE);

		// Built-in list types have no secondary line, so it is hidden for them and shown for every
		// other type.
		if ((cg.type == ContactGroup.ContactGroupType.OnCallGroup)
				|| (cg.type == ContactGroup.ContactGroupType.LocalList)
				|| (cg.type == ContactGroup.ContactGroupType.PendingInvitations)
				|| (cg.type == ContactGroup.ContactGroupType.AndroidContacts)
				|| (cg.type == ContactGroup.ContactGroupType.AllContacts)) {
			holder.secondaryText.setVisibility(View.GONE);
		} else {
			holder.secondaryText.setVisibility(View.VISIBLE);
		}
		
		AvatarLetterUtils.setContactGroupAvatar(holder.avatar, cg);

		holder.nameText.setText(cg.name);

		final boolean hasAcronimArea = (cg.type == ContactGroup.ContactGroupType.UserGroup) && !TextUtils.isEmpty(cg.acronim);
		// The text is set for every UserGroup, even an empty acronym, so a recycled row never
		// keeps a stale one.
		if (cg.type == ContactGroup.ContactGroupType.UserGroup) {
			holder.acronimText.setText(cg.acronim);
		}
		holder.acronimArea.setVisibility(hasAcronimArea ? View.VISIBLE : View.GONE);

		// INVISIBLE rather than GONE keeps the badge's space, so names stay aligned whether or not
		// a row has unread items.
		holder.hasUnreadIndicator.setVisibility(cg.badgeCounter > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.hasUnreadIndicator.setText(String.valueOf(cg.badgeCounter));

		// -1 means the column is missing or null. 0 shows Join, 1 shows Leave, and any other value
		// hides the button.
		int operationType = -1;
		if ((mCursor.getColumnIndex("can_show_button") != -1)
				&& !mCursor.isNull(mCursor.getColumnIndex("can_show_button"))) {
			operationType = mCursor.getInt(mCursor.getColumnIndex("can_show_button"));
		}

		holder.operationButton.setVisibility(((operationType == 0) || (operationType == 1)) ? View.VISIBLE
				: View.GONE);
		if (operationType == 0) {
			holder.operationButton.setText(R.string.group_join_button);
		} else if (operationType == 1) {
			holder.operationButton.setText(R.string.group_leave_button);
		}
		// The click handler reads this tag when clicked: 0 opens the join dialog, and anything
		// else opens the leave dialog.
		holder.operationButton.setTag(Integer.valueOf(operationType));
		
		holder.operationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogBeforeOperation(((Integer) v.getTag()).intValue() == 0, cg);
			}
		});
	}

	@Override
	public Object getItem(final int position) {
		// The row is moved on the shared cursor as a side effect. The method returns null when the
		// cursor is invalid or absent.
		if (mDataValid && (getCursor() != null)) {
			getCursor().moveToPosition(position);
			return ContactGroupDAO.cursorToContactGroup(getCursor(), mContext);
		}
		return null;
	}

	/**
	 * Cancel only closes the dialog. Confirm starts runOperation and then dismisses.
	 */
	public void showDialogBeforeOperation(final boolean isJoinToGroup, final ContactGroup cg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(isJoinToGroup ? R.string.message_join_group
				: R.string.message_leave_group));
		builder.setTitle(cg.toString());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(isJoinToGroup ? R.string.group_join_button : R.string.group_leave_button,
				(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						runOperation(isJoinToGroup, cg);
						dialog.dismiss();
					}
				}));

		UIUtils.showDialog(mContext,builder);
	}

	protected void runOperation(final boolean isJoinToGroup, final ContactGroup cg) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				// Looks up the QliqGroup by the row's id, wraps it in a one-element list, and
				// sends a join or leave request with the session credentials. Any exception is
				// caught and returned, so it can be reported on the UI thread.
				final UpdateGroupMembershipService service = new UpdateGroupMembershipService(mContext);
				final Credentials credentials = Session.getInstance().getCredentials();

				Exception ex = null;
				try {
					List<QliqGroup> groups = new ArrayList<QliqGroup>();
					groups.add(QliqGroupDAO.getGroupWithQliqId(cg.id));
					if (isJoinToGroup) {
						service.joinGroups(credentials.getEmail(), credentials.getPasswordBase64(), groups);
					} else {
						service.leaveGroups(credentials.getEmail(), credentials.getPasswordBase64(), groups);
					}
				} catch (Exception e) {
					ex = e;
					e.printStackTrace();
				}
				return ex;
			}

			@Override
			protected void onPostExecute(final Exception result) {
				// Skips all UI when the context is gone or its activity is finishing, so no toast
				// or dialog is shown for a closed screen.
				if ((mContext == null)
						|| ((mContext instanceof Activity) && ((Activity) mContext).isFinishing()))
					return;

				if (result != null) {
					// The no-internet text is shown unless a connection exists. In that case the
					// exception's own message is shown instead.
					String message = mContext.getString(R.string.no_internet);
					if (NetworkUtils.hasInternetConnection(mContext)) {
						message = result.getMessage();
					}
					Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				} else {
					String message = mContext.getString(isJoinToGroup ? R.string.successfully_joined_param
							: R.string.successfully_left_param, cg.toString());
					UIUtils.showMessage(mContext, mContext.getString(R.string.info), message);
				}
			}

		}.execute(null, null, null);
	}

	public void toggleSelection(final ContactGroup item) {
		// remove returns false when the item was absent, so one call flips membership either way.
		if (!batchSelected.remove(item)) {
			batchSelected.add(item);
		}
	}

	public void clearSelection() {
		batchSelected.clear();
	}

	public Set<ContactGroup> getSelectedItems() {
		// Returns a read-only snapshot, so callers can iterate while selection keeps changing.
		return Collections.unmodifiableSet(new HashSet<ContactGroup>(batchSelected));
	}

	/**
	 * Caches row subviews so that findViewById runs once per inflated row.
	 */
	private static class ContactGroupsViewHolder {
		public TextView nameText;
		public ImageView avatar;
		public LinearLayout acronimArea;
		public TextView acronimText;
		public TextView hasUnreadIndicator;
		public LinearLayout itemRowDelimiter;
		public TextView operationButton;
		public TextView secondaryText;

		View itemView;
	}

}
