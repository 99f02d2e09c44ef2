/*
 * Robolectric tests of the path from the launcher's Start button to the game screen. Each test
 * builds an install under the app's external files folder, sets the static detected GPU and stored
 * preferences, and starts LauncherActivity. It then follows the intent the launcher queues into a
 * LibertyActivity and checks that screen's argument list, window state, toasts and the
 * last_launch.txt record. Several tests rebuild LibertyActivity from an earlier screen's intent
 * after changing a file or preference, which checks that the screen reads them again at creation
 * without going back through the launcher.
 */
package com.brinonex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.launcher.GpuProfile;
import app.launcher.LauncherSettings;
import app.launcher.ResourceLookup;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * JUnit creates a new test object for each test method, so these per-instance fields are
     * looked up fresh for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getExternalFilesDir(null);
    /**
     * Install folder whose manifest setUp writes. Tests expect the game-data root to be this path,
     * the cache root its parent, and the update root a sibling named update.
     */
    private final File game = new File(files, "BrinoNex/game");

    /**
     * Read-only profile shared by most tests; the tests expect its display name to appear in the
     * gpu line of last_launch.txt.
     */
    private static final GpuProfile ADRENO = new GpuProfile(6, 740, "Adreno (TM) 740");

    @After
    public void resetGpu() {
        // detectedGpu is static, so without this reset a GPU set by one test would carry over into
        // the next test run in the same JVM.
        LauncherSettings.detectedGpu = null;
    }

    /** A made valid install, the GPU, the Vulkan version and the named files (name, text, ...). */
    private void setUp(GpuProfile gpu, String... nameText) throws IOException {
        // Set before any activity is built, so both the launcher and the game screen see this
        // profile.
        LauncherSettings.detectedGpu = gpu;
        // Registers the Vulkan version system feature with the shadow package manager so feature
        // queries made during start find it; the version value is used as given.
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x402000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        // Only the manifest's presence is arranged here, marking the install as made.
        write(new File(game, ".install-manifest"), "made");
        // Arguments come as name/text pairs written relative to the files folder; an odd count
        // throws ArrayIndexOutOfBoundsException on the last name. For example ("driver.txt",
        // "custom:mine", "drivers/mine/libvulkan_mine.so", "so") writes two files, at i = 0 and i
        // = 2.
        for (int i = 0; i < nameText.length; i += 2) {
            write(new File(files, nameText[i]), nameText[i + 1]);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing folders such as drivers/mine first. The mkdirs result is ignored, so a
        // failure surfaces as an IOException from Files.write, which replaces any existing
        // content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Callers use commit rather than apply so the value is on disk before the launcher or game
     * screen reads it.
     */
    private SharedPreferences.Editor edit(String file) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    /** Home, Start, and the started game screen. */
    private static LibertyActivity start() {
        // LauncherTesting.start idles the main looper so the launcher's workers finish before
        // Start is clicked.
        LauncherActivity launcher = LauncherTesting.start().get();
        launcher.settingsPanel.startButton.performClick();
        // Start queues the game screen asynchronously, so this polls the looper until an intent
        // appears, failing after ten seconds.
        LauncherTesting.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the queued intent, unlike peek. setup then runs create,
        // start and resume with that intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(LibertyActivity.class, intent).setup().get();
    }

    private static long count(LibertyActivity game, String prefix) {
        // Counts arguments with the prefix; for example, count(screen, "#") is 0 when every
        // comment line of args.txt was dropped.
        return Arrays.stream(game.arguments).filter(a -> a.startsWith(prefix)).count();
    }

    private String lastLaunch() {
        return LauncherSettings.readTextFile(new File(files, "last_launch.txt"));
    }

    @Test
    public void startWaitsForOldGameAndStartsGameScreenWhileSettingsLocked() throws IOException {
        setUp(ADRENO);
        // Sustained performance is on; the test expects it to travel as the perf_sustained intent
        // extra.
        edit("performance_test").putBoolean("sustained_performance", true).commit();
        LauncherActivity launcher = LauncherTesting.start().get();
        // Fakes a leftover game process. isGameRunning matches this process name, and the pid is
        // the one the test expects Start to kill.
        ActivityManager.RunningAppProcessInfo old = new ActivityManager.RunningAppProcessInfo();
        old.processName = "com.brinonex.gtaiv:game";
        old.pid = 4321;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(old));
        assertTrue(launcher.isGameRunning());
        // While that process is listed, opening Settings is refused with a toast and the page
        // stays on home.
        LauncherTesting.click(launcher, "Settings");
        assertEquals("home", launcher.settingsPanel.currentPage);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Close the game"));

        Button start = launcher.settingsPanel.startButton;
        start.performClick();
        // Checked right after the click. Start stays disabled while the launcher deals with the
        // old process, and it is enabled again once the game intent is queued.
        assertFalse(start.isEnabled());
        LauncherTesting.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertTrue(start.isEnabled());
        assertTrue(ShadowProcess.wasKilled(4321));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LibertyActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("perf_sustained", false));
    }

    @Test
    public void argumentsHoldInstallRootsOneSaveRootAndRenderer() throws IOException {
        String saves = new File(files, "mysaves").getAbsolutePath();
        // args.txt carries a version header comment, stale roots, two save roots and flags to
        // drop. The expected result replaces the three install roots with this install's paths and
        // keeps the last save root (saves) once. It keeps the import flag once and drops the
        // comments, the 3D scale and the log level.
        setUp(ADRENO, "args.txt",
                "# GPU family profile v236: mali_g57\n# note\n--game_data_root=/old/game\n--cache_root=/old\n"
                        + "--update_data_root=/old/update\n--saved_game_root=/old/save\n--saved_game_root=" + saves
                        + "\n--gta4_portable_save_import=false\n--gta4_3d_resolution_scale=0.5\n--log_level=debug\n");
        LibertyActivity screen = start();
        List<String> args = Arrays.asList(screen.arguments);
        assertTrue(args.contains("--game_data_root=" + game.getAbsolutePath()));
        assertTrue(args.contains("--cache_root=" + game.getParent()));
        assertTrue(args.contains("--update_data_root=" + new File(game.getParentFile(), "update")));
        assertEquals(3, count(screen, "--game_data_root=") + count(screen, "--cache_root=") + count(screen, "--update_data_root="));
        assertTrue(args.contains("--saved_game_root=" + saves));
        assertEquals(1, count(screen, "--saved_game_root="));
        assertTrue(args.contains("--gta4_portable_save_import=false"));
        assertEquals(1, count(screen, "--gta4_portable_save_import="));
        assertEquals(0, count(screen, "#") + count(screen, "--gta4_3d_resolution_scale") + count(screen, "--log_level"));
        // Present because sustained performance is off here;
        // gameScreenSetsWindowVibrationLastLaunchAndResources expects it absent when that mode is
        // on.
        assertTrue(args.contains("--gta4_adpf_max_report_ratio=1.5"));
        // The renderer profile and the GPU plugin must be the last two arguments, in this order.
        assertEquals("--vulkan_native_renderer_profile=adreno-mobile", args.get(args.size() - 2));
        assertEquals("--gpu_plugin=gta4-native", args.get(args.size() - 1));
        // The header names GPU family profile v236, and the launcher is expected to keep a copy of
        // the old args.txt under a name carrying that version.
        assertTrue(new File(files, "args.before-gpu-family-v236.txt").isFile());
    }

    @Test
    public void diagnosticsOffDropsFlagsAndRenderPassesMode() throws IOException {
        setUp(ADRENO, "args.txt",
                "--log_level=debug\n--input_trace\n--diagnostics=logs\n--gta4_physics_step_trace=true\n");
        LibertyActivity off = start();
        assertEquals(0, count(off, "--log_level") + count(off, "--input_trace") + count(off, "--diagnostics")
                + count(off, "--gta4_physics_step_trace"));
        // Mode render keeps the debug flags and replaces the stored diagnostics flag, so exactly
        // one --diagnostics argument remains.
        edit("diagnostics_settings").putString("mode", "render").commit();
        // Rebuilt from the first screen's intent, so the new preference is the only difference
        // between the two launches.
        LibertyActivity on = Robolectric.buildActivity(LibertyActivity.class, off.getIntent()).setup().get();
        assertTrue(Arrays.asList(on.arguments).containsAll(List.of("--log_level=debug", "--input_trace",
                "--gta4_physics_step_trace=true", "--diagnostics=render")));
        assertEquals(1, count(on, "--diagnostics"));
    }

    @Test
    public void logsModeStartsGameWithoutLogcatAndResumeKeepsFiveLogs() throws IOException {
        setUp(ADRENO);
        edit("diagnostics_settings").putString("mode", "logs").commit();
        // Seven old logs whose names differ only in the final digit, 0 to 6.
        for (int i = 0; i < 7; i++) {
            write(new File(files, "debug_logs/debug-2024010" + i + ".log"), "old");
        }
        LauncherActivity launcher = LauncherTesting.start().get();
        // Starting the launcher in logs mode prunes the folder to five files; the file written
        // with i = 1 is expected to be among those removed.
        assertEquals(5, new File(files, "debug_logs").list().length);
        assertFalse(new File(files, "debug_logs/debug-20240101.log").exists());
        launcher.settingsPanel.startButton.performClick();
        LauncherTesting.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // The test expects starting the debug log to fail here and be logged under
        // LibertyLauncher, while the game intent is still queued, as idleUntil above waited for.
        assertTrue(ShadowLog.getLogsForTag("LibertyLauncher").stream()
                .anyMatch(log -> log.msg.startsWith("the debug log could not be started")));
    }

    @Test
    public void customDriverLibraryReachesEngineAndTurnipHasNone() throws IOException {
        // A custom driver named mine, with its library under drivers/mine.
        setUp(ADRENO, "driver.txt", "custom:mine",
                "drivers/mine/libvulkan_mine.so", "so");
        LibertyActivity screen = start();
        assertTrue(Arrays.asList(screen.arguments).containsAll(List.of(
                "--vulkan_native_renderer_profile=adreno-modern", "--gpu_plugin=gta4-adreno")));
        // last_launch.txt is expected to record the custom driver together with its library path.
        assertTrue(lastLaunch().contains("driver: custom:mine (" + new File(files, "drivers/mine/libvulkan_mine.so") + ")"));
        // Switches driver.txt to another driver name and rebuilds from the same intent. The plugin
        // stays the same, and the driver line carries no library path.
        write(new File(files, "driver.txt"), "turnip");
        screen = Robolectric.buildActivity(LibertyActivity.class, screen.getIntent()).setup().get();
        assertTrue(Arrays.asList(screen.arguments).contains("--gpu_plugin=gta4-adreno"));
        assertTrue(lastLaunch().endsWith("driver: turnip\n"));
    }

    @Test
    public void gameScreenSetsWindowVibrationLastLaunchAndResources() throws IOException {
        setUp(ADRENO);
        // Device haptics are turned off in the launcher settings, which is expected to disable the
        // screen's vibration.
        LauncherSettings.writeSettings(files, Collections.singletonMap("android_device_haptics", "false"));
        edit("performance_test").putBoolean("sustained_performance", true).commit();
        LibertyActivity screen = start();
        // Sustained performance sets the window's private sustained-performance flag and, per the
        // next assertion, drops the ADPF report ratio argument.
        assertTrue((screen.getWindow().getAttributes().privateFlags
                & WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE) != 0);
        assertEquals(0, count(screen, "--gta4_adpf_max_report_ratio"));
        WindowInsetsController bars = screen.getWindow().getInsetsController();
        // No system bar type is requested visible, and a swipe shows the bars only transiently.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertFalse(screen.vibration.enabled);
        assertTrue(lastLaunch().contains("gpu: Adreno (TM) 740 (adreno_7)\ndriver: system"));
        // ResourceLookup is expected to return the raw bytes of the bundled asset, and
        // lookupResource is expected to return null for a name that has no asset.
        try (InputStream asset = app.getAssets().open("default_args.txt")) {
            assertArrayEquals(asset.readAllBytes(), (byte[]) new ResourceLookup().apply("default_args.txt"));
        }
        assertNull(LibertyActivity.lookupResource("missing.bin"));
    }

    @Test
    public void armGpuForcesProtectZeroAndGetsG925Renderer() throws IOException {
        // A G925 profile with a custom driver, and an args.txt that sets protect_zero to true
        // behind a leading space. The test expects that to become a single false value.
        setUp(new GpuProfile(3, 0, "Mali-G925 Immortalis"), "driver.txt", "custom:mine",
                "drivers/mine/libvulkan_mine.so", "so", "args.txt", " --protect_zero=true\n");
        // The g925_modern preference selects the modern G925 renderer profile, which must come
        // second-last, with the plugin last.
        edit("gpu_renderer").putBoolean("g925_modern", true).commit();
        LibertyActivity screen = start();
        List<String> args = Arrays.asList(screen.arguments);
        assertEquals(1, count(screen, "--protect_zero="));
        assertTrue(args.contains("--protect_zero=false"));
        assertEquals("--vulkan_native_renderer_profile=mali-g925-modern", args.get(args.size() - 2));
        assertEquals("--gpu_plugin=gta4-adreno", args.get(args.size() - 1));
    }

    @Test
    public void failuresAreShownAndGameScreenCloses() throws IOException {
        setUp(ADRENO);
        // With the G925 renderer requested on the ADRENO profile, the game screen is expected to
        // refuse with a toast and finish.
        edit("gpu_renderer").putBoolean("g925_modern", true).commit();
        LibertyActivity refused = start();
        assertTrue(refused.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("available only for Mali-G925"));

        edit("gpu_renderer").putBoolean("g925_modern", false).commit();
        // A driver whose archive is absent under drivers; the screen is expected to finish with a
        // toast naming the missing zip.
        write(new File(files, "driver.txt"), "panvk");
        LibertyActivity noDriver = Robolectric.buildActivity(LibertyActivity.class, refused.getIntent()).setup().get();
        assertTrue(noDriver.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("drivers/panvk-rc4.zip is missing"));
    }
}
