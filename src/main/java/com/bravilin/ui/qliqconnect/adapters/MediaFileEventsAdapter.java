/*
 * Shows a list of media upload events in a RecyclerView, one row per event, with the event's type
 * and timestamp as text. The constructor keeps the caller's list by reference, so later changes to
 * that list appear only once the caller notifies the adapter; a null list shows as empty.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.ui.qliqconnect.fragments.MediaUploadEventsFragment;

import java.util.List;

public class MediaFileEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "MediaFileEventsAdapter";

    private Context mContext;
    private List<MediaUploadEventsFragment.JavaMediaFileUploadEvent> mObjects;

    /**
     * Initialize the Adapter.
     *
     * @param context Used to inflate Views
     * @param objects Object list to be backed by this Adapter.
     */
    public MediaFileEventsAdapter(Context context, List<MediaUploadEventsFragment.JavaMediaFileUploadEvent> objects) {
        mContext = context;
        mObjects = objects;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return (mObjects != null) ? mObjects.size(): 0;
    }

    public MediaUploadEventsFragment.JavaMediaFileUploadEvent getItem(int position) {
        // Positions at or past the end return null instead of throwing an
        // IndexOutOfBoundsException.
        return (position < mObjects.size()) ? mObjects.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout, and viewType is ignored because the adapter has only
        // one kind of row.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.media_event_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        if (viewholder != null) {
            final MediaUploadEventsFragment.JavaMediaFileUploadEvent event = getItem(position);
            final ViewHolder holder = (ViewHolder)viewholder;
            // The event type goes into the view with id message, and the timestamp string goes
            // into the timestamp view.
            holder.name.setText(event.type);
            holder.date.setText(event.timestamp);
        }
    }

    /**
     * Holds the two text views, looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    private final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView date;
        public final TextView name;

        private ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.message);
            date = v.findViewById(R.id.timestamp);
        }
    }
}
