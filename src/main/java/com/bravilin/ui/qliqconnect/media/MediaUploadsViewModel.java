package com.bravilin.ui.qliqconnect.media;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.bravilin.network.NetworkState;
import com.bravilin.repository.MediaUploadsDataSource;
import com.bravilin.repository.MediaUploadsDataSourceFactory;

/**
 * Paged list of the uploads of one share type, with the loading status of the current data
 * source. The data source comes from MediaUploadsDataSourceFactory.
 */
public class MediaUploadsViewModel extends ViewModel {
    static final int PAGE_SIZE = 50;

    public LiveData<PagedList<JavaMediaFileUpload>> feedList;
    public LiveData<NetworkState> networkState;
    public LiveData<MediaUploadsDataSource> dataSource;

    public MediaUploadsViewModel(MediaUploadsDataSourceFactory factory) {
        dataSource = factory.getMutableLiveData();
        // Network state follows whichever data source the factory currently publishes.
        networkState = Transformations.switchMap(factory.getMutableLiveData(), MediaUploadsDataSource::getNetworkState);
        PagedList.Config config = (new PagedList.Config.Builder())
                .setEnablePlaceholders(false)
                .setPageSize(PAGE_SIZE)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build();

        feedList = (new LivePagedListBuilder<>(factory, config)).build();
    }
}
