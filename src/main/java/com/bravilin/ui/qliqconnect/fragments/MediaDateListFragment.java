/*
 * Shows the user's media files as a list the user can search, filter and select from. A
 * GetThumbnailsTask queries files by MIME category, fills in each one's sender, recipient, time
 * label and name from its first chat attachment, sorts them newest first and replaces the
 * adapter's content. Loads start on resume, on becoming visible, on pull-to-refresh, on a local
 * refresh broadcast, on a filter tab change and on a search change. Long-presses, and taps while
 * selecting, toggle positions in the adapter's selection map and start or end a support action
 * mode that archives, deletes or shares the selected files. The selection map and the action-mode
 * flag are saved in instance state and applied again when the menu becomes visible.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.ui.qliqconnect.ChatActivity;
import com.bravilin.ui.qliqconnect.adapters.FilterableListAdapter;
import com.bravilin.utils.Compatibility;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.TimeUtils;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.widget.ImageRadioGroup;
import com.bravilin.widget.QliqEditActionModeCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MediaDateListFragment extends Fragment {

    private static final String TAG = "MediaDateListFragment";
    private static final String STATE_ACTION_MODE = "actionMode";
    public static final String EXTRA_FILES = "mFiles";
    /**
     * Holds only a selection map read back from a saved bundle or the arguments; it is kept apart
     * from the adapter's own map and copied into it in setMenuVisibility.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<>();

    /**
     * Set by a long-press so the click callback for the same press skips a second toggle, then
     * cleared by that click.
     */
    private boolean mLongClick;
    protected MediaFileListAdapter mAdapter;
    protected QliqEditActionModeCallback actionModeCallback;

    /**
     * True only between restoring state that had an action mode open and the next time the menu is
     * shown, where the mode is reopened.
     */
    private boolean mActionModeStarted = false;
    private ActionMode mActionMode;

    private enum FilterType{
        MediaTypeDocument,
        MediaTypeAll,
        MediaTypePhoto,
        MediaTypeAudio,
        MediaTypeVideo
    }

    /**
     * Decides which MIME categories getMediaFiles keeps; it starts at MediaTypeAll, so every
     * category is listed until a tab is chosen.
     */
    private FilterType currentFilterType = FilterType.MediaTypeAll;
    private SwipeRefreshLayout mPullToRefreshLayout = null;
    protected View mProgress;
    protected String mQuery;
    /**
     * Lets other components ask for a reload by sending the local refresh broadcast; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    protected final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
        }
    };

    /**
     * h:mm a gives time labels such as 3:05 PM; stringWithTimeAndDate pairs it with fmtDate.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat fmtTime = new SimpleDateFormat("h:mm a");
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat fmtDate = new SimpleDateFormat("MMM dd, yyyy");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a rotation restores the live selection and not
        // the initial one.
        initMembersFromBundle(savedInstanceState != null ? savedInstanceState : getArguments());

        QliqApplication.registerLocalReceiver(mRefreshReceiver,new IntentFilter("qliq.action.refresh.media"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QliqApplication.unregisterLocalReceiver(mRefreshReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conversation_list, container, false);
    }
    /**
     * Caches a row's child views in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder{
        TextView date;
        TextView userName;
        TextView directionName;
        TextView fileName;
        int id;
        ImageView imageview;
        ImageView imageViewCheckmark;
    }

    class MediaFileListAdapter extends FilterableListAdapter<MediaFile>{

        /**
         * Maps list position to checked state. Key -1 is a marker added by onListItemCheck(-1)
         * during restore and is never counted or returned as a file.
         */
        private HashMap<Integer, Boolean> mSelection = new HashMap<>();
        private LayoutInflater mInflaterItems;

        public MediaFileListAdapter(Context context)
        {
            super(context, 0);
            mInflaterItems = LayoutInflater.from(context);
        }

        public List<MediaFile> getSelectMediaFiles() {
            List<MediaFile> selectedMedia = new ArrayList<>();
            for (Map.Entry<Integer, Boolean> entry : mSelection.entrySet())
            {
                // only checked rows; -1 is the restore marker, not a row
                if (entry.getValue() && entry.getKey() != -1) {
                    selectedMedia.add(getItem(entry.getKey()));
                }
            }
            return selectedMedia;
        }

        /**
         * Returns the live map, not a copy; clearSelection swaps in a new map and leaves any map
         * handed out earlier untouched.
         */
        public HashMap<Integer, Boolean> getSelectIndexFiles() {
            return mSelection;
        }

        /**
         * Each change redraws the rows so the checkmarks follow the map.
         */
        public void setNewSelection(int position, boolean value) {
            mSelection.put(position, value);
            notifyDataSetChanged();
        }

        /**
         * A position with no entry counts as unchecked.
         */
        public boolean isPositionChecked(int position) {
            Boolean result = mSelection.get(position);
            return result == null ? false : result;
        }

        public void toggleSelection(int position) {
            setNewSelection(position, !isPositionChecked(position));
        }

        public int getSelectedCount() {
            int selectCount = 0;
            for (Map.Entry<Integer, Boolean> entry : mSelection.entrySet())
            {
                if (entry.getValue() && entry.getKey() != -1) {
                    selectCount++;
                }
            }
            return selectCount;
        }

        /**
         * A new map is assigned rather than the old one being cleared, so a map already passed to
         * onSaveInstanceState keeps its entries.
         */
        public void clearSelection() {
            mSelection =  new HashMap<>();
            notifyDataSetChanged();
        }


        @Override
        @SuppressLint("InflateParams")
    	public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder mViewHolder;
            View view;

            if (convertView == null)
            {
                mViewHolder = new ViewHolder();
                view = mInflaterItems.inflate(R.layout.media_list_row, null);

                mViewHolder.imageview = view.findViewById(R.id.icon_avatar) ;
                mViewHolder.imageViewCheckmark = view.findViewById(R.id.checkmark) ;
                mViewHolder.directionName = view.findViewById(R.id.direction_name);
                mViewHolder.userName = view.findViewById(R.id.user_name);
                mViewHolder.date = view.findViewById(R.id.row_timestamp) ;
                mViewHolder.fileName = view.findViewById(R.id.row_info) ;

                view.setTag(mViewHolder);
            }
            else
            {
                view = convertView;
                mViewHolder = (ViewHolder) view.getTag();
            }

            // Recycled rows may still show another file's checkmark, so it is hidden first and
            // shown again only for checked positions.
            mViewHolder.imageViewCheckmark.setVisibility(View.GONE);

            MediaFile mediaFile = getItem(position);
            if (mediaFile != null){
                
                // The thumbnail is built on the UI thread at every bind; a null result clears the
                // image so a recycled row keeps no earlier picture.
                Bitmap thumbnail = MediaUtils.getThumbnail(mediaFile, null, getActivity());
                    if (thumbnail != null){
                       mViewHolder.imageview.setImageBitmap(thumbnail);
                    }else{
                        mViewHolder.imageview.setImageDrawable(null);
                    }
                if(isPositionChecked(position)) {
                    mViewHolder.imageViewCheckmark.setVisibility(View.VISIBLE);
                }
                mViewHolder.date.setText(mediaFile.timeLabel);
                // The direction label and the name beside it agree: a received file shows its
                // sender, a sent one its recipient.
                mViewHolder.directionName.setText(mediaFile.isReceivedMessage ? "From:" : "To:");
                mViewHolder.userName.setText(mediaFile.isReceivedMessage ? mediaFile.fromUserDisplayName : mediaFile.toUserDisplayName);
                mViewHolder.fileName.setText(mediaFile.name);
            }
            return view;
        }

        /**
         * Ids are positions, so an id names a different file once the list content changes.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }

    protected void initMembersFromBundle(Bundle inBundle) {
        if (inBundle != null)  {
            // The map is read even when the key is missing, which leaves the field null;
            // setMenuVisibility reads it only when the action-mode flag below was restored.
            mSelection = (HashMap<Integer, Boolean>) inBundle.getSerializable(EXTRA_FILES);
            if (inBundle.containsKey("actionMode")) {
               mActionModeStarted = inBundle.getBoolean(STATE_ACTION_MODE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
        	outState.putSerializable(EXTRA_FILES, mAdapter.getSelectIndexFiles());
        }
        // Stores whether a selection mode is open right now, so it can be reopened after
        // recreation.
        outState.putBoolean(STATE_ACTION_MODE, mActionMode != null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        AbsListView feedsListView = view.findViewById(R.id.feed_list);
        mProgress = view.findViewById(R.id.feed_loading);
        // The adapter is created with the view, so checkSession sees it as empty and loads on the
        // first resume.
        mAdapter = new MediaFileListAdapter(getActivity());
        feedsListView.setAdapter(mAdapter);
        // Returning false leaves the press unconsumed; the click callback that follows sees
        // mLongClick and does not undo the toggle made here.
        feedsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemCheck(position);
                mLongClick = true;
                return false;
            }
        });
        feedsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Outside selection mode a tap opens the viewer for that file, using request code
                // 10. Inside selection mode a tap toggles the row unless it ends the long-press
                // that just toggled it.
                if(mActionMode==null){
                    MediaFile mfile = mAdapter.getItem(position);
                    Intent intent = new Intent(getActivity(),AttachmentViewerActivity.class);
                    intent.putExtra("TITLE",getString(R.string.media_viewer));
                    intent.putExtra("MEDIA_ID",mfile.mediafileId);
                    startActivityForResult(intent,10);
                }else {
                    if (!mLongClick) {
                        onListItemCheck(position);
                    }
                    mLongClick = false;
                }
            }
        });
        ViewCompat.setNestedScrollingEnabled(feedsListView, true);
        mPullToRefreshLayout = view.findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The options menu is requested so that the search item is shown and onPrepareOptionsMenu
        // can attach its listeners.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);

        // Called here because the filter tabs belong to the activity's layout, not to this
        // fragment's view.
        initFilterUi();
        mPullToRefreshLayout.setColorSchemeResources(R.color.color_primary);
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList();
            }
        });
    }

    /**
     * loadList does nothing while the fragment is not visible to the user, so becoming visible
     * runs the check again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            checkSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkSession();
    }

    /**
     * Loads only when there is no adapter or it is empty, so returning to a list that has content
     * keeps it; the other triggers refresh it on demand.
     */
    private void checkSession() {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            loadList();
        }
    }

    private void initFilterUi() {
        // On the media page the same tabs switch MediaMainFragment's lists; checking one here
        // would switch this list away, so there the list keeps showing every type.
        if (getParentFragment() instanceof MediaMainFragment) {
            return;
        }
        View filterContainer = getActivity().findViewById(R.id.filter_media);
        ImageRadioGroup filters = filterContainer.findViewById(R.id.filters);

        // The tab for the current filter is checked before the listener is attached, so restoring
        // the tab does not start another load. tab_pictures stands for all types.
        if(currentFilterType == FilterType.MediaTypeDocument) {
            filters.check(R.id.tab_page);
        }else if(currentFilterType == FilterType.MediaTypeAll) {
            filters.check(R.id.tab_pictures);
        }else if(currentFilterType == FilterType.MediaTypePhoto) {
            filters.check(R.id.tab_photo);
        }else if(currentFilterType == FilterType.MediaTypeAudio) {
            filters.check(R.id.tab_records);
        }else if(currentFilterType == FilterType.MediaTypeVideo) {
            filters.check(R.id.tab_сamera);
        }

        filters.setOnCheckedChangeListener(new ImageRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageRadioGroup group, int checkedId) {

                // Each tab sets the matching filter and reloads; an unknown id keeps the old
                // filter and still reloads.
                if(checkedId == R.id.tab_page) {
                    currentFilterType = FilterType.MediaTypeDocument;
                }else if(checkedId == R.id.tab_pictures) {
                    currentFilterType = FilterType.MediaTypeAll;
                }else if(checkedId == R.id.tab_photo) {
                    currentFilterType = FilterType.MediaTypePhoto;
                }else if(checkedId == R.id.tab_records) {
                    currentFilterType = FilterType.MediaTypeAudio;
                }else if(checkedId == R.id.tab_сamera) {
                    currentFilterType = FilterType.MediaTypeVideo;
                }
                loadList();
            }
        });
    }

    /**
     * Toggles one position, then matches the action mode to the count. The first checked file
     * starts the mode, the last unchecked one finishes it, and any other count updates the
     * subtitle. Restore passes -1, which only toggles the marker key and so starts the mode from
     * the restored entries without touching a real row.
     */
    private void onListItemCheck(int position) {
        mAdapter.toggleSelection(position);
        boolean hasCheckedFiles = mAdapter.getSelectedCount() > 0;
        if (hasCheckedFiles && mActionMode == null) {
            // startSupportActionMode calls onCreateActionMode, which sets the title and count, so
            // this branch needs no subtitle update.
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
        } else if (!hasCheckedFiles && mActionMode != null) {
            mActionMode.finish();
        } else if (mActionMode !=  null) {
            int count = mAdapter.getSelectedCount();
            mActionMode.setTitle(R.string.select_media_files);
            mActionMode.setSubtitle(getResources().getQuantityString(R.plurals.count_media_files, count, count));
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // Hiding the page finishes the action mode, and onDestroyActionMode then clears the
        // selection.
        if (!isVisibleToUser) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            if (mActionModeStarted) {
                // Each restored key keeps its saved value in the adapter, so a restored false
                // entry stays unchecked.
                for(Map.Entry<Integer, Boolean> entry : mSelection.entrySet()){
                    mAdapter.setNewSelection(entry.getKey(),entry.getValue());
                }
                // mActionModeStarted is cleared after the restore, so later visibility changes do
                // not reopen the mode.
                onListItemCheck(-1);
                mActionModeStarted = false;
            }
        }
    }

    /**
     * Drives the selection-mode bar. Opening it turns off pull-to-refresh and tells the activity;
     * closing it clears the selection and undoes both.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.select_media_files);
            int count = mAdapter.getSelectedCount();
            mode.setSubtitle(getResources().getQuantityString(R.plurals.count_media_files,count, count));
            MenuInflater inflater = new MenuInflater(getActivity().getApplicationContext());
            inflater.inflate(R.menu.menu_contextual_media, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mPullToRefreshLayout.setEnabled(false);
            ((BaseActivity) getActivity()).enterActionMode();
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            // The files are read from the selection before finish(), because onDestroyActionMode
            // clears it.
            List<MediaFile> selectingFiles = mAdapter.getSelectMediaFiles();
            if (item.getItemId() == R.id.archive_button) {
                if( selectingFiles.size()>0){
                    // After archive or delete the list is reloaded in the background. By the time
                    // it finishes the mode has ended, so onPostExecute finds no mode to finish.
                    MediaFilesDAO.archiveMediaFiles(selectingFiles);
                    loadList();

                }
            } else if (item.getItemId() == R.id.delete_button) {
                if( selectingFiles.size()>0){
                    MediaFilesDAO.deleteMediaFiles(selectingFiles);
                    loadList();
                }
            } else if (item.getItemId() == R.id.share_button) {
                if( selectingFiles.size()>0){
                    ArrayList<String> mediaIds = new ArrayList<>();
                    for (MediaFile media:selectingFiles){
                        // Ids are passed as strings, as ChatActivity's attachment ids are.
                        mediaIds.add(""+media.mediafileId);
                    }
                    Intent intent = ChatActivity.createChatActivityIntent(getActivity(), null, mediaIds);
                    startActivity(intent);
                }
            } else{
                result = false;
            }
            // Every button, known or not, ends selection mode, even when nothing was selected.
            mode.finish();
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mAdapter.clearSelection();
            mPullToRefreshLayout.setEnabled(true);
            ((BaseActivity) getActivity()).exitActionMode();
        }
    };

    /**
     * Runs all four MIME queries whatever the filter and keeps the lists the filter allows, joined
     * as audio, image, video, then documents. The order does not matter, because doInBackground
     * sorts the result by time.
     */
    public List<MediaFile> getMediaFiles() {
        List<MediaFile> audioMedia = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.audioTypes, false, mQuery);
        List<MediaFile> imageMedia = MediaFilesDAO.getMediaFilesWithMimeTypes( MediaUtils.imageTypes, false, mQuery);
        List<MediaFile> videoMedia = MediaFilesDAO.getMediaFilesWithMimeTypes( MediaUtils.videoTypes, false, mQuery);
        List<MediaFile> docMedia = MediaFilesDAO.getMediaFilesWithMimeTypes( MediaUtils.documentsTypes, false, mQuery);

        List<MediaFile> outList = new ArrayList<>();
        if(currentFilterType == FilterType.MediaTypeAll || currentFilterType == FilterType.MediaTypeAudio)
            outList.addAll(audioMedia);
        if(currentFilterType == FilterType.MediaTypeAll || currentFilterType == FilterType.MediaTypePhoto)
            outList.addAll(imageMedia);
        if(currentFilterType == FilterType.MediaTypeAll || currentFilterType == FilterType.MediaTypeVideo)
            outList.addAll(videoMedia);
        if(currentFilterType == FilterType.MediaTypeAll || currentFilterType == FilterType.MediaTypeDocument)
            outList.addAll(docMedia);
        return outList;
    }


    /**
     * Loads and prepares the list away from the UI thread, then swaps it into the adapter on the
     * UI thread.
     */
    private class GetThumbnailsTask extends  AsyncTask<Void,Object,List<MediaFile>> {

        /**
         * Holds the size of the list being processed, set before the loop that uses it as its
         * bound.
         */
        int mSize;

        @Override
        public List<MediaFile> doInBackground(Void... params){
            List<MediaFile> fileList = new ArrayList<>();
            QliqUser myUser = QliqUserDAO.getMyUser();
            try {
                fileList = getMediaFiles();
                mSize = fileList.size();
                // Stops adding details once the task is cancelled, but the sort still runs on the
                // partly filled list.
                for ( int i = 0; i < mSize && !isCancelled(); i++) {
                    MediaFile mediaFile = fileList.get(i);
                    List<ChatMessageAttachment> attachments = ChatMessageAttachmentDAO.getAttachmentsForMediaFileId(mediaFile.mediafileId);
                        if (attachments.size() > 0) {
                            ChatMessageAttachment attach = attachments.get(0);
                            ChatMessage msg = ChatMessageDAO.getMessageWithUuid(attach.messageUuid);

                            mediaFile.isReceivedMessage = !myUser.qliqId.equals(msg.fromUserId);
                            mediaFile.fromUserDisplayName = msg.fromUserDisplayName;
                            mediaFile.fromUserId = msg.fromUserId;
                            mediaFile.toUserDisplayName = msg.toUserDisplayName;
                            mediaFile.toUserId = msg.toUserId;
                            mediaFile.timeLabel = stringWithTimeAndDate(msg.timestamp);
                            mediaFile.timestamp = msg.timestamp;
                            mediaFile.name = attach.fileName;
                            mediaFile.thumbnail = attach.thumbnail;
                        } else {
                            // A file with no chat attachment is shown as From: my own name. Its
                            // label and sort key come from the file's own timestamp.
                            mediaFile.isReceivedMessage = true;
                            mediaFile.fromUserId =  myUser.qliqId;
                            mediaFile.fromUserDisplayName = myUser.getDisplayName();
                            mediaFile.timeLabel = stringWithTimeAndDate(mediaFile.timestamp);
                            mediaFile.name = MediaUtils.getFileName(mediaFile);
                        }
                }

                Collections.sort(fileList, new Comparator<MediaFile>() {
                    @Override
                    public int compare(MediaFile mLType, MediaFile mLType2) {
                        // The comparison is negated to sort newest first. For times 100 and 200,
                        // compareTo gives -1, negated to 1, so 200 comes first.
                        return -mLType.timestamp.compareTo(mLType2.timestamp);
                    }

                });


            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileList;
        }

        @Override
        protected void onPreExecute() {
            // The full-screen progress is shown only for a load into an empty list that
            // pull-to-refresh did not start, since that gesture shows its own spinner.
            if (!mPullToRefreshLayout.isRefreshing()  && (mAdapter.getCount() == 0)) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPostExecute(List<MediaFile> fileList) {
            // The whole content is replaced. Selection mode is ended first when shown rows now hold
            // other files, since a selection kept by position would point at different files. A
            // first load, or one with the same files, keeps a selection restored from saved state.
            boolean moved = fileList.size() != mAdapter.getCount();
            for (int i = 0; !moved && i < fileList.size(); i++) {
                moved = !TextUtils.equals(fileList.get(i).filePath, mAdapter.getItem(i).filePath);
            }
            if (isAdded() && mActionMode != null && mAdapter.getCount() > 0 && moved) {
                mActionMode.finish();
            }
            // The new content replaces the old rather than being added to it. Both spinners are
            // then stopped, whichever one started the load.
            mAdapter.clear();
            mAdapter.addAll(fileList);
            mProgress.setVisibility(View.GONE);
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    protected void loadList() {
        try {
            // A load is skipped when the fragment is detached, hidden or its activity is
            // finishing, and also when no session has started. Each load that passes runs a new
            // task.
            if (!isAdded() || !getUserVisibleHint() || getActivity().isFinishing()) return;
            if (Session.getInstance().isSessionStarted()) {
                new GetThumbnailsTask().execute();
            }
        } catch (Throwable t) {
            // Throwables are logged instead of thrown, so a failed start never reaches the callers
            // in lifecycle or UI code.
            Log.e(TAG, t.toString(), t);
        }

    }


    /**
     * Falls back to the current time when there is no path. For a path with no file,
     * File.lastModified returns 0, which gives the epoch.
     */
    public static Date getFileLastModified(MediaFile mediaFile) {
        Date fileDate = new Date();

        if (mediaFile.filePath != null) {
            Long lastModified = new File(mediaFile.filePath).lastModified();
            fileDate = new Date(lastModified);
        }
        return fileDate;
    }

    /**
     * Prefers the relative text from TimeUtils.getTimeAgo. When that is null, a time from today
     * shows only the time, such as 3:05 PM, and older ones show the abbreviated month, day and
     * year, a newline, then the time. A null timestamp gives an empty label.
     */
    protected String stringWithTimeAndDate(UnixTimestamp timestamp) {
        if(timestamp == null) return "";
        Date timestampDate = new Date(timestamp.getTimeInMillis());
        String time = fmtTime.format(timestampDate);
        String timeAndDate = fmtDate.format(timestampDate) + "\n" + time;
        String timeAgo = TimeUtils.getTimeAgo(timestamp.getTimeInMillis());
        if (timeAgo == null) {
            timeAndDate = TimeUtils.isToday(timestampDate) ? time : timeAndDate;
            timeAgo = timeAndDate;
        }
        return timeAgo;
    }

    /**
     * The query is trimmed and a reload runs only when it changes. The first call always loads,
     * because mQuery starts out null, even when the new query is empty.
     */
    protected void search(CharSequence text) {
        String newQuery = text.toString().trim();
        if (mQuery == null || !mQuery.equals(newQuery)) {
            mQuery = newQuery;
            loadList();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The listeners are set again each time the menu is prepared, and setQuery puts back the
        // current query without submitting it.
        MenuItem item = menu.findItem(R.id.action_search_media);

        if (item != null) {
            item.setVisible(true);

            SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
            if (searchView != null) {

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Each keystroke updates the search at once; submit returns false and so is
                    // left to the SearchView.
                    public boolean onQueryTextChange(String query) {
                        search(query);
                        return true;
                    }
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });

                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        cancelSearch();
                        return true;
                    }

                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }
                });

                searchView.setQuery(mQuery, false);
                TextView searchText = searchView.findViewById(R.id.search_src_text);
                if (searchText != null) {
                    searchText.setHintTextColor(ContextCompat.getColor(searchText.getContext(), R.color.text_hint));
                    if (searchText instanceof EditText) {
                        actionModeCallback = new QliqEditActionModeCallback((EditText)searchText);
                        searchText.setCustomSelectionActionModeCallback(actionModeCallback);
                        // On API 23 and later the callback also handles the insertion handle's
                        // menu. Older versions use the context menu, handled below.
                        if (Compatibility.isCompatible(23)) {
                            searchText.setCustomInsertionActionModeCallback(actionModeCallback);
                        } else {
                            registerForContextMenu(searchText);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty query lists everything again, and search reloads only if a query was active.
     */
    protected void cancelSearch() {
        search("");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the search field gets the cut, copy and paste menu; other views keep the default
        // behaviour.
        if (v.getId() == R.id.search_src_text) {
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_text, menu);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.cut:
            case android.R.id.copy:
            case android.R.id.paste:
                // actionModeCallback was set when the search field was registered for this menu,
                // so it exists here. The item is passed with a null mode.
                actionModeCallback.onActionItemClicked(null, item);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

}
