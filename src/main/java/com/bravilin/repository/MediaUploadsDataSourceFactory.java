package com.bravilin.repository;

import androidx.k.d_2;
import androidx.lifecycle.r;

import com.bravilin.qx.web.MediaFileUpload;

/**
 * Each create() builds a new source for the same share type and passes it to mutableLiveData
 * before returning it.
 */
public class MediaUploadsDataSourceFactory extends d_2.a_2 {

    private r<MediaUploadsDataSource> mutableLiveData;
    private MediaFileUpload.ShareType mShareType;

    public MediaUploadsDataSourceFactory(MediaFileUpload.ShareType shareType) {
        mutableLiveData = new r<>();
        mShareType = shareType;
    }

    @Override
    public d_2 create() {
        MediaUploadsDataSource mediaUploadsDataSource = new MediaUploadsDataSource(mShareType);
        mutableLiveData.a(mediaUploadsDataSource);
        return mediaUploadsDataSource;
    }

    public r<MediaUploadsDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
