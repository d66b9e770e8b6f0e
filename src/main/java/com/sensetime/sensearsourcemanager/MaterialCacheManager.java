/*
 * Serves material packages from the private folder or fetches each on its own thread. download
 * answers at once when the package is already cached. Otherwise it records a Download in the map
 * and starts fetch. fetch streams into a temporary file, then, holding the instance lock, moves
 * the file into the folder and trims the folder to the limit. cancelDownload only raises the
 * task's flag, which ends the read loop and stops the listener from being called. The downloads
 * map and cacheLimit are shared between threads and are only touched while holding the instance
 * lock.
 */
package com.sensetime.sensearsourcemanager;

import android.content.Context;
import android.text.TextUtils;

import com.sensetime.sensearsourcemanager.SenseArMaterialService.CancelDownloadMaterialListener;
import com.sensetime.sensearsourcemanager.SenseArMaterialService.DownloadErrorCode;
import com.sensetime.sensearsourcemanager.SenseArMaterialService.DownloadMaterialListener;
import com.sensetime.sensearsourcemanager.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 素材缓存管理: downloads material packages into a folder of the app's private storage, a file per
 * materialFileId, and keeps that folder within the cache size, removing the oldest files first.
 */
public class MaterialCacheManager {

    private static final String CACHE_DIR = "materials";
    private static final int TIMEOUT_MS = 15000;

    private static MaterialCacheManager sInstance;

    /**
     * One running fetch. The flag is volatile because cancelDownload sets it on a different thread
     * from the loop that reads it.
     */
    private static class Download {
        volatile boolean cancelled;
    }

    private final Context appContext;
    private final File cacheDir;
    /**
     * Running fetches keyed by materialFileId; a later download of the same id replaces the entry.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * With no limit until setCacheSize or setCacheLimit runs, trim deletes nothing by default.
     */
    private long cacheLimit = Long.MAX_VALUE;

    private MaterialCacheManager(Context appContext) {
        this.appContext = appContext;
        cacheDir = new File(appContext.getFilesDir(), CACHE_DIR);
        cacheDir.mkdirs();
    }

