package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader), which loads the Android
 * build's libopencv_java from the APK. Here the served desktop build (org.openpnp:opencv) is used:
 * initDebug() loads its native library for this JVM (Linux x86_64 or aarch64).
 */
public class OpenCVLoader {

    private static boolean sLoaded;

    /**
     * Loads the OpenCV natives once. Returns false when they can't be loaded on this machine.
     */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
