/*
 * Manages a list of scanned page images: the current page is shown large in a zoomable PhotoView
 * and all pages appear as thumbnails. The user can add pages from the camera or a gallery, which
 * pass through adjust, crop and filter screens. Pages can also be deleted. On done, a background
 * task writes one PDF page per image and opens a preview, whose OK result is passed back to the
 * caller. The URI list is the shared state read by the adapter, updateView and the task, and it is
 * kept across recreation through saved state. When the activity finishes, the files behind every
 * listed URI are deleted.
 */
package com.selretix.qliqsign.qsscan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.selretix.qliqsign.QliqSign;
import com.selretix.qliqsign.R;
import com.bravilin.utils.UIUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.pdf.PageContent;
import com.radaee.pdf.ResImage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class QSPagesActivity extends BaseActivity implements View.OnClickListener,
        QliqSign.AddPageGalleryResponseListener {
    /**
     * Size of each created PDF page in PDF units; every image is scaled to fit inside it.
     */
    private static final float PDF_PAGE_WIDTH = 612;
    private static final float PDF_PAGE_HEIGHT = 792;

    private RecyclerView pageThumbListView;
    private PhotoView curPageView;
    private LinearLayout addPageBtn;
    private ImageView deleteBtn;
    private TextView backBtn;
    private TextView doneBtn;

    /**
     * 0 is camera, 1 the system image picker, 2 the app's gallery block; the add-page dialog sets
     * 0 or 2.
     */
    private int sourceType;
    /**
     * Page images in page order; index i becomes PDF page i.
     */
    private ArrayList<Uri> pageImagesUri;
    private ThumbListAdapter pageThumbListAdapter;
    /**
     * Index of the page shown large and highlighted among the thumbnails.
     */
    private int curPageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qspages);
        initProgressDialog();

        // The first launch reads the intent extra "pageImages"; after recreation the list comes
        // from saved state, so added or deleted pages are kept.
        if (savedInstanceState == null) {
            pageImagesUri = getIntent().getParcelableArrayListExtra("pageImages");
        } else {
            pageImagesUri = savedInstanceState.getParcelableArrayList("pageImagesUri");
        }

        backBtn = findViewById(R.id.backBtn);
        doneBtn = findViewById(R.id.doneBtn);
        backBtn.setOnClickListener(this);
        doneBtn.setOnClickListener(this);

        pageThumbListView = findViewById(R.id.pageThumbListView);
        pageThumbListView.setHasFixedSize(true);
        pageThumbListView.setLayoutManager(new LinearLayoutManager(this));

        curPageView = findViewById(R.id.pageContentView);
        curPageView.setMinimumScale(1.0f);
        curPageView.setMaximumScale(3.0f);

        addPageBtn = findViewById(R.id.addPageBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        addPageBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        // Starts on the last page; the list must not be empty here.
        updateView(pageImagesUri.size() - 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("pageImagesUri", pageImagesUri);
    }

    /**
     * Starts capture for sourceType; the image comes back through onActivityResult or
     * selectedImageUri.
     */
    private void scanInit() {
        switch (sourceType) {
            case 0:
                takePictureFromCamera();
                break;

            case 1: {
                Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
                imagePickerIntent.setType("image/*");
                startActivityForResult(imagePickerIntent, REQUEST_GALLERY_ACTIVITY);
            }
            break;

            case 2:
                QliqSign.getInstance().addPageFromGalleryBlock(this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and cleared on destroy, so gallery-block picks reach this activity.
        QliqSign.getInstance().setAddPageGalleryResponseListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Files are deleted only when finishing, not on recreation, because a recreated activity
        // reloads the same URIs from saved state.
        if (isFinishing()) {
            for (Uri uri : pageImagesUri) {
                String imagePath = Utils.getRealPathFromURI(getContentResolver(), uri);
                File delFile = new File(imagePath);
                delFile.delete();
            }
        }
        QliqSign.getInstance().setAddPageGalleryResponseListener(null);
    }

    /**
     * Hides the thumbnails when there is one page. The adapter is created the first time there are
     * several; after that, only the old and new rows are rebound to move the highlight. The large
     * image bypasses Picasso's memory cache, neither reading nor storing a cached bitmap.
     */
    private void updateView(int pageIndex) {
        int oldPageIndex = curPageIndex;
        curPageIndex = pageIndex;

        if (pageImagesUri.size() == 1) {
            pageThumbListView.setVisibility(View.GONE);
        } else {
            pageThumbListView.setVisibility(View.VISIBLE);
            if (pageThumbListAdapter == null) {
                pageThumbListAdapter = new ThumbListAdapter();
                pageThumbListView.setAdapter(pageThumbListAdapter);
            } else {
                pageThumbListAdapter.notifyItemChanged(oldPageIndex);
                pageThumbListAdapter.notifyItemChanged(curPageIndex);
            }
        }

        Picasso.with(this).load(pageImagesUri.get(curPageIndex))
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(curPageView);
    }

    private void onCreateDocument() {
        // Document creation runs off the main thread; CreateDocumentTask shows progress meanwhile.
        new CreateDocumentTask().execute();
    }

    @Override
    public void onClick(View v) {
        // Discarding returns RESULT_CANCELED and finishes, which makes onDestroy delete every page
        // file.
        if (v == backBtn) {
            new AlertDialog.Builder(this)
                    .setTitle("Are You Sure?")
                    .setMessage("The current document will be deleted.")
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        } else if (v == doneBtn) {
            // Storage permission is requested before the PDF is built.
            askStoragePermission(this, permissionResult -> onCreateDocument());
        } else if (v == addPageBtn) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Get Image From")
                    .setMessage("Please select source for the image you want to scan")
                    .create();
            // The camera path asks for camera permission before scanInit runs with sourceType 0.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.from_camera), (d, which) -> {
                d.dismiss();
                askCameraPermission(result -> {
                    sourceType = 0;
                    scanInit();
                }, null);
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.from_gallery), (d, which) -> {
                d.dismiss();
                sourceType = 2;
                scanInit();
            });
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel), (d, which) -> d.dismiss());
            dialog.show();

        } else if (v == deleteBtn) {

            new AlertDialog.Builder(this)
                    .setTitle("Are You Sure?")
                    .setMessage("Delete current page?")
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Removes the current page's file and list entry. If no pages remain, the
                        // activity cancels and finishes; otherwise the thumbnail row is removed
                        // and the new last page is shown.
                        if (pageImagesUri.size() > curPageIndex) {
                            String imagePath = Utils.getRealPathFromURI(getContentResolver(),
                                    pageImagesUri.get(curPageIndex));
                            File delFile = new File(imagePath);
                            delFile.delete();
                            pageImagesUri.remove(curPageIndex);
                            if (pageImagesUri.size() == 0) {
                                setResult(RESULT_CANCELED);
                                finish();
                            } else {
                                pageThumbListAdapter.notifyItemRemoved(curPageIndex);
                                updateView(pageImagesUri.size() - 1);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA_ACTIVITY:
                    Uri cameraUri = Uri.fromFile(photoFile);
                    gotoAdjustView(cameraUri);
                    break;

                case REQUEST_GALLERY_ACTIVITY:
                    Uri imageUri = data.getData();
                    gotoAdjustView(imageUri);
                    break;

                case UCrop.REQUEST_CROP:
                    Uri adjustImageUri = UCrop.getOutput(data);
                    gotoFiltersView(adjustImageUri);
                    break;

                case REQUEST_ADJUST_ACTIVITY:
                    Uri adjustedImageUri = data.getData();
                    pageImagesUri.add(adjustedImageUri);
                    // The adapter is still null while the list has had only one page; updateView
                    // then creates it.
                    if (pageThumbListAdapter != null) {
                        pageThumbListAdapter.notifyItemInserted(pageImagesUri.size() - 1);
                    }
                    updateView(pageImagesUri.size() - 1);
                    break;

                case REQUEST_FILTER_ACTIVITY:
                    Uri filteredImageUri = data.getData();
                    pageImagesUri.add(filteredImageUri);
                    if (pageThumbListAdapter != null) {
                        pageThumbListAdapter.notifyItemInserted(pageImagesUri.size() - 1);
                    }
                    updateView(pageImagesUri.size() - 1);
                    break;

                case REQUEST_PREVIEW_ACTIVITY:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_ADJUST_ACTIVITY) {
                // A cancelled adjust step reopens the image source, posted to the main looper so
                // it runs after this callback returns.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(this::scanInit);
            }
        }
    }

    @Override
    public void selectedImageUri(Uri imageUri) {
        gotoAdjustView(imageUri);
    }

    /**
     * One row per URI; the row at curPageIndex gets the selection background and every other row
     * is transparent.
     */
    class ThumbListAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(QSPagesActivity.this);
            View view = layoutInflater.inflate(R.layout.page_thumb_cell, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position) {
            Picasso.with(QSPagesActivity.this).load(pageImagesUri.get(position))
                    .fit().centerInside().into(vh.thumbView);
            vh.itemView.setTag(R.id.thumbCell, pageImagesUri.get(position));
            if (position == curPageIndex) {
                vh.itemView.setBackgroundResource(R.drawable.thumb_cell_selection);
            } else {
                vh.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public int getItemCount() {
            return pageImagesUri.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbView;

        private ViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumbCell);

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Ignores taps on rows being removed (NO_POSITION) and on the page already shown.
                if (position != RecyclerView.NO_POSITION && curPageIndex != position) {
                    updateView(position);
                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class CreateDocumentTask extends AsyncTask<Void, Void, Throwable> {
        private File documentPath;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Throwable doInBackground(Void... voids) {
            try {
                createDocument();
            } catch (Throwable e) {
                System.gc();
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Throwable error) {
            // When the activity is finishing, no UI is shown for the result.
            if (isFinishing()) {
                return;
            }
            UIUtils.hideProgress(progressDialog);
            if (error == null) {
                // On success, storage permission is checked again, then the preview opens with the
                // PDF's absolute path.
                askStoragePermission(QSPagesActivity.this, permissionResult -> {
                    Intent previewIntent = new Intent(QSPagesActivity.this, QSPdfPreviewActivity.class);
                    previewIntent.putExtra("pdfFileName", documentPath.getAbsolutePath());
                    startActivityForResult(previewIntent, REQUEST_PREVIEW_ACTIVITY);
                });

            } else {
                new AlertDialog.Builder(QSPagesActivity.this)
                        .setTitle("Error")
                        .setMessage("The document could not be created.")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }

        /**
         * Builds the PDF at temp_document.pdf in the app's external files directory, with temp.dat
         * under Global.tmp_path as cache. Picasso's get() loads each bitmap synchronously, which
         * is only allowed off the main thread.
         */
        private void createDocument() throws IOException {
            File fileDir = getExternalFilesDir(null);
            documentPath = new File(fileDir.getPath() + "/temp_document.pdf");
            String tmpName = Global.tmp_path + "/temp.dat";
            Document doc = new Document();
            doc.Create(documentPath.getAbsolutePath());
            doc.SetCache(tmpName);
            for(int i = 0; i<pageImagesUri.size(); i++){
                // Page i is created at index i, so PDF page order matches the list order.
                Page page = doc.NewPage(i,PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT);

                Bitmap bitmap = Picasso.with(QSPagesActivity.this).load(pageImagesUri.get(i))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();

                float x = 0;
                float y = 0;
                float w = PDF_PAGE_WIDTH;
                float h = PDF_PAGE_HEIGHT;
                float rw = bitmap.getWidth();
                float rh = bitmap.getHeight();
                float r = rw / rh;
                if (r == (PDF_PAGE_WIDTH / PDF_PAGE_HEIGHT)) {
                    // same aspect ratio as the page: fill the whole page
                    h = PDF_PAGE_HEIGHT;
                }else if (r < (PDF_PAGE_WIDTH / PDF_PAGE_HEIGHT)) {
                    h = PDF_PAGE_HEIGHT;
                    w = h * rw / rh;
                    x = (PDF_PAGE_WIDTH - w) / 2f;
                }else{
                    w = PDF_PAGE_WIDTH;
                    h = w * rh / rw;
                    y = (PDF_PAGE_HEIGHT - h) / 2f;
                }
                ResImage res = page.AddResImage(doc.NewImage(bitmap,true));
                PageContent content = new PageContent();
                content.Create();
                content.GSSave();
                // The matrix scales the image to w by h at offset (x, y); GSSave and GSRestore
                // limit it to this image.
                Matrix matrix = new Matrix(w,h,x,y);
                content.GSSetMatrix(matrix);
                // Native matrix, content and page objects are released each iteration, once their
                // data has been handed to the page.
                matrix.Destroy();
                content.DrawImage(res);
                content.GSRestore();
                page.AddContent(content,true);
                content.Destroy();
                page.Close();
            }
            // documentPath stays in the field so onPostExecute can pass it to the preview.
            doc.Save();
            doc.Close();
        }
    }
}
