/*
 * Builds an incident report, uploads it to the server with diagnostic files attached, and returns
 * the incident number the server assigns. sendErrorReportWithCrashReport fills in a crash message
 * and delegates to sendErrorReportWithDefaultAttachments. That method calls zipAttachments to
 * gather the log file, its rotated backups, a logcat snapshot, any named files and optionally the
 * database. It then passes the zip, or the bare log file when zipping fails, to sendErrorReport
 * for the upload. The temporary zip is deleted once the upload returns or throws.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.text.TextUtils;

import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.DbUtil;
import com.bravilin.utils.FileUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.LogUtils;
import com.bravilin.utils.QliqLogger;
import com.bravilin.utils.ZipCompress;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportIncidentService extends BaseService
{
    private static final String TAG = "ReportIncidentService";

    public ReportIncidentService(final Context context) {
        mContext = context;
    }

    /**
     * Wraps the fields as {"Message":{"Data":{...}}}, posts it with the attachment through
     * RestClient, and returns the response's "incident_number". It returns null when the response
     * is empty, carries an "Error" object, or fails the response schema. JSON parse failures are
     * thrown to the caller.
     */
    private String sendErrorReport(final String username, final String password,final String deviceUuid, 
            final String subject, final String message, final MediaFile attachment,
            final boolean toNotifyUser) throws Exception
    {
        Log.i(TAG, "Start sending error report");
        // Build data
        final JSONObject dataJSON = new JSONObject();
        dataJSON.put("username", username);
        dataJSON.put("password", password);
        dataJSON.put("device_uuid", deviceUuid);
        dataJSON.put("subject", subject);
        dataJSON.put("message", message);
        dataJSON.put("notify_user", toNotifyUser);
        // Build Message
        final JSONObject messageJSON = new JSONObject();
        messageJSON.put("Data", dataJSON);
        // Build finalJSON
        final JSONObject finalJSON = new JSONObject();
        finalJSON.put("Message", messageJSON);
        // A request that fails its schema is only logged; it is sent either way.
        if (JSONSchemaValidator.validate(finalJSON.toString(), "report_incident_request.schema", mContext))
            logJson(finalJSON, password);
        else Log.v(TAG, "json request is invalid");

        String resTxt = null;
        // The assignment inside the condition keeps the response text for parsing below.
        if (!TextUtils.isEmpty(resTxt = new RestClient(ServerApi.getReportIncidentUrl(username)).execute(finalJSON.toString(), attachment))) {
            final JSONObject jsonObj = new JSONObject(resTxt);
            final JSONObject messageJSONObj = jsonObj.getJSONObject("Message");
            // The error check runs before schema validation, so an error reply is logged with its
            // code and message rather than reported as invalid.
            if (messageJSONObj.has("Error")) {
                final JSONObject jsonObjError = messageJSONObj.getJSONObject("Error");
                Log.e(TAG, "Error #" + jsonObjError.getString("error_code") + ": " + jsonObjError.getString("error_msg"));
            } else if (JSONSchemaValidator.validate(resTxt, "report_incident_response.schema", mContext)) {
                final JSONObject dataResponse = messageJSONObj.getJSONObject("Data");
                return dataResponse.getString("incident_number");
            }
            else {
                // invalid json schema
                Log.e(TAG, "Invalid JSON message received for send feedback service");
            }
        }
        return null;
    }

    public String sendErrorReportWithCrashReport(
            final Context context,
            final String username, final String password, final String deviceUuid, final String subject,
            final String[] appSpecificFiles /*Names of application files*/)
            throws Exception
    {
        // The message is "ACRA report: " followed by the device manufacturer and model. The
        // database is always included and the user is never notified.
        return sendErrorReportWithDefaultAttachments(context, username, password, deviceUuid,
                subject, "ACRA report: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL,
                appSpecificFiles, true /*Database*/, false /*Notify user*/);
    }

    public String sendErrorReportWithDefaultAttachments(final Context context,
            final String username, final String password, final String deviceUuid,
            final String subject, final String message,
            final String[] appSpecificFiles /*Names of application files or full paths*/,
            final boolean includeDatabase, final boolean toNotifyUser)
            throws Exception
    {
        MediaFile attachment = new MediaFile();
        // A null directory sends the zip to the cache directory.
        File logCatZip = zipAttachments(context, null, includeDatabase, true, appSpecificFiles);
        if (logCatZip != null) {
            attachment.filePath = logCatZip.getAbsolutePath();
            attachment.mimeType = "application/zip";
        } else {
            attachment.filePath = LogUtils.getLogFile(context).filePath;
            attachment.mimeType = "text/plain";
        }
        try {
            return sendErrorReport(username, password, deviceUuid, subject, message, attachment, toNotifyUser);
        } finally {
            // Runs in finally, so the temporary zip is removed even when the upload throws.
            FileUtils.deleteFile(logCatZip/*Delete, it's temporary file*/);
        }
    }

    /**
     * Zips all log files, database (if required) and specified files.
     * @param directory Destination directory. If null, then context.getCacheDir()
     * is used.
     * @param additionalFiles Names of private internal files, full paths of other files, or null.
     * @return Generated zip file, or null on failure.
     */
    public static File zipAttachments(
            final Context context, final File directory, final boolean includeDatabase,
            final boolean includeLog,
            final String[] additionalFiles)
    {
        File database = null;
        File badKeyFile = null;
        File generatedZipFile = null;
        Log.flash();
        final File zipDir = directory != null? directory : context.getCacheDir();
        List<String> filesToZipList = new ArrayList<String>();
        // The master log is always the first entry in the list, which is why index 0 is renamed
        // below.
        final String masterFilePath = LogUtils.getLogFile(context).filePath;
        filesToZipList.add(masterFilePath);
        // Rotated backups of the log file
        for (int i = 1; i < 6; ++i)
        {
            // Backups are tried as suffixes .1 through .5, and only existing ones are added. For
            // example, a log at app.log is checked as app.log.1 up to app.log.5.
            final String fileToZip = masterFilePath + "." + String.valueOf(i);
            if (new File(fileToZip).exists())
                filesToZipList.add(fileToZip);
        }
        // The logcat snapshot gets a name derived from the log path. The finally block deletes it
        // on success and on failure.
        final String logCatPath = QliqLogger.generateLogcatFileNameFromLogFileName(masterFilePath);
        if (QliqLogger.writeLogcatToFile(logCatPath)) // There is now a log snapshot
            filesToZipList.add(logCatPath);
        try
        {
            // Relative names resolve to the app's private files directory through
            // getFileStreamPath.
            if (additionalFiles != null)
                for (final String additionalFile : additionalFiles)
                    // A full path, such as a picked photo's, is zipped as it is.
                    filesToZipList.add(new File(additionalFile).isAbsolute() ? additionalFile
                            : context.getFileStreamPath(additionalFile).getAbsolutePath());
            boolean badCreateFile = false;
            boolean exportedToPlainText = false;
            int keyFileIndex = -1;
            final String databasePath = DbUtil.getDatabasePath();
            // The database is considered only when it is requested and a path is known.
            if (includeDatabase
                    && !TextUtils.isEmpty(databasePath))
            {
                final String dbPass = DbUtil.getDatabasePassword();
                // Without a password, no export is attempted and the database file at its path is
                // attached as it is.
                if (!TextUtils.isEmpty(dbPass))
                {
                    // The plain export goes to a temp file in the zip directory. It is deleted in
                    // finally after zipping.
                    database = File.createTempFile("qliq-plain-", ".sqlite3", zipDir);
                    exportedToPlainText = DbUtil.exportToPlainText(database.getAbsolutePath());
                    if (exportedToPlainText)
                        filesToZipList.add(database.getAbsolutePath());
                    else
                        badCreateFile = true;
                }
                // Without a plain text export the encrypted database is attached
                if (!exportedToPlainText)
                    filesToZipList.add(databasePath);
                // Key needed to open the encrypted database
                if (badCreateFile)
                {
                    badKeyFile = File.createTempFile("db-key-", ".txt", zipDir);
                    final FileWriter w = new FileWriter(badKeyFile);
                    try {
                        w.write("PRAGMA KEY = '");
                        w.write(dbPass);
                        w.write("'");
                        w.flush();
                    } finally {
                        w.close();
                    }
                    // size() is read before add, so it is the index the key file will occupy,
                    // matching its position in filesToZipArray.
                    keyFileIndex = filesToZipList.size();
                    filesToZipList.add(badKeyFile.getAbsolutePath());
                }
            }
            final String newFileName = "android_incident_report_-";
            // createTempFile inserts a unique part between this prefix and ".zip", so repeated
            // reports never overwrite each other.
            generatedZipFile = File.createTempFile(newFileName, ".zip", zipDir);
            final String[] filesToZipArray = filesToZipList.toArray(new String[filesToZipList.size()]);
            final ZipCompress compress = new ZipCompress(filesToZipArray, generatedZipFile);
            // Index 0 is the master log's position in filesToZipArray, and it gets a fixed name in
            // the archive.
            compress.m_names[0] = "qliqCONNECT_log.txt";
            // The key file is renamed with the qliq id only when a key file was added and an id
            // exists. Otherwise it keeps its temp name.
            if (keyFileIndex != -1 &&
                    !TextUtils.isEmpty(DbUtil.getQliqId()))
                compress.m_names[keyFileIndex] = "db-key-" + DbUtil.getQliqId() + ".txt";
            compress.zip();
            return generatedZipFile;
        }
        catch (final Throwable e)
        {
            // Any failure, including one inside zip(), deletes the partial zip and falls through
            // to return null.
            e.printStackTrace();
            FileUtils.deleteFile(generatedZipFile);
        }
        finally
        {
            // Intermediate files are removed on success and on failure alike. The returned zip is
            // left for the caller to delete.
            FileUtils.deleteFile(database);
            FileUtils.deleteFile(badKeyFile);
            FileUtils.deleteFile(new File(logCatPath));
        }
        return null;
    }
}