    public static synchronized MaterialCacheManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context gets a fresh instance, whose downloads map starts empty.
        if (sInstance == null || sInstance.appContext != appContext) {
            sInstance = new MaterialCacheManager(appContext);
        }
        return sInstance;
    }

    public void download(final SenseArMaterial material, final DownloadMaterialListener listener) {
        // A cached package and an empty URL reach the listener on the caller's thread; every other
        // result arrives on the fetch thread.
        String cachedPath = getCachedPath(material.materialFileId);
        if (cachedPath != null) {
            material.cachedPath = cachedPath;
            listener.onSuccess(material);
            return;
        }
        if (TextUtils.isEmpty(material.materials)) {
            listener.onFailure(material, DownloadErrorCode.UnknownError, "No package URL");
            return;
        }
        final Download task = new Download();
        synchronized (this) {
            // The task is in the map before the thread starts, so a cancelDownload right after
            // download already finds it.
            downloads.put(material.materialFileId, task);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(material, task, listener);
            }
        }).start();
    }

    private void fetch(SenseArMaterial material, Download task, DownloadMaterialListener listener) {
        File temp = null;
        // An IOException keeps this network code; only a non-2xx status or a failed move switches
        // it to UnknownError.
        int errorCode = DownloadErrorCode.NetworkUnAvailable;
        String errorMessage = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(material.materials).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Integer division accepts 200 to 299: 404 / 100 is 4, so a 404 ends as UnknownError
            // with the message HTTP 404.
            if (code / 100 != 2) {
                errorCode = DownloadErrorCode.UnknownError;
                errorMessage = "HTTP " + code;
            } else {
                long total = connection.getContentLengthLong();
                // Writing outside the cache folder keeps half-written data away from getCachedPath
                // and isDownloaded, which take any file there as a finished package.
                temp = File.createTempFile("material", ".tmp", appContext.getCacheDir());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int n;
                    // The flag is checked before each read, so a cancel stops the loop after at
                    // most one more chunk.
                    while (!task.cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Reports the running total: for a 20000-byte package, 8192, then 16384,
                        // then 20000 if each read fills the buffer.
                        listener.onProgress(material, total, done);
                    }
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            errorMessage = e.toString();
        }

        synchronized (this) {
            // The two-argument remove drops the entry only if it still maps to this task, so a
            // newer download of the same id stays tracked.
            downloads.remove(material.materialFileId, task);
            File target = new File(cacheDir, material.materialFileId);
            if (errorMessage == null && !task.cancelled) {
                // temp is set here, since a null errorMessage means the 2xx branch created it.
                if (temp.renameTo(target)) {
                    material.cachedPath = target.getPath();
                    // The new package counts toward the limit, so older packages may be removed
                    // here.
                    trim();
                } else {
                    errorCode = DownloadErrorCode.UnknownError;
                    errorMessage = "Can't move the package into the cache";
                }
            }
            if (temp != null) {
                temp.delete();
            }
        }

        // A cancelled download ends with a log line only; the listener hears neither success nor
        // failure.
        if (task.cancelled) {
            Logger.info("MaterialCacheManager", "download of " + material.materialFileId + " cancelled");
        } else if (errorMessage == null) {
            listener.onSuccess(material);
        } else {
            Logger.error("MaterialCacheManager", "download of " + material.materialFileId + " failed: " + errorMessage);
            listener.onFailure(material, errorCode, errorMessage);
        }
    }

    public void cancelDownload(SenseArMaterial material, CancelDownloadMaterialListener listener) {
        Download task;
        synchronized (this) {
            // Removing the entry makes isDownloading false at once, even while the fetch thread is
            // still reading.
            task = downloads.remove(material.materialFileId);
            if (task != null) {
                task.cancelled = true;
            }
        }
        if (task == null) {
            listener.onResult(material, DownloadErrorCode.UnknownError, "Material is not downloading");
        } else {
            listener.onResult(material, DownloadErrorCode.Success, "Download cancelled");
        }
    }

    public synchronized boolean isDownloading(String materialFileId) {
        return downloads.containsKey(materialFileId);
    }

    public boolean isDownloaded(String materialFileId) {
        return new File(cacheDir, materialFileId).isFile();
    }

    public String getCachedPath(String materialFileId) {
        File file = new File(cacheDir, materialFileId);
        return file.isFile() ? file.getPath() : null;
    }

    public synchronized long getCacheSize() {
        return sizeOf(cachedFiles());
    }

    public void setCacheSize(int sizeInMb) {
        // Long arithmetic avoids int overflow: 4096 MB gives 4294967296 bytes, beyond the int
        // range.
        setCacheLimit(sizeInMb * 1024L * 1024L);
    }

    synchronized void setCacheLimit(long bytes) {
        cacheLimit = bytes;
        trim();
    }

    public synchronized boolean deleteCache(String materialFileId) {
        // Returns false when no such file exists, e.g. on a second call for the same id.
        return new File(cacheDir, materialFileId).delete();
    }

    public synchronized void clearAll() {
        for (File file : cachedFiles()) {
            file.delete();
        }
    }

    /** Removes the oldest cached files until the rest fit in the cache size. */
    private void trim() {
        File[] files = cachedFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = sizeOf(files);
        // With files of 100 and 200 bytes, oldest first, and a limit of 250: 300 exceeds the
        // limit, so the 100-byte file goes; 200 then fits and the loop stops.
        for (int i = 0; i < files.length && size > cacheLimit; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private static long sizeOf(File[] files) {
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        return size;
    }

    private File[] cachedFiles() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; the empty array lets
        // callers loop without a check.
        return files == null ? new File[0] : files;
    }
}
