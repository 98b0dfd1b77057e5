/*
 * Records one audio clip from the microphone into a single file, lets the user play it back, and
 * hands it to the caller or to share and upload screens. Two flags, mRecording and mPlaying, mark
 * the active mode. uri becomes non-null only once a recording has been stopped, and that is what
 * enables playback, sharing and returning a clip. updateUI recomputes every button and toolbar
 * state from these fields after each change. A Handler loop redraws the elapsed time and progress
 * every 500 ms until onStop, and mFinish and mDiscard tell the stop path whether to return the
 * clip and close.
 */
package com.bravilin.ui.qliqconnect.media;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.runtimepermission.RuntimePermission;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.UploadToEmrActivity;
import com.bravilin.ui.qliqconnect.UploadsMediaActivity;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UIUtils;
import com.bravilin.widget.AutoBackgroundDrawable;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

public class AudioRecordActivity extends BaseActivity {
    private static final String LOG_TAG = "AudioRecordActivity";
    /**
     * This is the only message code used by mHandler. queueNextRefresh removes any pending one
     * before posting, so at most one refresh is queued.
     */
    private final static int REFRESH = 1;

    /**
     * The output file is chosen once in onCreate. Every new recording overwrites it, and playback,
     * sharing and uploads all read this same path.
     */
    private File mFileName = null;

    private ImageView mStopButton = null;
    private ImageView mRecordButton = null;
    private ImageView mPlayButton = null;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    /**
     * At most one of mRecording and mPlaying is true. The play click is refused while recording,
     * and updateUI disables the record button while playing.
     */
    boolean mRecording = false;
    boolean mPlaying = false;

    private TextView tvStatus;
    /**
     * Set when the user tries to leave, so that stopping the recorder also closes the screen (see
     * setActionAfterStopRecording). Cancelling the leave dialog clears it again.
     */
    boolean mFinish = false;
    /**
     * Set by the Discard choice, so the closing stop finishes without returning the recording.
     */
    boolean mDiscard = false;
    /**
     * Non-null only after a recording has been stopped. It is both the readiness test
     * (isFileReady) and the data returned to the caller.
     */
    private Uri uri;

    private TextView mCurrentTime;

    /**
     * Shared by all instances: makeTimeString clears this builder and formats into it through
     * sFormatter, reusing sTimeArgs for the arguments.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();

    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Length of the last recording in milliseconds. refreshNow shows it whenever nothing is
     * active, and it is reset to 0 when a recording starts.
     */
    private long mDuration;
    ProgressBar mProgressBar;

    /**
     * elapsedRealtime taken just before the recorder starts; the on-screen recording timer counts
     * from here.
     */
    private long tmStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileName = MediaUtils.getNewAudioFile();

        setContentView(R.layout.record_audio);
        setToolbar();
        mProgressBar = ((ProgressBar) findViewById(R.id.progressBarHorizontal));
        mProgressBar.setVisibility(View.INVISIBLE);
        tvStatus = findViewById(R.id.tv_status);
        mCurrentTime = findViewById(R.id.tv_time);
        // The flag is true in landscape, where icon2 is shown and icon hidden; every other
        // orientation shows icon instead.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        findViewById(R.id.icon).setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        findViewById(R.id.icon2).setVisibility(isPortrait ? View.VISIBLE : View.GONE);

        mRecordButton = ((ImageView) findViewById(R.id.rd_start));

