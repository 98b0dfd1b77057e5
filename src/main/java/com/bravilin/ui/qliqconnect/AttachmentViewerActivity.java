/*
 * Shows one attachment or media file full-screen, picking an image, video, audio, web/text or PDF
 * view from the MIME type and offering an external app for anything else. The intent is read after
 * the first layout pass, and its extras choose the source: a direct path, a stored media file, a
 * media upload, or a chat attachment. Encrypted sources are decrypted in the background, sometimes
 * after a download whose progress and result come back through the transfer listener or a native
 * result callback. A decrypted temporary copy is tracked in mDecryptedPath and deleted on back, on
 * destroy and when an external viewer returns. The toolbar offers share, upload, print and delete
 * actions on the file shown.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.print.PrintHelper;

import com.selretix.qliqsign.qsscan.QSPdfPreviewActivity;
import com.selretix.qliqsign.qsscan.QSScanActivity;
import com.bravilin.MainActivity;
import com.bravilin.QliqApplication;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.qx.web.MediaFileDao;
import com.bravilin.qx.web.MediaFileManager;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.AttachmentTransferListener;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.SplashActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxActivity;
import com.bravilin.ui.qliqconnect.fragments.MediaUploadEventsFragment;
import com.bravilin.ui.qliqconnect.media.TouchImageView;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.ExifUtils;
import com.bravilin.utils.FileProviderUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.PdfUtils;
import com.bravilin.utils.UIUtils;
import com.radaee.reader.PDFLayoutView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the transfer listener so downloadAttachment can pass this activity to the download
 * and receive its progress and completion.
 */
public class AttachmentViewerActivity extends BaseActivity implements AttachmentTransferListener {


    /**
     * Intent extra keys; handleIntent checks the media path first, then the media id, then the
     * upload id, then the attachment id, and treats an id of 0 as absent.
     */
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ANDROID_MEDIA_PATH = "EXTRA_ANDROID_MEDIA_PATH";

    public static final String EXTRA_ATTACHMENT_ID = "ATTACHMENT_ID";
    public static final String EXTRA_MEDIA_ID = "MEDIA_ID";

    public static final String EXTRA_SHARE_TYPE = "EXTRA_SHARE_TYPE";

    public static final String EXTRA_MEDIA_UPLOAD_ID = "MEDIA_UPLOAD_ID";

    /**
     * Put on the intent after an upload screen returns, so onBackPressed reopens the main screen
     * on its media tab.
     */
    public static final String EXTRA_BACK_TO_MEDIA = "EXTRA_BACK_TO_MEDIA";
    public static final String EXTRA_BACK_BUTTON_TEXT = "BACK_BUTTON_TEXT";

    /**
     * Tag looked up by canUsePrint; a fragment under this tag counts as printable content.
     */
    private static String FRAGMENT_PDF_RENDERER = "PdfRendererFragment";

    static final String TAG = AttachmentViewerActivity.class.getSimpleName();

    private final static int DEFAULT_MAX_BITMAP_DIMENSION = 2048;

    /**
     * Largest bitmap side the Picasso transformation lets through: the GL texture limit read at
     * class load, but never below 2048.
     */
    static final int MAX_TEXTURE_SIZE;

    static {
        // glGetIntegerv writes its single result into element 0 of this array.
        int[] maxSize = new int[1];

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        MAX_TEXTURE_SIZE = Math.max(maxSize[0], DEFAULT_MAX_BITMAP_DIMENSION);
    }

    TouchImageView mImageView;
    /**
     * Size of the body layout, captured in the first global layout pass; openBitmap picks its
     * sample size from it, so it is 0 until that pass has run.
     */
    int mWidth;
    int mHeight;
    /**
     * Path currently displayed; the share, upload, print, save-as-PDF and fill-and-sign actions
     * all act on it.
     */
    String mFilePath;
    Bitmap mBitmap;
    /**
     * Temporary decrypted copy owned by this activity; deleteDecryptedFile removes it, and
     * onFileUploadTo clears it to hand the copy over to an attachment instead.
     */
    String mDecryptedPath;
    /**
     * Path passed directly in the intent; removeMediaFileAndAttachment checks it to flag that an
     * outside file was deleted.
     */
    String mFile2View;

