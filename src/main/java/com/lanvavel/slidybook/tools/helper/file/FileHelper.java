/*
 * Stores, finds, reads, measures and deletes app files under internal storage or the first
 * external files directory, creating each folder level on demand with a .nomedia marker. write
 * tries internal storage first, falls back to external storage when allowed, and raises a single
 * storage warning if both fail; getPath searches in the same order. Stored names get a leading
 * dot, so write and getPath both take the bare name.
 */
package com.lanvavel.slidybook.tools.helper.file;

import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.global.GlobalDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHelper {

    /**
     * The single instance holds the warning flag that write and displayFullStorageWarning share.
     */
    private static FileHelper _instance = null;
    /**
     * True while the full-storage dialog is showing; it keeps repeated failures from stacking
     * dialogs and is reset when the dialog closes.
     */
    public boolean notEnoughSpaceErrorMessage = false;
    public static FileHelper getInstance() {
        if(_instance == null)
            _instance = new FileHelper();
        return _instance;
    }
    private FileHelper() {}
    /**
     * Returns false when the marker already exists, since createNewFile then reports false, or
     * when creation throws; a missing folder is skipped and counts as success.
     */
    private static boolean writeNoMediaFile(File folder) {
        boolean res = true;
        if(folder.exists()) {
            File noMedia = new File(folder, ".nomedia");
            try {
                if (noMedia.createNewFile()) {
                    Log.d("FileHelper", "Création du fichier .nomedia avec succès");
                } else {
                    res = false;
                    Log.d("FileHelper", "Impossible de créer le fichier .nomedia");
                }
            } catch(IOException e) {
                res = false;
                Log.d("FileHelper", "Impossible de créer le fichier .nomedia");
                e.printStackTrace();
            }
        }
        return res;
    }
    public boolean write(String path, String filename, byte[] data) {
        boolean res = true;
        // The leading dot matches the prefix getPath adds, so callers pass the plain name to both.
        filename = "." + filename;
        try {
            // Internal storage is tried only while a current activity exists and is not finishing;
            // otherwise this attempt counts as failed and the external path is tried.
            if(App.getCurrentActivity() != null && !App.getCurrentActivity().isFinishing()) {
                File folder = convertPathToFile(path, true);
                File file = new File(folder, filename);
                FileOutputStream fo = new FileOutputStream(file);
                if (fo != null) {
                    try {
                        fo.write(data);
                    } finally {
                        fo.close();
                    }
                } else
                    res = false;
            }
            else
                res = false;
        } catch(Exception e) {
            e.printStackTrace();
            res = false;
        }
        if(res)
            Log.d("FileHelper", "[INTERNAL] Ecriture dans la mémoire interne.");
        // The external attempt runs only after the internal one failed and only when
        // Config.EXTERNAL_STORAGE_WRITABLE is set.
        if(!res && Config.EXTERNAL_STORAGE_WRITABLE) {
            File folderFile = convertPathToFile(path, false);
            File file = new File(folderFile, filename);
            try {
                file.createNewFile();
                if(file.exists()) {
                    FileOutputStream fo = new FileOutputStream(file);
                    if (fo != null) {
                        try {
                            fo.write(data);
                        } finally {
                            fo.close();
                        }
                        res = true;
                    } else
                        res = false;
                }
                else
                    res = false;
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
            if(res)
                Log.d("FileHelper", "[SD] Ecriture du fichier sur la carte SD.");
        }
        if(!res) {
            Log.d("FileHelper", "Impossible d'écrire sur le device.");
            // Only one warning dialog is open at a time, however many writes fail.
            displayFullStorageWarning();
        }
        return res;
    }
    public static JSONArray readBookFile(File file) {
        JSONArray ret = null;
        if(!file.exists())
            return ret;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file.getAbsolutePath());
            try {
                FileChannel fc = stream.getChannel();
                // The whole file is memory-mapped and decoded with the platform default charset; a
                // missing file, unreadable content or invalid JSON all give null.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                String jsonStr = Charset.defaultCharset().decode(bb).toString();
                ret = new JSONArray(jsonStr);

            } finally {
                stream.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static JSONObject readSoundsFile(File file) {
        JSONObject ret = null;
        FileInputStream stream = null;
        try {
            // There is no existence check here, but a missing file throws on opening and is
            // caught, so the result is null as in readBookFile.
            stream = new FileInputStream(file.getAbsolutePath());
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                String jsonStr = Charset.defaultCharset().decode(bb).toString();
                ret = new JSONObject(jsonStr);

            } finally {
                stream.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static File convertPathToFile(String path, boolean inInternalStorage) {
        File dir;
        if(inInternalStorage) {
            dir = App.getContext().getFilesDir();
        }
        else {
            // External storage means the first entry of getExternalFilesDirs, the primary external
            // files directory.
            dir = new File(ContextCompat.getExternalFilesDirs(App.getContext(), null)[0].getPath());
        }
        if(!dir.exists()) {
            dir.mkdir();
            writeNoMediaFile(dir);
        }
        // Each segment is created in turn, so "books/12" yields <base>/books/12 with a .nomedia
        // file written into every folder this call created; existing folders are reused.
        String[] dirs = path.split("/");
        for(int t=0; t<dirs.length; t++) {
            dir = new File(dir, dirs[t]);
            if(!dir.exists()) {
                dir.mkdir();
                writeNoMediaFile(dir);
            }
        }
        return dir;
    }
    public static String getPath(String path, String filename) {
        String res = "";
        filename = "." + filename;
        // Resolving the internal folder also creates any missing folders for path, even when the
        // file is then not found.
        File folder = convertPathToFile(path, true);
        File file = new File(folder, filename);
        if(file.exists()) {
            Log.d("FileHelper", "Le fichier est dans le stockage interne.");
            res = folder.getAbsolutePath() + "/" + filename;
        }
        if(res.equals("")) {
            File[] externalFolder = ContextCompat.getExternalFilesDirs(App.getContext(), null);
            if(externalFolder != null && externalFolder.length != 0 && externalFolder[0] != null) {
                // Here path and filename are joined with no separator, so path must end with a
                // slash: "books/12/" and "cover" give <external>/books/12/.cover.
                file = new File(ContextCompat.getExternalFilesDirs(App.getContext(), null)[0].getPath() + "/" + path + filename);
                if (file.exists()) {
                    Log.d("FileHelper", "Le fichier est sur la carte SD.");
                    res = ContextCompat.getExternalFilesDirs(App.getContext(), null)[0].getPath() + "/" + path + filename;
                }
            }
        }
        return res;
    }

    public void displayFullStorageWarning() {
        if(!notEnoughSpaceErrorMessage) {
            notEnoughSpaceErrorMessage = true;
            GlobalDialog.displayMessage(App.getInstance().getResources().getString(R.string.text_free_space_needed), new GlobalDialog.GlobalDialogListener() {
                @Override
                public void onClose() {
                    notEnoughSpaceErrorMessage = false;
                }
            });
        }
    }
    public static void removeFolder(String path) {
        // Both copies are removed, external first, each top folder with its contents; resolving
        // them first recreates any missing folder before it is deleted.
        File directorySD = convertPathToFile(path, false);
        removeRecursiveFolder(directorySD);
        File directoryInternalStorage = convertPathToFile(path, true);
        removeRecursiveFolder(directoryInternalStorage);
    }
    private static void removeRecursiveFolder(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only once it is empty.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                removeRecursiveFolder(child);

        fileOrDirectory.delete();
    }
    public static long getSize(String path) {
        File directorySD = convertPathToFile(path, false);
        // The total adds the byte sizes of path's files in external and internal storage.
        long diskUsageSD = getSize(directorySD);
        File directoryInternalStorage = convertPathToFile(path, true);
        long diskUsageInternalStorage = getSize(directoryInternalStorage);
        return (diskUsageSD + diskUsageInternalStorage);
    }
    private static long getSize(File dir) {
        long size = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for(int i = 0; i < files.length; i++) {
                if(files[i].isDirectory())
                    size += getSize(files[i]);
                else
                    size += files[i].length();
            }
        }
        return size;
    }
}
