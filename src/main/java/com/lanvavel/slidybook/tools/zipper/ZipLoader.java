/*
 * Downloads a book archive over HTTP into the app's zip folder on an AsyncTask worker, reporting
 * percent progress and completion to an OnZipLoader callback on the main thread. Both the remote
 * path and the local filename come from the WriteZip passed in; the String arguments to execute
 * are not read. doInBackground returns "OK" only after the whole body is copied. It returns null
 * on a non-200 response, on a folder that cannot be created, on cancellation or on any exception.
 */
package com.lanvavel.slidybook.tools.zipper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.lanvavel.slidybook.request.WriteZip;
import com.lanvavel.slidybook.tools.global.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ZipLoader extends AsyncTask < String, Integer, String > {

    private Context context;
    private WriteZip zip;
    private PowerManager.WakeLock mWakeLock;
    private OnZipLoader callback;

    /**
     * Public and static so other code can locate downloaded archives; it is resolved once, at
     * class load.
     */
    public static File pathToWriteZip = new File(App.getContext().getFilesDir(), "data/zip/");

    public ZipLoader(Context context, WriteZip zip, OnZipLoader callback) {
        this.context = context;
        this.zip = zip;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://www.books.example/static/" + zip.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Redirects and error codes end the task here, before any local file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i("DL ZIP", "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());
                return null;
            }

            Log.i("URL TO STORE ZIP", pathToWriteZip.getAbsolutePath() + "/" + zip.filename);
            Log.i("URL TO DL ZIP", "https://www.books.example/static/" + zip.url);

            if (!pathToWriteZip.isDirectory()) {
                if (!pathToWriteZip.mkdirs()) {
                    return null;
                }
            }

            // getContentLength gives -1 when the server sends no Content-Length, and that turns
            // progress reporting off below.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(pathToWriteZip.getAbsolutePath() + "/" + zip.filename);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked once per 4096-byte chunk, so a cancel stops the copy
                // within one read.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // total is a long, so total * 100 cannot overflow on large files; 2048 bytes of an
                // 8192-byte body gives 25.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            Log.i("EXCEPTION DL ZIP", e.getMessage());
            return null;
        } finally {
            // The streams are closed before disconnecting, and any close failure is ignored so
            // that disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {}

            if (connection != null)
                connection.disconnect();
        }

        return "OK";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // AsyncTask calls onCancelled instead of this after cancel, so onFinish follows success
        // and failure alike. A failed download leaves no zip file behind.
        if (result == null) {
            new File(pathToWriteZip, zip.filename).delete();
        }
        callback.onFinish();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int progress = values[0].intValue();
        callback.onProgress(progress);
    }

    public interface OnZipLoader {
        void onFinish();
        void onProgress(int percent);
    }
}
