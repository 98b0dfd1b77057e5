/*
 * Shows the events recorded for one media upload in a RecyclerView. newInstance stores the upload
 * id as an argument, and onCreateView reads it, loads the events at once and hands them to
 * MediaFileEventsAdapter. loadEvents looks up the upload's share type once, then turns each stored
 * event into a type text and a timestamp text.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.qx.web.MediaFileUploadEvent;
import com.bravilin.qx.web.MediaFileUploadEventDao;
import com.bravilin.qx.web.MediaFileUploadEventVector;
import com.bravilin.ui.qliqconnect.adapters.MediaFileEventsAdapter;
import com.bravilin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of one upload: each event with its time, in the order the database keeps them.
 */
public class MediaUploadEventsFragment extends Fragment {

    public static final String TAG = "MediaUploadEventsFragment";
    /**
     * onCreateView reads this argument without a check, so the fragment must be made through
     * newInstance.
     */
    private static final String ARG_MEDIA_UPLOAD_ID = "media_upload_id";

    /**
     * An event as the list shows it.
     */
    public static class JavaMediaFileUploadEvent {
        public String type;
        public String timestamp;
    }

    public static MediaUploadEventsFragment newInstance(int mediaUploadId) {
        MediaUploadEventsFragment fragment = new MediaUploadEventsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MEDIA_UPLOAD_ID, mediaUploadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_upload_events, container, false);
        RecyclerView list = view.findViewById(R.id.events_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new DividerItemDecoration(inflater.getContext(), LinearLayoutManager.VERTICAL));
        // The events are read while the view is being created, before the list is shown.
        list.setAdapter(new MediaFileEventsAdapter(inflater.getContext(), loadEvents(getArguments().getInt(ARG_MEDIA_UPLOAD_ID))));
        return view;
    }

    private static List<JavaMediaFileUploadEvent> loadEvents(int uploadId) {
        List<JavaMediaFileUploadEvent> events = new ArrayList<>();
        // The share type is read once and shapes the wording of every event.
        MediaFileUpload.ShareType shareType = MediaFileUploadDao.selectOneWithId(uploadId).getShareType();
        MediaFileUploadEventVector vector = MediaFileUploadEventDao.selectWithUploadId(uploadId);
        // Copies the events by index from the vector into a Java list for the adapter, keeping the
        // vector's order.
        for (int i = 0; i < vector.size(); i++) {
            MediaFileUploadEvent event = vector.get(i);
            JavaMediaFileUploadEvent item = new JavaMediaFileUploadEvent();
            // The wording names where the file went, e.g. qliqSTOR or the EMR.
            item.type = MediaFileUploadEvent.typeToString(event.getType(), shareType);
            item.timestamp = event.timestampToUiText();
            events.add(item);
        }
        return events;
    }
}
