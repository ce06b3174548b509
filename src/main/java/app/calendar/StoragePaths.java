/*
 * Builds paths for calendar data and creates the directories on the way. init must run first,
 * because it caches the directories and package name that the getters read. Each getter returns
 * null when external storage is not mounted or a directory cannot be made. Otherwise it returns a
 * path inside a calendar subdirectory.
 */
package app.calendar;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public abstract class StoragePaths {
    private static File externalFilesDir;
    private static File cacheDir;
    private static String packageName;

    public static void init(Context context) {
        externalFilesDir = context.getExternalFilesDir(null);
        cacheDir = context.getCacheDir();
        packageName = context.getPackageName();
    }

    /**
     * Appends dirName to path in place, so the builder grows one level per call and callers reuse
     * it for the next level. path must not be empty, since its last char is read. A plain file
     * with the same name is deleted first.
     */
    private static boolean ensureDirectory(StringBuilder path, String dirName) {
        if (dirName == null || path == null) {
            return false;
        }

        if (path.charAt(path.length() - 1) != '/') {
            path.append("/");
        }
        path.append(dirName);
        File dir = new File(path.toString());
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return true;
            }
            if (!dir.delete())
                return false;
        }

        // If mkdir fails, the path is deleted and mkdir is tried once more; that second result is
        // returned.
        if (!dir.mkdir()) {
            dir.delete();
            return dir.mkdir();
        }
        return true;
    }

    public static String getAlertsFilePath() {
        // A null state from getStorageState also fails this test, so an exception there yields
        // null.
        if (!Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            return null;
        }

        StringBuilder path = getExternalAppFilesDir();
        if (!ensureDirectory(path, "calendar")) {
            return null;
        }
        path.append("/").append("alerts.dat");
        return path.toString();
    }

    public static String getCalendarCacheDir() {
        if (!Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            return null;
        }

        // This internal cache path still needs mounted external storage. cacheDir is set only by
        // init.
        StringBuilder path = new StringBuilder(cacheDir.toString());
        if (!ensureDirectory(path, "calendar")) {
            return null;
        }
        path.append("/");
        return path.toString();
    }

    public static String getCalendarDir() {
        if (!Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            return null;
        }

        StringBuilder path = getExternalAppFilesDir();
        if (!ensureDirectory(path, "calendar")) {
            return null;
        }
        path.append("/");
        return path.toString();
    }

    private static String getStorageState() {
        try {
            return Environment.getExternalStorageState();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static StringBuilder getExternalAppFilesDir() {
        if (externalFilesDir != null && !TextUtils.isEmpty(externalFilesDir.toString())) {
            return new StringBuilder(externalFilesDir.toString());
        }
        return getDefaultFilesDir();
    }

    // Builds Android/data/<package>/files under the external storage root.
    private static StringBuilder getDefaultFilesDir() {
        // The first level that cannot be created returns null, which the caller's ensureDirectory
        // then treats as failure.
        StringBuilder path = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!ensureDirectory(path, "Android")) {
            return null;
        } else if (!ensureDirectory(path, "data")) {
            return null;
        } else if (!ensureDirectory(path, packageName)) {
            return null;
        } else if (!ensureDirectory(path, "files")) {
            return null;
        }
        return path;
    }
}
