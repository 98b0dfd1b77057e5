/*
 * Lets the user type plain text and store it as a text/plain attachment. onCreate fixes one target
 * file in the attachments directory, and the save button writes the field's content to that file
 * on a background thread. After a successful write, a MediaFile record pointing at the file is
 * saved and the activity closes. A failed write shows an error toast and keeps the screen open.
 */
package com.bravilin.ui.qliqconnect;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.utils.FileUtils;
import com.bravilin.utils.Log;

import java.io.File;

public class TextDocActivity extends BaseActivity {

    /**
     * Chosen once in onCreate, so every save from this screen writes to the same file.
     */
    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_file);

        setToolbar();
        setTitleText("");

        final String dir = QliqConnect.getAttachmentsDirectory(this);
        // The name is document_ followed by the current millisecond count and .txt, so separate
        // openings of the screen get different files.
        final String filename = "document_" + System.currentTimeMillis() + ".txt";
        mFile = new File(dir, filename);

        Button button = findViewById(R.id.report_save_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMediaFile();
            }
        });
        // The button is enabled without checking the content, so empty text can be saved.
        button.setEnabled(true);
    }

    private void saveMediaFile(){
        final String data = ((EditText) findViewById(R.id.txt_content)).getText().toString();
        // Only the write runs in the background; the media record is saved on the main thread in
        // onPostExecute.
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                try {
                    if (!FileUtils.writeToFile(mFile, data)) {
                        return null;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, t.toString());
                    return null;
                }
                // A null result marks a failed write; the media record is then not saved.
                return 0L;
            }

            @Override
            protected void onPostExecute(Long aLong) {
                // A null result means the write failed or threw; the user sees an error and may
                // retry against the same file.
                if (aLong == null) {
                    Toast.makeText(TextDocActivity.this, R.string.unknown_error_occured, Toast.LENGTH_LONG).show();
                    return;
                }
                MediaFile file = new MediaFile();
                file.filePath = mFile.getAbsolutePath();
                file.mimeType = "text/plain";
                file.encryptionKey = "";
                MediaFilesDAO.saveMediaFile(file);

                finish();
            }
        }.execute(null, null, null);

    }

    /**
     * Sets the toolbar only if the layout has one, with a tinted back icon that calls
     * onBackPressed; failures are printed and ignored.
     */
    @Override
    protected void setToolbar() {
        try {
            final Toolbar toolbar = findViewById(R.id.toolbar_top);
            if (toolbar != null) {
                setToolBar(toolbar);
                Drawable dr = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                dr.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(dr);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextDocActivity.this.onBackPressed();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
