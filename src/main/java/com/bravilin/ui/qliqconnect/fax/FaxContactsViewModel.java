/*
 * Builds a paged, live list of fax contacts from a data source factory and exposes the factory's
 * current data source and its network state beside it. setQueryFilter only writes the factory's
 * field and does not itself trigger a reload.
 */
package com.bravilin.ui.qliqconnect.fax;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.bravilin.network.NetworkState;

public class FaxContactsViewModel extends ViewModel {
    static final int PAGE_SIZE = 150;
    private FaxContactsDataSourceFactory factory;

    LiveData<PagedList<JavaFaxContact>> feedList;
    LiveData<NetworkState> networkState;
    LiveData<FaxContactsDataSource> dataSource;

    public FaxContactsViewModel() {
        factory = new FaxContactsDataSourceFactory();
        dataSource = factory.getMutableLiveData();
        // switchMap follows whichever data source the factory last published and re-subscribes to
        // that source's network state.
        networkState = Transformations.switchMap(factory.getMutableLiveData(), FaxContactsDataSource::getNetworkState);
        // Placeholders are off, and the first load asks for one page of 150 items, the same as
        // later pages.
        PagedList.Config config = (new PagedList.Config.Builder())
                .setEnablePlaceholders(false)
                .setPageSize(PAGE_SIZE)
                .setInitialLoadSizeHint(PAGE_SIZE)
                .build();

        feedList = (new LivePagedListBuilder<>(factory, config)).build();
    }

    public void setQueryFilter(String queryFilter) {
        factory.queryFilter = queryFilter;
    }

    public String getQueryFilter() {
        return factory.queryFilter;
    }
}
