/*
 * Writes leveled, timestamped text lines to a log file opened in append mode, and rotates that
 * file into numbered backups when it grows past a size limit. setFileName opens the file and
 * starts a running size counter from the file's current length. Each log call then checks the
 * level threshold, rolls the file over if the next message would pass mMaxFileSize, and writes one
 * line. rollOver closes the writer, shifts the numbered backups up by one, moves the live file to
 * name.1 and reopens it through setFileName. The writer and the size counter are shared state,
 * guarded by the synchronized log, setFileName and close; when no line can be written to the file,
 * it goes to Android logcat instead.
 */
package com.bravilin.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QliqLogger {

    private static final String TAG = QliqLogger.class.getSimpleName();
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final int ASSERT = 7;
    protected Writer mWriter;
    /**
     * Messages below this level are dropped; the default ERROR passes only levels 6 and up, that
     * is ERROR and ASSERT.
     */
    protected int mLevel = ERROR;
    /**
     * Rollover threshold, 100 * 1024 = 102400, compared against mCurrentFileSize.
     */
    protected long mMaxFileSize = 100 * 1024;
    /**
     * Running size of the open file: taken from the file length on open, then increased by the
     * characters of each line written.
     */
    private long mCurrentFileSize = 0;
    /**
     * Number of numbered backups kept (name.1 to name.3 by default); with 0 the live file is
     * deleted on rollover instead of renamed.
     */
    protected int mMaxBackupIndex = 3;
    private boolean mIsRolloverEnabled = true;
    /**
     * Read only when setFileName builds the writer: when false the writer is wrapped in a
     * BufferedWriter, so this must be set before the file is opened to take effect.
     */
    protected boolean mImmediateFlush;
    /**
     * Used only inside the synchronized log, which matters because SimpleDateFormat keeps mutable
     * state; the trailing space in the pattern separates the stamp from the message and makes each
     * stamp 20 characters.
     */
    DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
    protected String mFileName;

    public void setMaxFileSize(long maxFileSize) {
        mMaxFileSize = maxFileSize;
    }

    public void setMaxBackupSize(int maxBackupIndex) {
        mMaxBackupIndex = maxBackupIndex;
    }

	/**
	 * Closes any open writer first, so reopening the same path (as rollOver does) does not leave a
	 * second writer open. Returns true once a writer is in place and throws when the file cannot
	 * be opened.
	 */
	public synchronized boolean setFileName(String fileName) throws FileNotFoundException {

		close();
		boolean success = true;

		FileOutputStream os;

		try {
			os = new FileOutputStream(fileName, true);
		}
		catch (FileNotFoundException e) {
			// Recovery is tried only when the parent directory is missing: it is created and the
			// open is retried once; every other failure rethrows the original exception.
			String parentName = new File(fileName).getParent();
			if (parentName != null) {
				File parentDir = new File(parentName);
				if (!parentDir.exists()) {
					// Create missing path elements
					if (parentDir.mkdirs()) {
						os = new FileOutputStream(fileName, true);
					}
					else {
						throw e;
					}
				}
				else {
					throw e;
				}
			}
			else {
				throw e;
			}
		}

		mWriter = createWriter(os);
		if (!mImmediateFlush) {
			mWriter = new BufferedWriter(mWriter);
		}

		if (mWriter != null) {
			// Starting from the existing length lets a reopened, non-empty file still roll over at
			// the same limit. Example: a 90000-byte file under the default 102400 limit leaves
			// 12400.
			mCurrentFileSize = new File(fileName).length();
			mFileName = fileName;
		}

		return (mWriter == null) ? false : success;
	}

	/**
	 * Creates a writer to be associated with the given OutputStream. Subclasses may use
	 * this to create special adapter writers to dynamically convert or filter the text, or
	 * to provide file-rollover mechanisms.
	 *
	 * The default implementation uses UTF-8 and falls back to the default encoding
	 * if that writer cannot be created.
	 */
    protected OutputStreamWriter createWriter(OutputStream os) {
        OutputStreamWriter osw = null;

        try {
            // "UTF8" is a Java alias for UTF-8; an unsupported name raises
            // UnsupportedEncodingException, which is an IOException and lands in the catch below.
            String encoding = "UTF8";
            osw = new OutputStreamWriter(os, encoding);
        }
        catch (IOException e) {
            // This shouldn't happen.
            if (e instanceof InterruptedIOException) {
                // Restores the interrupt flag that an InterruptedIOException implies, so code
                // further up the stack can still see it.
                Thread.currentThread().interrupt();
            }
            Log.e("Error initializing output writer.");
        }

        if (null == osw) {
            // Falls back to the platform default charset, so a writer is returned on every path.
            osw = new OutputStreamWriter(os);
        }

        return osw;
    }


	public synchronized void close() {
		if(mWriter != null) {
			try {
				mWriter.close();
				// Cleared only after a successful close; if close throws, the field still holds
				// the old writer.
				mWriter = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    public void info(String message) {
        log(INFO, message);
    }

    public void debug(String message) {
        log(DEBUG, message);
    }

    public void error(String message) {
        log(ERROR, message);
    }

    public void warn(String message) {
        log(WARN, message);
    }

    public void verbose(String message) {
        log(VERBOSE, message);
    }

    // Protect this writing - could be accessed through different threads
    public synchronized void log(int level, String message) {
        boolean appended = false;

        // Example: with mLevel at ERROR (6), an info (4) call is dropped entirely and is not even
        // sent to logcat.
        if (level >= mLevel) {
			if (mWriter != null) {
				try {
					String timeStamp = date.format(new Date());

                    if (mIsRolloverEnabled) {
                        // The check adds only the message length, not the level letter, timestamp
                        // and newline. Example: at 102380 with a 30-character message, 102410 >
                        // 102400 triggers rollover before the line is written.
                        if (mCurrentFileSize + message.length() > mMaxFileSize) {
                            // rollOver reopens the file through setFileName, which resets
                            // mCurrentFileSize; if reopening failed the writer stays null, and the
                            // throw below sends this line to logcat.
                            rollOver();
                            if (mWriter == null) {
                                throw new IOException("Log file could not be reopened");
                            }
                        }
                    }

                    String levelText = levelToString(level);
                    mWriter.write(levelText);
                    mWriter.write(" ");
                    mWriter.write(timeStamp);
                    mWriter.write(message);
                    mWriter.write('\n');
                    // Counts level letter, space, timestamp, message and newline. Example: a
                    // 30-character info message adds 1 + 1 + 20 + 30 + 1 = 53.
                    mCurrentFileSize += levelText.length() + 1 + timeStamp.length() + message.length() + 1;
                    appended = true;

                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Fall back to logcat when the file could not be written
            if (!appended) {
                // Reached when no file is open, rollover could not reopen it, or a write threw;
                // the level numbers 2 to 7 match the android.util.Log priorities.
                android.util.Log.println(level, TAG, message);
            }
        }
    }

    /**
     * Runs inside log while its monitor is held, so the error and info calls here re-enter log on
     * the same thread. With the writer just closed, the errors go to logcat; the final info line
     * reaches the new file only if INFO passes mLevel.
     */
    private void rollOver() {
        close();

        // Backup old files, if necessary.
        int index = mMaxBackupIndex;
        // Walks from the highest index down, so each file moves into a slot already emptied.
        // Example with 3 backups: name.3 is deleted, name.2 becomes name.3, then name.1 becomes
        // name.2.
        while (index > 0) {
            File oldFile = new File(mFileName + "." + index);
            if (oldFile.exists()) {
                if (index == mMaxBackupIndex) {
                    if (!oldFile.delete()) {
                        error("[" + TAG + "]Log roll over: cannot delete old file: " + oldFile.getAbsolutePath());
                    }
                } else {
                    int newIndex = index + 1;
                    File newFile = new File(mFileName + "." + String.valueOf(newIndex));
                    if (!oldFile.renameTo(newFile)) {
                        error("[" + TAG + "]Log roll over: cannot rename old file: " + oldFile.getAbsolutePath());
                    }
                }
            }
            index--;
        }

        // Rotate current file
        File currentFile = new File(mFileName);
        if (currentFile.exists()) {
            if (mMaxBackupIndex != 0) {
                File renameTo = new File(mFileName + ".1");
                // Delete in case it exists.
                renameTo.delete();

                if (!currentFile.renameTo(renameTo)) {
                    error("[" + TAG + "] Log roll over: cannot rename old file: " + currentFile.getAbsolutePath());
                }

            } else {
                if (!currentFile.delete()) {
                    error("[" + TAG + "] Log roll over: cannot delete old file: " + currentFile.getAbsolutePath());
                }
            }
        }

        // Setup new file
        try {
            // Reopens the same path, now moved or deleted, which creates a fresh file and sets the
            // size counter from its length.
            setFileName(mFileName);
            info("[" + TAG + "] Log file rotated");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setImmediateFlush(boolean bool) {
        mImmediateFlush = bool;
    }

    /**
     * Names a system_log.txt in the same directory as the given log file.
     */
    public static String generateLogcatFileNameFromLogFileName(String logFilename) {
        String dirName = new File(logFilename).getParent();
        return dirName + "/system_log.txt";
    }

    public static boolean writeLogcatToFile(String fileName) {
        try {
            final ProcessBuilder builder = new ProcessBuilder();
            // With these options logcat dumps its current buffer with timestamps into the file and
            // exits (-d, -f, -v time). The method returns true once the process ends, whatever its
            // exit code.
            builder.command("logcat", "-v", "time", "-d", "-f", fileName);
            final Process process = builder.start();
            process.waitFor();
            return true;
        } catch (InterruptedException e) {
            Log.e(TAG, "Cannot dump logcat to file", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot dump logcat to file", e);
        }

        return false;
    }

	/**
	 * Pushes buffered lines to disk, which matters when the writer was wrapped because
	 * mImmediateFlush was false; any throwable is printed and swallowed.
	 */
	public void flash() {
		try {
			if (mWriter != null) {
				mWriter.flush();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * ASSERT and any unknown level are labelled D.
     */
    public String levelToString(int level) {
        String levelText;

        switch (level) {
            case (VERBOSE):
                levelText = "V";
                break;

            case (DEBUG):
                levelText = "D";
                break;

            case (INFO):
                levelText = "I";
                break;

            case (WARN):
                levelText = "W";
                break;

            case (ERROR):
                levelText = "E";
                break;

            default:
                levelText = "D";
        }

        return levelText;
    }

}