        mRecordButton.setOnClickListener(view -> {
            final AudioRecordActivity activity = this;
            // Recording needs both the microphone and storage permissions, and startRecording runs
            // only once both are granted. A plain denial offers to ask again, while a permanent
            // denial offers a shortcut to the app settings instead.
            RuntimePermission.askPermission(AudioRecordActivity.this)
                    .

                    request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .

                    onAccepted(result ->

                            activity.startRecording()
                    )
                    .

                    onDenied(result ->

                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.permissions_audio)
                                    .setPositiveButton(R.string.alert_dialog_yes, (dialog, which) ->

                                            //try again
                                            result.askAgain())
                                    .setNegativeButton(R.string.alert_dialog_no, (dialog, which) ->

                                            dialog.dismiss())

                                    .show()
                    )
                    .

                    onForeverDenied(result ->

                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.permissions_audio) + " " + activity.getString(R.string.rationale_audio))
                                    .setPositiveButton(R.string.setting, (dialog, which) -> {
                                        // the user has checked 'never ask again', so the settings have to be opened manually
                                        result.goToSettings();
                                    })
                                    .setNegativeButton(R.string.not_now, null)
                                    .show()
                    )
                    .

                    ask();
        });

        mPlayButton = findViewById(R.id.rd_play);
        mPlayButton.setOnClickListener(view -> {
            // Taps during a recording are ignored. Otherwise the button toggles playback, which is
            // why updateUI gives it the stop icon while playing.
            if (!mRecording) {
                if (!mPlaying)
                    startPlaying();
                else
                    stopPlaying();
            }
            updateUI();
        });
        // Nothing has been recorded yet, so play and stop start disabled.
        mPlayButton.setEnabled(false);

        mStopButton = findViewById(R.id.rd_stop);
        mStopButton.setOnClickListener(view -> {
            // Ends a recording when one is running, otherwise playback. stopPlaying checks for a
            // null player, so an idle call only hides the progress bar.
            if (mRecording)
                stopRecording();
            else
                stopPlaying();
            updateUI();
        });
        mStopButton.setEnabled(false);
        // On this initial pass the record button's enabled state and the status text stay as the
        // layout defines them.
        updateUI(true);
    }

    /**
     * Empty override: this screen builds its own toolbar in setToolbar instead.
     */
    @Override
    protected void setActionBar() {
    }

    @Override
    public void onBackPressed() {
        // Marked before the dialog, so a stop triggered by Save or Discard also closes the screen.
        mFinish = true;
        // A save-or-discard choice only matters when a clip exists or is being recorded; otherwise
        // the screen closes without setting a result.
        if (isFileReady() || mRecording) {
            final AudioRecordActivity activity = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioRecordActivity.this);
            builder.setMessage(R.string.record_audio_save_or_discard);
            builder.setPositiveButton(R.string.record_audio_button_save, (dialog, which) -> {
                activity.saveAudioRecord();
                dialog.dismiss();
            });

            builder.setNegativeButton(getString(R.string.record_audio_button_discard), (dialog, which) -> {
                dialog.dismiss();
                mDiscard = true;
                // With a finished clip there is nothing to stop, so the screen finishes directly.
                // With a recording in progress, stopRecording ends it and, because mFinish and
                // mDiscard are both set, finishes without returning the clip.
                if (activity.isFileReady())
                    finish();
                else
                    stopRecording();
            });
            // Cancelling the dialog (back or an outside tap) keeps the user here, so later stops
            // must not close the screen.
            builder.setOnCancelListener(dialog -> mFinish = false);
            UIUtils.showDialog(this, builder);
        } else
            finish();
    }

    protected void saveAudioRecord() {
        // A running recording is stopped first, and the stop path then saves and finishes because
        // mFinish is set. Otherwise the finished clip is returned at once.
        if (mRecording) {
            stopRecording();
        } else {
            setActionSave(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the recorder and player if the screen is destroyed while either is active.
        if (mRecording) {
            stopRecording();
        }
        if (mPlaying) {
            stopPlaying();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the timer loop that onStop cancelled, but only while something is still
        // running; onStop and onPause do not stop a recording.
        if (mRecording || mPlaying) {
            queueNextRefresh(refreshNow());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer loop while the screen is not visible; the recorder itself keeps running.
        mHandler.removeMessages(REFRESH);
    }

    private void updateUI() {
        updateUI(false);
    }

    private void updateUI(boolean initial) {
        // In recording mode only stop is usable. In playing mode only the play button is usable,
        // and it shows the stop icon because it acts as the stop control. When idle, record is
        // usable and play only when a clip exists.
        if (mRecording) {
            mRecordButton.setEnabled(false);
            Drawable drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_record));
            mRecordButton.setImageDrawable(drawable);

            mPlayButton.setEnabled(false);
            drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_play));
            mPlayButton.setImageDrawable(drawable);

            mStopButton.setEnabled(true);
            mStopButton.setImageResource(R.drawable.qliq_audio_stop);
            if (tvStatus != null) {
                tvStatus.setText(R.string.recording);
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue));
            }
        } else if (mPlaying) {
            mStopButton.setEnabled(false);
            Drawable drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_stop));
            mStopButton.setImageDrawable(drawable);

            mRecordButton.setEnabled(false);
            drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_record));
            mRecordButton.setImageDrawable(drawable);

            mPlayButton.setEnabled(true);
            drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_stop));
            mPlayButton.setImageDrawable(drawable);

            if (tvStatus != null) {
                tvStatus.setText(R.string.playing);
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue));
            }
        } else {
            mStopButton.setEnabled(false);
            Drawable drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_stop));
            mStopButton.setImageDrawable(drawable);
            // On the initial call the record button keeps its layout state. Later calls enable it,
            // since mRecording is always false in this branch.
            if (!initial) {
                mRecordButton.setEnabled(!mRecording);
            }
            drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_record));
            mRecordButton.setImageDrawable(drawable);

            mPlayButton.setEnabled(isFileReady());
            drawable = new AutoBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.qliq_audio_play));
            mPlayButton.setImageDrawable(drawable);

            if (tvStatus != null && !initial) {
                // Shows the ready text when a clip exists and clears the status otherwise.
                tvStatus.setText(isFileReady() ? getString(R.string.playing_ready) : null);
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.gray));
            }
        }
        // The toolbar's share and upload actions follow the same readiness test as play.
        if (getToolBar() != null) {
            boolean enabled = isFileReady();
            getToolBar().findViewById(R.id.share_action).setEnabled(enabled);
            getToolBar().findViewById(R.id.upload_to_cloud_action).setEnabled(enabled);
        }
    }

    private boolean isFileReady() {
        // uri is set by setActionAfterStopRecording and cleared when a new recording starts
        // successfully. So this is true only between a completed recording and the next successful
        // start.
        return uri != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen is paused, but a recording is left running.
        if (mPlayer != null) {
            stopPlaying();
            updateUI();
        }
    }

    private void startPlaying() {
        // mPlaying is set before the player exists, so this first refreshNow falls back to showing
        // mDuration. Later ticks read the player's position.
        mPlaying = true;
        queueNextRefresh(refreshNow());

        mPlayer = new MediaPlayer();
        try {
            // Plays back the file just recorded. prepare is synchronous, so the player can start
            // as soon as it returns.
            mPlayer.setDataSource(mFileName.getAbsolutePath());
            mPlayer.prepare();
            postProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
            final AudioRecordActivity activity = this;
            // At the end the bar is forced to 100 before the player is released, since the last
            // 500 ms tick may have shown less.
            mPlayer.setOnCompletionListener(mp -> {
                activity.postProgress(100);
                activity.stopPlaying();
                activity.updateUI();
            });
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // stopPlaying resets mPlaying and hides the bar, and the click handler's updateUI then
            // shows the idle state.
            stopPlaying();
        }
    }

    private void stopPlaying() {
        try {
            // Cleared first so the refresh loop, which keeps ticking until onStop, falls back to
            // showing mDuration.
            mPlaying = false;
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void setActionAfterStopRecording() {
        // Always true here, because the only caller, stopRecording, clears mRecording first. The
        // recorder is already released by then, so only the reference is dropped and the clip
        // becomes ready.
        if (!mRecording) {
            mRecorder = null;

            uri = Uri.fromFile(new File(mFileName.getAbsolutePath()));
            updateUI();
        }
        // Reached after a back-press choice: Save returns the clip, Discard skips it, and in both
        // cases the screen closes.
        if (mFinish) {
            if (!mDiscard) {
                setActionSave(false);
            }

            finish();
        }
    }

    private void setActionSave(boolean attachAndSend) {
        // Without a finished clip this does nothing, and the screen stays open.
        if (uri != null) {
            // Reuses the launching Intent as the result, so its extras go back along with the
            // clip's uri. The result also carries the audio/mp4 type, which matches the MPEG-4/AAC
            // recorder setup, and attach_and_send when requested.
            Intent intent = getIntent();
            intent.setData(uri);
            if (attachAndSend) {
                intent.putExtra("attach_and_send", true);
            }
            intent.putExtra("mime", "audio/mp4");

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void startRecording() {
        // Guards against a second start and against starting while the screen is closing.
        if (mRecording || isFinishing()) {
            return;
        }

        // A finished clip is deleted so the new recording replaces it at the same path; a failed
        // delete is only logged.
        if (isFileReady()) {
            if (mFileName.exists()) {
                if (!mFileName.delete()) Log.i("cannot delete audio");
            }
        }
        mDuration = 0;
        mProgressBar.setVisibility(View.INVISIBLE);
        mRecording = true;

        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder and output file. All of these must come before prepare.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 44100 Hz sampling with 96000 bit/s AAC comes to about 12000 bytes of audio per second
        // (96000 / 8).
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(96000);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mFileName.getAbsolutePath());
        boolean bIsOk = true;
        try {
            mRecorder.prepare();
            // Taken just before start, so the on-screen timer matches the recorded length.
            tmStart = SystemClock.elapsedRealtime();
            mRecorder.start();
        } catch (IOException e) {
            bIsOk = false;
            Log.e(LOG_TAG, "prepare() failed");
        } catch (java.lang.IllegalStateException e) {
            bIsOk = false;
            Log.e(LOG_TAG, "prepare() failed: " + e.toString());
        }
        // On success the old uri is dropped, which disables play, share and save until this
        // recording stops. On failure the flag is reset and the recorder released, so a retry
        // starts clean.
        if (bIsOk) {
            uri = null;
            queueNextRefresh(refreshNow());
            updateUI();
        } else {
            mRecording = false;
            mRecorder.release();
            mRecorder = null;
            updateUI();
        }

    }

    private void stopRecording() {
        try {
            // Does nothing unless a recording is active, so repeated calls from the stop button,
            // the back dialog and onDestroy have no effect.
            if (!mRecording) {
                return;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            // Cleared before stop so setActionAfterStopRecording sees the idle state.
            mRecording = false;
            if (mRecorder != null) {
                try {
                    // MediaRecorder's stop throws when no usable audio was captured. In that case
                    // finally still releases the recorder and the outer catch swallows the error,
                    // so no uri is set and updateUI is not called.
                    mRecorder.stop();
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                }
            }

            setActionAfterStopRecording();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs on the thread that created the activity. Each REFRESH redraws the time and schedules
     * the next one with the delay refreshNow returns, so the loop keeps going until onStop removes
     * its message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH) {
                long next = refreshNow();
                queueNextRefresh(next);
            }
        }
    };

    private void queueNextRefresh(long delay) {

        // The message is obtained before the removal, and removeMessages only affects messages
        // already queued, so this one replaces any pending tick.
        final Message message = mHandler.obtainMessage(REFRESH);
        mHandler.removeMessages(REFRESH);
        mHandler.sendMessageDelayed(message, delay);
    }

    private long refreshNow() {
        // current duration of stopwatch
        long duration;
        // While recording, the time since tmStart is kept in mDuration so the final length stays
        // on screen after stopping. While playing, the player position is shown and progress is a
        // percentage, e.g. 3000 ms of 12000 ms gives 25. Otherwise the stored length is shown.
        if (mRecording) {
            duration = SystemClock.elapsedRealtime() - tmStart;
            mDuration = duration;
        } else if (mPlaying && mPlayer != null && mPlayer.getDuration() > 0) {
            duration = mPlayer.getCurrentPosition();
            postProgress((int) ((100 * duration) / mPlayer.getDuration()));
        } else {
            duration = mDuration;
        }

        // Converts milliseconds to whole seconds by truncating: 65900 ms shows as 65 s.
        String output = makeTimeString(this, duration / 1000);

        mCurrentTime.setText(output);

        // A fixed 500 ms tick redraws the time twice per displayed second.
        return 500;
    }

    private void postProgress(final int value) {
        mProgressBar.setProgress(value);
    }

    public static String makeTimeString(Context context, long secs) {
        // Times under 3600 s use the short format string; an hour or more uses the long one.
        String durationformat =
                context.getString(secs < 3600
                        ? R.string.durationformatshort
                        : R.string.durationformatlong);

        // The shared builder is emptied first because the Formatter appends to it.
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        // The arguments for either format are total hours, total minutes, minutes within the hour,
        // total seconds, and seconds within the minute. For 3725 s they are 1, 62, 2, 3725, 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = secs / 60 % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the onCreate icon choice for the new orientation.
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        findViewById(R.id.icon).setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        findViewById(R.id.icon2).setVisibility(isPortrait ? View.VISIBLE : View.GONE);
    }

    private void createShareIntent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AudioRecordActivity activity = this;
        // Choices are matched by index into share_actions_audio. Index 0 returns the clip to the
        // caller flagged for attaching and sending. Index 1 uploads to the EMR only if that
        // feature is on for the user, and index 2 goes through onFileUploadTo(true).
        builder.setItems(R.array.share_actions_audio, (dialog, which) -> {
            if (which == 0) {
                activity.createConversationWithAttachment();
            } else if (which == 1) {
                 if (UserFeatureInfo.load(this).emr_integration) {
                        onFileUploadTo(false);
                                     } else {
                                         UIUtils.showMessage(this, null, getString(R.string.emr_not_activated));
                 }
            } else if (which == 2) {
                activity.onFileUploadTo(true);
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        UIUtils.showDialog(this, builder);
    }

    private void onFileUploadTo(boolean qliqStor) {
        // The recording is first saved as a MediaFile record, because both upload screens are
        // given its mediafileId along with the path.
        String path = mFileName.getAbsolutePath();
        MediaFile mediaFile = new MediaFile();
        mediaFile.filePath = path;
        mediaFile.mimeType = "audio/mp4";
        mediaFile.encryptionKey = "";
        MediaFilesDAO.saveMediaFile(mediaFile);
        if( qliqStor) {
            Intent intent = UploadsMediaActivity.createQliqStorIntent(
                    AudioRecordActivity.this,
                    mediaFile.mediafileId,
                    path,
                    null);

            // Both upload targets use UPLOAD_FILE as the request code.
            startActivityForResult(intent, UPLOAD_FILE);
        } else {
            startActivityForResult(UploadToEmrActivity.createIntent(this, mediaFile.mediafileId, path), UPLOAD_FILE);
        }
    }

    private void createConversationWithAttachment() {
        setActionSave(true);
    }

    private void createShareToCloudIntent() {
        Uri uri = Uri.fromFile(mFileName);
        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setText((CharSequence) getString(R.string.audio_record_share_dialog_message))
                .setSubject(getString(R.string.audio_record_share_dialog_title))
                .setStream(uri)
                .setType("audio/*")
                .getIntent();

        //set the package explicitly for Google Drive
        shareIntent.setPackage("com.google.android.apps.docs");

        // With the package pinned, startActivity throws when that app is missing, and the toast
        // reports this instead.
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setToolbar() {
        // Any failure while setting up the toolbar is printed and ignored, so onCreate carries on.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setToolBar(toolbar);
            if (toolbar != null) {
                // The back arrow routes through onBackPressed, so leaving from the toolbar shows
                // the same save-or-discard dialog.
                toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.record_audio_back));
                toolbar.setNavigationOnClickListener(v -> {
                    onBackPressed();
                });
                // Called from onCreate before any clip exists, so share and upload start disabled
                // until updateUI enables them.
                boolean enabled = isFileReady();
                toolbar.findViewById(R.id.share_action).setEnabled(enabled);
                toolbar.findViewById(R.id.share_action).setOnClickListener(v -> createShareIntent());
                toolbar.findViewById(R.id.upload_to_cloud_action).setEnabled(enabled);
                toolbar.findViewById(R.id.upload_to_cloud_action).setOnClickListener(v -> createShareToCloudIntent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
