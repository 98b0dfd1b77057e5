/*
 * Paged RecyclerView adapter for fax contacts that appends a loading footer row while the network
 * state is LOADING. It keeps a selection of tapped contacts keyed by uuid, independent of the
 * paged items, so selections survive page reloads. A swipe marks a row as pending and schedules
 * remove() after PENDING_REMOVAL_TIMEOUT on a Handler, and the row's undo button cancels it. When
 * remove() fires, the contact leaves the selection and the hosting ChooseFaxContactsActivity's
 * removeContact() is called, so the context must be that activity.
 */
package com.bravilin.ui.qliqconnect.fax;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.bravilin.R;
import com.bravilin.network.NetworkState;
import com.bravilin.utils.AvatarLetterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the fax contacts list with selection and swipe-to-delete support.
 */
public class FaxContactsAdapter extends PagedListAdapter<JavaFaxContact, RecyclerView.ViewHolder> {

    /**
     * Delay in milliseconds passed to postDelayed.
     */
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec
    private static final int ITEM_VIEW_TYPE_LOADING = 2;
    private static final int ITEM_VIEW_CONTACT = 1;

    /**
     * Keyed by uuid, so tapping toggles the entry and duplicate uuids collapse to one.
     */
    private Map<String, JavaFaxContact> mSelectRecipients;
    private Context mContext;
    private List<JavaFaxContact> mPendingRemoval;
    /**
     * Created with no Looper argument, so it uses the creating thread's Looper; the activity
     * builds the adapter on the UI thread, so delayed removals run there.
     */
    private Handler mHandler = new Handler(); // handler for running delayed runnables
    /**
     * Keyed by uuid so the undo button can find and cancel its item's scheduled removal.
     */
    private HashMap<String, Runnable> mPendingRunnables;
    private NetworkState networkState;

    FaxContactsAdapter(Context context,  List<JavaFaxContact> selectedRecipients) {
        super(JavaFaxContact.DIFF_CALLBACK);

        mSelectRecipients = new HashMap<>();
        mPendingRunnables = new HashMap<>();
        mContext = context;
        setSelectRecipients(selectedRecipients);
        mPendingRemoval = new ArrayList<>();
    }

    private void setSelectRecipients(List<JavaFaxContact> recipients){
        // A null list leaves the selection empty; for duplicate uuids, the last contact wins.
        mSelectRecipients.clear();
        if(recipients != null)
            for(JavaFaxContact contact :  recipients)
                mSelectRecipients.put(contact.uuid, contact);
    }

    Collection<JavaFaxContact> getSelectRecipients() {
        // Returns a copy, so callers can't change the selection; order follows the HashMap and is
        // unspecified.
        return new ArrayList<>(mSelectRecipients.values());
    }

