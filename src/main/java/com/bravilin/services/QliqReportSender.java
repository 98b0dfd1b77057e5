/*
 * Stores crash reports as .stacktrace files in the app's files directory and uploads them in one
 * batch through ReportIncidentService, at most once per hour. ACRA calls send, and sendAsync does
 * the same from a background task for a given throwable, then shows the incident number in a
 * toast. Both paths write the report first and then call the synchronized submitStackTraces. That
 * method checks the next allowed time in default shared preferences, trims the stored files to 100
 * by deleting the oldest, sends all remaining files, and deletes them only when an incident number
 * came back.
 */
package com.bravilin.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.services.web.ReportIncidentService;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Implementation of report sender to send reports to remote server.
 */
public class QliqReportSender implements ReportSender {

	/**
	 * Matches report files by suffix; writeCrashReport names each file with a random UUID plus
	 * this suffix.
	 */
	private static final FilenameFilter STACK_TRACES_FILTER = (dir, name) -> name.endsWith(".stacktrace");

	@Override
	public void send(Context context, CrashReportData reportData) throws ReportSenderException {

		try {
			Log.e("QliqReportSender", "Sending report for error: " + reportData.getProperty(ReportField.STACK_TRACE));
			// Writing before submitting means a report that cannot go out now, because of the
			// hourly limit or a failed upload, stays on disk for a later attempt.
			writeCrashReport( context, reportData.toJSON().toString());
			submitStackTraces(getSubject(context), new WeakReference<>(context));
		} catch (Exception e) {
			// Any failure, including one from the upload, is rethrown as ReportSenderException
			// with the cause attached.
			throw new ReportSenderException("Error while sending report via QliqIncidentService", e);
		}
	}

	private static final int MAX_NUMBER_OF_CRASHFILES = 100;

	/**
	 * Maximum one report per hour.
	 */
	private static synchronized String submitStackTraces(String subject, WeakReference<Context> appContextRef) throws Exception {
		// Until a report has been sent, the stored time defaults to 0, so the first call always
		// passes; after that, the current time must be past the saved time.
		Date nextReport = getNextReportDate(appContextRef);
		Date now = new Date();
		if (now.after(nextReport)) {
			String[] stackTraces = searchForStackTraces(appContextRef);
			if (stackTraces != null && stackTraces.length > 0) {
				// Example: 130 files on disk leads to deleting the 30 oldest and searching again,
				// leaving 100 to send.
				if (stackTraces.length > MAX_NUMBER_OF_CRASHFILES) {
					deleteRedundantStackTraces(appContextRef);
					stackTraces = searchForStackTraces(appContextRef);
					if (stackTraces == null) return null;
				}

				Context context = appContextRef != null ? appContextRef.get() : null;
				if (context != null) {
					boolean sent = false;
					try {
						ReportIncidentService reportService = new ReportIncidentService(context);
						String userName = QliqPreferences.getUserName();
						String password = QliqPreferences.getPassword();
						String deviceId = Device.getUuid(context);

						String incidentNumber = reportService.sendErrorReportWithCrashReport(context, userName.replace(" ", "%20"), password, deviceId, subject, stackTraces);
						sent = incidentNumber != null;

						// The next allowed time is set one hour ahead even when the incident
						// number is null, so a failed upload also waits an hour.
						Calendar nextReportCalendar = Calendar.getInstance();
						nextReportCalendar.add(Calendar.HOUR, 1);
						PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("QliqReportSender", nextReportCalendar.getTime().getTime()).apply();
						Log.i("QliqReportSender", "Error report successfully sent. Incident number: " + incidentNumber);
						return incidentNumber;

					} finally {
						// Files are deleted only after an incident number came back; if the upload
						// throws or returns null, they remain and are sent with later reports.
						if (sent) {
							for (String stackTrace : stackTraces) {
								deleteStackTrace(appContextRef, stackTrace);
							}
						}
					}
				}
			}
		}

		return null;
	}

	private static Date getNextReportDate(WeakReference<Context> appContextRef) {
		Context context = appContextRef != null ? appContextRef.get() : null;
		if (context != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			return new Date(pref.getLong("QliqReportSender", 0));
		} else {
			// Without a context, the date is epoch 0, so the time check passes, but the file
			// search then returns null and nothing is sent.
			return new Date(0);
		}
	}

