/*
 * Shows the cropped page from the "scannedResult" URI and lets the user choose one of four looks,
 * rotate it and return it. Picasso loads the URI without its memory cache, downscaling through
 * mBitmapTransformation, into mLoadTarget. mLoadTarget keeps the pixels as original, deletes the
 * source file and selects the text look. Each look builds a bitmap from original into transformed
 * and recycles the one it replaces, while rotate and confirm work on transformed. Confirm saves
 * transformed and returns its URI with RESULT_OK, while the crop button returns RESULT_CANCELED.
 */
package com.selretix.qliqsign.qsscan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.selretix.qliqsign.ImageProcessing;
import com.selretix.qliqsign.R;
import com.scanlibrary.ScanActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

import org.opencv.android.OpenCVLoader;

public class QSImageFilterActivity extends BaseActivity implements View.OnClickListener {

    private SubsamplingScaleImageView scannedImageView;
    private ImageView cropBtn;
    private ImageView rotateBtn;
    private ImageView confirmBtn;

    private int curOrientation;

    private LinearLayout fOriginItem;
    private LinearLayout fTextItem;
    private LinearLayout fTextPicItem;
    private LinearLayout fPhotoItem;


    private ImageView originIndicator;
    private ImageView textIndicator;
    private ImageView textpicIndicator;
    private ImageView photoIndicator;