    VideoView mVideoView;
    LinearLayout mAudioView;
    View mVideoViewLay;
    PDFLayoutView mPdfView;
    /**
     * Background task currently decrypting or downloading; onDestroy cancels it only while it is
     * running, and each decrypt task clears it on finishing if it is still the current one.
     */
    private AsyncTask<?, ?, ?> mTask;
    MediaFile mediaFile;
    ChatMessageAttachment attachment;
    /**
     * True while audio is paused with the player kept; the sound buttons and the progress updater
     * read it.
     */
    boolean isPaused = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code for external viewers; their result deletes the decrypted copy and closes this
     * screen.
     */
    public static final int DELETE_FILE_CODE = 10;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If super.onCreate already finished the activity, no views are set up.
        if (isFinishing()) {
            return;
        }
        // Inflating the layout can run out of memory; the screen then closes instead of crashing.
        try {
            setContentView(R.layout.attachment_viewer);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString(), e);
            System.gc();
            finish();
            return;
        }
        setToolbar();
        setTitleText(getString(R.string.attachment_viewer));
        setEditButtonVisible(false);
        setLogoButtonAndStatusVisible(false);
        mImageView = findViewById(R.id.image_view);
        mVideoView = findViewById(R.id.video_view);
        mVideoViewLay = findViewById(R.id.movie_view_root);
        mAudioView = findViewById(R.id.audio_view);
        mPdfView = findViewById(R.id.pdf_view);
        mWebView = findViewById(R.id.html_view);
        // JavaScript is enabled for HTML attachments, while file URLs may not read other files or
        // other origins, and passwords and form data are not stored.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(true);

        // Created here so hideProgress can call mDialog before any showProgress has run;
        // showProgress replaces it.
        mDialog = new ProgressDialog(this);

        ((LinearLayout) findViewById(R.id.ln_body)).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The intent is handled only after the first layout, because openBitmap needs the
                // body's measured width and height; the listener removes itself so this runs once.
                final View layout = AttachmentViewerActivity.this.findViewById(R.id.ln_body);
                mWidth = layout.getWidth();
                mHeight = layout.getHeight();
                Intent intent = getIntent();
                if (intent != null) {
                    handleIntent(intent);
                }
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled; the decrypt tasks' onCancelled hides the progress
        // dialog.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        // Marks the pending native callback so its posted result is ignored once this activity is
        // gone.
        if (mMediaFileManagerResultCallback != null) {
            mMediaFileManagerResultCallback.cancel();
        }

        // View, player and PDF teardown can throw; a failure still drops the player reference, and
        // the decrypted copy is still deleted below.
        try {
            if (mWebView != null) {
                ((ViewGroup) findViewById(R.id.ln_body)).removeView(mWebView);
                mWebView.removeAllViews();
                mWebView.destroy();
            }
            if (mPlayer != null) {
                cleanupMediaPlayer();
            }
            PdfUtils.pdfClose(mPdfView);

        } catch (Throwable t) {
            Log.e(TAG, t.toString(), t);
            mPlayer = null;
        }
        deleteDecryptedFile();
        View baseView = findViewById(R.id.base_parent);
        if (baseView == null){
            Log.e(TAG, "null BaseView", new Object[0]);
        }
        SplashActivity.unbindReferences(this, baseView);
    }


    @Override
    public void onNewIntent(Intent intent) {
        // A new intent reuses this screen and goes straight to handleIntent, since layout has
        // already supplied the view size.
        if (isFinishing()) {
            return;
        }
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Picks the source in a fixed order: a direct path wins, then a media id, then an upload id,
     * then an attachment id. A media id whose file is gone falls through to the first attachment
     * that uses it. Each path ends in a shown view, a started decrypt or download task, or an
     * error dialog that closes the screen.
     */
    private void handleIntent(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitleText(title);
        }
        // Set to true below when the encrypted file is already on disk and can be decrypted
        // without a download.
        boolean decrypted = false;
        long attachmentId = intent.getLongExtra(EXTRA_ATTACHMENT_ID, 0);
        long mediaId = intent.getLongExtra(EXTRA_MEDIA_ID, 0);
        mMediaUploadId = intent.getIntExtra(EXTRA_MEDIA_UPLOAD_ID, 0);
        mFile2View = intent.getStringExtra(EXTRA_ANDROID_MEDIA_PATH);
        // With no path and every id at 0 there is nothing to show.
        if (TextUtils.isEmpty(mFile2View) &&
                mediaId == 0 && attachmentId == 0 && mMediaUploadId == 0) {
            showError(getString(R.string.invalid_file_supplied));
            return;
        }
        if (!TextUtils.isEmpty(mFile2View)) {
            // A direct path is opened as plain; the intent's type is only a fallback, since
            // openAttachment prefers the MIME type of the extension.
            openAttachment(mFile2View, intent.getType(), false);
        } else {
            if (mediaId > 0) {
                mediaFile = MediaFilesDAO.getMediaFileWithId(mediaId);
                if (mediaFile == null) {
                    showError(getString(R.string.invalid_media_file));
                    return;
                }
                File file = new File(mediaFile.filePath);
                if (file.exists()) {
                    // No key means the stored file is plain and opens in place; otherwise a
                    // decrypted copy is made in the background.
                    if (TextUtils.isEmpty(mediaFile.encryptionKey)) {
                        openAttachment(mediaFile.filePath, mediaFile.mimeType, false);
                    } else {
                        mTask = new DecryptMediaTask().execute(mediaFile);
                    }
                    return;
                } else {
                    // The media record points at a missing file, so the attachment that references
                    // it is tried instead, which can download it again.
                    List<ChatMessageAttachment> list = ChatMessageAttachmentDAO.getAttachmentsForMediaFileId(mediaId);
                    if (list != null && list.size() > 0) {
                        attachmentId = list.get(0).id;
                    }
                }
            } else if(mMediaUploadId > 0) {
                updateToolbar();
                MediaFileUpload uploading = MediaFileUploadDao.selectOneWithId(mMediaUploadId);
                // Uploads go through openMediaUpload, which views, decrypts or downloads depending
                // on the upload's state.
                if(uploading.getMediaFile() != null)openMediaUpload(uploading.getMediaFile());
                else showError(getString(R.string.invalid_media_file));
                String shareType = intent.getStringExtra(EXTRA_SHARE_TYPE);
                // Re-upload is offered only for a failed upload; the broadcast carries the upload
                // id under EXTRA_MEDIA_ID with this intent's share type, and the screen closes.
                findViewById(R.id.reupload_action).setVisibility(uploading.isFailed() ? View.VISIBLE : View.GONE);
                findViewById(R.id.reupload_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("qliq.action.media.reupload");
                        intent.putExtra(EXTRA_MEDIA_ID, mMediaUploadId);
                        intent.putExtra(EXTRA_SHARE_TYPE, shareType);
                        QliqApplication.sendLocalBroadcast(intent);
                        finish();
                    }
                });
                return;
            }

            if (attachmentId > 0) {
                attachment = ChatMessageAttachmentDAO.getAttachmentsWithId(attachmentId);
                if (attachment == null) {
                    showError(getString(R.string.invalid_attachment));
                    return;
                }
                mChatMsg = attachment.getChatMessage();
                File decFile = null;
                try {
                    // A sender's own attachment opens from its original path; a received one only
                    // when it is marked downloaded and has a decrypted path.
                    if (attachment.getChatMessage().isSentByUser() && attachment.originalPath != null) {
                        decFile = new File(attachment.originalPath);
                    } else if (attachment.status == ChatMessageAttachment.DOWNLOADED &&
                            attachment.decryptedPath != null) {
                        //Status is DOWNLOADED and have path to decrypted file
                        decFile = new File(attachment.decryptedPath);
                    }
                }catch (Exception e){
                    Log.e(TAG, e.toString(), e);
                }
                // Only a file that exists and is non-empty is opened; openAttachment returns true
                // on every branch, so these file checks decide the outcome.
                boolean opened = decFile != null && decFile.exists() && decFile.length() > 0
                        && openAttachment(decFile.getAbsolutePath(), attachment.mime, false);
                if (!opened) {
                    // Fallback: decrypt when the encrypted copy is present (for a received
                    // attachment, when its length matches the expected size, e.g. 48213 bytes on
                    // disk against size 48213), otherwise download it.
                    if (attachment.getChatMessage().isSentByUser()) {
                        if (!TextUtils.isEmpty(attachment.encryptedPath)) {
                            decrypted = new File(attachment.encryptedPath).exists();
                        }
                    } else if (attachment.status == ChatMessageAttachment.DOWNLOADED) {
                        // A missing file or null path leaves size at 0, which matches only an
                        // attachment whose recorded size is 0.
                        long size = 0;
                        try {
                            File encrypted = new File(attachment.encryptedPath);
                            size = encrypted.length();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString(), e);
                        }

                        if (size == attachment.size) {
                            decrypted = true;
                        }
                    }
                    if (decrypted) {
                        decryptAttachment(attachment);
                    } else {
                        downloadAttachment(attachment);
                    }
                }

            } else {
                showError(getString(R.string.invalid_file));
            }
        }
        // Reached by the direct-path, attachment and invalid-file branches; the media-file and
        // upload branches return earlier.
        updateToolbar();
    }

    /**
     * Opens an upload's file in the first state that applies: viewable now (together with its
     * event list), decryptable (in the background), or downloadable (through the native manager,
     * whose callback comes back here).
     */
    private void openMediaUpload(com.bravilin.qx.web.MediaFile mediaFile){
        if(mediaFile.isCanView()) {
            openAttachment(mediaFile.filePathForView(),mediaFile.getMime(),false);
            createMediaUploadEvents();
        }
        else if(mediaFile.isCanDecrypt()){
            mTask = new DecryptMediaUploadTask().execute(mediaFile);
        }
        else if(mediaFile.isCanDownload()){
            hideAllViews();
            showProgress(getResources().getString(R.string.downloading), true);
            // Kept in a field so onDestroy can cancel it and the callback can tell whether it is
            // still the current one.
            mMediaFileManagerResultCallback = new MediaFileManagerResultCallback();
            MediaFileManager.download(mediaFile, mMediaFileManagerResultCallback);
        }
        else showError(getString(R.string.invalid_media_file));
    }

    /**
     * Shows the upload's event list below the viewer, replacing any fragment already in the
     * container.
     */
    private void createMediaUploadEvents(){
        findViewById(R.id.fragment_content).setVisibility(View.VISIBLE);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, MediaUploadEventsFragment.newInstance(mMediaUploadId), MediaUploadEventsFragment.TAG);
        transaction.commit();
    }

    /**
     * Deletes the decrypted copy after the base class has handled back.
     */
    @Override
    public void onBackPressed(View v) {
        super.onBackPressed(v);
        deleteDecryptedFile();
    }

    private void decryptAttachment(ChatMessageAttachment attachment) {
        mTask = new DecryptAttachmentTask().execute(attachment);
    }

    /**
     * Downloads only while the service is running; otherwise nothing happens and no dialog
     * appears. The attachment is marked TO_BE_DOWNLOADED, a 0–100 bar is fed by
     * onAttachmentTransferProgress, and completion arrives in onAttachmentTransferFinished.
     */
    private void downloadAttachment(ChatMessageAttachment attachment) {
        if (QliqService.isRunning()){
            attachment.status = ChatMessageAttachment.TO_BE_DOWNLOADED;
            showProgress(getResources().getString(R.string.downloading), false);
            mTask = QliqService.getInstance().getConnect().downloadAttachment(attachment, this);
            hideAllViews();
        }
    }

    /**
     * Shows filePath in the view that matches its MIME type and hides the others; a type that is
     * not image, video, audio, web, text or PDF is offered to an external app. decrypted marks the
     * path as a temporary copy this activity must delete. Every branch returns true.
     */
    @SuppressLint("NewApi")
    private boolean openAttachment(String filePath, String mimeType, boolean decrypted) {
        if (decrypted) {
            mDecryptedPath = filePath;
        }
        mFilePath = filePath;
        // The extension's MIME type wins over the given one except for mp4, where the given type
        // is kept: "scan.pdf" given as "application/octet-stream" becomes "application/pdf", while
        // "clip.mp4" given as "audio/mp4" stays audio. An empty given type takes the extension's
        // type.
        final String extension = MediaUtils.getExtenstion(filePath);
        final String mimeByExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        //also try by extension
        if (mimeByExt != null && !"mp4".equals(extension)) {
            mimeType = mimeByExt;
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = mimeByExt;
        }
        if (MediaUtils.isImage(mimeType)) {
            mVideoView.setVisibility(View.GONE);
            mVideoViewLay.setVisibility(View.GONE);
            mAudioView.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
            mPdfView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);

            // Picasso decodes without reading or filling its memory cache, the transformation caps
            // the bitmap side at MAX_TEXTURE_SIZE, and the result lands in mLoadTarget, which
            // falls back to openBitmap on failure.
            Picasso.with(this).load(new File(filePath))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(mBitmapTransformation)
                    .into(mLoadTarget);

            updateToolbar();

            return true;
        } else if (MediaUtils.isVideo(mimeType)) {
            hideProgress();
            mAudioView.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mPdfView.setVisibility(View.GONE);

            mVideoView.setVisibility(View.VISIBLE);
            mVideoViewLay.setVisibility(View.VISIBLE);

            // The file is made world-readable (when the app's version code is at least 9) so an
            // external player can open it if in-app playback fails.
            File f = new File(filePath);
            if (AppInfo.getAppVersionCode(getApplicationContext()) >= 9) {
                f.setReadable(true, false);
            }
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setType(mimeType);

            // On a playback error the file is handed to an external app through a content URI with
            // granted access; its return is handled under DELETE_FILE_CODE.
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    try {
                        Uri viewUri = FileProviderUtils.getUriForFile(AttachmentViewerActivity.this, f);
                        intent.setDataAndType(viewUri, intent.getType());
                        FileProviderUtils.grantWritePermission(AttachmentViewerActivity.this, intent, viewUri);
                        startActivityForResult(intent, DELETE_FILE_CODE);
                    } catch (ActivityNotFoundException | IllegalArgumentException anf) {
                        Toast.makeText(AttachmentViewerActivity.this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
            mVideoView.setVideoURI(Uri.fromFile(f));
            MediaController mc = new MediaController(this);
            // Keeps the controller visible for 120000 ms, two minutes, before it hides itself.
            mc.show(120000);
            mVideoView.setMediaController(mc);
            mVideoView.requestFocus();
            mVideoView.start();

            return true;

        } else if (MediaUtils.isAudio(mimeType)) {
            hideProgress();
            mWebView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.GONE);
            mVideoViewLay.setVisibility(View.GONE);
            mPdfView.setVisibility(View.GONE);

            mAudioView.setVisibility(View.VISIBLE);
            final ImageView playSound = findViewById(R.id.sound_play);
            final ImageView pauseSound = findViewById(R.id.sound_pause);
            final ImageView stopSound = findViewById(R.id.sound_stop);
            SeekBar soundProgress = findViewById(R.id.sound_attachment_progress);

            TextView conversationSubject = findViewById(R.id.audio_conversation_subject_text);
            TextView sentTimeText = findViewById(R.id.audio_sent_time_text);
            setTitleText(getString(R.string.audio_file));
            // Chat details appear only for attachments, the one source that sets mChatMsg; a
            // missing sender leaves the name empty.
            if (mChatMsg != null) {
                sentTimeText.setText(getString(R.string.received_time_string,
                        mChatMsg.receivedAt.toFormattedDate()));
                conversationSubject.setText(mChatMsg.subject);
                QliqUser user = QliqUserDAO.getUserWithId(mChatMsg.fromUserId);
                BaseActivityUtils.setSubtitleText(this, getString(R.string.title_chat,
                        user ==null?"":user.getDisplayName()));
            }
            mAudioView.setVisibility(View.VISIBLE);

            // Seeking maps the 0–1000 bar onto the duration: for a 200000 ms track, progress 250
            // seeks to 200000*250/1000 = 50000 ms. Drag seeks are throttled to one per 250 ms,
            // mPosOverride holds the drag target (-1 when none) so the progress updater reports it
            // in place of the player position, and the final target is applied when the touch
            // ends.
            soundProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    try {
                        if (mPosOverride != -1) {
                            mPlayer.seekTo(mPosOverride);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    mPosOverride = -1;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Resetting the time lets the first move of a new drag seek at once.
                    mLastSeekEventTime = 0;
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mPlayer != null) {
                        long now = SystemClock.elapsedRealtime();
                        if ((now - mLastSeekEventTime) > 250) {
                            mLastSeekEventTime = now;
                            mPosOverride = mPlayer.getDuration() * progress / 1000;
                            try {
                                mPlayer.seekTo(mPosOverride);
                                // While paused, the resume position follows the seek, so play
                                // resumes where the bar was dragged.
                                if (isPaused) {
                                    pausePosition = mPlayer.getCurrentPosition();
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            });

            playSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An existing player here is a paused one: it resumes at pausePosition and a
                    // new progress updater starts, because the previous one ended when playback
                    // paused.
                    if (mPlayer != null) {
                        Log.v(TAG, "Sound resumed by user", new Object[0]);
                        mPlayer.seekTo(pausePosition);
                        mPlayer.start();

                        isPaused = false;

                        new SoundProgressUpdater(AttachmentViewerActivity.this, soundProgress).execute(null, null, null);
                        updateSoundButtons();
                    } else {
                        Log.v(TAG, "Start playing sound", new Object[0]);
                        // A fresh player is built after any old one is released; prepareAsync
                        // prepares in the background, and onPrepared starts playback and the
                        // progress updater.
                        stopAudio();
                        mPlayer = new MediaPlayer();
                        isPaused = false;
                        updateSoundButtons();

                        try {
                            mPlayer.setDataSource(AttachmentViewerActivity.this, Uri.fromFile(new File(filePath)));
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Completion releases the player, so the next play builds a
                                    // new one.
                                    if (mp != null) {
                                        cleanupMediaPlayer();
                                        Log.v(TAG, "Sound playing has been completed", new Object[0]);
                                        updateSoundButtons();
                                    }
                                }
                            });

                            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                public void onPrepared(MediaPlayer mp) {
                                    mPlayer.start();
                                    updateSoundButtons();
                                    new SoundProgressUpdater(AttachmentViewerActivity.this, soundProgress).execute(null, null, null);
                                }
                            });

                            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    onPlaybackError();
                                    return true;
                                }
                            });
                            mPlayer.prepareAsync();
                        } catch (Exception e) {
                            // If setDataSource or prepareAsync fails, the half-built player is
                            // released and the error dialog closes the screen.
                            Log.w(TAG, "Error playing sound attachment", new Object[0]);
                            e.printStackTrace();
                            mPlayer.release();
                            mPlayer = null;
                            isPaused = false;
                            updateSoundButtons();
                            showError(getString(R.string.cannot_play_attachment));
                        }
                    }
                }
            });

            pauseSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pause acts only while playing and remembers the position for resume.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        Log.v(TAG, "Sound paused by user", new Object[0]);
                        mPlayer.pause();
                        pausePosition = mPlayer.getCurrentPosition();
                        isPaused = true;
                        updateSoundButtons();
                    }
                }
            });

            stopSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop releases the player entirely, so the next play starts from the
                    // beginning, and the bar is reset.
                    stopAudio();
                    soundProgress.setProgress(0);
                }
            });

            return true;
        } else if (MediaUtils.isWebFile(mimeType) || MediaUtils.isTextFile(mimeType)) {
            // Web and text files load in the WebView straight from the file path; progress is
            // hidden when the page finishes or fails.
            mWebView.setVisibility(View.VISIBLE);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            mWebView.loadUrl("file://" + filePath);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    hideProgress();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    hideProgress();
                }
            });
            updateToolbar();
            // Long clicks are consumed so no text selection or context menu appears.
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //return true if disable long click in webview
                    return true;
                }
            });

            return true;
        } else if (MediaUtils.isPdf(mimeType)) {
            // PDFs open in the PDF view with the toolbar icons re-tinted; pdfOpen receives the
            // progress dialog.
            mPdfView.setVisibility(View.VISIBLE);
            mPdfView.setUserIdentifier("null");
            mWebView.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.GONE);
            mVideoViewLay.setVisibility(View.GONE);
            mAudioView.setVisibility(View.GONE);
            setColorFilterForToolbar();
            PdfUtils.pdfOpen(filePath, mPdfView, mDialog);

        } else {
            // Unknown types: the user must confirm before the file is opened by an external
            // viewer.
            hideProgress();
            confirmExternalViewer(filePath, mimeType);

            return true;
        }

        return true;

    }

    /**
     * Tints the back arrow, trash, share and re-upload controls with text_main_blue, replacing the
     * white arrow set in setToolbar.
     */
    private void setColorFilterForToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.back_black);
        backArrow.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backArrow);
        ImageButton trash = toolbar.findViewById(R.id.delete_action);
        trash.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
        ImageButton share = toolbar.findViewById(R.id.share_action);
        share.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
        TextView reupload = toolbar.findViewById(R.id.reupload_action);
        reupload.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
        reupload.setTextColor(ContextCompat.getColor(this, R.color.text_main_blue));
    }


    private void confirmExternalViewer(final String filePath, final String mimeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(this.getString(R.string.confirm_external_viewer));
        final AttachmentViewerActivity context = this;
        builder.setPositiveButton(this.getString(R.string.alert_dialog_ok),  (di, i) -> {
        Uri fileUri = null;
        try {
            if (filePath.startsWith("content://")) {
                //no need to prepare URI
                fileUri = Uri.parse(filePath);
            } else {
                File file = new File(filePath);
                fileUri = FileProviderUtils.getUriForFile(context, file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mimeType);
            FileProviderUtils.grantWritePermission(context, intent, fileUri);
            context.startActivityForResult(intent, DELETE_FILE_CODE);
        } catch (Throwable anf) {
            Toast.makeText(context, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }});
        builder.setNegativeButton(this.getString(R.string.alert_dialog_cancel), (di, i) -> {});
        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Playback errors show the error dialog, whose OK closes the screen, and release the player.
     */
    private void onPlaybackError() {
        Log.e(TAG, "Error occurred while playing audio.", new Object[0]);

        showError(getString(R.string.cannot_play_attachment));
        stopAudio();
    }

    /**
     * Synchronized on the activity; releases the player and resets the buttons.
     */
    public synchronized void stopAudio() {
        cleanupMediaPlayer();
        updateSoundButtons();
    }

    /**
     * Three button states: playing (play disabled, pause and stop enabled), paused (play and stop
     * enabled), and no player (only play enabled). The highlighted drawable marks the current
     * state.
     */
    private void updateSoundButtons() {
        final ImageView playSound = findViewById(R.id.sound_play);
        final ImageView pauseSound = findViewById(R.id.sound_pause);
        final ImageView stopSound = findViewById(R.id.sound_stop);

        if (mPlayer != null) {
            if (isPaused) {

                pauseSound.setImageResource(R.drawable.pause_highlighted);
                pauseSound.setEnabled(false);

                playSound.setImageResource(R.drawable.play_normal);
                playSound.setEnabled(true);

                stopSound.setImageResource(R.drawable.stop_normal);
                stopSound.setEnabled(true);
            } else {

                pauseSound.setImageResource(R.drawable.pause_normal);
                pauseSound.setEnabled(true);

                playSound.setImageResource(R.drawable.play_highlighted);
                playSound.setEnabled(false);

                stopSound.setImageResource(R.drawable.stop_normal);
                stopSound.setEnabled(true);
            }
        } else {

            pauseSound.setImageResource(R.drawable.pause_normal);
            pauseSound.setEnabled(false);

            playSound.setImageResource(R.drawable.play_normal);
            playSound.setEnabled(true);

            stopSound.setImageResource(R.drawable.stop_highlighted);
            stopSound.setEnabled(false);
        }
    }

    /**
     * Stop, reset and release run in that order; finally clears the reference even if one of them
     * throws, so a later play builds a new player.
     */
    private void cleanupMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                isPaused = false;
            } finally {
                mPlayer = null;
            }
        }
    }

    /**
     * DELETE_FILE_CODE comes back from an external viewer; UPLOAD_FILE comes back from an upload
     * screen, after which back goes to the media tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DELETE_FILE_CODE) {
            deleteDecryptedFile();
            finish();
        }
        if(requestCode == UPLOAD_FILE){
            getIntent().putExtra(EXTRA_BACK_TO_MEDIA,true);
            onBackPressed();
        }
    }

    /**
     * Time of the last drag seek, for the 250 ms throttle.
     */
    private long mLastSeekEventTime;
    /**
     * Drag target in ms, or -1 when no drag is pending; the progress updater reports it in place
     * of the player position.
     */
    int mPosOverride = -1;
    /**
     * Position saved on pause; play resumes from it and the progress updater leaves the bar there.
     */
    int pausePosition;
    /**
     * Current audio player, or null when none; the play button builds a new one when it is null.
     */
    MediaPlayer mPlayer;
    private ChatMessage mChatMsg;
    /**
     * Upload id from the intent; above 0 means an upload is shown, which hides share and changes
     * what delete does.
     */
    int mMediaUploadId;


    /**
     * Fallback decoder used when Picasso fails on a decrypted copy. A bounds-only pass reads the
     * image size, the sample size is chosen against the body size measured in layout, and
     * decodeBitmapSafe decodes with retries. On failure extraErrorInfo gets a not-image message,
     * or an out-of-memory one. Returns whether a bitmap was decoded.
     */
    private boolean openBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        String error = getString(R.string.is_not_image_file);
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = MediaUtils.calculateInSampleSize(options, mWidth, mHeight);
        try {
            options.inJustDecodeBounds = false;
            bitmap = decodeBitmapSafe(filePath, options.inSampleSize);
            if (bitmap != null) {
                try {
                    ExifUtils.getExifOrientation(filePath);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                mBitmap = bitmap;
                mImageView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory decoding image", e);
            error = getString(R.string.not_enough_memory_to_load_image);
        }
        if (bitmap == null) {
            extraErrorInfo = getString(R.string.not_image) + "\n" + error;
        }
        hideProgress();
        return bitmap != null;
    }

    /**
     * After running out of memory it waits 500 ms after a gc and retries with the next larger
     * sample size, rethrowing once the failing size is above 5: starting at 4, failures try 5 and
     * then 6, and a failure at 6 is rethrown. A decode that returns null is passed back as is.
     */
    private static Bitmap decodeBitmapSafe(String filePath, int inSampleSize) {
        Bitmap result = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError oe) {
            System.gc();
            try {
                Thread.sleep(500);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            if (inSampleSize > 5) {
                throw oe;
            } else {
                Log.e(TAG, "Out of memory decoding image; try using: " + (inSampleSize + 1), new Object[0]);
                result = decodeBitmapSafe(filePath, inSampleSize + 1);
            }
        }

        return result;
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to targets; a target held
     * nowhere else could be collected before the load ends.
     */
    private Target mLoadTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // A result that arrives after the screen began finishing is not shown, but the
            // progress dialog is still hidden.
            if (mImageView != null && !isFinishing()) {
                mBitmap = bitmap;
                mImageView.setImageBitmap(bitmap);
            }
            hideProgress();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.e(TAG, "onBitmapFailed", new Object[0]);
            // Only a decrypted copy gets the direct decode fallback; any other path just hides the
            // progress.
            if (mDecryptedPath != null) {
                openBitmap(mDecryptedPath);
            } else {
                hideProgress();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.e(TAG, "onPrepareLoad", new Object[0]);
        }
    };

    /**
     * Shrinks a bitmap whose longer side exceeds MAX_TEXTURE_SIZE down to that size, keeping the
     * aspect ratio: with a limit of 2048, a 4096x3072 image gets rate 0.5 and becomes 2048x1536.
     * The source is recycled only when a new bitmap was made.
     */
    Transformation mBitmapTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int desiredWidth = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (desiredWidth > MAX_TEXTURE_SIZE) {
                float rate = MAX_TEXTURE_SIZE / (float) desiredWidth;
                Bitmap scaled =
                        Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * rate),
                                (int) (bitmap.getHeight() * rate), false);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                return scaled;
            }

            return bitmap;
        }

        @Override
        public String key() {
            // The fixed key identifies this transformation to Picasso; it suits every input
            // because the limit is fixed at class load.
            return "transformation desiredWidth";
        }
    };

    /**
     * Decrypts an attachment's encrypted file in the background, stores the decrypted path, then
     * opens it as a temporary copy. A failure with no specific error and fewer than two attempts
     * clears the encrypted path and downloads again, so decryption is tried at most twice before
     * the error dialog.
     */
    private class DecryptAttachmentTask extends AsyncTask<ChatMessageAttachment, Integer, Boolean> {
        ChatMessageAttachment mAttachment;

        @Override
        protected void onPreExecute() {
            // Counts attempts across tasks; the field is never reset, so the run after a
            // re-download is the last.
            decryptRetryCount++;
            hideAllViews();
            showProgress(getResources().getString(R.string.decrypting), true);
        }

        @Override
        protected Boolean doInBackground(ChatMessageAttachment... params) {
            ChatMessageAttachment attachment = params[0];
            mAttachment = attachment;
            try {
                File f = MediaUtils.decryptFile(AttachmentViewerActivity.this,
                        attachment.encryptedPath,
                        attachment.key, attachment.fileName);
                attachment.decryptedPath = f.getAbsolutePath();
                // The decrypted path is stored so onPostExecute can open it; it is cleared again
                // there.
                ChatMessageAttachmentDAO.updateAttachment(attachment);
                return true;
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                // A missing file sets extraErrorInfo, which both fills the error message and
                // prevents the re-download retry.
                extraErrorInfo = AttachmentViewerActivity.this.getResources().getString(R.string.file_not_found);
            } catch (Exception e) {
                Log.e(TAG, "Cannot decrypt attachment. " + e.toString(), e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG, "DecryptTask.onPostExecute: " + result, new Object[0]);
            boolean shown = true;
            if (result) {
                shown = openAttachment(mAttachment.decryptedPath, mAttachment.mime, true);
            }
            // The database entry stops pointing at the decrypted copy, because this activity now
            // owns it through mDecryptedPath and deletes it when leaving.
            if (!TextUtils.isEmpty(mAttachment.decryptedPath)) {
                try {
                    File decPath = new File(mAttachment.decryptedPath);
                    if (decPath.exists()) {
                        mAttachment.decryptedPath = null;
                        ChatMessageAttachmentDAO.updateAttachment(mAttachment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mTask == this) {
                mTask = null;
            }
            if (!result) {
                // No external files dir means storage is unavailable; that message replaces any
                // other and no retry happens.
                if (AttachmentViewerActivity.this.getExternalFilesDir(null) == null) {
                    extraErrorInfo = AttachmentViewerActivity.this.getResources().getString(R.string.unmount_device);
                } else if (decryptRetryCount < 2 && TextUtils.isEmpty(extraErrorInfo)) {
                    //may be wrong decryption
                    mAttachment.encryptedPath = null;
                    downloadAttachment(mAttachment);
                    return;
                }
                showError(getString(R.string.cannot_decrypt_attachment, extraErrorInfo));
            } else if (!shown) {
                hideProgress();

                if (!TextUtils.isEmpty(extraErrorInfo)) {
                    showError(extraErrorInfo);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }
    }

    /**
     * Deletes the temporary decrypted copy, if any, and forgets its path, so later calls from
     * back, result or destroy do nothing more.
     */
    private void deleteDecryptedFile() {
        try{
            if (mDecryptedPath != null) {
                File f = new File(mDecryptedPath);
                if (f.exists()) {
                    Log.d(TAG, "Decrypted file was deleted", new Object[0]);
                    f.delete();
                }
            }
            mDecryptedPath = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decrypts a stored media file into a temporary copy and opens it; a null result offers to
     * close or to delete the media file, with an unmounted-storage note when the external files
     * dir is unavailable.
     */
    private class DecryptMediaTask extends AsyncTask<MediaFile, Integer, File> {

        MediaFile mediaFile;

        @Override
        protected void onPreExecute() {
            hideAllViews();
            showProgress(getResources().getString(R.string.decrypting), true);
        }

        @Override
        protected File doInBackground(MediaFile... params) {
            mediaFile = params[0];
            try {
                File f = MediaUtils.decryptFile(AttachmentViewerActivity.this,
                        mediaFile.filePath,
                        mediaFile.encryptionKey, null);

                return f;
            } catch (Throwable e) {
                Log.e(TAG, "DecryptMediaTask error: " + e.toString(), new Object[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File decrypted) {
            if (decrypted != null) {
                openAttachment(decrypted.getAbsolutePath(), mediaFile.mimeType, true);
            }
            updateToolbar();
            if (mTask == this) {
                mTask = null;
            }

            if (decrypted == null) {
                String error = AttachmentViewerActivity.this.getExternalFilesDir(null) == null ?
                        AttachmentViewerActivity.this.getResources().getString(R.string.unmount_device) : "";
                showDecryptError(mediaFile, getString(R.string.cannot_decrypt_media, error));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }
    }

    /**
     * Decrypts an upload's file through the native manager; on success the viewable path opens
     * along with the event list, otherwise the error dialog closes the screen. The file is opened
     * with decrypted=false, so this activity does not delete it.
     */
    private class DecryptMediaUploadTask extends AsyncTask<com.bravilin.qx.web.MediaFile, Integer, Boolean> {

        com.bravilin.qx.web.MediaFile mediaFile;

        @Override
        protected void onPreExecute() {
            hideAllViews();
            showProgress(getResources().getString(R.string.decrypting), true);
        }

        @Override
        protected Boolean doInBackground(com.bravilin.qx.web.MediaFile... params) {
            mediaFile = params[0];
            try {
                return MediaFileManager.decrypt(mediaFile);
            } catch (Exception e) {
                Log.e(TAG, "DecryptMediaUploadTask error: " + e.toString(), new Object[0]);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean decrypted) {
            if (decrypted) {
                openAttachment(mediaFile.filePathForView(), mediaFile.getMime(), false);
                createMediaUploadEvents();
            }
            else showError(getString(R.string.invalid_media_file));
            updateToolbar();
            if (mTask == this) {
                mTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }
    }

    /**
     * Decrypt attempts made by DecryptAttachmentTask; a re-download is allowed only while it is
     * below 2.
     */
    private int decryptRetryCount = 0;
    /**
     * Extra detail for error dialogs, set by decoding and decryption failures; a non-empty value
     * blocks the decrypt retry.
     */
    private String extraErrorInfo = "";

    /**
     * Replaces any shown dialog with a new one; infinite=false gives a horizontal bar from 0 to
     * 100 for download progress. Cancelling with back calls onCancel, which does nothing, so the
     * running task continues.
     */
    public void showProgress(String message, boolean infinite) {
        hideProgress();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(infinite);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(this);
        if (!infinite) {
            mDialog.setMax(100);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        mDialog.show();
    }

    public void hideProgress() {
        try {
            // Dismissing can throw when the window is already gone; that is only logged.
            if (mDialog.isShowing()) mDialog.dismiss();
        }catch (Exception e) {
            Log.d(TAG, "cannot dismiss dialog", new Object[0]);
        }
    }

    /**
     * Error dialog whose OK closes the screen; skipped while the activity is finishing.
     */
    public void showError(String error) {
        hideProgress();
        if (isFinishing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(error).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        showDialog(builder);

    }

    /**
     * Like showError, plus a button that deletes the media file's record and finishes with
     * RESULT_OK, returning the deleted media id in this activity's intent.
     */
    public void showDecryptError(final MediaFile mediaFile, String error) {
        hideProgress();
        if (isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setMessage(error).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(getString(R.string.delete_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                List<MediaFile> filesToDelete = new ArrayList<MediaFile>();
                filesToDelete.add(mediaFile);
                MediaFilesDAO.deleteMediaFiles(filesToDelete);
                Intent intent = AttachmentViewerActivity.this.getIntent();
                intent.putExtra(EXTRA_MEDIA_ID, mediaFile.mediafileId);
                AttachmentViewerActivity.this.setResult(Activity.RESULT_OK, intent);
                AttachmentViewerActivity.this.finish();
            }
        });
        showDialog(builder);
    }


    private ProgressDialog mDialog;

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /* (non-Javadoc)
     * @see com.bravilin.services.sip.AttachmentTransferListener#onAttachmentTransferProgress(com.bravilin.models.qliqconnect.ChatMessageAttachment, int)
     */
    @Override
    public void onAttachmentTransferProgress(ChatMessageAttachment attachment, int progress) {
        // Called by the download with 0–100, which drives the horizontal bar that showProgress
        // built.
        Log.d(TAG, "onAttachmentTransferProgress:" + progress, new Object[0]);
        mDialog.setProgress(progress);
    }

    @Override
    public void onAttachmentTransferFinished(final ChatMessageAttachment attachment, boolean result) {
        // A successful download gets a media file record for the encrypted file with its key and
        // MIME type, linked to the attachment before decrypting; the upload, chat and delete
        // actions look that record up later.
        if (result) {
            MediaFile mediaFile = new MediaFile();
            mediaFile.filePath = attachment.encryptedPath;
            mediaFile.mimeType = attachment.mime;
            mediaFile.encryptionKey = attachment.key;
            MediaFilesDAO.saveMediaFile(mediaFile);

            attachment.mediaFile = mediaFile;
            ChatMessageAttachmentDAO.updateAttachment(attachment);
            decryptAttachment(attachment);
        } else {
            hideProgress();
            if (isFinishing()) {
                return;
            }
            // Unavailable storage and a server failure produce different messages.
            showError(getString(R.string.cannot_download_attachment, (AttachmentViewerActivity.this.getExternalFilesDir(null) == null ?
                    AttachmentViewerActivity.this.getResources().getString(R.string.unmount_device)
                    : AttachmentViewerActivity.this.getResources().getString(R.string.server_err_try_again))));
        }
    }

    /**
     * Hides the image, video, audio and web views while a decrypt or download is in progress.
     */
    private void hideAllViews() {
        mVideoView.setVisibility(View.GONE);
        mVideoViewLay.setVisibility(View.GONE);
        mAudioView.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
    }

    WebView mWebView;

    /**
     * Prints the loaded page through the system print service with the WebView's own print
     * adapter, only when the device supports printing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView) {
        // Get the print manager.
        if(PrintHelper.systemSupportsPrint()) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            // Get a print adapter instance.
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

            // Create a print job with name and adapter instance.
            String jobName = getString(R.string.app_name) + " Document";
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        }
    }

    /**
     * Prints the displayed bitmap fitted to the page; nothing happens before a bitmap has loaded.
     */
    private void doPhotoPrint() {
        if(PrintHelper.systemSupportsPrint() && mBitmap != null) {
            PrintHelper photoPrinter = new PrintHelper(this);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap(getString(R.string.app_name) + " Photo",
                    mBitmap);
        }
    }

    /**
     * Builds the toolbar: back with a white arrow, trash that deletes either the upload through
     * the native manager or the media file with its attachments, and share that opens the share
     * menu once storage permission is granted. Any failure is only printed, so the screen still
     * opens.
     */
    @Override
    protected void setToolbar() {
        try{
            Toolbar toolbar = findViewById(R.id.toolbar);
            setToolBar(toolbar);
            if(toolbar == null) return;
            Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.back_black);
            backArrow.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(backArrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ImageButton trash = toolbar.findViewById(R.id.delete_action);
            trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMediaUploadId > 0){
                        MediaFileUpload mediaUpload = MediaFileUploadDao.selectOneWithId(mMediaUploadId);
                        // The upload is removed only when it has a media file; the screen closes
                        // either way.
                        if(mediaUpload.getMediaFile() != null) MediaFileManager.remove(mediaUpload);
                        finish();
                    }
                    else removeMediaFileAndAttachment();
                }
            });
            final AttachmentViewerActivity context = this;
            ImageButton share = toolbar.findViewById(R.id.share_action);
            share.setOnClickListener((v)->{
                askStoragePermission(context,(result) -> {
                    context.onShareMenu();
                });
            });
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Share menu for .txt files. Items map by index: 0 new conversation, 1 EMR upload, 2 storage
     * upload, 3 print, so both string arrays must keep this order.
     */
    private void onTextFileShareMenu() {
        String[] items = getResources().getStringArray(canUsePrint() ? R.array.share_text_actions
                : R.array.share_text_actions_no_print);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AttachmentViewerActivity context = this;
        builder.setItems(items, (di,idx) -> {
            if (idx == 0) {
                context.createConversationWithAttachment();
            } else if(idx == 1) {
                context.onUploadToEMR();
            } else if (idx == 2) {
                context.onFileUploadTo(true, false);//QliqStor = true
            }
            else if (idx == 3) {
                context.onPrintAction();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        UIUtils.showDialog(this, builder);

    }

    /**
     * EMR upload needs the emr_integration feature; otherwise a message says it is not activated.
     */
    private void onUploadToEMR() {
        if (!UserFeatureInfo.load(this).emr_integration) {
            UIUtils.showMessage(this, null, getString(R.string.emr_not_activated));
        } else {
            onFileUploadTo(false, false);//QliqStor = false
        }
    }

    /**
     * Main share menu; .txt files get their own menu. Index meanings depend on the view: 0
     * conversation, 1 EMR, 2 storage upload, then for a PDF 3 fill and sign, 4 fax (needing
     * fax_integration) and 5 print, otherwise 3 save as PDF and 4 print. Reordering the string
     * arrays changes which action runs.
     */
    private void onShareMenu() {
        final String ext = MediaUtils.getExtenstion(mFilePath);
        if ("txt".equals(ext)) {
            onTextFileShareMenu();
            return;
        }
        String[] items = getToolbarItems(canUsePrint());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AttachmentViewerActivity context = this;
        builder.setItems(items, (di,idx) -> {
                    if (idx == 0) {
                        context.createConversationWithAttachment();
                    } else if(idx == 1) {
                        context.onUploadToEMR();
                    } else if (idx == 2) {
                        context.onFileUploadTo(true, false);//QliqStor = true
                    }
                    else if (idx == 3) {
                        if(context.mPdfView.getVisibility() == View.VISIBLE) {
                            context.onFillAndSign();
                        }
                        else {
                            context.onSaveAsPdf();
                        }
                    }
                    else if (idx == 4) {
                        if(context.mPdfView.getVisibility() == View.VISIBLE) {
                            if (!UserFeatureInfo.load(context).fax_integration) {
                                UIUtils.showMessage(context, null, context.getString(R.string.fax_integration));
                            } else {
                                context.onFileUploadTo(true, true);//Fax
                            }
                        }
                        else {
                            context.onPrintAction();
                        }
                    }

                    else if (idx == 5) {
                        context.onPrintAction();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        UIUtils.showDialog(this, builder);
    }

    /**
     * Prints whatever is visible, checked in the order image, web page, PDF.
     */
    private void onPrintAction() {
        if (mImageView.getVisibility() == View.VISIBLE) {
            doPhotoPrint();
        }
        else if (mWebView.getVisibility() == View.VISIBLE) {
            createWebPrintJob(mWebView);
        }
        else if (isPfdFile()) {
            doPhotoPdf();
        }
    }

    /**
     * Hands the current file to the scanner as an image source for saving as PDF.
     */
    private void onSaveAsPdf() {
        Intent i = new Intent(this, QSScanActivity.class);
        i.putExtra("sourceType", 2);
        i.putExtra("selectedImageUri", Uri.fromFile(new File(mFilePath)));
        startActivity(i);
    }

    /**
     * Fill and sign needs its feature flag; the PDF path, and whether the PDF view is showing, go
     * to the preview screen.
     */
    private void onFillAndSign() {
        if (!UserFeatureInfo.load(this).fill_and_sign) {
            UIUtils.showMessage(this,
                    getString(R.string.TitleNotActivated),
                    getString(R.string.TextFillSignAuthorization));
        } else {
            Intent i = new Intent(this, QSPdfPreviewActivity.class);
            i.putExtra("pdfFileName", mFilePath);
            i.putExtra("isExistingPDF", isPfdFile());
            startActivity(i);
        }
    }

    /**
     * The PDF view picks the PDF arrays; otherwise print support picks the full array, and without
     * print an mp4 gets the audio array and everything else the no-print one.
     */
    private String[] getToolbarItems(boolean canUsePrint) {
        final String ext = MediaUtils.getExtenstion(mFilePath);
        if (mPdfView.getVisibility() == View.VISIBLE) {
            return   getResources().getStringArray(canUsePrint ? R.array.share_pdf_actions
                    : R.array.share_pdf_actions_no_print);
        }
        return getResources().getStringArray(canUsePrint ? R.array.share_actions :
                ("mp4".equals(ext)
                        ? R.array.share_actions_audio
                        : R.array.share_actions_no_print));
    }

    /**
     * Starts the fax, storage or EMR upload screen for the media record behind the shown file,
     * taken from the media file, the attachment, or a lookup by the attachment's encrypted path. A
     * shown decrypted copy is handed to the attachment's decryptedPath and mDecryptedPath is
     * cleared, so leaving this screen does not delete the file the upload uses. Without a media
     * record only a log entry is written.
     */
    private void onFileUploadTo(boolean qliqStor, boolean fax) {
        Log.i(TAG, "onFileUploadTo: " + qliqStor + fax, new Object[0]);

        MediaFile mf = null;
        if (mediaFile != null) {
            mf = mediaFile;
        } else if (attachment != null) {
            mf = attachment.mediaFile;
        }

        if (mf == null && attachment != null) {
            //attached file
            mf = MediaFilesDAO.getMediaFileWithPath(attachment.encryptedPath);
            attachment.mediaFile = mf;
        }

        if (mf != null) {
            //check if we should keep decrypted
            if (TextUtils.equals(mFilePath, mDecryptedPath)) {
                // A media file opened directly has no attachment yet, so the first attachment that
                // uses it takes over the copy.
                if (attachment == null) {
                    List<ChatMessageAttachment> attachments =
                            ChatMessageAttachmentDAO.getAttachmentsForMediaFileId(mediaFile.mediafileId);
                    if (attachments != null && attachments.size() > 0) {
                        attachment = ChatMessageAttachmentDAO.getAttachmentsWithId(attachments.get(0).id);
                    }
                }
                if (attachment != null) {
                    attachment.decryptedPath = mDecryptedPath;
                    ChatMessageAttachmentDAO.updateAttachment(attachment);
                }
                mDecryptedPath = null;
            }
            Intent intent;
            if(fax){
               intent = QliqFaxActivity.createFaxIntent(this,mf.mediafileId,mFilePath);
            }
            else if(qliqStor){
                intent = UploadsMediaActivity.createQliqStorIntent(this,mf.mediafileId,mFilePath,null);
            }
            else intent = UploadToEmrActivity.createIntent(this,mf.mediafileId,mFilePath);
            startActivityForResult(intent, UPLOAD_FILE);
        }else{
            Log.e(TAG, "no media file found", new Object[0]);
        }
    }

    /**
     * Whether a PDF is shown is read from the PDF view's visibility.
     */
    private boolean isPfdFile(){
        return mPdfView.getVisibility() == View.VISIBLE;
    }

    /**
     * Prints the PDF by streaming its bytes unchanged to the print destination in 1 KB chunks;
     * layout reports a document named by the path with an unknown page count, and a cancellation
     * during layout is honoured.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void doPhotoPdf() {
        if(PrintHelper.systemSupportsPrint()) {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter pdfPrintAdapter = new PrintDocumentAdapter() {
                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        input = new FileInputStream(mFilePath);
                        output = new FileOutputStream(destination.getFileDescriptor());

                        byte[] buf = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = input.read(buf)) > 0) {
                            output.write(buf, 0, bytesRead);
                        }

                        // All pages are reported as written, since the file is already a finished
                        // PDF.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                    } catch (FileNotFoundException ee) {
                        callback.onWriteFailed(ee.toString());
                    } catch (Throwable e) {
                        callback.onWriteFailed(e.toString());
                    } finally {
                        closeSilently(input);
                        closeSilently(output);
                    }
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }

                    PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(mFilePath).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                    callback.onLayoutFinished(pdi, true);
                }
            };
            String jobName = getString(R.string.app_name) + " Document";
            printManager.print(jobName, pdfPrintAdapter, null);
        }
    }

    /**
     * Null is ignored and failures on close are swallowed.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Deletes the shown media: every attachment linked to it is removed along with its media
     * record and file on disk, or, when none is linked, only the media record. A refresh broadcast
     * follows, flagged attach_delete when the file came as a direct path, and the screen closes.
     */
    private void removeMediaFileAndAttachment() {
        MediaFile media = null;
        if (mediaFile != null) {
            media = mediaFile;
        } else if (attachment != null ) {
            media = attachment.mediaFile;
        }

        final Intent intent = new Intent("qliq.action.refresh.media");
        if (media != null) {
            List<ChatMessageAttachment> attachments =
                    ChatMessageAttachmentDAO.getAttachmentsForMediaFileId(media.mediafileId);
            if (attachments != null && attachments.size() > 0) {
                //android attachments
                for (ChatMessageAttachment attach : attachments) {
                    if (attach.mediaFile != null) {
                        if (!TextUtils.isEmpty(attach.mediaFile.filePath)) {
                            new File(attach.mediaFile.filePath).delete();
                        }
                        MediaFilesDAO.delete(attach.mediaFile);
                    }
                    ChatMessageAttachmentDAO.delete(attach);
                }
            } else {
                //attachment wasn't attached to message.
                MediaFilesDAO.delete(media);
            }
        }
        if(!TextUtils.isEmpty(mFile2View)){
            //we deleted outside attachment
            intent.putExtra("attach_delete", true);
        }
        QliqApplication.sendLocalBroadcast(intent);
        finish();
    }

    /**
     * Opens a new chat with the shown media file attached, finding the record the same way as the
     * upload actions; without a record nothing happens.
     */
    private void createConversationWithAttachment() {
        MediaFile file = null;
        if (mediaFile != null) {
            file = mediaFile;
        } else if (attachment != null ) {
            file = attachment.mediaFile;
        }
        if (file == null && attachment != null) {
            file = MediaFilesDAO.getMediaFileWithPath(attachment.encryptedPath);
            attachment.mediaFile = file;
        }
        if (file != null) {
            final ArrayList<String> ids = new ArrayList<String>();
            ids.add(String.valueOf(file.mediafileId));

            Intent intent = ChatActivity.createChatActivityIntent(this, null, ids);
            startActivity(intent);
        }
    }

    /**
     * Share is hidden for uploads, which rely on the re-upload and delete actions instead.
     */
    private void updateToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ImageButton share_action = toolbar.findViewById(R.id.share_action);
        if(mMediaUploadId > 0)share_action.setVisibility(View.GONE);
        else share_action.setVisibility(View.VISIBLE);
    }

    /**
     * Print is offered only on devices with print support and while an image, a web page or a PDF
     * is shown.
     */
    private boolean canUsePrint() {
        Fragment pdfRender = getSupportFragmentManager().findFragmentByTag(FRAGMENT_PDF_RENDERER);
        return PrintHelper.systemSupportsPrint()
                && ((mImageView.getVisibility() == View.VISIBLE)
                || (mWebView.getVisibility() == View.VISIBLE)
                || pdfRender!=null || isPfdFile());
    }

    private void createShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        String ext = MediaUtils.getExtenstion(mDecryptedPath);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        share.setType(mime != null ? mime : "audio/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(mDecryptedPath));
        try {
            startActivity(Intent.createChooser(share, getString(R.string.share_via)));
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When an upload's return has set the flag, back also brings up the main screen with its media
     * tab selected.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(getIntent().getBooleanExtra(EXTRA_BACK_TO_MEDIA, false)){
            MainActivity.sSelectMediaTab = true;
            startActivity(new Intent(this,MainActivity.class));
        }
    }

    /**
     * Pending native download callback; null when no download is outstanding or its result has
     * been handled.
     */
    private MediaFileManagerResultCallback mMediaFileManagerResultCallback;

    /**
     * Receives the native download result, possibly off the main thread, and handles it on the
     * main thread.
     */
    private class MediaFileManagerResultCallback extends MediaFileManager.ResultCallback {
        private boolean mIsCancelled = false;

        /**
         * Releases Java ownership of the native object so it stays alive while the native manager
         * holds it; ownership is taken back once the result has been handled.
         */
        public MediaFileManagerResultCallback() {
            swigReleaseOwnership();
        }

        @Override
        public void run( final int mediaFileId, final String error) {
            final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    // A cancelled callback, after the activity was destroyed, does nothing except
                    // take ownership back.
                    if (!mIsCancelled) {
                        if(mMediaFileManagerResultCallback == MediaFileManagerResultCallback.this)mMediaFileManagerResultCallback = null;
                        hideProgress();
                        if (!TextUtils.isEmpty(error)) {
                            showError(error);
                        } else {
                            com.bravilin.qx.web.MediaFile mediaFile = MediaFileDao.selectOneWithId(mediaFileId);
                            // Reloads the upload's media file and reopens it when it became
                            // viewable or decryptable; otherwise the progress is already hidden
                            // and nothing more is shown.
                            if(mediaFile.isCanView() || mediaFile.isCanDecrypt())
                                openMediaUpload(mediaFile);
                        }
                    }
                    MediaFileManagerResultCallback.this.swigTakeOwnership();
                }
            });
        }

        /**
         * Set by onDestroy; the posted result then does nothing.
         */
        public void cancel() {
            mIsCancelled = true;
        }
    }

}
