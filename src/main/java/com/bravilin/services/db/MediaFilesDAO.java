/*
 * Stores media file records (path, MIME type, encryption key, deleted and archived flags, save
 * time) in the mediafiles table of the app's SQLite database and reads them back as MediaFile
 * objects. Every read goes through cursorToMediaFile and every write through mediaFileToArgs, so
 * the column names in those two methods must stay in step with the table. Removal comes in two
 * forms: a soft delete that sets the deleted flag, which the list queries then hide, and a hard
 * delete of rows. The delete methods clear the FileProvider cache first, and saveMediaFile sends a
 * local refresh broadcast after each save.
 */
package com.bravilin.services.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.media.FileProvider;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import java.util.ArrayList;
import java.util.List;

public class MediaFilesDAO {
	private static final String TAG = MediaFilesDAO.class.getSimpleName();

	private static final String DB_TABLE_MEDIA_FILES = "mediafiles";
	
	/**
	 * Chooses insert or update by whether a row already has this object's mediafileId. On insert
	 * the new row id is written back into the object (or -1 when SQLiteDatabase.insert fails), so
	 * a later save of the same object updates instead of inserting again.
	 */
	public static boolean saveMediaFile(MediaFile mediaFile) {
		boolean result;
		long newMediaFileId = 0;
		if (!mediaFileExists(mediaFile)) {
			newMediaFileId = insertMediaFile(mediaFile);
			mediaFile.mediafileId =  newMediaFileId;
		} else {
			result = updateMediaFile(mediaFile);
		}
		
		// The refresh broadcast is sent after both the insert and the update path, whatever their
		// outcome.
		Intent updateIntent = new Intent("qliq.action.refresh.media");
		QliqApplication.sendLocalBroadcast(updateIntent);
		
		result = newMediaFileId > 0;
		return result;
	}
	
