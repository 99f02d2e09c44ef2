/*
 * Static wrappers over native methods for the touch control settings store. Each public method
 * forwards its arguments unchanged to one native method. The native library must be loaded before
 * any call, or the call throws UnsatisfiedLinkError, so ActionClickListener calls
 * Installer.ensureLibraryLoaded before it opens the touch settings panel.
 */
package com.brinonex;

/**
 * Touch control panel bridge to the native settings store.
 */
abstract class TouchSettings {
    /**
     * Eleven category labels, kept in display order.
     */
    public static final String[] categoryLabels = {
        "On foot",
        "Car",
        "Motorcycle",
        "Boat",
        "Helicopter",
        "Other vehicles",
        "Passenger",
        "Phone",
        "Freefall",
        "Parachute",
        "Shops and selection"
    };

    public static void openSettings(String iniPath) {
        nativeOpen(iniPath);
    }

    public static String getSetting(String key) {
        return nativeGet(key);
    }

    public static void putSetting(String key, String value) {
        nativeSet(key, value);
    }

    public static boolean saveSettings() {
        return nativeSave();
    }

    public static void resetControls(boolean all) {
        nativeReset(all);
    }

    /**
     * Returns the native layout text for control id, computed from the given width, height and
     * density.
     */
    public static String layoutControl(int id, float width, float height, float density) {
        return nativeLayout(id, width, height, density);
    }

    /**
     * x and y are the control's centre.
     */
    public static boolean moveControl(int id, float x, float y, float radius) {
        return nativeMove(id, x, y, radius);
    }

    /**
     * These native methods are resolved by their names in this class when they are called, so
     * renaming them breaks the link.
     */
    private static native void nativeOpen(String iniPath);
    private static native String nativeGet(String key);
    private static native boolean nativeSet(String key, String value);
    private static native boolean nativeSave();
    private static native void nativeReset(boolean all);
    private static native String nativeLayout(int id, float width, float height, float density);
    private static native boolean nativeMove(int id, float centreX, float centreY, float radius);
}
