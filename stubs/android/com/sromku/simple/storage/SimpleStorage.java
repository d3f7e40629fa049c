/*
 * Stand-in for sromku's Simple Storage library (com.sromku:simple-storage, not served by the
 * registry): only the check the app makes.
 */
package com.sromku.simple.storage;

import android.os.Environment;

public class SimpleStorage {

    /**
     * True when the external storage is mounted with read and write access.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
