/*
 * Unpacks a driver archive bundled in the app's assets into files/bundled_drivers/NAME and returns
 * that folder. The archive's SHA-256 is checked before anything is written, and each file is
 * checked against fileSha256s as it is unpacked. The files are written into a sibling staging
 * folder, which is renamed into place only after every expected file has been seen. A ".complete"
 * marker is then written inside the folder, and later calls return early when they find it.
 */
package com.brinonex;

import app.launcher.LauncherSettings;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a driver archive bundled in the assets into its own folder under the files folder, after
 * checking the archive's and every file's SHA-256.
 */
public final class DriverBridge {
    private DriverBridge() {
    }

    /** Returns the unpacked folder; a finished unpack is reused. */
    public static File installDriver(Context context, String name, String assetPath,
            String archiveSha256, Map<String, String> fileSha256s) throws IOException {
        // The ".complete" marker decides reuse on its own. A folder without the marker counts as
        // unfinished and is deleted at the start of the rebuild below.
        File folder = new File(context.getFilesDir(), "bundled_drivers/" + name);
        File done = new File(folder, ".complete");
        if (done.isFile()) {
            return folder;
        }
        byte[] archive;
        try (InputStream input = context.getAssets().open(assetPath)) {
            archive = LauncherSettings.readStreamLimited(input, Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new IOException("The driver archive " + assetPath + " is missing.", e);
        }
        // Checksums are compared as hex strings with String.equals, so each expected value must
        // match toHex's output exactly, including letter case.
        if (!sha256(archive).equals(archiveSha256)) {
            throw new IOException("The driver archive " + assetPath + " does not match its checksum.");
        }
        // Staging sits beside the target folder, inside bundled_drivers, so the renameTo below
        // stays within one parent folder.
        File staging = new File(folder.getParentFile(), name + ".partial");
        LauncherActivity.deleteRecursively(staging);
        LauncherActivity.deleteRecursively(folder);
        staging.mkdirs();
        HashSet<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the entry's last path element is kept, so files from any subfolder of the
                // archive land flat in staging.
                String file = new File(entry.getName()).getName();
                byte[] bytes = LauncherSettings.readStreamLimited(zip, Integer.MAX_VALUE);
                // A file missing from fileSha256s gets null from get, and equals(null) is false,
                // so any file the map does not list aborts the unpack.
                if (!sha256(bytes).equals(fileSha256s.get(file))) {
                    throw new IOException("The driver file " + file + " does not match its checksum.");
                }
                try (OutputStream output = new FileOutputStream(new File(staging, file))) {
                    output.write(bytes);
                }
                seen.add(file);
            }
            // This catches expected files that were absent from the archive. The seen set ignores
            // repeated names, and a repeated name overwrites its earlier copy.
            if (!seen.containsAll(fileSha256s.keySet())) {
                throw new IOException("The driver archive " + assetPath + " is incomplete.");
            }
            if (!staging.renameTo(folder)) {
                throw new IOException("Cannot create " + folder);
            }
            LauncherSettings.writeMarkerFile(done);
        } finally {
            // This clears staging after a failure. After a successful rename staging no longer
            // exists, so the call does nothing.
            LauncherActivity.deleteRecursively(staging);
        }
        return folder;
    }

    private static String sha256(byte[] bytes) {
        try {
            return LauncherSettings.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