	/**
	 * Returns every row that is not soft-deleted, archived or not. The list is empty when there
	 * are no rows or when a runtime error occurs, which is only logged.
	 */
	public static List<MediaFile> getMediaFiles() {
		final List<MediaFile> res = new ArrayList<MediaFile>();	
		
		try {
			final String selectQuery = "SELECT * FROM " + DB_TABLE_MEDIA_FILES + " WHERE deleted = 0";
			final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(selectQuery, null);
	
			if (cursor != null) {
				if (cursor.moveToFirst()) {
	
					do {
						final MediaFile mediaFile = cursorToMediaFile(cursor);
						res.add(mediaFile);
					} while (cursor.moveToNext());
				}
				
				cursor.close();
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}	
		
		return res;
	}

	/**
	 * 
	 * @param mimeTypes array of mime types to search (constructs it sql statement)
	 */
	public static List<MediaFile> getMediaFilesWithMimeTypes(String[] mimeTypes, boolean archived) {
		return getMediaFilesWithMimeTypes(mimeTypes, archived, "");
	}
	
	/**
	 * Narrows rows in SQL to those not deleted, in the given archived state, with one of the MIME
	 * types and a non-empty path. It then keeps, in Java, the rows whose file name contains the
	 * filter, ignoring case; a null or empty filter keeps all rows.
	 */
	public static List<MediaFile> getMediaFilesWithMimeTypes(String[] mimeTypes, boolean archived, CharSequence filter) {
		final List<MediaFile> mediaFileList = new ArrayList<MediaFile>();
		Cursor cursor = null;
		
		try {
			
			final StringBuilder mimeTypesInStatement = new StringBuilder();
			// Builds a quoted comma list; for example, {"image/jpeg", "image/png"} gives
			// 'image/jpeg','image/png'.
			for (final String mimeType : mimeTypes) {
				if (mimeTypesInStatement.length() > 0) {
					mimeTypesInStatement.append(','); 
				}
				mimeTypesInStatement.append('\'');
				mimeTypesInStatement.append(mimeType);
				mimeTypesInStatement.append('\'');
			}
			// The file_path <> '' condition also excludes NULL paths, because a comparison with
			// NULL is not true in SQL, so filePath is non-null in the loop below.
			final String selectQuery = "SELECT * FROM " + DB_TABLE_MEDIA_FILES + " WHERE deleted = 0 AND archived = " + (archived ? "1" : "0") +
					" AND file_mime_type IN (" + mimeTypesInStatement + ") AND file_path <> '' ";	
			
			cursor = DbUtil.getWritableDatabase().rawQuery(selectQuery, null);
	
			if (cursor != null) {
				String filterString = "";
				if (filter != null && filter.length() != 0) {
					filterString = filter.toString().toUpperCase();
				}
				
				if (cursor.moveToFirst()) {
					do {
						final MediaFile mediaFile = cursorToMediaFile(cursor);
						// The name matched is the text after the last underscore of the path. For
						// example, "/media/1699_report.pdf" gives "report.pdf", and a filter of
						// "rep" matches it as "REP" in "REPORT.PDF"; a path with no underscore is
						// matched whole.
						String fileName = mediaFile.filePath;
						int i = fileName.lastIndexOf('_');
						if (i != -1) {
							fileName = fileName.substring(i + 1);
						}
						if (TextUtils.isEmpty(filterString) || fileName.toUpperCase().contains(filterString) ) {
							mediaFileList.add(mediaFile);
						}
					} while (cursor.moveToNext());
				}
				
				cursor.close();
			}		
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} 	
		
		return mediaFileList;
	}	
	

	/**
	 * Finds non-archived media files attached to messages that the given user sent or received,
	 * and fills in the other party of each message. The deleted flag is not checked here. The join
	 * yields one row per matching attachment, so a file attached to several such messages appears
	 * more than once.
	 */
	public static List<MediaFile> getMediaFilesWithQliqId(String qliqId) {
		final List<MediaFile> mediaFileList = new ArrayList<MediaFile>();
		Cursor cursor = null;
		
		try {
			cursor = DbUtil.getReadableDatabase().rawQuery("SELECT c.*, b.from_qliq_id, b.to_qliq_id from " +
						"message_attachment a " +
						"join message b on (a.uuid = b.uuid and (b.from_qliq_id = ? OR b.to_qliq_id = ?)) " +
						"join " + DB_TABLE_MEDIA_FILES + " c on (a.mediafile_id = c.id and c.archived = 0)", 
					new String[] {
						qliqId,
						qliqId
					});
	
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						final MediaFile mediaFile = cursorToMediaFile(cursor);
						final String toQliqId = cursor.getString(cursor.getColumnIndexOrThrow("to_qliq_id"));
						// need to find another chat user id
						if (!qliqId.equals(toQliqId)) {
							mediaFile.toUserId = toQliqId;
							final QliqUser user = QliqUserDAO.getUserWithId(mediaFile.toUserId);
							if (user != null) {
								mediaFile.toUserDisplayName = user.nameDescription;
							}
						}						
						final String fromQliqId = cursor.getString(cursor.getColumnIndexOrThrow("from_qliq_id"));
						if (!qliqId.equals(fromQliqId)) {
							mediaFile.fromUserId = fromQliqId;
							final QliqUser user = QliqUserDAO.getUserWithId(mediaFile.fromUserId);
							if (user != null) {
								mediaFile.fromUserDisplayName = user.getDisplayName();
							}
						}
						mediaFileList.add(mediaFile);						
					} while (cursor.moveToNext());
				}
				cursor.close();
			}		
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} 	
		
		return mediaFileList;
	}	
	
	/**
	 * Returns null when no row has this id; otherwise the object is built from the first matching
	 * row.
	 */
	public static MediaFile getMediaFileWithId(long mediaFileId) {
		MediaFile mediaFile = new MediaFile();
	
		try {
			final String query = "SELECT * FROM " + DB_TABLE_MEDIA_FILES +" WHERE id =?";
			final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{String.valueOf(mediaFileId)});
	
			if (cursor == null) {
				return null;
			}
			
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}			
	
	
			mediaFile = cursorToMediaFile(cursor);
	
	
			cursor.close();
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} 	
		
		return mediaFile;
	}	
	
	/**
	 * Soft-deletes the given files by setting deleted = 1. The list queries stop returning them,
	 * while the rows stay in the table.
	 */
	public static boolean deleteMediaFiles(List<MediaFile> mediaFileList) {
		// invalidate our file provider cache before we do anything else
		FileProvider.clearCache();
    	
    	final ArrayList<String> idsToDelete = new ArrayList<String>();
    	for (final MediaFile mediaFile : mediaFileList) {
    		idsToDelete.add(String.valueOf(mediaFile.mediafileId));
    	}
    	
    	// ArrayList.toString gives "[3, 7]" for ids 3 and 7, and swapping the brackets turns that
    	// into the SQL list "(3, 7)".
    	final String statement = "UPDATE " + DB_TABLE_MEDIA_FILES + " SET deleted = 1 WHERE id IN " + idsToDelete.toString().replace("[", "(").replace("]", ")");
		return DbUtil.update(statement, (String[])null);
	}
	
	/**
	 * Unlike deleteMediaFiles, this removes the row itself.
	 */
	public static boolean delete(MediaFile mediaFile) {
		// invalidate our file provider cache before we do anything else
		FileProvider.clearCache();
	
		final String statement = "DELETE FROM " + DB_TABLE_MEDIA_FILES +" WHERE id = ?";
		return DbUtil.update(statement, String.valueOf(mediaFile.mediafileId));
	}

	/**
	 * Hard-deletes rows saved before the given time and keeps rows whose timestamp is 0. The
	 * stored value is in seconds (see mediaFileToArgs), so the argument must be in seconds too;
	 * for example, 1000 removes rows stamped 1 to 999.
	 */
	public static boolean deleteMediaFilesOlderThan(long timestamp) {
		FileProvider.clearCache();
		final String statement = "DELETE FROM " + DB_TABLE_MEDIA_FILES +" WHERE timestamp < ? AND timestamp != 0";
		return DbUtil.update(statement, String.valueOf(timestamp));
	}
	
	/**
	 * Sets archived = 1 for the given ids, building the IN list the same way as deleteMediaFiles.
	 * Archived files are then returned by getMediaFilesWithMimeTypes only when its archived
	 * argument is true.
	 */
	public static boolean archiveMediaFiles(List<MediaFile> mediaFileList) {
    	final ArrayList<String>  idsToUpdate = new ArrayList<String>();
    	for (final MediaFile mediaFile : mediaFileList) {
    		idsToUpdate.add(String.valueOf(mediaFile.mediafileId));
    	}

		final String statement = "UPDATE " + DB_TABLE_MEDIA_FILES + " SET archived = 1 WHERE id IN " + idsToUpdate.toString().replace("[", "(").replace("]", ")");
		return DbUtil.update(statement, (String[])null);
		
	}
	
	/**
	 * Reverses archiveMediaFiles by setting archived back to 0 for the given ids.
	 */
	public static boolean restoreMediaFiles(List<MediaFile> mediaFileList) {
    	final ArrayList<String>  idsToUpdate = new ArrayList<String>();
    	for (final MediaFile mediaFile : mediaFileList) {
    		idsToUpdate.add(String.valueOf(mediaFile.mediafileId));
    	}

		final String statement = "UPDATE " + DB_TABLE_MEDIA_FILES + " SET archived = 0 WHERE id IN " + idsToUpdate.toString().replace("[", "(").replace("]", ")");
		return DbUtil.update(statement, (String[])null);
		

	}		

	
	/* Database management routines */
		
	private static boolean mediaFileExists(MediaFile mediaFile) {
		// Existence is decided by id alone.
		final String statement = "SELECT * FROM " + DB_TABLE_MEDIA_FILES + " WHERE id = ?";
		return DbUtil.exists(statement, String.valueOf(mediaFile.mediafileId));
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
	 * mediaFileToArgs puts no id into the values, so the id comes from the database.
	 */
	public static long insertMediaFile(MediaFile mediaFile) {
		final ContentValues args = mediaFileToArgs(mediaFile);

		return DbUtil.getWritableDatabase().insert(DB_TABLE_MEDIA_FILES, null, args);
	}	
	
	private static boolean updateMediaFile(MediaFile mediaFile) {
		final ContentValues args = mediaFileToArgs(mediaFile);

		// Returns true when at least one row with that id was changed.
		return DbUtil.getWritableDatabase().update(DB_TABLE_MEDIA_FILES, args, "id = ?", new String[] {String.valueOf(mediaFile.mediafileId)}) > 0;
	}	

	/**
	 * Maps the fields to table columns and leaves out id. The timestamp is not taken from the
	 * object but set to the current time in seconds, so each insert or update restamps the row;
	 * deleteMediaFilesOlderThan compares against that value.
	 */
	private static ContentValues mediaFileToArgs(MediaFile mediaFile) {
		final ContentValues args = new ContentValues();
		args.put("file_path", mediaFile.filePath);
		args.put("file_mime_type", mediaFile.mimeType);
		args.put("encryption_key", mediaFile.encryptionKey);
		args.put("deleted", mediaFile.deleted);
		args.put("archived", mediaFile.archived);
		args.put("timestamp", System.currentTimeMillis()/1000);
		return args;
	}
	
	/**
	 * Reads columns by name, so it also works on joined queries that add extra columns, such as
	 * the one in getMediaFilesWithQliqId. A missing column throws IllegalArgumentException, which
	 * the callers' RuntimeException handlers catch. The deleted and archived values are read as
	 * strings.
	 */
	private static MediaFile cursorToMediaFile(Cursor cursor) {
		final MediaFile mediaFile = new MediaFile();
		mediaFile.mediafileId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		mediaFile.encryptionKey = cursor.getString(cursor.getColumnIndexOrThrow("encryption_key"));
		mediaFile.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("file_mime_type"));
		mediaFile.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
		mediaFile.deleted = cursor.getString(cursor.getColumnIndexOrThrow("deleted"));
		mediaFile.archived = cursor.getString(cursor.getColumnIndexOrThrow("archived"));
		mediaFile.timestamp = new UnixTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
		
		return mediaFile;
	}	
	
	/**
	 * Looks a file up by exact file_path match, including soft-deleted and archived rows. Returns
	 * null when nothing matches and the first row when several do.
	 */
	public static MediaFile getMediaFileWithPath(String uri) {
		MediaFile mediaFile = new MediaFile();
	
		try {
			final String query = "SELECT * FROM " + DB_TABLE_MEDIA_FILES +" WHERE file_path =?";
			final Cursor cursor = DbUtil.getWritableDatabase().rawQuery(query, new String[]{uri});
	
			if (cursor == null) {
				return null;
			}
			
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}			
	
	
			mediaFile = cursorToMediaFile(cursor);
	
	
			cursor.close();
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		} 	
		
		return mediaFile;
	}		
	
	/**
	 * Removes every row of the table through DbUtil.deleteAll.
	 */
	public static void deleteAll() {
		DbUtil.deleteAll(DB_TABLE_MEDIA_FILES);
	}

	
}
