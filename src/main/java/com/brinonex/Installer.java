package com.brinonex;

import app.launcher.LauncherSettings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Bridge to the game's native installer in libgame.so, and the install flags that the launcher
 * and InstallTask share.
 */
public final class Installer {
    public static boolean libraryLoaded;
    public static String loadError;
    public static volatile boolean installRunning;
    /** "" after a successful install, the reason after a failed one, null before any result. */
    public static volatile String installResult;

    private Installer() {
    }

    /** Loads the native library once; on failure loadError holds the reason. */
    public static synchronized boolean ensureLibraryLoaded(Activity activity) {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("game");
                libraryLoaded = true;
                loadError = null;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                loadError = e.getMessage();
            }
        }
        return libraryLoaded;
    }

    /** A chosen game folder counts, otherwise the game folder must hold a valid install. */
    public static boolean checkInstalled(LauncherActivity activity) {
        return LauncherSettings.hasGameCache(activity) || ensureLibraryLoaded(activity)
                && TextUtils.isEmpty(nativeInstallState(LauncherSettings.resolveGameDir(activity, activity.dataDir).getAbsolutePath()));
    }

    /** Before Android 11 there is no all-files access to ask for (minSdk is 26). */
    public static boolean hasAllFilesAccess(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    /** Opens the system setting that grants this app access to all files. */
    public static void requestAllFilesAccess(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException e) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    public static native String nativeInstall(String source, String orchestrator, String online,
            String licence, String destPath);

    /** "" or null when path holds a valid install, else the reason. */
    public static native String nativeInstallState(String path);

    /** JSON with supported, summary and diagnostics. */
    public static native String nativeInspect(String source);

    public static native void nativeCancel();
}
