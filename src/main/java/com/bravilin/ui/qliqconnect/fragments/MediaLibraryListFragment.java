/*
 * Shows the media library as four rows: images, video, audio and documents. Each row has an icon
 * and the number of stored files whose MIME type falls in that category, and tapping it opens the
 * matching browser activity. initListView binds or reuses the adapter once the activity exists.
 * loadGroupList rebuilds all four rows on every resume and on each local refresh broadcast
 * received between onStart and onStop. Each count is the size of the list that
 * MediaFilesDAO.getMediaFilesWithMimeTypes returns for that category's type set.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaGroup;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.ui.qliqconnect.adapters.MediaGroupListAdapter;
import com.bravilin.ui.qliqconnect.media.AudioFilesActivity;
import com.bravilin.ui.qliqconnect.media.DocumentFilesActivity;
import com.bravilin.ui.qliqconnect.media.ImageGridActivity;
import com.bravilin.ui.qliqconnect.media.VideoFilesActivity;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;

public class MediaLibraryListFragment extends ListFragment {

    private static final String TAG = MediaLibraryListFragment.class.getSimpleName();
    /**
     * The same object as the ListFragment's adapter; set in initListView and used by loadGroupList
     * and by clicks, both of which assume it is not null.
     */
    private MediaGroupListAdapter mListAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns before any wiring if the activity is already finishing; initListView then does
        // not run and mListAdapter stays null.
        if (getActivity().isFinishing()) {
            return;
        }

        if (getActivity().findViewById(R.id.add_button) != null) {
            // The add button, when the activity layout has one, gets an empty click listener.
            getActivity().findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivityUtils.updateStatus((AppCompatActivity) getActivity());
        loadGroupList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so refresh broadcasts reload only while the
        // fragment is started; the reload in onResume covers changes made while it was stopped.
        QliqApplication.registerLocalReceiver(mRefreshReceiver, new IntentFilter("qliq.action.refresh.media"));
    }

    @Override
    public void onStop() {
        super.onStop();
        QliqApplication.unregisterLocalReceiver(mRefreshReceiver);
    }


    protected final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroupList();
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tapped row's group type picks the activity; a type not listed in the switch starts
        // nothing.
        MediaGroup mediaGroup = mListAdapter.getItem(position);
        switch (mediaGroup.type) {
            case MediaGroupTypeImages:
                startActivity(new Intent(getActivity(), ImageGridActivity.class));
                break;
            case MediaGroupTypeAudio:
                startActivity(new Intent(getActivity(), AudioFilesActivity.class));
                break;
            case MediaGroupTypeDocument:
                startActivity(new Intent(getActivity(), DocumentFilesActivity.class));
                break;
            case MediaGroupTypeVideo:
                startActivity(new Intent(getActivity(), VideoFilesActivity.class));
                break;
        }
    }

    protected void initListView() {
        // An adapter the ListFragment already holds from an earlier view is reused, and the cast
        // requires it to be a MediaGroupListAdapter.
        ListAdapter adapter = getListAdapter();
        if (adapter == null) {
            mListAdapter = new MediaGroupListAdapter(getActivity());
            setListAdapter(mListAdapter);
        } else {
            mListAdapter = (MediaGroupListAdapter) getListAdapter();
        }
    }


    protected void loadGroupList() {
        if (getActivity().isFinishing() || !this.isAdded()) {
            return;
        }
        // Clearing first makes each call replace the four rows rather than append another set.
        mListAdapter.clear();
        try {

            // Rows are added in display order: images, video, audio, documents.
            MediaGroup imageGroup = new MediaGroup();
            imageGroup.name = getString(R.string.image_files);
            imageGroup.groupImage = ContextCompat.getDrawable(getActivity(), R.drawable.images_group_image);
            imageGroup.type = MediaGroup.MediaGroupType.MediaGroupTypeImages;
            imageGroup.numberOfElements = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.imageTypes, false).size();
            mListAdapter.add(imageGroup);

            MediaGroup videoGroup = new MediaGroup();
            videoGroup.name = getString(R.string.video_files);
            videoGroup.groupImage = ContextCompat.getDrawable(getActivity(), R.drawable.video_group_image);
            videoGroup.type = MediaGroup.MediaGroupType.MediaGroupTypeVideo;
            videoGroup.numberOfElements = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.videoTypes, false).size();
            mListAdapter.add(videoGroup);

            MediaGroup audioGroup = new MediaGroup();
            audioGroup.name = getString(R.string.audio_files);
            audioGroup.groupImage = ContextCompat.getDrawable(getActivity(), R.drawable.audio_group_image);
            audioGroup.type = MediaGroup.MediaGroupType.MediaGroupTypeAudio;
            audioGroup.numberOfElements = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.audioTypes, false).size();
            mListAdapter.add(audioGroup);

            MediaGroup documentsGroup = new MediaGroup();
            documentsGroup.name = getString(R.string.document_files);
            documentsGroup.groupImage = ContextCompat.getDrawable(getActivity(), R.drawable.file_group_image);
            documentsGroup.type = MediaGroup.MediaGroupType.MediaGroupTypeDocument;
            documentsGroup.numberOfElements = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.documentsTypes, false).size();
            mListAdapter.add(documentsGroup);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Runs after a failure too, so the list reflects whatever rows were added.
        mListAdapter.notifyDataSetChanged();
    }

}
