/*
 * Lets the user pick an image from a media grid. When the launching intent asks for decryption, it
 * decrypts the chosen file on a background task, hands the decrypted file's Uri to the QliqSign
 * singleton and closes. A progress dialog stays up while the task runs, and destroying the
 * activity cancels the task.
 */
package com.bravilin.ui.qliqconnect.media;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import com.selretix.qliqsign.QliqSign;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.UIUtils;

import java.io.File;

public class ImageGridActivity extends MediaFilesActivity
{
	public final static String EXTRA_DECRYPT = "EXTRA_DECRYPT";

	private DecryptMediaTask mDecryptTask;

	@Override
	public String[] getMimeTypes()
	{
		return MediaUtils.imageTypes;
	}

	@Override
	public String getBackTitle()
	{
		return getString(R.string.image_files);
	}

	@Override
	protected void onFileSelected(MediaFile file)
	{
		if (file != null)
		{
			// If the extra is absent or false, selection goes to the superclass; a null file is
			// ignored.
			boolean decrypt = getIntent().getBooleanExtra(EXTRA_DECRYPT, false);
			if (decrypt)
			{
				mDecryptTask = new DecryptMediaTask();
				mDecryptTask.execute(file);
			}
			else
			{
				super.onFileSelected(file);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mDecryptTask != null)
		{
			// Once cancelled, AsyncTask runs onCancelled instead of onPostExecute, so finish and
			// the message dialog never run against a destroyed activity.
			mDecryptTask.cancel(true);
		}
	}

	private class DecryptMediaTask extends AsyncTask<MediaFile, Integer, File>
	{
		MediaFile mediaFile;

		@Override
		protected void onPreExecute()
		{
			showProgress(getResources().getString(R.string.decrypting), true);
		}

		@Override
		protected File doInBackground(MediaFile... files)
		{
			this.mediaFile = files[0];
			try
			{
				// Any exception is logged and turned into null, which onPostExecute reports as
				// file not found.
				File file = MediaUtils.decryptFile(ImageGridActivity.this, this.mediaFile.filePath,
						this.mediaFile.encryptionKey, null);
				return file;
			}
			catch (Exception ex)
			{
				Log.e("MediaFilesActivity", "DecryptMediaTask error: " + ex.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(File out)
		{
			hideProgress();

			if (out != null && out.exists())
			{
				QliqSign.getInstance().returnSelectedImageUri(Uri.fromFile(out));
				finish();
			}
			else
			{
				UIUtils.showMessage(ImageGridActivity.this, null, getString(R.string.file_not_found));
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			hideProgress();
		}
	}

	private ProgressDialog mDialog;

	public void showProgress(String body, boolean indeterminate)
	{
		// Dismisses any earlier dialog first so only one is showing.
		hideProgress();

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(body);
		mDialog.setIndeterminate(indeterminate);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(this);
		if (indeterminate == false)
		{
			mDialog.setMax(100);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		mDialog.show();
	}

	public void hideProgress()
	{
		try
		{
			// Until showProgress first runs, mDialog is null; that exception is caught and only
			// logged.
			if (mDialog.isShowing()) mDialog.dismiss();
		}
		catch (Exception ex)
		{
			Log.d("MediaFilesActivity", "cannot dismiss dialog");
		}
	}


}
