/*
 * Each time paging asks for a source, it builds a FaxContactsDataSource with the current
 * queryFilter and publishes that instance through mutableLiveData. Observers such as the
 * activity's reload() can then reach and invalidate the live source.
 */
package com.bravilin.ui.qliqconnect.fax;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

public class FaxContactsDataSourceFactory extends DataSource.Factory {
    /**
     * Read at each create(), so a change takes effect with the next source built after
     * invalidation.
     */
    String queryFilter = "";

    private MutableLiveData<FaxContactsDataSource> mutableLiveData = new MutableLiveData<>();

    FaxContactsDataSourceFactory() {
    }

    @Override
    public DataSource create() {
        FaxContactsDataSource faxContactsDataSource = new FaxContactsDataSource(queryFilter);
        // postValue delivers the new source to observers asynchronously on the main thread.
        mutableLiveData.postValue(faxContactsDataSource);
        return faxContactsDataSource;
    }

    MutableLiveData<FaxContactsDataSource> getMutableLiveData() {
        return mutableLiveData;
    }
}
