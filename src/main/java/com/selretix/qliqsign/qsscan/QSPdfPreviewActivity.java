/*
 * onCreate opens the document and gives it to pdfReadView, and onDestroy closes them again. Saving
 * registers this screen as the archive path listener before saveBlock, and the answer comes back
 * through selectedArchivePath. Signing must pass fillSignAuthorizationBlock. A dialog then sets
 * fillSignType, the contacts chooser runs, and the editor follows. Both open through
 * startActivityForResult, and onActivityResult chains one into the other. fillSignType goes into
 * the saved state so the chain still has it if the screen is recreated between steps.
 */
package com.selretix.qliqsign.qsscan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.selretix.qliqsign.QliqSign;
import com.selretix.qliqsign.R;

/**
 * Shows the PDF at "pdfFileName" and lets the user save it as it is, or fill and sign it: after
 * the fill-and-sign authorization, the user picks who signs, chooses those contacts, and the
 * editor opens. A saved or signed document ends this screen with RESULT_OK and its path.
 */
public class QSPdfPreviewActivity extends BaseActivity implements View.OnClickListener,
        QliqSign.ArchivePathResponseListener {

    private QSPDFReadView pdfReadView;
    private TextView backBtn;
    private TextView saveBtn;
    private TextView signBtn;

    private Document document;
    private String pdfFilePath;
    /**
     * Passed unchanged to saveBlock and to the editor.
     */
    private boolean isExistingPDF;
    /**
     * Set from the dialog; read in onActivityResult when the editor is started.
     */
    private int fillSignType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qspdf_preview);

        pdfFilePath = getIntent().getStringExtra(QliqSign.EXTRA_PDF_PATH);
        isExistingPDF = getIntent().getBooleanExtra(QliqSign.EXTRA_IS_EXISTING_PDF, false);
        // A fresh start leaves fillSignType at 0 until the dialog sets it.
        if (savedInstanceState != null) {
            fillSignType = savedInstanceState.getInt(QliqSign.EXTRA_FILLSIGNTYPE);
        }

        backBtn = findViewById(R.id.backBtn);
        saveBtn = findViewById(R.id.saveBtn);
        signBtn = findViewById(R.id.signBtn);
        backBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        signBtn.setOnClickListener(this);

        pdfReadView = findViewById(R.id.pdfReadView);
        document = new Document();
        int result = document.Open(pdfFilePath, "");
        // Any non-zero result is a failure. The document is dropped so onDestroy skips closing it.
        if (result != 0) {
            document = null;
            Toast.makeText(this, "Open Failed: error " + result, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        document.SetCache(Global.tmp_path + "/preview.dat");
        pdfReadView.PDFOpen(document);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (document != null) {
            // The view is closed before the document it was given.
            pdfReadView.PDFClose();
            document.Close();
            document = null;
        }
        // Clears the listener so the shared QliqSign instance no longer holds this screen.
        QliqSign.getInstance().setArchivePathResponseListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(QliqSign.EXTRA_FILLSIGNTYPE, fillSignType);
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            // Back ends the screen with no document.
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == saveBtn) {
            // Set here, not on resume: a closing editor clears the listener after this screen
            // has resumed.
            QliqSign.getInstance().setArchivePathResponseListener(this);
            QliqSign.getInstance().saveBlock(this, pdfFilePath, isExistingPDF);
        } else if (v == signBtn) {
            if (!QliqSign.getInstance().fillSignAuthorizationBlock(this)) {
                // The authorization step decides; without it the dialog is never shown.
                return;
            }
            String[] signers = {"Only Me", "Me & Others", "Only Others"};
            new AlertDialog.Builder(this)
                    .setTitle("Who needs to sign?")
                    .setItems(signers, (dialog, which) -> {
                        // The items are in the order of SIGN_ME_ONLY, SIGN_ME_AND_OTHERS and
                        // SIGN_OTHERS_ONLY.
                        fillSignType = which;
                        Intent intent = QliqSign.getInstance().getFillSignTypeRequestListener()
                                .getContactsChooserIntent(this, fillSignType);
                        startActivityForResult(intent, REQUEST_CONTACTS_ACTIVITY);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or editor leaves this screen open, so the user can pick again.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CONTACTS_ACTIVITY) {
            Intent intent = new Intent(this, QSPdfEditActivity.class);
            intent.putExtra(QliqSign.EXTRA_PDF_PATH, pdfFilePath);
            intent.putExtra(QliqSign.EXTRA_FILLSIGNTYPE, fillSignType);
            intent.putExtra(QliqSign.EXTRA_IS_EXISTING_PDF, isExistingPDF);
            // The chooser's extras go on to the editor as one Bundle.
            intent.putExtra(QliqSign.EXTRA_CONTACTS, data.getExtras());
            startActivityForResult(intent, REQUEST_EDITOR_ACTIVITY);
        } else if (requestCode == REQUEST_EDITOR_ACTIVITY) {
            // The editor's data is passed up as it is.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** The path the document was saved to; null when the user cancelled, which keeps this screen. */
    @Override
    public void selectedArchivePath(String path) {
        if (path != null) {
            // The saved path goes back under the same key that brought the input path in.
            Intent data = new Intent();
            data.putExtra(QliqSign.EXTRA_PDF_PATH, path);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
