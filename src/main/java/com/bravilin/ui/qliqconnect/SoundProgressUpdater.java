/*
 * Background loop that mirrors audio playback on the seek bar: every 30 ms it reads the activity's
 * player position, or the drag target in mPosOverride while a drag is pending, and publishes it
 * scaled to 0–1000. It ends when cancelled, when the player is released or stops playing, or at
 * the end of the track. onPostExecute then leaves the bar at the paused position or resets it to
 * 0, and each play or resume starts a new updater.
 */
package com.bravilin.ui.qliqconnect;

import android.os.AsyncTask;
import android.widget.SeekBar;

import com.bravilin.utils.Log;

class SoundProgressUpdater extends AsyncTask<Void, Integer, Void> {

    final AttachmentViewerActivity activity;
    final SeekBar soundProgress;

    private int totalSoundLength;

    SoundProgressUpdater(AttachmentViewerActivity activity, SeekBar soundProgress) {
        this.activity = activity;
        this.soundProgress = soundProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity.mPlayer != null) {
            totalSoundLength = activity.mPlayer.getDuration();
        }

        // The bar always spans 0–1000, whatever the track length.
        soundProgress.setMax(1000);
    }

    @Override
    protected Void doInBackground(Void... params) {
        int currentPosition = activity.mPosOverride < 0 ? activity.mPlayer.getCurrentPosition() : activity.mPosOverride;
        try {
            while (!isCancelled()
                    && (activity.mPlayer != null)
                    && activity.mPlayer.isPlaying()
                    && currentPosition < activity.mPlayer.getDuration()) {
                currentPosition = activity.mPosOverride < 0 ? activity.mPlayer.getCurrentPosition() : activity.mPosOverride;
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Log.w(AttachmentViewerActivity.TAG, "Sound progress updater has been interrupted", new Object[0]);
                }

                if (currentPosition < totalSoundLength) {
                    // For example, 50000 ms of a 200000 ms track publishes 250; with no duration
                    // read, nothing is published.
                    publishProgress(Math.round(currentPosition / (float) totalSoundLength * 1000));
                }
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        soundProgress.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // After a pause the bar shows the saved pause position with the same scaling; after stop,
        // completion or release it goes back to 0.
        if (activity.mPlayer != null && activity.isPaused && totalSoundLength > 0) {
            int progress = Math.round(activity.pausePosition / (float) totalSoundLength * 1000);
            soundProgress.setProgress(progress);
        } else {
            soundProgress.setProgress(0);
        }
    }
}
