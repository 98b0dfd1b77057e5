package com.bravilin.ui.qliqconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows can be narrowed by the list's text filter. A row matches when its
 * toString(), lower-cased, contains the typed text. getCount and getItem see only the matching
 * rows; getAllCount counts every row.
 */
public class FilterableListAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Row actions and paging, handled by the screen that shows the list.
     */
    public interface Listener {
        void delete(int id);

        void archive(int id);

        void loadMoreData();
    }

    protected Context mContext;
    private final int mResource;
    private final Object mLock = new Object();
    private final List<T> mAllObjects = new ArrayList<>();
    private List<T> mObjects = mAllObjects;
    private CharSequence mFilterText;
    private Filter mFilter;
    private Listener mListener;

    /**
     * resource is the row layout the default getView shows toString() in; subclasses that draw
     * their own rows pass 0.
     */
    public FilterableListAdapter(Context context, int resource) {
        mContext = context;
        mResource = resource;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    public int getAllCount() {
        return mAllObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    public void add(T object) {
        synchronized (mLock) {
            mAllObjects.add(object);
            refilter();
        }
        notifyDataSetChanged();
    }

    public void addAll(List<T> objects) {
        synchronized (mLock) {
            mAllObjects.addAll(objects);
            refilter();
        }
        notifyDataSetChanged();
    }

    /**
     * index is a position among all rows.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            mAllObjects.add(index, object);
            refilter();
        }
        notifyDataSetChanged();
    }

    public void remove(T object) {
        synchronized (mLock) {
            mAllObjects.remove(object);
            refilter();
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mAllObjects.clear();
            refilter();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        ((TextView) view).setText(String.valueOf(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> values;
                    synchronized (mLock) {
                        values = matching(constraint);
                    }
                    FilterResults results = new FilterResults();
                    results.values = values;
                    results.count = values.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    synchronized (mLock) {
                        mFilterText = constraint;
                        mObjects = matching(constraint);
                    }
                    notifyDataSetChanged();
                    // When nothing loaded so far matches, the screen may load the next page.
                    if (mObjects.isEmpty() && mListener != null) {
                        mListener.loadMoreData();
                    }
                }
            };
        }
        return mFilter;
    }

    private List<T> matching(CharSequence constraint) {
        if (constraint == null || constraint.length() == 0) {
            return mAllObjects;
        }
        String text = constraint.toString().toLowerCase();
        List<T> values = new ArrayList<>();
        for (T object : mAllObjects) {
            if (String.valueOf(object).toLowerCase().contains(text)) {
                values.add(object);
            }
        }
        return values;
    }

    // Keeps a typed filter in force while rows are added or removed.
    private void refilter() {
        mObjects = matching(mFilterText);
    }
}
