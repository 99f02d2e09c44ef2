/*
 * Starts the game. onCreate loads the native library, builds the engine's argument list and picks
 * a Vulkan driver library, then passes both to nativeMain. The arguments start from args.txt, or
 * from a GPU-specific default asset, and then pass through filters, settings and renderer
 * adjustments, with the folder and diagnostics flags added last. The driver comes from driver.txt,
 * with the library taken from the PanVK folder or a custom drivers folder. A static reference to
 * the running instance lets lookupResource read assets through static calls. Any failure while
 * building shows a toast and finishes the activity before nativeMain is reached.
 */
package com.brinonex;

import app.launcher.ArgFilter;
import app.launcher.GpuProfile;
import app.launcher.LauncherSettings;
import app.launcher.LogNameFilter;
import app.launcher.SystemBarsHelper;
import app.launcher.VibrationController;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game screen, in its own process: builds the launch arguments and hands them to the engine.
 */
public final class LibertyActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the same instance, so
     * an older instance's destroy cannot clear a newer one.
     */
    private static LibertyActivity current;

    /** The final launch arguments handed to the engine. */
    public String[] arguments;
    public VibrationController vibration;

    /** The named asset's bytes for the engine, or null when there is none. */
    public static byte[] lookupResource(String name) {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // its use.
        LibertyActivity activity = current;
        if (activity == null) {
            return null;
        }
        try (InputStream input = activity.getAssets().open(name)) {
            return LauncherSettings.readStreamLimited(input, Integer.MAX_VALUE);
        } catch (IOException e) {
            // A missing or unreadable asset gives null rather than an exception.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before nativeMain runs, so lookupResource can reach the assets during the call.
        current = this;
        File dataDir = getExternalFilesDir(null);
        if (dataDir == null) {
            dataDir = getFilesDir();
        }
        String driverLibrary;
        try {
            if (!Installer.ensureLibraryLoaded(this)) {
                throw new IOException("The game library could not be loaded: " + Installer.loadError);
            }
            driverLibrary = buildArguments(dataDir);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "Could not start the game: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The same perf_sustained extra also drops the lines matched by ArgFilter(5) in
        // buildArguments.
        getWindow().setSustainedPerformanceMode(getIntent().getBooleanExtra("perf_sustained", false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarsHelper.disableFitsSystemWindows(getWindow());
            // Window.getInsetsController needs the decor view, which has no content yet here.
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                SystemBarsHelper.setTransientBarsBySwipe(controller);
            }
        }
        vibration = new VibrationController(this);
        try {
            // Haptics are on only when the setting is exactly "true". A failure to read the
            // settings turns them off.
            vibration.setEnabled("true".equals(LauncherSettings.loadSettings(this, dataDir).get("android_device_haptics")));
        } catch (IOException e) {
            vibration.setEnabled(false);
        }
        // driverLibrary is null for the system and turnip drivers.
        nativeMain(arguments, driverLibrary);
    }

    /** Fills arguments in the order the helpers expect; returns the driver library, or null. */
    private String buildArguments(File dataDir) throws IOException {
        File argsFile = new File(dataDir, "args.txt");
        // Migration runs before the isFile check, so a migrated args.txt is read rather than the
        // defaults.
        LauncherSettings.migrateArgsFile(this, argsFile);
        GpuProfile gpu = LauncherSettings.detectGpu();
        ArrayList<String> args = new ArrayList<>();
        if (argsFile.isFile()) {
            args.addAll(LauncherSettings.readLines(argsFile));
        } else {
            // The GPU with position 1 is checked first, then the Arm family, and any other GPU
            // gets default_args.txt.
            String asset = gpu.position == 1 ? "default_args_g99.txt"
                    : gpu.isArmFamily() ? "default_args_mali.txt" : "default_args.txt";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(asset), StandardCharsets.UTF_8))) {
                reader.lines().forEach(args::add);
            }
        }
        // Lines are trimmed first, so the filters and the "#" test below see them without
        // surrounding space.
        args.replaceAll(String::trim);
        args.removeIf(new ArgFilter(1));
        args.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        LauncherSettings.pruneSettingsArgs(dataDir, args);
        // On the Arm family, the lines matched by ArgFilter(0) are removed and
        // --protect_zero=false is added.
        if (gpu.isArmFamily()) {
            args.removeIf(new ArgFilter(0));
            args.add("--protect_zero=false");
        }
        if (getIntent().getBooleanExtra("perf_sustained", false)) {
            args.removeIf(new ArgFilter(5));
        }

        File gameDir = LauncherSettings.resolveGameDir(this, dataDir);
        // The three folder flags are appended from the resolved game folder. For a game folder
        // /x/game, the cache root is /x and the update root is /x/update.
        args.removeIf(new ArgFilter(3));
        args.removeIf(new ArgFilter(4));
        args.add("--game_data_root=" + gameDir.getAbsolutePath());
        args.add("--cache_root=" + gameDir.getAbsoluteFile().getParent());
        args.add("--update_data_root=" + new File(gameDir.getAbsoluteFile().getParentFile(), "update").getAbsolutePath());
        LauncherSettings.migrateSaves(dataDir, gameDir, args, new File(dataDir, "saves"));

        String mode = LauncherSettings.sanitizeLogMode(getSharedPreferences("diagnostics_settings", MODE_PRIVATE).getString("mode", "off"));
        // "off" removes the lines matched by ArgFilter(2). Any other mode replaces every
        // diagnostics flag with one that carries the sanitized mode.
        if (mode.equals("off")) {
            args.removeIf(new ArgFilter(2));
        } else {
            args.removeIf(line -> LauncherSettings.matchesFlag(line, "diagnostics"));
            args.add("--diagnostics=" + mode);
        }

        String driver = LauncherSettings.normalizeDriverName(LauncherActivity.readText(new File(dataDir, "driver.txt")));
        // Every driver other than "system" counts as custom, turnip and panvk included.
        boolean customDriver = !driver.equals("system");
        // Positions 5 to 7 are tested before the Arm family, and any other GPU gets vendor 0.
        long vendor = gpu.position >= 5 && gpu.position <= 7 ? 0x5143L : gpu.isArmFamily() ? 0x13B5L : 0;
        long vulkanVersion = 0;
        FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
        // A null feature list is treated as empty. The last Vulkan version feature found wins, and
        // the value stays 0 when there is none.
        for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
            if ("android.hardware.vulkan.version".equals(feature.name)) {
                vulkanVersion = feature.version;
            }
        }
        String[] result = args.toArray(new String[0]);
        // The renderer adjustment runs first. The experimental pass then also gets the GPU's data
        // string and the g925_modern preference.
        result = LauncherSettings.adjustRendererArgs(result, vendor, vulkanVersion, customDriver);
        result = LauncherSettings.applyExperimentalRenderer(result, vendor, (String) gpu.data, vulkanVersion, customDriver,
                getSharedPreferences("gpu_renderer", MODE_PRIVATE).getBoolean("g925_modern", false));

        // The driver is configured for turnip, or whenever the adjusted arguments include the
        // mobile GPU plugin.
        LauncherSettings.configureGpuDriver(this, driver.equals("turnip") || LauncherSettings.isMobileGpuPlugin(result));
        // panvk uses the folder from PanvkDriverInstaller, and "custom:NAME" uses drivers/NAME.
        // system and turnip get no folder and so no library.
        File driverFolder = driver.equals("panvk") ? PanvkDriverInstaller.getPanvkDriver(this)
                : driver.startsWith("custom:") ? new File(dataDir, "drivers/" + driver.substring(7)) : null;
        String driverLibrary = null;
        if (driverFolder != null) {
            String[] libraries = driverFolder.list(new LogNameFilter(3));
            if (libraries == null || libraries.length == 0) {
                throw new IOException("The driver " + driver + " has no library in " + driverFolder);
            }
            // When a folder holds several libraries, the alphabetically first one is used.
            Arrays.sort(libraries);
            driverLibrary = new File(driverFolder, libraries[0]).getAbsolutePath();
        }
        // Overwritten on every launch with the device, GPU and driver that were used.
        Files.write(new File(dataDir, "last_launch.txt").toPath(), ("device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\ngpu: " + gpu.data + " (" + gpu.familyName() + ")\ndriver: " + driver
                + (driverLibrary == null ? "" : " (" + driverLibrary + ")") + "\n").getBytes(StandardCharsets.UTF_8));
        // Assigned only at the end, so an exception above leaves arguments null.
        arguments = result;
        return driverLibrary;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private static native void nativeMain(String[] arguments, String driverLibrary);
}
