/*
 * Base loader that runs the subclass's buildCursor on a background thread, caches the latest
 * cursor and closes cursors it no longer hands out. loadInBackground returns null while no session
 * is started or after cancellation. deliverResult swaps the cached cursor. onStartLoading,
 * onStopLoading and onReset drive reload, cancel and cleanup. mIsCanceled is shared between
 * background loads, cancelLoading and onCanceled.
 */
package com.bravilin.content;

import android.content.Context;
import android.database.Cursor;

import com.bravilin.ui.common.main.Session;

public abstract class AbstractCursorLoader extends androidx.loader.content.AsyncTaskLoader<Cursor> {
    Cursor mCursor = null;
    public boolean mIsCanceled;
    public Context context;
    public CharSequence charSequence;

    public AbstractCursorLoader(Context context, CharSequence charSequence) {
        super(context);
        this.context = context;
        this.charSequence = charSequence;
    }

    protected abstract Cursor buildCursor();

    @Override
    public Cursor loadInBackground() {
        if (!Session.getInstance().isSessionStarted()) {
            return null;
        }
        // Read under the same lock cancelLoading uses; once the flag is set, every later load
        // returns null until the loader is started again.
        synchronized (this) {
            if (mIsCanceled) {
                return null;
            }
        }
        Cursor cursor = buildCursor();

        // Force the cursor window to fill in the background thread
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A reset loader keeps nothing, so an incoming cursor is closed here rather than leaked.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        // The new cursor goes out before the old one is closed, so a started consumer switches
        // first; a stopped loader only caches it.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The identity check stops the redelivery in onStartLoading from closing the cached cursor
        // itself.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        synchronized (this) {
            mIsCanceled = false;
        }
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // A first start has no cached cursor and always loads; later starts reuse the cache unless
        // content changed.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        mIsCanceled = true;
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    public void cancelLoading() {
        synchronized (this) {
            mIsCanceled = true;
        }
    }
}
