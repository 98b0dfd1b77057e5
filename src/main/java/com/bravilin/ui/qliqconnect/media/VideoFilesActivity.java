/*
 * Fills in MediaFilesActivity's hooks so its grid lists video files under the video_files title,
 * which also becomes the viewer's back label when a file opens.
 */
package com.bravilin.ui.qliqconnect.media;

import com.bravilin.R;
import com.bravilin.utils.MediaUtils;

/**
 * Media list limited to MediaUtils.videoTypes, with labels shown.
 */
public class VideoFilesActivity extends MediaFilesActivity {

    @Override
    public String[] getMimeTypes() {
        return MediaUtils.videoTypes;
    }

    @Override
    public String getBackTitle() {
        return getString(R.string.video_files);
    }

    @Override
    public boolean getShowLabels() {
        return true;
    }
}
