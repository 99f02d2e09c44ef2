/*
 * Robolectric tests of the launcher's settings page. Each test starts LauncherActivity with a
 * fixed GPU profile and drives it only by clicking views found by tag; a row's arrows are tagged
 * with its label plus .previous or .next. Tests check the shown row values, the settingValues map,
 * toasts, and what Apply writes to BrinoNex/native.toml and shared preferences. Edits stay in the
 * page until Apply, and reopen goes home and back in so rows are rebuilt from stored state.
 */
package com.brinonex;

import static com.brinonex.LauncherTesting.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.launcher.GpuProfile;
import app.launcher.LauncherSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * A fresh launcher for each test, started after the GPU is set so it sees that profile.
     */
    private LauncherActivity activity;

    @Before
    public void adrenoDevice() {
        // Static field read by the launcher; forgetGpu clears it so it does not leak into other
        // tests.
        LauncherSettings.detectedGpu = new GpuProfile(6, 740, "Adreno (TM) 740");
        activity = LauncherTesting.start().get();
    }

    @After
    public void forgetGpu() {
        LauncherSettings.detectedGpu = null;
    }

    private View view(String tag) {
        // Searches the whole decor view and returns null when no view carries the tag.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The value shown between a choice row's arrows. */
    private String row(String label) {
        // The .next arrow's parent holds the row's selector, whose child 1 is the value text;
        // every row check depends on that child order.
        ViewGroup selector = (ViewGroup) view(label + ".next").getParent();
        return ((TextView) selector.getChildAt(1)).getText().toString();
    }

    private File file(String name) {
        // dataDir is the launcher's folder for args.txt and BrinoNex/native.toml.
        return new File(activity.dataDir, name);
    }

    private void write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String toml() throws Exception {
        // Reads the whole stored settings file and throws if it does not exist.
        return new String(Files.readAllBytes(file("BrinoNex/native.toml").toPath()), StandardCharsets.UTF_8);
    }

    private void reopen() {
        // Back returns home and Settings rebuilds the page, so rows show stored values rather than
        // unapplied edits.
        click(activity, "Back");
        click(activity, "Settings");
    }

    private void gameRunning(boolean running) {
        // The launcher matches this process name. Passing false sets an empty process list, so the
        // game looks closed.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = "com.brinonex.gtaiv:game";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(running ? Collections.singletonList(game) : Collections.emptyList());
    }

    @Test
    public void openingReadsArgsNativeTomlAndPreferences() throws Exception {
        // args.txt sets the 3D scale and a shadow size, while native.toml sets a different shadow
        // size. The test expects 85% and Ultra, so the toml value wins for shadows.
        write("args.txt", "--gta4_3d_resolution_scale=0.85\n--gta4_shadow_map_base_size=128\n");
        write("BrinoNex/native.toml", "gta4_shadow_map_base_size = 1024\n");
        // The stored renderer, performance and diagnostics choices are expected to show as Legacy,
        // Long and Event log. This mix of values matches no preset, hence Custom.
        activity.saveRenderer("previous");
        activity.getSharedPreferences("performance_test", 0).edit().putBoolean("sustained_performance", true).apply();
        activity.saveDiagnosticsMode("logs");
        click(activity, "Settings");
        assertEquals("85%", row("3D scale"));
        assertEquals("Ultra", row("Shadows"));
        assertEquals("Legacy", row("Renderer"));
        assertEquals("Long", row("Android performance mode"));
        assertEquals("Custom", row("Graphics quality"));
        click(activity, "Game");
        assertEquals("Event log", row("Diagnostics mode"));
    }

    @Test
    public void tabsRebuildTheList() {
        click(activity, "Settings");
        // Each tab click rebuilds the list, so rows of the previous tab are gone.
        click(activity, "Controls");
        assertNotNull(view("Touch buttons.next"));
        assertNull(view("3D scale.next"));
        click(activity, "Audio");
        assertNotNull(view("Game audio.next"));
        click(activity, "Game");
        assertNotNull(view("Pedestrians.next"));
        click(activity, "Graphics");
        assertNotNull(view("3D scale.next"));
        assertNull(view("Pedestrians.next"));
    }

    @Test
    public void highPresetRefreshesRowsIsStoredAndNamedOnReopening() throws Exception {
        click(activity, "Settings");
        // Two steps back from the starting preset reach High, which rewrites the 3D scale, shadow
        // and view distance rows at once.
        click(activity, "Graphics quality.previous");
        click(activity, "Graphics quality.previous");
        assertEquals("High", row("Graphics quality"));
        assertEquals("100%", row("3D scale"));
        assertEquals("High", row("Shadows"));
        assertEquals("High", row("View distance"));
        click(activity, "Apply");
        String stored = toml();
        // High is expected to store a shadow map of 512, a draw distance of 1.5 and 8x anisotropic
        // filtering.
        assertTrue(stored, stored.contains("gta4_shadow_map_base_size = 512\n"));
        assertTrue(stored, stored.contains("gta4_draw_distance_scale = 1.5\n"));
        assertTrue(stored, stored.contains("gta4_anisotropic_filtering = \"8x\"\n"));
        reopen();
        // Reopening derives the preset name from the stored values.
        assertEquals("High", row("Graphics quality"));
    }

    @Test
    public void applyStoresChangedKeysAndPreferencesAndReopeningShowsThem() throws Exception {
        click(activity, "Settings");
        click(activity, "3D scale.previous");
        // Two steps back on Shadows reach Off, stored as shadow interval 0.
        click(activity, "Shadows.previous");
        click(activity, "Shadows.previous");
        click(activity, "Renderer.next");
        click(activity, "Android performance mode.next");
        click(activity, "Game");
        click(activity, "Diagnostics mode.next");
        click(activity, "Apply");
        assertEquals("Settings applied", ShadowToast.getTextOfLatestToast());
        String stored = toml();
        assertTrue(stored, stored.contains("gta4_3d_resolution_scale = 0.85\n"));
        assertTrue(stored, stored.contains("gta4_native_shadow_interval = 0\n"));
        // Draw distance was never touched, so Apply stores only changed keys and leaves it out.
        assertFalse(stored, stored.contains("gta4_draw_distance_scale"));
        // Renderer, performance mode and diagnostics go to shared preferences rather than the
        // toml.
        assertEquals("previous", activity.loadRenderer());
        assertTrue(activity.getSharedPreferences("performance_test", 0).getBoolean("sustained_performance", false));
        assertEquals("logs", activity.getSharedPreferences("diagnostics_settings", 0).getString("mode", null));
        reopen();
        assertEquals("Event log", row("Diagnostics mode"));
        click(activity, "Graphics");
        assertEquals("85%", row("3D scale"));
        assertEquals("Off", row("Shadows"));
        assertEquals("Legacy", row("Renderer"));
        assertEquals("Long", row("Android performance mode"));
    }

    @Test
    public void resetShowsTheFamilyDefaultsAndApplyStoresThem() throws Exception {
        // Changed after the launcher started but before Settings opens. The page takes this
        // family's defaults when it opens, here a 75% 3D scale and the Native renderer.
        LauncherSettings.detectedGpu = new GpuProfile(1, 0, "Mali-G57 MC2");
        click(activity, "Settings");
        assertEquals("75%", row("3D scale"));
        click(activity, "3D scale.next");
        click(activity, "Renderer.next");
        click(activity, "Apply");
        assertTrue(toml().contains("gta4_3d_resolution_scale = 0.85\n"));
        // Reset only shows the defaults. The file keeps 0.85 until Apply writes 0.75 and the
        // native renderer.
        click(activity, "Reset");
        assertEquals("75%", row("3D scale"));
        assertEquals("Native", row("Renderer"));
        assertTrue(toml().contains("gta4_3d_resolution_scale = 0.85\n"));
        click(activity, "Apply");
        assertTrue(toml().contains("gta4_3d_resolution_scale = 0.75\n"));
        assertEquals("native", activity.loadRenderer());
    }

    @Test
    public void secondBackOnTheHomePageDoesNothing() {
        click(activity, "Settings");
        View back = view("Back");
        back.performClick();
        assertEquals("home", activity.settingsPanel.currentPage);
        View home = activity.settingsPanel.contentLayout;
        // A second Back on home neither changes the page nor rebuilds the content layout, which is
        // checked by identity.
        back.performClick();
        assertEquals("home", activity.settingsPanel.currentPage);
        assertSame(home, activity.settingsPanel.contentLayout);
    }

    @Test
    public void shadowsOutputResolutionAndPresetRules() {
        click(activity, "Settings");
        click(activity, "Graphics quality.previous");
        click(activity, "Graphics quality.previous");
        // From High, Shadows next gives Ultra and the preset becomes Custom. The next two presses
        // give interval 0 and then Low with interval 1.
        click(activity, "Shadows.next");
        assertEquals("Ultra", row("Shadows"));
        assertEquals("Custom", row("Graphics quality"));
        click(activity, "Shadows.next");
        assertEquals("0", activity.settingsPanel.settingValues.get("gta4_native_shadow_interval"));
        click(activity, "Shadows.next");
        assertEquals("Low", row("Shadows"));
        assertEquals("1", activity.settingsPanel.settingValues.get("gta4_native_shadow_interval"));
        click(activity, "Output height.next");
        assertEquals("360 pixels", row("Output height"));
        // Changing the output resolution to 720p resets the output height row to Unlimited.
        click(activity, "Output resolution.next");
        assertEquals("720p", row("Output resolution"));
        assertEquals("Unlimited", row("Output height"));
    }

    @Test
    public void storedDensityOutsideTheListStaysSelectable() throws Exception {
        // 0.6 is not among the density choices. The page shows it as 60% and keeps it selectable,
        // so next moves to Minimum · 25% and previous comes back to 60%.
        write("BrinoNex/native.toml", "gta4_ped_density_scale = 0.6\n");
        click(activity, "Settings");
        click(activity, "Game");
        assertEquals("60%", row("Pedestrians"));
        click(activity, "Pedestrians.next");
        assertEquals("Minimum · 25%", row("Pedestrians"));
        click(activity, "Pedestrians.previous");
        assertEquals("60%", row("Pedestrians"));
        // Vehicles has no stored value, so next from its default also reaches Minimum · 25%.
        click(activity, "Vehicles.next");
        assertEquals("Minimum · 25%", row("Vehicles"));
    }

    @Test
    public void openAndApplyAreRefusedWhileTheGameRuns() throws Exception {
        // Opening Settings is refused with a toast while the game runs. Apply is also refused if
        // the game starts after an edit, and then nothing is written.
        gameRunning(true);
        click(activity, "Settings");
        assertEquals("home", activity.settingsPanel.currentPage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Close the game"));
        gameRunning(false);
        click(activity, "Settings");
        click(activity, "3D scale.previous");
        gameRunning(true);
        click(activity, "Apply");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Close the game"));
        assertFalse(toml().contains("gta4_3d_resolution_scale"));
    }

    @Test
    public void failedWriteShowsTheReasonAndKeepsTheEdits() throws Exception {
        click(activity, "Settings");
        click(activity, "3D scale.previous");
        // BrinoNex is replaced by an empty plain file, so the settings folder cannot be created
        // and Apply fails.
        LauncherActivity.deleteRecursively(file("BrinoNex"));
        write("BrinoNex", "");
        click(activity, "Apply");
        assertEquals("Could not save settings. Cannot create settings folder", ShadowToast.getTextOfLatestToast());
        // The failed Apply keeps the edit, both in the row and in settingValues.
        assertEquals("85%", row("3D scale"));
        assertEquals("0.85", activity.settingsPanel.settingValues.get("gta4_3d_resolution_scale"));
    }
}
