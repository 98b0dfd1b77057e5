/*
 * Feeds a paging list with media uploads of one share type, showing the rows returned by
 * MediaFileUploadDao in reverse order. loadInitial counts the matching rows and stores the total,
 * and loadRange inverts its positions against that stored count. getItems fetches the inverted
 * slice and reverses it, so list position 0 is the last row in the DAO's order.
 */
package com.bravilin.repository;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.PositionalDataSource;

import com.bravilin.network.NetworkState;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.qx.web.MediaFileUploadVector;
import com.bravilin.ui.qliqconnect.media.JavaMediaFileUpload;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaUploadsDataSource extends PositionalDataSource<JavaMediaFileUpload> {
    private static final String TAG = "MediaUploadsDataSource";
    private int totalCount;
    private final MutableLiveData<NetworkState> networkState;
    private final MediaFileUpload.ShareType mShareType;

    MediaUploadsDataSource(MediaFileUpload.ShareType shareType) {
        Log.i(TAG, "new MediaUploadsDataSource: " + shareType.toString());
        networkState = new MutableLiveData<>();
        mShareType = shareType;
    }

    public MutableLiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    private int countItems() {
        return MediaFileUploadDao.countWithShareType(mShareType);
    }

    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<JavaMediaFileUpload> callback) {
        totalCount = countItems();
        // With no rows, the list is reported empty at position 0 and the DAO select is never
        // called.
        if (totalCount == 0) {
            callback.onResult(Collections.emptyList(), 0, 0);
            return;
        }
        int position = computeInitialLoadPosition(params, totalCount);
        int loadSize = computeInitialLoadSize(params, position, totalCount);
        // Example: a total of 50, position 0 and load size 20 give startIndex 30, so rows 30 to 49
        // are fetched and reversed, making row 49 the first item.
        int startIndex = totalCount - position - loadSize; // invert the list
        List<JavaMediaFileUpload> items = getItems(startIndex, loadSize);
        callback.onResult(items, position, totalCount);
    }

    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<JavaMediaFileUpload> callback) {
        // Same inversion as loadInitial, with params.loadSize passed as the load size.
        int startIndex = totalCount - params.startPosition - params.loadSize; // invert the list
        List<JavaMediaFileUpload> items = getItems(startIndex, params.loadSize);
        callback.onResult(items);
    }

    private List<JavaMediaFileUpload> getItems(int startIndex, int loadSize) {
        Log.i(TAG, "getItems[] offset=" + startIndex + " loadSize=" + loadSize);
        // A negative start means the window runs past the first row, so it is clipped; for
        // example, start -5 with size 20 becomes start 0 with size 15.
        if (startIndex < 0) {
            loadSize += startIndex;
            startIndex = 0;
        }
        ArrayList<JavaMediaFileUpload> items = new ArrayList<>();
        // A load size of zero or less after clipping returns an empty list without querying.
        if (loadSize > 0) {
            MediaFileUploadVector mediaFileUploads = MediaFileUploadDao.selectWithShareType(mShareType, startIndex, loadSize);
            for (int i = 0; i < mediaFileUploads.size(); i++) {
                // also reverse the list
                items.add(0, JavaMediaFileUpload.fromCpp(mediaFileUploads.get(i)));
            }
        }
        return items;
    }
}
