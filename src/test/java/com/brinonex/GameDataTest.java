/*
 * Tests the Game data page: picking files into the source and orchestrator slots, the
 * all-files-access detour, automatic pickup from the install folder, the source check shown under
 * the status, and the install with its progress, cancel and failure texts. Tests act through
 * tagged views found by collect, deliver picker results by hand with pick, and build zero-filled
 * files with makeFile. Installs run in the background against static Installer state. keepResult
 * and restoreResult therefore save installResult and wait for any run to end. result moves the
 * main looper on in 200 ms steps until a final Installation text appears.
 */
package com.brinonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    private String previousResult;

    @Before
    public void keepResult() {
        // installResult is static and outlives the test, so it is put back afterwards.
        previousResult = Installer.installResult;
        // Environment.isExternalStorageManager() reads the first external storage folder.
        ShadowEnvironment.addExternalDir("storage");
    }

    @After
    public void restoreResult() {
        // A test that ends mid-install must not leave a run going into the next test.
        LauncherTesting.idleUntil(() -> !Installer.installRunning);
        Installer.installResult = previousResult;
    }

    @Test
    public void slotIsPickedThroughAccessDialogAndCleared() throws IOException {
        // With access refused, choosing a file first asks for all-files access.
        setFileAccess(AppOpsManager.MODE_ERRORED);
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Game data");
        LauncherTesting.click(activity, "Choose orchestrator");
        // Accepting the dialog opens the system settings page for this package instead of a
        // picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTesting.settle();
        Intent setting = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, setting.getAction());
        assertEquals("package:" + activity.getPackageName(), setting.getDataString());

        setFileAccess(AppOpsManager.MODE_ALLOWED);
        File file = makeFile(new File(activity.dataDir, "orchestrator.bin"), 10);
        pick(activity, "Choose orchestrator", file);
        // Slot 1 holds the orchestrator and slot 0 the game source.
        assertEquals(file.getAbsolutePath(), activity.selectedPaths[1]);
        assertTrue(texts(activity).contains("Orchestrator: orchestrator.bin"));
        // Clear buttons come back in layout order; the second belongs to the orchestrator.
        views(activity, "Clear").get(1).performClick();
        assertNull(activity.selectedPaths[1]);
        assertTrue(texts(activity).contains("Orchestrator: not selected"));
    }

    @Test
    public void isoInInstallFolderFillsSlotsAndShowsItsCheck() throws IOException {
        File install = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "install");
        File iso = makeFile(new File(install, "game.iso"), 1000);
        File big = makeFile(new File(install, "big.dat"), 3000);
        // The scan at start takes the .iso as source and picks the 3000-byte .dat over this
        // 20-byte one.
        makeFile(new File(install, "small.dat"), 20);
        LauncherActivity activity = LauncherTesting.start().get();
        // The scan runs in the background; scanPending clears when its result is shown.
        LauncherTesting.idleUntil(() -> !activity.scanPending);
        assertEquals(iso.getAbsolutePath(), activity.selectedPaths[0]);
        assertEquals(big.getAbsolutePath(), activity.selectedPaths[1]);
        assertEquals("The game is not installed yet.", status(activity));
        assertEquals("game.iso, 1000 bytes\nThe source is supported.", detail(activity));
    }

    @Test
    public void missingSourceIsNotSupportedAndStaleCheckIsDropped() {
        setFileAccess(AppOpsManager.MODE_ALLOWED);
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Game data");
        File missing = new File(activity.dataDir, "missing.iso");
        pick(activity, "Choose game source", missing);
        LauncherTesting.idleUntil(() -> !activity.scanPending);
        assertEquals("Not found: " + missing.getAbsolutePath() + "\nThis source is not supported.", detail(activity));

        // A new pick starts a scan, and clearing the slot right away must discard it: scanResult
        // stays null and the detail goes back to the prompt.
        pick(activity, "Choose game source", missing);
        views(activity, "Clear").get(0).performClick();
        LauncherTesting.settle();
        assertNull(activity.scanResult);
        assertEquals("Select the game source on the Game data page.", detail(activity));
    }

    @Test
    public void startOpensGameDataThenInstallMakesTheGameReady() throws IOException {
        File install = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "install");
        // 3 << 20 is 3 MiB, 3,145,728 bytes; the copy must keep this exact length.
        makeFile(new File(install, "game.iso"), 3 << 20);
        LauncherActivity activity = LauncherTesting.start().get();
        // Start before any install is refused with a toast and switches to the cache page.
        activity.settingsPanel.startButton.performClick();
        LauncherTesting.settle();
        assertEquals("Install the game data first.", ShadowToast.getTextOfLatestToast());
        assertEquals("cache", activity.settingsPanel.currentPage);

        views(activity, "Install").get(0).performClick();
        assertTrue(activity.progressPanel.isFocused());
        assertEquals("Installation complete.", result(activity));
        LauncherTesting.idleUntil(() -> activity.installValid);
        File game = new File(activity.dataDir, "BrinoNex/game");
        assertEquals(3 << 20, new File(game, "game.iso").length());
        // A manifest file is written next to the copied data.
        assertTrue(new File(game, ".install-manifest").isFile());
        assertTrue(activity.gameActive);
        assertEquals("Ready to play.", status(activity));
        assertEquals("", detail(activity));
    }

    @Test
    public void installWithoutSourceReportsTheReason() {
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Game data");
        LauncherTesting.click(activity, "Install");
        assertEquals("Installation failed: No game source selected.", result(activity));
        assertFalse(activity.installValid || activity.gameActive);
        assertEquals("The game is not installed yet.", status(activity));
    }

    @Test
    public void cancelStopsALargeInstallAndASecondStartIsRefused() throws IOException {
        File install = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "install");
        File iso = new File(install, "large.iso");
        install.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(iso, "rw")) {
            // 8L << 30 sets an 8 GiB length without writing data, so the copy is still running
            // when the test acts on it.
            file.setLength(8L << 30);
        }
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Game data");
        File part = new File(activity.dataDir, "BrinoNex/game/large.iso.part");
        views(activity, "Install").get(0).performClick();
        // The .part file shows that the copy has begun.
        LauncherTesting.idleUntil(part::exists);
        views(activity, "Install").get(0).performClick();
        assertEquals("An installation is already running.", ShadowToast.getTextOfLatestToast());
        views(activity, "Cancel").get(0).performClick();
        // Cancel shows its text at once, before the run has ended.
        assertEquals("Cancelling...", activity.progressText.getText().toString());
        assertEquals("Installation failed: Installation cancelled.", result(activity));
        // The partial file must be gone once the run has failed.
        assertFalse(part.exists());
        assertFalse(activity.installValid);
    }

    @Test
    public void chosenGameFolderCountsAsInstalled() throws IOException {
        setFileAccess(AppOpsManager.MODE_ALLOWED);
        LauncherActivity activity = LauncherTesting.start().get();
        LauncherTesting.click(activity, "Game data");
        String useFolder = "Use this file's folder as the game folder";
        LauncherTesting.click(activity, useFolder);
        // With no source picked there is no folder to use.
        assertEquals("Choose a file inside the game folder first.", ShadowToast.getTextOfLatestToast());
        File game = new File(activity.dataDir, "copy/game");
        File xex = makeFile(new File(game, "default.xex"), 10);
        pick(activity, "Choose game source", xex);
        LauncherTesting.click(activity, useFolder);
        // default.xex alone is not accepted; the same folder is saved once game.iso is present.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Select the folder containing game/"));
        assertFalse(activity.gameActive);

        makeFile(new File(game, "game.iso"), 10);
        LauncherTesting.click(activity, useFolder);
        assertEquals("Game folder saved.", ShadowToast.getTextOfLatestToast());
        // The folder is kept as a canonical path under the key game in cache_location.
        assertEquals(game.getCanonicalPath(), activity.getSharedPreferences("cache_location", Context.MODE_PRIVATE).getString("game", ""));
        LauncherTesting.idleUntil(() -> activity.gameActive);
        assertEquals("Ready to play.", status(activity));
    }

    private static void setFileAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the all-files-access app-op for this app's uid and package, which decides whether a
        // pick goes through the access dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** The install's final text; the progress poll is posted 200 ms ahead, so the clock moves on. */
    private static String result(LauncherActivity activity) {
        LauncherTesting.idleUntil(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // Both final texts begin with "Installation ": complete or failed.
            return activity.progressText.getText().toString().startsWith("Installation ");
        });
        LauncherTesting.settle();
        return activity.progressText.getText().toString();
    }

    private static void pick(LauncherActivity activity, String button, File file) {
        LauncherTesting.click(activity, button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Replies OK with a file URI, as a picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File makeFile(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            // Fills the file with size zero bytes; parents were created just above.
            output.write(new byte[size]);
        }
        return file;
    }

    private static String status(LauncherActivity activity) {
        return activity.settingsPanel.statusView.getText().toString();
    }

    private static String detail(LauncherActivity activity) {
        return activity.settingsPanel.detailView.getText().toString();
    }

    private static List<View> views(LauncherActivity activity, String tag) {
        List<View> found = new ArrayList<>();
        // A null tag matches every view, which texts uses to read every TextView.
        collect(activity.getWindow().getDecorView(), tag, found);
        return found;
    }

    private static List<String> texts(LauncherActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity, null)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Pre-order, so results follow layout order, which the index-based Clear, Install and Cancel
     * lookups rely on.
     */
    private static void collect(View view, String tag, List<View> found) {
        if (tag == null || tag.equals(view.getTag())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), tag, found);
            }
        }
    }
}
