/*
 * Specialises the shared media list for audio: it filters by the audio MIME types, titles the
 * screen as audio files and shows labels.
 */
package com.bravilin.ui.qliqconnect.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.utils.MediaUtils;

public class AudioFilesActivity extends MediaFilesActivity {

    @Override
    public String[] getMimeTypes() {
        return MediaUtils.audioTypes;
    }

    @Override
    public Bitmap getThumbnail(MediaFile media) {
        // Every audio file gets the same bundled icon, and the MediaFile argument is not read.
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_received_audio_file);
    }

    @Override
    public String getBackTitle() {
        return getString(R.string.audio_files);
    }

    @Override
    public boolean getShowLabels() {
        return true;
    }
}
