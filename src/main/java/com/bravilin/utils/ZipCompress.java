/*
 * Packs a fixed list of files into one flat zip archive. The constructor records each path and its
 * base name, and the base name becomes the entry name. zip() streams every file into the archive
 * in the given order through a 2048-byte buffer. Any failure is logged and rethrown.
 */
package com.bravilin.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompress {

    private static final String TAG = "ZipCompress";

    private static final int BUFFER = 2048;
    private String[] m_files;
    private File m_zipFile;
    public String[] m_names;

    /**
     * Entry names drop everything up to the last slash, so /data/logs/app.txt becomes app.txt. A
     * path with no slash is kept whole, since -1 + 1 is 0.
     */
    public ZipCompress(String[] files, File zipFile) {
        m_files = files;
        m_zipFile = zipFile;
        m_names = new String[files.length];
        for (int i = 0; i < m_files.length; i++){
            m_names[i] = m_files[i].substring(m_files[i].lastIndexOf("/") + 1);
        }
    }

    /**
     * FileOutputStream truncates m_zipFile if it already exists, so each call writes a fresh
     * archive.
     */
    public void zip() throws Exception {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try
        {
            FileOutputStream dest = new FileOutputStream(m_zipFile);
            try {
                out = new ZipOutputStream(new BufferedOutputStream(
                        dest));
                byte data[] = new byte[BUFFER];

                for (int i = 0; i < m_files.length; i++) {
                    Log.v(TAG, "Adding: " + m_files[i], new Object[0]);
                    FileInputStream fi = new FileInputStream(m_files[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    try {
                        // Two files with the same base name give the same entry name.
                        // ZipOutputStream rejects the second with a ZipException, which reaches
                        // the outer catch.
                        ZipEntry entry = new ZipEntry(m_names[i]);
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        // Each input is closed after its entry, even when copying fails.
                        origin.close();
                    }
                }
                // Closing finishes the archive by writing its central directory, and closing here
                // lets a failure reach the catch. The later close in finally only cleans up and
                // ignores errors.
                out.close();
            } finally {
                if (out != null){
                    try {
                        out.close();
                    } catch (IOException e){}
                }
            }
        } catch (Exception error){
            Log.e(TAG, "Cannot compress files: " + m_files + ", error: " + error.getMessage(), new Object[0]);
            throw error;
        }
    }
}
