package com.bravilin.android.camera.dcim;

import java.io.File;
import java.io.IOException;

/**
 * Folders the app keeps its own media in, hidden from the device's media scanner.
 */
public class DCIMHelper {

    /**
     * Returns the folder name inside parent, made if it is missing, with a ".nomedia" file in it
     * so the gallery does not list what the app stores there.
     */
    public static File getNonIndexedFolder(File parent, String name) {
        File folder = new File(parent, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File noMedia = new File(folder, ".nomedia");
        try {
            if (folder.isDirectory() && !noMedia.exists()) {
                noMedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return folder;
    }
}