    /**
     * The bitmap on screen and the one confirm saves. Each filter or rotation replaces it; it is
     * recycled when a filter replaces it and again in onDestroy.
     */
    private Bitmap transformed;
    /**
     * Source read by every filter branch. mLoadTarget sets it once, and the filter and rotate
     * branches never reassign it.
     */
    Bitmap original;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qsimage_filter);

        if (!OpenCVLoader.initDebug()) {
            Log.i("QSImageFilter", "loading opencv error, exit");
            finish();
        }

        initProgressDialog();

        scannedImageView = findViewById(R.id.scannedImage);
        scannedImageView.setMinScale(1.f);
        scannedImageView.setMaxScale(3.f);
        cropBtn = findViewById(R.id.cropBtn);
        rotateBtn = findViewById(R.id.rotateBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        fOriginItem = findViewById(R.id.originItem);
        fTextItem = findViewById(R.id.textItem);
        fTextPicItem = findViewById(R.id.textpicItem);
        fPhotoItem = findViewById(R.id.photoItem);

        originIndicator = findViewById(R.id.originIndicator);
        textIndicator = findViewById(R.id.textIndicator);
        textpicIndicator = findViewById(R.id.textpicIndicator);
        photoIndicator = findViewById(R.id.photoIndicator);

        cropBtn.setOnClickListener(this);
        rotateBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        fOriginItem.setOnClickListener(this);
        fTextItem.setOnClickListener(this);
        fTextPicItem.setOnClickListener(this);
        fPhotoItem.setOnClickListener(this);
        Utils.getSize(this);
        Uri uri = getIntent().getParcelableExtra("scannedResult");
        // NO_CACHE and NO_STORE keep the loaded bitmap out of Picasso's memory cache, which
        // matters because this activity recycles it in onDestroy. Picasso holds targets weakly, so
        // mLoadTarget lives in a field to stay reachable during the load.
        Picasso.with(this).load(uri).memoryPolicy(MemoryPolicy.NO_CACHE,
                MemoryPolicy.NO_STORE).transform(mBitmapTransformation).into(mLoadTarget);
    }

    /**
     * Frees both bitmaps this screen owns. Neither field is nulled, so nothing may draw or filter
     * them after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transformed != null) {
            transformed.recycle();
        }
        if (original != null) {
            original.recycle();
        }
        System.gc();
    }

    private Target mLoadTarget = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        // No result is set before finishing, so the caller receives the default RESULT_CANCELED.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            android.widget.Toast.makeText(QSImageFilterActivity.this, "The adjusted image is null.",
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (isFinishing()) {
                return;
            }
            try {
                original = bitmap;
                if (original == null) {
                    finish();
                    return;
                }
                Uri uri = getIntent().getParcelableExtra("scannedResult");
                File old = new File(Utils.getRealPathFromURI(getContentResolver(), uri));
                old.delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            fTextItem.post(() -> fTextItem.performClick());
        }
    };

    Transformation mBitmapTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            // Shrinks the image so its longer side fits MAX_TEXTURE_SIZE, keeping the aspect
            // ratio; smaller images pass through. At the 2048 floor, 6000x4500 scales by about
            // 0.341 to 2048x1536. Picasso expects the input to be recycled when a new bitmap is
            // returned, hence the identity check.
            int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (size > MAX_TEXTURE_SIZE) {
                float scale = (float) MAX_TEXTURE_SIZE / size;
                Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()),
                        (int) (scale * bitmap.getHeight()), false);
                if (result != bitmap) {
                    bitmap.recycle();
                }
                return result;
            }
            return bitmap;
        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;
    public static final int MAX_TEXTURE_SIZE;

    // Largest texture the GPU reports, but never below the default dimension
    static {
        // If the query leaves the array untouched, its zero yields the 2048 floor.
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        MAX_TEXTURE_SIZE = Math.max(maxTextureSize[0], DEFAULT_MAX_BITMAP_DIMENSION);
    }

    @Override
    public void onClick(View v) {
        if (v == cropBtn) {
            // Leaves without saving; the returned RESULT_CANCELED carries no data.
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == rotateBtn) {
            Matrix matrix = new Matrix();
            // The angle is picked from curOrientation, and the rotated copy replaces transformed
            // on screen. A later filter choice starts again from original, so rotation does not
            // carry over between looks.
            switch (curOrientation) {
                case 0:
                    matrix.postRotate(90);
                    break;
                case 90:
                    matrix.postRotate(180);
                    break;
                case 180:
                    matrix.postRotate(270);
                    break;
                case 270:
                    matrix.postRotate(0);
                    break;
            }

            if (transformed != null) {

                transformed = Bitmap.createBitmap(transformed, 0, 0, transformed.getWidth(),
                        transformed.getHeight(), matrix, false);
                scannedImageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(transformed));
            }
        } else if (v == confirmBtn) {
            // Nothing happens until a filter has produced transformed. A failed save leaves the
            // screen open.
            if (transformed != null) {
                Uri uri = Utils.saveBitmap(this, transformed);

                if (uri != null) {
                    Intent intent = new Intent();
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else if (v == fOriginItem) {
            try {
                // The previous result is recycled once it is replaced. original is never
                // recycled here, so every filter starts from it.
                // A copy is required because transformed is recycled on the next choice; handing
                // out original itself would destroy it.
                Bitmap filtered = original.copy(original.getConfig(), true);
                // The new bitmap is handed to the view before the old one is recycled, so the view
                // has already let go of it. Every filter branch uses this same swap.
                if (filtered != null) {
                    Bitmap previous = transformed;
                    transformed = filtered;
                    scannedImageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(transformed));
                    if (previous != null) {
                        previous.recycle();
                    }
                }
                // The chosen item shows its indicator and is dimmed to half opacity; the others
                // hide theirs and return to full opacity.
                originIndicator.setVisibility(View.VISIBLE);
                textIndicator.setVisibility(View.INVISIBLE);
                textpicIndicator.setVisibility(View.INVISIBLE);
                photoIndicator.setVisibility(View.INVISIBLE);

                fOriginItem.setAlpha(0.5f);
                fTextItem.setAlpha(1.f);
                fTextPicItem.setAlpha(1.f);
                fPhotoItem.setAlpha(1.f);
            } catch (Throwable tr) {
                // Any Throwable, such as running out of memory, leaves the previous look on
                // screen. The selection markers stay unchanged, since they are updated only after
                // the swap.
                tr.printStackTrace();
                System.gc();
            }
        } else if (v == fTextItem) {
            try {
                // getBWBitmap is reached through the ScanActivity singleton, and this is the look
                // selected automatically after loading.
                Bitmap filtered = ScanActivity.getInstance().getBWBitmap(original);
                // A null result keeps the previous image but still moves the selection markers to
                // this item.
                if (filtered != null) {
                    Bitmap previous = transformed;
                    transformed = filtered;
                    scannedImageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(transformed));
                    if (previous != null) {
                        previous.recycle();
                    }
                }
                originIndicator.setVisibility(View.INVISIBLE);
                textIndicator.setVisibility(View.VISIBLE);
                textpicIndicator.setVisibility(View.INVISIBLE);
                photoIndicator.setVisibility(View.INVISIBLE);

                fOriginItem.setAlpha(1.f);
                fTextItem.setAlpha(0.5f);
                fTextPicItem.setAlpha(1.f);
                fPhotoItem.setAlpha(1.f);
            } catch (Throwable tr) {
                tr.printStackTrace();
                System.gc();
            }
        } else if (v == fTextPicItem) {
            try {
                Bitmap filtered = Utils.toGrayscale(original);
                if (filtered != null) {
                    Bitmap previous = transformed;
                    transformed = filtered;
                    scannedImageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(transformed));
                    if (previous != null) {
                        previous.recycle();
                    }
                }
                originIndicator.setVisibility(View.INVISIBLE);
                textIndicator.setVisibility(View.INVISIBLE);
                textpicIndicator.setVisibility(View.VISIBLE);
                photoIndicator.setVisibility(View.INVISIBLE);

                fOriginItem.setAlpha(1.f);
                fTextItem.setAlpha(1.f);
                fTextPicItem.setAlpha(0.5f);
                fPhotoItem.setAlpha(1.f);
            } catch (Throwable tr) {
                tr.printStackTrace();
                System.gc();
            }
        } else if (v == fPhotoItem) {
            try {
                // ImageProcessing.Filter.magicColorBitmap produces this look from original, and
                // its result goes through the same swap and marker update.
                Bitmap filtered = ImageProcessing.Filter.magicColorBitmap(original);
                if (filtered != null) {
                    Bitmap previous = transformed;
                    transformed = filtered;
                    scannedImageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(transformed));
                    if (previous != null) {
                        previous.recycle();
                    }
                }
                originIndicator.setVisibility(View.INVISIBLE);
                textIndicator.setVisibility(View.INVISIBLE);
                textpicIndicator.setVisibility(View.INVISIBLE);
                photoIndicator.setVisibility(View.VISIBLE);

                fOriginItem.setAlpha(1.f);
                fTextItem.setAlpha(1.f);
                fTextPicItem.setAlpha(1.f);
                fPhotoItem.setAlpha(0.5f);
            } catch (Throwable tr) {
                tr.printStackTrace();
                System.gc();
            }
        }
    }
}
