/*
 * Shows on-call group notes in a RecyclerView, each row giving a note's author and text. The
 * constructor keeps the caller's list by reference, so changes to it appear only after the caller
 * notifies the adapter; a null list shows no rows.
 */
package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.OnCallGroup;

import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    List<OnCallGroup.Note> mNotes;

    /**
     * Initialize the Adapter.
     *
     * @param context Used to inflate Views
     */
    public NoteListAdapter(Context context, List<OnCallGroup.Note> objects) {
        mContext = context;
        mNotes = objects;
    }

    public OnCallGroup.Note getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        return (position < mNotes.size()) ? mNotes.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list reads as zero rows.
        return (mNotes != null) ? mNotes.size(): 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, and the view type is not consulted.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.note_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        if (viewholder != null) {
            final OnCallGroup.Note note = getItem(position);
            final ViewHolder holder = (ViewHolder)viewholder;
            // The author and body text are copied straight into the row's two text views.
            holder.author.setText(note.author);
            holder.note.setText(note.note);
        }
    }

    /**
     * Static so it keeps no reference to the adapter; it only caches the two text views.
     */
    private final static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView note;
        public final TextView author;

        private ViewHolder(View v) {
            super(v);
            note = v.findViewById(R.id.note);
            author = v.findViewById(R.id.author);
        }
    }
}
