/*
 * Each subclass supplies the MIME types and the title, and can override the thumbnail and label
 * choices. onCreate sets the title from EXTRA_TITLE_TEXT or getBackTitle and builds a grid adapter
 * that looks up each cell's bitmap in mThumbnails by mediafileId. Every onResume starts a
 * LoadMediaTask. The task queries the files and makes their thumbnails into its own map in the
 * background. On the main thread it then replaces both the shared map and the adapter's items, so
 * each listed file has its bitmap ready. Taps go to onFileSelected.
 */
package com.bravilin.ui.qliqconnect.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of the media library's files of some types. A tap opens the file, or, when the screen was
 * started with ACTION_PICK, returns its id as the string list "MEDIA_ID". The extra show_archive
 * lists the archived files instead.
 */
public abstract class MediaFilesActivity extends BaseActivity {

    /**
     * Null if onCreate returned early; onPostExecute's isFinishing check keeps the load from
     * touching it then.
     */
    private ArrayAdapter<MediaFile> mAdapter;
    /**
     * Keyed by mediafileId and changed only on the main thread. A file with no entry is drawn with
     * a null bitmap, which leaves the image empty.
     */
    private final Map<Long, Bitmap> mThumbnails = new HashMap<>();

    public abstract String[] getMimeTypes();

    /**
     * The name of this list, its title and the back label of the file it opens.
     */
    public abstract String getBackTitle();

    /**
     * Called on LoadMediaTask's background thread, once per file per load; subclasses override it
     * for other pictures.
     */
    public Bitmap getThumbnail(MediaFile media) {
        return MediaUtils.getThumbnail(media, null, this);
    }

    /**
     * Whether each cell shows the file's name under its picture.
     */
    public boolean getShowLabels() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate already called finish, the layout and adapter are skipped.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.media_files);
        String title = getIntent().getStringExtra("EXTRA_TITLE_TEXT");
        // A missing or empty title extra falls back to the subclass's name for the list.
        setTitleText(TextUtils.isEmpty(title) ? getBackTitle() : title);
        String backText = getIntent().getStringExtra("BACK_BUTTON_TEXT");
        // Only a missing extra is skipped; an empty string is still applied as the back text.
        if (backText != null) {
            BaseActivityUtils.setBackButtonTextAndStatusVisibility(this, backText, false);
        }

        GridView grid = findViewById(R.id.media_grid);
        // The empty view also shows before the first load finishes.
        grid.setEmptyView(findViewById(android.R.id.empty));
        // Resource id 0 is fine because getView inflates its own cell layout and never calls the
        // superclass.
        mAdapter = new ArrayAdapter<MediaFile>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, so every field below is reset on each bind.
                View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.media_file_cell, parent, false);
                MediaFile file = getItem(position);
                ((ImageView) view.findViewById(R.id.media_thumbnail)).setImageBitmap(mThumbnails.get(file.mediafileId));
                TextView label = view.findViewById(R.id.media_label);
                label.setText(file.name);
                // Visibility is set on every bind, because a recycled cell keeps its old state
                // otherwise.
                label.setVisibility(getShowLabels() ? View.VISIBLE : View.GONE);
                return view;
            }
        };
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onFileSelected(mAdapter.getItem(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so files deleted or archived in the viewer drop out.
        new LoadMediaTask().execute();
    }

    protected void onFileSelected(MediaFile file) {
        // Only ACTION_PICK returns a result. Any other action, including none, opens the viewer.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(String.valueOf(file.mediafileId));
            Intent result = new Intent();
            result.putStringArrayListExtra("MEDIA_ID", ids);
            // The selected id is returned as a one-element string list under "MEDIA_ID", then the
            // screen closes.
            setResult(RESULT_OK, result);
            finish();
        } else {
            Intent intent = new Intent(this, AttachmentViewerActivity.class);
            intent.putExtra(AttachmentViewerActivity.EXTRA_TITLE, getString(R.string.media_viewer));
            // The viewer's back button is labeled with this list's name.
            intent.putExtra(AttachmentViewerActivity.EXTRA_BACK_BUTTON_TEXT, getBackTitle());
            intent.putExtra(AttachmentViewerActivity.EXTRA_MEDIA_ID, file.mediafileId);
            startActivity(intent);
        }
    }

    /**
     * An inner class, so it can call the activity's getMimeTypes, getIntent and getThumbnail.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMediaTask extends AsyncTask<Void, Void, List<MediaFile>> {
        /**
         * Filled in the background apart from mThumbnails, so the grid's map never changes while
         * cells may be drawing.
         */
        private final Map<Long, Bitmap> thumbnails = new HashMap<>();

        @Override
        protected List<MediaFile> doInBackground(Void... params) {
            // The show_archive extra defaults to false and is reread on every load.
            List<MediaFile> files = MediaFilesDAO.getMediaFilesWithMimeTypes(getMimeTypes(), getIntent().getBooleanExtra("show_archive", false));
            // Thumbnails may need the file decrypted, so they are made here rather than while
            // drawing.
            for (MediaFile file : files) {
                // Files sharing an id keep only the last thumbnail made.
                thumbnails.put(file.mediafileId, getThumbnail(file));
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<MediaFile> files) {
            // Also covers an activity that finished in onCreate before mAdapter was created.
            if (isFinishing()) {
                return;
            }
            // The map is swapped before the adapter changes, so the redraw that addAll triggers
            // already finds the new thumbnails.
            mThumbnails.clear();
            mThumbnails.putAll(thumbnails);
            mAdapter.clear();
            mAdapter.addAll(files);
        }
    }
}
