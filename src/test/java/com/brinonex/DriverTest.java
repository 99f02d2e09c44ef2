/*
 * Exercises driver selection, driver import and removal, the GPU compatibility dialog, and
 * DriverBridge's checked unpacking of a bundled driver archive. Activity tests open Settings, then
 * Game, act through tagged buttons or radio ids, and then read driver.txt and the drivers folder
 * under the external files directory to see what was kept. Radio ids are one-based positions in
 * activity.driverIds, which begins with system, turnip and panvk, followed by custom:<folder>
 * entries. GPU tests set the static LauncherSettings.detectedGpu, which forgetGpu clears after
 * each test. DriverBridge tests build a throwaway package holding drivers/test.zip and compare
 * SHA-256 sums written as 64 hex digits.
 */
package com.brinonex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import app.launcher.GpuProfile;
import app.launcher.LauncherSettings;

import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    private static final String SO = "libvulkan_test.so";
    private static final byte[] LIBRARY = new byte[4096];
    /**
     * Set by contextWithAsset, and read for its checksum only after that call.
     */
    private byte[] archive;

    static {
        // A fixed seed gives the same library bytes, and so the same checksums, on every run.
        new Random(7).nextBytes(LIBRARY);
    }

    @After
    public void forgetGpu() {
        // detectedGpu is static, so a value set by one test would otherwise be seen by the next.
        LauncherSettings.detectedGpu = null;
    }

    @Test
    public void choosingTurnipSurvivesRestart() {
        var controller = LauncherTesting.start();
        openSystemBlock(controller).driverGroup.findViewById(2).performClick();
        assertEquals("turnip", driverTxt());
        // Both a recreated activity and a fresh start must read the choice back from driver.txt.
        assertEquals(2, controller.recreate().get().driverGroup.getCheckedRadioButtonId());
        assertEquals(2, LauncherTesting.start().get().driverGroup.getCheckedRadioButtonId());
    }

    @Test
    public void importedZipIsListedAndSelected() throws IOException {
        LauncherActivity activity = openSystemBlock(LauncherTesting.start());
        // The folder and custom id come from the zip name without .zip; the extra meta.json entry
        // does not block the import.
        File zip = zip("mesa-tu.zip", "libvulkan.so", new byte[100], "meta.json", new byte[3]);
        assertEquals("Driver imported and selected.", importZip(activity, Uri.fromFile(zip)));
        assertTrue(file("drivers/mesa-tu/libvulkan.so").isFile());
        assertEquals("custom:mesa-tu", driverTxt());
        // Radio ids start at 1, so subtracting one gives the index into driverIds.
        assertEquals("custom:mesa-tu", activity.driverIds.get(activity.driverGroup.getCheckedRadioButtonId() - 1));
    }

    @Test
    public void importFailuresSelectNothingAndLeaveNoFolder() throws IOException {
        LauncherActivity activity = openSystemBlock(LauncherTesting.start());
        byte[] whole = Files.readAllBytes(zip("whole.zip", "libx.so", LIBRARY).toPath());
        // Half of a valid zip gives an archive that fails part way through reading.
        File broken = Files.write(tempFile("broken.zip").toPath(), Arrays.copyOf(whole, whole.length / 2)).toFile();
        // Three failure kinds: no .so inside, a truncated archive and a file that does not exist.
        for (File file : new File[] { zip("nolib.zip", "meta.json", new byte[3]), broken, tempFile("missing.zip") }) {
            String message = importZip(activity, Uri.fromFile(file));
            assertTrue(message, message.startsWith("Could not import driver. "));
            // Each failure must leave drivers empty and driver.txt absent, so no half-copied
            // folder or selection remains.
            assertArrayEquals(new String[0], file("drivers").list());
            assertFalse(file("driver.txt").exists());
        }
        // With checkActivities on, a picker intent that nothing resolves makes the button show a
        // toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        LauncherTesting.click(activity, "Import driver");
        assertEquals("No file picker is available on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeDeletesCustomDriverAndSelectsSystem() throws IOException {
        assertTrue(file("drivers/mine").mkdirs());
        Files.write(file("driver.txt").toPath(), "custom:mine".getBytes());
        LauncherActivity activity = openSystemBlock(LauncherTesting.start());
        // custom:mine comes fourth, after the three built-in drivers, hence radio id 4.
        assertEquals(4, activity.driverGroup.getCheckedRadioButtonId());
        LauncherTesting.click(activity, "Remove driver");
        assertFalse(file("drivers/mine").exists());
        assertEquals("system", driverTxt());
        assertEquals(1, activity.driverGroup.getCheckedRadioButtonId());
    }

    @Test
    public void driverListFollowsDriverTxtRemoveSparesBuiltIns() throws IOException {
        assertTrue(file("drivers/b").mkdirs());
        assertTrue(file("drivers/a").mkdirs());
        // A plain file in drivers is not listed; only folders become custom drivers.
        Files.write(file("drivers/stray.txt").toPath(), new byte[1]);
        // Spacing and case differ from the built-in id, yet turnip (id 2) ends up checked.
        Files.write(file("driver.txt").toPath(), " Turnip \n".getBytes());
        LauncherActivity activity = openSystemBlock(LauncherTesting.start());
        // Custom folders are listed in name order, a before b, although b was made first.
        assertEquals(List.of("system", "turnip", "panvk", "custom:a", "custom:b"), activity.driverIds);
        assertEquals(2, activity.driverGroup.getCheckedRadioButtonId());
        LauncherTesting.click(activity, "Remove driver");
        // Remove leaves a built-in selection alone: folder a survives and driver.txt still reads
        // Turnip.
        assertTrue(file("drivers/a").isDirectory());
        assertEquals("Turnip", driverTxt());
    }

    @Test
    public void gpuDialogSavesArtifactFixOnAdreno740() throws IOException {
        LauncherSettings.detectedGpu = new GpuProfile(6, 740, "Adreno (TM) 740");
        AlertDialog dialog = openGpuDialog();
        List<View> views = views(dialog.getWindow().getDecorView());
        assertTrue(views.stream().noneMatch(CheckBox.class::isInstance));
        Spinner spinner = find(views, Spinner.class);
        assertTrue(spinner.isEnabled());
        // Position 1 of the spinner is expected to be saved as the single line
        // adreno740_ubwc_hint=on.
        spinner.setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Saved. Applies the next time you launch the game.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("adreno740_ubwc_hint=on"), Files.readAllLines(file("gpu-compatibility.properties").toPath()));
    }

    @Test
    public void gpuDialogOnMaliG925RefusesWhileGameRunsOrOnFailure() {
        LauncherSettings.detectedGpu = new GpuProfile(3, 0, "Mali-G925 Immortalis");
        AlertDialog dialog = openGpuDialog();
        List<View> views = views(dialog.getWindow().getDecorView());
        // The dialog names the detected GPU; for this one it disables the spinner and shows a
        // checkbox instead.
        assertTrue(views.stream().anyMatch(v -> v instanceof TextView && "GPU: Mali-G925 Immortalis".contentEquals(((TextView) v).getText())));
        assertFalse(find(views, Spinner.class).isEnabled());
        find(views, CheckBox.class).setChecked(true);
        View save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // While a :game process is running, save must refuse and keep the dialog open.
        setProcesses(new ActivityManager.RunningAppProcessInfo("com.brinonex.gtaiv:game", 2, null));
        save.performClick();
        assertEquals("Close the game first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        setProcesses();
        File blocker = file("gpu-compatibility.properties.new");
        // A directory at gpu-compatibility.properties.new makes the save fail; the dialog must
        // stay open and show the error.
        assertTrue(blocker.mkdirs());
        save.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save: "));
        assertTrue(dialog.isShowing());
        assertTrue(blocker.delete());
        // With the blocker gone and no game running, save closes the dialog and stores the
        // checkbox as g925_modern.
        save.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(dialog.getContext().getSharedPreferences("gpu_renderer", 0).getBoolean("g925_modern", false));
    }

    @Test
    public void driverBridgeUnpacksCheckedArchiveAndReusesIt() throws Exception {
        Context context = contextWithAsset();
        // One sum covers the whole archive; file sums are keyed by bare name, although the zip
        // stores the file under lib/.
        File folder = DriverBridge.installDriver(context, "test", "drivers/test.zip", sha256(archive), Map.of(SO, sha256(LIBRARY)));
        assertArrayEquals(LIBRARY, Files.readAllBytes(new File(folder, SO).toPath()));
        // A second call with a wrong archive sum and no file sums returns the same folder, so an
        // existing install is reused without being checked again.
        assertEquals(folder, DriverBridge.installDriver(context, "test", "drivers/test.zip", "0", Map.of()));
    }

    @Test
    public void driverBridgeRefusesMissingOrMismatchedArchives() throws Exception {
        Context context = contextWithAsset();
        String good = sha256(LIBRARY), zip = "drivers/test.zip", sum = sha256(archive);
        // Each case changes one input: a missing asset, the library's sum given for the archive, a
        // wrong file sum, and a file list naming meta.json, which the archive lacks.
        assertEquals("The driver archive drivers/none.zip is missing.", refusal(context, "drivers/none.zip", sum, Map.of()));
        assertEquals("The driver archive " + zip + " does not match its checksum.", refusal(context, zip, good, Map.of()));
        assertEquals("The driver file " + SO + " does not match its checksum.", refusal(context, zip, sum, Map.of(SO, "0")));
        assertEquals("The driver archive " + zip + " is incomplete.", refusal(context, zip, sum, Map.of(SO, good, "meta.json", good)));
        // No refusal may leave anything under bundled_drivers in the internal files folder.
        assertArrayEquals(new String[0], new File(context.getFilesDir(), "bundled_drivers").list());
    }

    private static String refusal(Context context, String asset, String sha, Map<String, String> files) {
        // Returns the IOException message; the test fails if installDriver succeeds or throws
        // anything else.
        return assertThrows(IOException.class, () -> DriverBridge.installDriver(context, "test", asset, sha, files)).getMessage();
    }

    /** The real AssetManager over a package made here holding drivers/test.zip. */
    private Context contextWithAsset() throws IOException {
        archive = Files.readAllBytes(zip("driver.zip", "lib/" + SO, LIBRARY).toPath());
        AssetManager assets = new AssetManager();
        // The outer zip serves as a package whose assets folder holds drivers/test.zip, so the
        // real AssetManager opens it under that name.
        assets.addAssetPath(zip("assets.apk", "assets/drivers/test.zip", archive).getAbsolutePath());
        // Only getAssets is overridden; the files folders and everything else come from the test
        // application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
    }

    private String driverTxt() {
        return LauncherActivity.readText(file("driver.txt"));
    }

    private static LauncherActivity openSystemBlock(ActivityController<LauncherActivity> controller) {
        LauncherActivity activity = controller.get();
        LauncherTesting.click(activity, "Settings");
        LauncherTesting.click(activity, "Game");
        assertTrue(activity.driverGroup.isShown());
        return activity;
    }

    /** Imports through the real button and picker result; returns the message. */
    private static String importZip(LauncherActivity activity, Uri uri) {
        // Looked up before the click so that idleUntil watches this same button.
        View button = activity.getWindow().getDecorView().findViewWithTag("Import driver");
        LauncherTesting.click(activity, "Import driver");
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits until the button is enabled again, taken as the end of the import; the latest
        // toast then holds the outcome.
        LauncherTesting.idleUntil(button::isEnabled);
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog openGpuDialog() {
        LauncherTesting.click(openSystemBlock(LauncherTesting.start()), "GPU compatibility");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void setProcesses(ActivityManager.RunningAppProcessInfo... processes) {
        // Replaces the shadow's whole process list; a call with no arguments empties it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(processes));
    }

    private static List<View> views(View view) {
        // Pre-order walk: the view, then each child's subtree in child order. A view that is not a
        // group ends the loop at once.
        List<View> found = new ArrayList<>(List.of(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static <T> T find(List<View> views, Class<T> type) {
        // Returns the first match in walk order, or throws NoSuchElementException if there is
        // none.
        return views.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * Entries alternate between an entry name and its byte[] content.
     */
    private static File zip(String name, Object... entries) throws IOException {
        File file = tempFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    private static File tempFile(String name) {
        // Temporary files go to the cache folder, outside the external files folder that the
        // launcher reads.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %064x pads it back to 64 hex digits; a digest
        // starting with a zero byte would otherwise print shorter.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
