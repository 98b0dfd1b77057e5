/*
 * Shows patients in a RecyclerView and can add a loading footer as the last row. showFooter does
 * not track a separate count: it appends a new JavaPatient to the same list, and getItemViewType
 * treats any patient with an empty uuid as the footer. addItems appends after whatever row is
 * currently last, so if the footer is showing, the new patients land after it. Insert
 * notifications are deferred through the main looper while RecyclerView is computing layout.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.ui.qliqconnect.UploadToEmrActivity;

import java.util.List;

public class PatientListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int ITEM_VIEW_PATIENT = 1;
    private final static int ITEM_VIEW_FOOTER = 2;

    private Context mContext;
    private List<UploadToEmrActivity.JavaPatient> mPatients;
    /**
     * Index where showFooter inserted the footer, or -1 when none is shown. It also decides
     * whether the footer's progress bar is visible.
     */
    private int mFooterPos = -1;
    private OnItemClickListener mClickListener;
    /**
     * Used only to ask whether a layout pass is running before notifying.
     */
    private RecyclerView mListView;

    public interface OnItemClickListener {
        void onItemClick(UploadToEmrActivity.JavaPatient item);
    }

    public PatientListAdapter(Context context, List<UploadToEmrActivity.JavaPatient> patients, OnItemClickListener listener, RecyclerView listView) {
        mContext = context;
        mPatients = patients;
        mClickListener = listener;
        mListView = listView;
    }

    public UploadToEmrActivity.JavaPatient getItem(int position) {
        return (position < mPatients.size()) ? mPatients.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return (mPatients != null) ? mPatients.size(): 0;
    }

    @Override
    public int getItemViewType(int position) {
        final UploadToEmrActivity.JavaPatient patient = getItem(position);
        // Any patient with an empty uuid is shown as the footer row.
        return (TextUtils.isEmpty(patient.uuid)) ? ITEM_VIEW_FOOTER : ITEM_VIEW_PATIENT;
    }

    public void addItems(List<UploadToEmrActivity.JavaPatient> items) {
        // Both counts are read before addAll, so the inserted range starts at the old end. For
        // example, 20 rows plus 10 new ones notifies positions 20 to 29.
        final int itemCount = items.size();
        final int current = getItemCount();
        mPatients.addAll(items);
        notifyItemRangeInserted(current, itemCount);
    }

    public void showFooter(boolean show) {
        if (show) {
            // A second show call while a footer exists does nothing, so this method adds at most
            // one footer.
            if (mFooterPos == -1) {
                mFooterPos = getItemCount();
                // The footer row is a new JavaPatient. getItemViewType shows it as the footer only
                // if that object's uuid is empty.
                insertItemInternal(new UploadToEmrActivity.JavaPatient(), mFooterPos);
            }
        } else {
            if (mFooterPos >= 0) {
                // Searches from the end for the last footer-typed row and removes only that one,
                // instead of relying on mFooterPos.
                for (int i = getItemCount() - 1; i >= 0; i--) {
                    if (getItemViewType(i) == ITEM_VIEW_FOOTER) {
                        removeItemInternal(i);
                        break;
                    }
                }
            }
            // Reset even if no footer row was found, so a later show call inserts a new one.
            mFooterPos = -1;
        }
    }

    private void removeItemInternal(int pos) {
        // Positions outside the list, or a null list, are ignored without notifying.
        if (mPatients != null && pos >= 0 && pos < mPatients.size()) {
            mPatients.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    private void insertItemInternal(UploadToEmrActivity.JavaPatient item, int toPos) {
        mPatients.add(toPos, item);
        // RecyclerView throws IllegalStateException if notified while computing layout, so in that
        // case the notification is posted to the main thread instead.
        if (!mListView.isComputingLayout()) {
            notifyItemInserted(toPos);
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            postNotifyItemInserted(h, toPos);
        }
    }

    /**
     * Reposts itself to the main looper until RecyclerView is no longer computing layout, then
     * notifies the insert. The list already changed in insertItemInternal; an
     * IllegalStateException at this point is printed and dropped.
     */
    private void postNotifyItemInserted(final Handler h, final int toPos) {
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!mListView.isComputingLayout()) {
                    try {
                        notifyItemInserted(toPos);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    postNotifyItemInserted(h, toPos);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Footer rows use the shared loading layout; all other rows use the patient row layout.
        return (viewType == ITEM_VIEW_FOOTER) ?
                new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_loading_more, parent, false)) :
                new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.patient_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        if (viewholder != null) {
            if (viewholder instanceof FooterViewHolder) {
                final FooterViewHolder holder = (FooterViewHolder)viewholder;
                // The progress bar shows only while a footer position is recorded.
                holder.loadingMoreView.setVisibility(mFooterPos >= 0 ? View.VISIBLE : View.GONE);
            } else {
                final UploadToEmrActivity.JavaPatient patient = getItem(position);
                final ViewHolder holder = (ViewHolder)viewholder;
                holder.text.setText(patient.displayName);
            }
        }
    }

    /**
     * The click listener resolves the position at click time and passes that patient on. Clicks
     * during removal, which report NO_POSITION, are ignored.
     */
    private final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        private ViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.note);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    if (mClickListener != null)
                        mClickListener.onItemClick(getItem(pos));
                }
            });
        }
    }

    /**
     * Holds the progress bar whose visibility onBindViewHolder sets from mFooterPos.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder{
        View loadingMoreView;

        private FooterViewHolder(View v) {
            super(v);

            loadingMoreView = v.findViewById(R.id.progress_bar);
        }
    }


}
