/*
 * Specialises the shared media list for documents: it filters by the document MIME types, shows
 * labels and uses the document files title.
 */
package com.bravilin.ui.qliqconnect.media;

import com.bravilin.R;
import com.bravilin.utils.MediaUtils;

public class DocumentFilesActivity extends MediaFilesActivity {

    @Override
    public String[] getMimeTypes() {
        return MediaUtils.documentsTypes;
    }

    @Override
    public String getBackTitle() {
        return getString(R.string.document_files);
    }

    @Override
    public boolean getShowLabels() {
        return true;
    }
}
