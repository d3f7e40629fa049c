/*
 * Callback interface with one method for a finished download and one for a failed download.
 */
package com.lanvavel.slidybook.activity.reader.cinema;

public interface OnDownloadManagerListener {

    public void onDownloadComplete();

    public void onDownloadError();
}
