/*
 * Builds a MediaUploadsDataSource for a fixed share type each time the paging library asks for
 * one. It posts every new source to a LiveData, so observers can reach the current source and its
 * network state.
 */
package com.bravilin.repository;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import com.bravilin.qx.web.MediaFileUpload;

public class MediaUploadsDataSourceFactory extends DataSource.Factory {

    private MutableLiveData<MediaUploadsDataSource> mutableLiveData;
    private MediaFileUpload.ShareType mShareType;

    public MediaUploadsDataSourceFactory(MediaFileUpload.ShareType shareType) {
        mutableLiveData = new MutableLiveData<>();
        mShareType = shareType;
    }

    @Override
    public DataSource create() {
        MediaUploadsDataSource mediaUploadsDataSource = new MediaUploadsDataSource(mShareType);
        // postValue delivers on the main thread later, so observers may receive the source after
        // it has been returned.
        mutableLiveData.postValue(mediaUploadsDataSource);
        return mediaUploadsDataSource;
    }

    public MutableLiveData<MediaUploadsDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
