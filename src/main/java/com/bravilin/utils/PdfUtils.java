package com.bravilin.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bravilin.R;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

/**
 * Shows a PDF file in a PDFLayoutView for reading.
 */
public class PdfUtils {

    private static final String TAG = "PdfUtils";

    /**
     * Opens the file on a worker thread and then shows it in the view. The progress dialog, which
     * may be null, is dismissed once the file is shown or has failed to open.
     */
    @SuppressLint("StaticFieldLeak")
    public static void pdfOpen(final String path, final PDFLayoutView view, final ProgressDialog progressDialog) {
        new AsyncTask<Void, Void, Document>() {
            @Override
            protected Document doInBackground(Void... params) {
                Document document = new Document();
                int result = document.Open(path, "");
                if (result != 0) {
                    Log.e(TAG, "Cannot open " + path + ", error " + result);
                    document.Close();
                    return null;
                }
                document.GetPagesMaxSize();
                return document;
            }

            @Override
            protected void onPostExecute(Document document) {
                UIUtils.hideProgress(progressDialog);
                if (document != null) {
                    view.PDFOpen(document, (PDFLayoutView.PDFLayoutListener) null);
                } else {
                    Toast.makeText(view.getContext(), R.string.cannot_show_attachment, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Closes the view and its document; a view with nothing open is left as it is.
     */
    public static void pdfClose(PDFLayoutView view) {
        if (view == null) {
            return;
        }
        Document document = view.PDFGetDoc();
        if (document != null) {
            view.PDFClose();
            document.Close();
        }
    }
}