    /**
     * Compares footer presence before and after the change. For example, with 20 paged items,
     * entering LOADING inserts position 20 and leaving LOADING removes position 20, which is the
     * index just past the paged items.
     */
    void setNetworkState(NetworkState newNetworkState) {
        NetworkState previousState = this.networkState;
        boolean hadExtraRow = hasExtraRow();
        this.networkState = newNetworkState;
        boolean hasExtraRow = hasExtraRow();
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                notifyItemRemoved(super.getItemCount());
            } else {
                notifyItemInserted(super.getItemCount());
            }
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    private boolean hasExtraRow() {
        // Only the LOADING state shows the footer.
        return networkState != null && networkState == NetworkState.LOADING;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount() + (hasExtraRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer, when present, is always the last position.
        if (hasExtraRow() && position == getItemCount() - 1) {
            return ITEM_VIEW_TYPE_LOADING;
        } else {
            return ITEM_VIEW_CONTACT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_LOADING) {
            return new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_loading_more, parent, false));
        }

        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.fax_contact_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder needs no binding.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bind(getItem(position), position);
        }
    }

    /**
     * For swipe-to-delete
     */

    void pendingRemoval(int position) {
        final JavaFaxContact item = getItem(position);
        // A second swipe of the same item adds nothing, so only one removal is ever scheduled per
        // pending item.
        if (!mPendingRemoval.contains(item)) {
            mPendingRemoval.add(item);
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = () -> remove(item);
            mHandler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            mPendingRunnables.put(item.uuid, pendingRemovalRunnable);
        }
    }

    private void remove(JavaFaxContact contact) {
        // The row is not dropped here; it disappears after the activity's web result triggers a
        // reload.
        mPendingRemoval.remove(contact);
        mSelectRecipients.remove(contact.uuid);
        ((ChooseFaxContactsActivity) mContext).removeContact(contact);
    }

    boolean isPendingRemoval(int position) {
        final JavaFaxContact item = getItem(position);
        return mPendingRemoval.contains(item);
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        final View loadingMoreView;

        private FooterViewHolder(View itemView) {
            super(itemView);
            loadingMoreView = itemView.findViewById(R.id.progress_bar);
            // The footer always shows its progress bar.
            loadingMoreView.setVisibility(View.VISIBLE);
        }
    }

    private final class ViewHolder extends RecyclerView.ViewHolder {

        public RoundedImageView avatar;
        public ImageView status;
        TextView organizationName;
        TextView voiceNumber;
        TextView contactName;
        TextView contactSpeciality;
        ImageView listCheckBox;
        final View mPanelView;
        final View mUndoButton;

        private ViewHolder(View v) {
            super(v);

            organizationName = v.findViewById(R.id.org_name);
            voiceNumber = v.findViewById(R.id.voice_number);
            contactName = v.findViewById(R.id.contact_name);
            contactSpeciality = v.findViewById(R.id.contact_speciality);
            avatar = v.findViewById(R.id.icon_avatar);
            status = v.findViewById(R.id.icon_status);
            listCheckBox = v.findViewById(R.id.local_list_row_checkbox);

            mPanelView = v.findViewById(R.id.content_panel);
            mUndoButton = v.findViewById(R.id.undo_button);

            // Tapping toggles the contact in the selection and redraws the row's checkbox. The
            // position guard skips rows that are being removed, and the null check skips unloaded
            // placeholders.
            v.setOnClickListener(v1 -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                JavaFaxContact contact = getItem(position);
                if(contact == null)
                    return;

                if(mSelectRecipients.containsKey(contact.uuid)) mSelectRecipients.remove(contact.uuid);
                else mSelectRecipients.put(contact.uuid, contact);
                notifyItemChanged(position);
            });
        }

        /**
         * Used for paging placeholders, which arrive as null items.
         */
        private void clear() {
            contactName.setText(null);
            contactSpeciality.setText(null);
            status.setImageBitmap(null);
            avatar.setImageBitmap(null);
        }

        private void bind (JavaFaxContact faxContact, final int position) {
            if (faxContact == null) {
                clear();
                return;
            }
            organizationName.setText(faxContact.organization);
            // The contact_speciality view shows the fax number.
            contactSpeciality.setText(faxContact.faxNumber);
            contactName.setText(faxContact.contactName);
            voiceNumber.setText(faxContact.voiceNumber);

            AvatarLetterUtils.setQliqUserAvatar(avatar, null, faxContact.organization);

            status.setVisibility(View.INVISIBLE);
            // The checkbox image reflects whether the uuid is in the selection.
            listCheckBox.setImageDrawable(ContextCompat.getDrawable(listCheckBox.getContext(), mSelectRecipients.containsKey(faxContact.uuid)
                    ? R.drawable.contact_checked : R.drawable.contact_unchecked));

            // In the undo state the content panel is hidden and the undo button's parent is shown;
            // the click listener uses the position captured at bind time.
            if (mPendingRemoval.contains(faxContact)) {
                // we need to show the "undo" state of the row
                mPanelView.setVisibility(View.INVISIBLE);
                ((View) mUndoButton.getParent()).setVisibility(View.VISIBLE);
                mUndoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo cancels the scheduled removal and clears the pending mark, so
                        // remove() never runs for this item.
                        Runnable pendingRemovalRunnable = mPendingRunnables.get(faxContact.uuid);
                        mPendingRunnables.remove(faxContact.uuid);
                        if (pendingRemovalRunnable != null) mHandler.removeCallbacks(pendingRemovalRunnable);
                        mPendingRemoval.remove(faxContact);
                        // this will rebind the row in "normal" state
                        notifyItemChanged(position);
                    }
                });
            } else {
                // we need to show the "normal" state
                mPanelView.setVisibility(View.VISIBLE);
                ((View) mUndoButton.getParent()).setVisibility(View.GONE);
            }
        }
    }
}
