/*
 * Shared base for the scan screens that holds the camera capture target, a non-cancelable spinner,
 * permission prompts and helpers that open the adjust, pages and filter screens.
 * takePictureFromCamera stores the output file and its content Uri in photoFile and capturedUri.
 * Those two fields survive recreation because onSaveInstanceState writes them and onCreate reads
 * them back under the same keys. initProgressDialog must run before progressDialog is used, since
 * the field starts null. The permission helpers run the given callback on grant and otherwise show
 * a dialog offering a retry or the system settings.
 */
package com.selretix.qliqsign.qsscan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.AcceptedCallback;
import com.selretix.qliqsign.R;
import com.selretix.qliqsign.qsscan.utils.FileProviderUtils;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("Convert2Diamond")
public class BaseActivity extends FragmentActivity {

    /**
     * Request codes given to startActivityForResult so each returned result can be matched to the
     * screen that produced it; the values must stay distinct.
     */
    final static int REQUEST_CAMERA_ACTIVITY = 100;
    final static int REQUEST_GALLERY_ACTIVITY = 101;
    final static int REQUEST_ADJUST_ACTIVITY = 102;
    final static int REQUEST_PAGES_ACTIVITY = 103;
    final static int REQUEST_PREVIEW_ACTIVITY = 104;
    final static int REQUEST_EDITOR_ACTIVITY = 105;
    final static int REQUEST_CONTACTS_ACTIVITY = 106;
    final static int REQUEST_FILTER_ACTIVITY = 107;

    /**
     * Camera output file and its content Uri, set together in takePictureFromCamera; both stay
     * null until a capture starts.
     */
    protected File photoFile;
    protected Uri capturedUri;
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first launch; on recreation, such as a rotation while the camera is open, the
        // capture target is restored under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            capturedUri = savedInstanceState.getParcelable("capturedUri");
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
    }

    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(this, R.style.CustomProgressTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        // No text and not cancelable, so the spinner stays until code dismisses it.
        progressDialog.setMessage(null);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
    }

    /**
     * Requests camera and storage together and runs what only when both are granted; declining
     * either dialog dismisses it and then calls onNotNow when one was given, so callers can back
     * out.
     */
    protected void askCameraPermission(final AcceptedCallback what, final DialogInterface.OnClickListener onNotNow) {
        final BaseActivity self = this;
        RuntimePermission.askPermission(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onAccepted(what)
                .onDenied(result -> new AlertDialog.Builder(self)
                        .setMessage(R.string.permissions_camera)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> result.askAgain())
                        .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> {
                            dialog.dismiss();
                            if (onNotNow != null) {
                                onNotNow.onClick(dialog, which);
                            }
                        }).show())
                .onForeverDenied(result -> new AlertDialog.Builder(self)
                        .setMessage(self.getString(R.string.permissions_camera) + " " + self.getString(R.string.rationale_camera))
                        .setPositiveButton(R.string.setting, (dialog, which) -> result.goToSettings())
                        .setNegativeButton(R.string.not_now, (dialog, which) -> {
                            dialog.dismiss();
                            if (onNotNow != null) {
                                onNotNow.onClick(dialog, which);
                            }
                        }).show())
                .ask();
    }

    /**
     * Static so any FragmentActivity can reuse it. Declining only closes the dialog and gives no callback.
     */
    public static void askStoragePermission(final FragmentActivity self, final AcceptedCallback what) {
        // Same flow as askCameraPermission, but for storage alone and with the files messages.
        RuntimePermission.askPermission(self)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onAccepted(what)
                .onDenied(result -> new AlertDialog.Builder(self)
                        .setMessage(R.string.permissions_files)
                        .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) -> result.askAgain())
                        .setNegativeButton(R.string.alert_dialog_no, (dialog, which) -> dialog.dismiss())
                        .show())
                .onForeverDenied(result -> new AlertDialog.Builder(self)
                        .setMessage(self.getString(R.string.permissions_files) + " " + self.getString(R.string.rationale_files))
                        .setPositiveButton(R.string.setting, (dialog, which) -> result.goToSettings())
                        .setNegativeButton(R.string.not_now, null)
                        .show()
                )
                .ask();
    }

    @SuppressWarnings("unused")
    public void takePictureFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture, nothing is created or launched.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            photoFile = Utils.createImageFile(this);

            // A null file also stops the launch, leaving photoFile null.
            if (photoFile != null) {
                capturedUri = FileProviderUtils.getUriForFile(this, photoFile);
                // The camera app writes the full-size image into capturedUri, so it needs write
                // access to that Uri; the fields are set before launch so the result can find the
                // file.
                FileProviderUtils.grantWritePermission(this, takePictureIntent, capturedUri);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA_ACTIVITY);
            }
        }
    }

    /**
     * Each helper passes its data under its own extra key and its own request code, so a result
     * comes back to onActivityResult tagged with that code.
     */
    void gotoAdjustView(Uri scannedResult) {
        Intent intent = new Intent(BaseActivity.this, QSImageAdjustActivity.class);
        intent.putExtra("selectedImageUri", scannedResult);
        startActivityForResult(intent, REQUEST_ADJUST_ACTIVITY);
    }

    void gotoPagesView(ArrayList<Uri> pageImages) {
        Intent intent = new Intent(BaseActivity.this, QSPagesActivity.class);
        intent.putParcelableArrayListExtra("pageImages", pageImages);
        startActivityForResult(intent, REQUEST_PAGES_ACTIVITY);
    }

    void gotoFiltersView(Uri imageUri) {
        Intent intent = new Intent(BaseActivity.this, QSImageFilterActivity.class);
        intent.putExtra("scannedResult", imageUri);
        startActivityForResult(intent, REQUEST_FILTER_ACTIVITY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capturedUri", capturedUri);
        outState.putSerializable("photoFile", photoFile);
    }
}
