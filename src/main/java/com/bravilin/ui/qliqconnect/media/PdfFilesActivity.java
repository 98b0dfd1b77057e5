package com.bravilin.ui.qliqconnect.media;

import com.bravilin.R;
import com.bravilin.utils.MediaUtils;

/**
 * Media list limited to MediaUtils.pdfTypes, with labels shown; the fax screen picks its document
 * here.
 */
public class PdfFilesActivity extends MediaFilesActivity {

    @Override
    public String[] getMimeTypes() {
        return MediaUtils.pdfTypes;
    }

    @Override
    public String getBackTitle() {
        return getString(R.string.pdf_files);
    }

    @Override
    public boolean getShowLabels() {
        return true;
    }
}
