/*
 * Positional paging source that reads fax contacts for one fixed query filter. Both initial and
 * range loads call getItems() with an offset and a size. getItems() searches the DAO, converts
 * each native contact with JavaFaxContact.fromCpp and sorts the page by organization,
 * case-insensitively. A different filter needs a new instance from the factory; networkState is
 * exposed for observers.
 */
package com.bravilin.ui.qliqconnect.fax;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.PositionalDataSource;

import com.bravilin.network.NetworkState;
import com.bravilin.qx.web.FaxContact;
import com.bravilin.qx.web.FaxContactDao;
import com.bravilin.qx.web.FaxContactVector;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaxContactsDataSource extends PositionalDataSource<JavaFaxContact> {
    private static final String TAG = "FaxContactsDataSource";

    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    private final String queryFilter;

    FaxContactsDataSource(String queryFilter) {
        this.queryFilter = queryFilter;
    }

    MutableLiveData<NetworkState> getNetworkState() {
        return networkState;
    }


    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<JavaFaxContact> callback) {
        // The initial load always starts at position 0 with the requested size.
        callback.onResult(getItems(0, params.requestedLoadSize), 0);
    }

    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<JavaFaxContact> callback) {
        callback.onResult(getItems(params.startPosition, params.loadSize));
    }


    private List<JavaFaxContact> getItems(int offset, int loadSize) {
        Log.i(TAG, "getItems[] offset=" + offset + " loadSize=" + loadSize);
        List<JavaFaxContact> items = new ArrayList<>();
        // A size of zero or less returns an empty list without querying.
        if(loadSize > 0){
            FaxContactVector faxContactVector = FaxContactDao.search(queryFilter, loadSize, offset);
            for(int i = 0; i < faxContactVector.size(); ++i){
                FaxContact js = faxContactVector.get(i);
                items.add(JavaFaxContact.fromCpp(js));
            }
        }
        // Sorting applies only within one page, so the order across pages follows what the DAO
        // returns.
        Collections.sort(items, new Comparator<JavaFaxContact>() {
            @Override
            public int compare(JavaFaxContact lhs, JavaFaxContact rhs) {
                int nameCompare = String.CASE_INSENSITIVE_ORDER.compare(lhs.organization, rhs.organization);
                if(nameCompare == 0) nameCompare = lhs.organization.compareTo(rhs.organization);
                return nameCompare;
            }
        });
        return items;
    }

}