    private static void writeCrashReport(Context context, final String value) throws IOException {
        // Null or empty text writes no file.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        final String fileName = UUID.randomUUID().toString() + ".stacktrace";
        BufferedWriter fos = null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (!TextUtils.isEmpty(value)) fos = new BufferedWriter(new FileWriter(file));
            if (fos != null) {
                fos.write(value);
                fos.flush();
            }
        } catch (IOException e) {
            // A write failure is logged rather than thrown; the finally block still closes the
            // writer, and a failing close does throw IOException.
            Log.e("Failed to write value to " + fileName, e);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

	private static String getSubject(Context context) {
		return "Android Crash " + AppInfo.getInstance().getAppVersionName(context) + " (" + AppInfo.getAppVersionCode(context) + ")";
	}

	/**
	 * Send error report asynchronously.
	 */
	public static void sendAsync(final Context ctx, final Throwable ex) {
		ex.printStackTrace();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String incidentNumber = null;
				try {
					// Only the throwable's toString, its class and message, is stored as the
					// report text.
					writeCrashReport(ctx, ex.toString());
					incidentNumber = submitStackTraces(getSubject(ctx), new WeakReference<>(ctx));

				} catch (Throwable t) {
					Log.e("QliqReportSender", t.toString());
				}

				return incidentNumber;
			}

			@Override
			protected void onPostExecute(String incidentNumber) {
				try {
					// Runs on the main thread and shows a toast only for a non-empty incident
					// number; errors are only logged.
					if (!TextUtils.isEmpty(incidentNumber)) {
						Toast.makeText(ctx, "Error report successfully sent\nIncident number: " + incidentNumber, Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable t) {
					Log.e("QliqReportSender", t.toString());
				}
			}
		}.execute(null, null, null);
	}

	private static String[] searchForStackTraces(WeakReference<Context> appContextRef) {
		String[] result = null;
		Context context = appContextRef != null ? appContextRef.get() : null;
		if (context != null) {
			File dir = context.getFilesDir();
			if (dir != null) {
				// Creates the files directory when it is missing, and returns an empty array if
				// that fails. A null directory or a missing context gives null instead.
				if (dir.exists() || dir.mkdir()) {
					result = dir.list(STACK_TRACES_FILTER);
				} else {
					result = new String[0];
				}
			} else {
				Log.e("Can't search for exception as file path is null.");
			}
		}
		return result;
	}

	private static void deleteStackTraces(WeakReference<Context> appContextRef) {
		String[] stackTraces = searchForStackTraces(appContextRef);
		if (stackTraces != null && stackTraces.length > 0) {
			for (String stackTrace : stackTraces) {
				try {
					if (appContextRef != null) {
						deleteStackTrace(appContextRef, stackTrace);
					}
				} catch (Exception e) {
					Log.e("Failed to delete stacktrace", e);
				}
			}
		}
	}

	private static void deleteStackTrace(WeakReference<Context> appContextRef, String filename) {
		Context context = appContextRef != null ? appContextRef.get() : null;
		if (context != null) {
			context.deleteFile(filename);
		}
	}

	private static void deleteRedundantStackTraces(WeakReference<Context> appContextRef) {
		Context context = appContextRef != null ? appContextRef.get() : null;
		if (context != null) {
			final File dir = context.getFilesDir();
			if (dir != null && dir.exists()) {
				File[] files = dir.listFiles(STACK_TRACES_FILTER);
				if (files.length > MAX_NUMBER_OF_CRASHFILES) {
					// Sorts by last-modified time, oldest first, so the first files.length - 100
					// entries deleted below are the oldest.
					Arrays.sort(files, (file1, file2) -> {
						long date1 = file1.lastModified();
						long date2 = file2.lastModified();
						return (date1 < date2) ? -1 : (date1 == date2) ?  0 : 1;
					});
					for (int i = 0; i < files.length - MAX_NUMBER_OF_CRASHFILES; i++) {
						deleteStackTrace(appContextRef, files[i].getName());
					}
				}
			}
		}
	}
}
