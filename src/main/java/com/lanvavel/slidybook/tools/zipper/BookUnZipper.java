/*
 * Unpacks a zip into the fixed books directory on an AsyncTask worker, then hands the outcome to
 * an UnZipFile callback on the main thread. doInBackground walks the entries in order. For each
 * one it updates progress, creates the needed directories, streams the file's bytes out and
 * restores its timestamp, and it skips any entry whose resolved path leaves the target. The
 * archive is deleted in the finally block whether extraction succeeded or not, so a task cannot be
 * rerun on the same file.
 */
package com.lanvavel.slidybook.tools.zipper;

import android.os.AsyncTask;
import android.util.Log;

import com.lanvavel.slidybook.tools.global.App;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a book archive into the shared books directory on a background thread, publishing
 * percent progress. The String params go unused; the result is "OK" on success and null when the
 * extraction failed.
 */
public class BookUnZipper extends AsyncTask<String, Integer, String> {

    private File zipFile;
    private UnZipFile callback;
    /**
     * Resolved once, when the class loads, from the application context's files directory; every
     * instance extracts into this same place.
     */
    private static File targetDirectory = new File(App.getContext().getFilesDir(), "data/books/");

    public BookUnZipper(File zipFile, UnZipFile callback) {
        this.callback = callback;
        this.zipFile = zipFile;
    }

    private static final int BUFFER_SIZE = 8192;

    @Override
    protected String doInBackground(String... params) {
        InputStream is;
        ZipInputStream zis = null;

        int size;
        byte[] buffer = new byte[BUFFER_SIZE];

        {
            Log.d("ZIP URL", zipFile.getAbsolutePath());

            // The archive's size on disk, used as the denominator for progress.
            long total_len = zipFile.length();
            long total_installed_len = 0;

            try {
                String filename;
                is = new BufferedInputStream(new FileInputStream(zipFile));
                zis = new ZipInputStream(is);
                ZipEntry ze;
                // This canonical form, with a trailing separator, is the prefix that every
                // accepted entry must start with.
                String targetPath = targetDirectory.getCanonicalPath() + File.separator;

                while ((ze = zis.getNextEntry()) != null) {
                    if (callback != null) {
                        // Progress sums compressed entry sizes against the archive length and is
                        // published before the entry is written. For entries of 300 and 500
                        // compressed bytes in a 1000-byte archive, it reports 30 and then 80.
                        total_installed_len += ze.getCompressedSize();
                        int percent_progress = (int) ((total_installed_len * 100) / total_len);
                        publishProgress(percent_progress);
                    }
                    filename = ze.getName();
                    // The separator is appended on both sides so a sibling such as "books2" cannot
                    // pass as inside "books", while the directory itself still matches; an entry
                    // named "../x" canonicalises outside and is skipped.
                    File destinationFile = new File(targetDirectory.getAbsolutePath(), filename);
                    // Skip entries that would land outside the target directory
                    if (!(destinationFile.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                        continue;
                    }
                    // Directory entries need the directory itself and file entries need their
                    // parent, since a zip may list files without a separate entry for their
                    // folder.
                    File destinationParent = ze.isDirectory() ? destinationFile : destinationFile.getParentFile();
                    if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
                    }

                    if (ze.isDirectory()) {
                        continue;
                    }
                    FileOutputStream fout = new FileOutputStream(destinationFile);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        while ((size = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    } finally {
                        fout.close();
                    }

                    // getTime returns -1 when the entry carries no time, so only real timestamps
                    // are applied.
                    long time = ze.getTime();
                    if (time > 0) {
                        destinationFile.setLastModified(time);
                    }
                }
            } catch (Exception e) {
                // Any failure, including the directory check above, ends the task with null, which
                // onPostExecute reports as not done.
                Log.d("ERR UNZIP", e.getMessage());
                return null;
            } finally {
                try {
                    zis.close();
                    zipFile.delete();
                    zipFile = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "OK";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the main thread once doInBackground returns, including after a failed
        // extraction, which it reports as not done.
        callback.onFinish(result != null);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is read, because doInBackground publishes one value per entry and
        // only when a callback is set.
        int progress = values[0].intValue();
        callback.onProgress(progress);
    }

    public interface UnZipFile {
        void onFinish(boolean done);

        void onProgress(int percent);
    }
}
