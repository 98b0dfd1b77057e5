package com.selretix.qliqsign.qsscan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selretix.qliqsign.QliqSign;

import java.util.ArrayList;

/**
 * Starts a new scan. The first image is the given "selectedImageUri", or else one taken from the
 * "sourceType" source (0 camera, 1 system picker, 2 the app's gallery). It goes through the
 * adjust and filter screens and becomes the first page of the pages screen, whose result ends
 * this screen with it. Cancelling any step before the pages screen ends the scan.
 */
public class QSScanActivity extends BaseActivity implements QliqSign.AddPageGalleryResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the next screen is already open, so nothing is started again.
        if (savedInstanceState == null) {
            Uri selectedImageUri = getIntent().getParcelableExtra("selectedImageUri");
            if (selectedImageUri != null) {
                gotoAdjustView(selectedImageUri);
            } else {
                scanInit(getIntent().getIntExtra("sourceType", 0));
            }
        }
    }

    private void scanInit(int sourceType) {
        switch (sourceType) {
            case 0:
                askCameraPermission(result -> {
                    takePictureFromCamera();
                    // Without a camera app nothing was started.
                    if (photoFile == null) {
                        finish();
                    }
                }, (dialog, which) -> finish());
                break;

            case 1: {
                Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
                imagePickerIntent.setType("image/*");
                startActivityForResult(imagePickerIntent, REQUEST_GALLERY_ACTIVITY);
            }
            break;

            case 2:
                QliqSign.getInstance().setAddPageGalleryResponseListener(this);
                QliqSign.getInstance().addPageFromGalleryBlock(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QliqSign.getInstance().setAddPageGalleryResponseListener(null);
    }

    @Override
    public void selectedImageUri(Uri imageUri) {
        gotoAdjustView(imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA_ACTIVITY:
                gotoAdjustView(Uri.fromFile(photoFile));
                break;

            case REQUEST_GALLERY_ACTIVITY:
                gotoAdjustView(data.getData());
                break;

            case REQUEST_ADJUST_ACTIVITY: {
                ArrayList<Uri> pages = new ArrayList<>();
                pages.add(data.getData());
                gotoPagesView(pages);
            }
            break;

            case REQUEST_PAGES_ACTIVITY:
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
