/*
 * Loads, migrates and saves the launcher's game settings, which are kept as "--key=value" lines in
 * args.txt and as root-table keys in native.toml; native.toml values override args.txt values.
 * Launch arguments are reshaped for GPU renderer profiles, save folders are merged into one save
 * root, and crash reports are built from ApplicationExitInfo records. loadSettings runs
 * migrateArgsFile and ensureContentCompatibility before it reads anything, so the files it parses
 * are already migrated, and normalizeGraphicsSettings runs last on every merged view. detectGpu
 * caches one GpuProfile in detectedGpu, and the asset choice, args migration and driver setup all
 * read that cached profile.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Log;

import com.brinonex.LauncherActivity;
import com.brinonex.LibertyActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public abstract class LauncherSettings {
/**
 * Each entry's flag and defaultValue seed loadSettings and loadDefaultArgs, and every key counts as
 * managed in pruneSettingsArgs.
 */
public static final ArgSpec[] settingDefs = {
            new ArgSpec("android_device_haptics", "Device vibration", "true", "false", "true"),
            new ArgSpec("gta4_skip_intro", "Skip intro", "false", "false", "true"),
            new ArgSpec("user_language", "Game language", "0", "0", "1", "2", "3", "4", "5"),
            new ArgSpec("audio_mute", "Game audio", "false", "false", "true"),
            new ArgSpec("touch_controls", "Touch buttons", "on", "off", "on"),
            new ArgSpec("gta4_touch_layout", "Control layout", "context", "context", "gamepad"),
            new ArgSpec("resolution", "Output resolution", "", "", "720p", "1080p", "1440p", "4k"),
            new ArgSpec("gta4_output_height_cap", "Output height limit, px (0 = unlimited)", "0",
                    "0", "360", "480", "540", "720", "900", "1080"),
            new ArgSpec("gta4_3d_resolution_scale", "3D scale (1.0 = 100%; restart required)",
                    "1.0", "1.0", "0.85", "0.75", "0.50"),
            new ArgSpec("gta4_aspect_ratio", "Aspect ratio", "auto", "auto", "16:9", "16:10",
                    "4:3", "21:9"),
            new ArgSpec("gta4_native_upscaler", "Scaling", "native", "native", "cas", "fsr1"),
            new ArgSpec("gta4_cas_sharpness", "CAS sharpening", "0.90", "0.0", "0.5", "0.90",
                    "1.10", "1.5"),
            new ArgSpec("gta4_fsr1_quality", "FSR1 quality", "quality", "ultra_quality",
                    "quality", "balanced", "performance", "ultra_performance"),
            new ArgSpec("gta4_native_anti_aliasing", "Anti-aliasing", "smaa", "off", "fxaa",
                    "smaa", "msaa2x", "msaa4x"),
            new ArgSpec("gta4_native_openflow", "OpenFlow 2x interpolation (experimental; restart required; adds latency)",
                    "false", "false", "true"),
            new ArgSpec("gta4_native_openflow_min_side", "OpenFlow motion grid (smaller is faster)",
                    "128", "64", "96", "128", "180", "252"),
            new ArgSpec("gta4_present_mode", "Synchronization (vsync / immediate)", "vsync",
                    "vsync", "immediate"),
            new ArgSpec("gta4_frame_limit", "FPS limit (0 = unlimited)", "60", "0",
                    "30", "40", "60", "120"),
            new ArgSpec("gta4_draw_distance_scale", "View distance", "3.0",
                    "1.0", "0.85", "0.75", "0.5", "0.35"),
            new ArgSpec("gta4_dynamic_draw_distance", "Dynamic view distance", "false",
                    "false", "true"),
            new ArgSpec("gta4_model_lod_distance_scale", "Model detail distance", "1.0",
                    "1.0", "0.85", "0.75", "0.5"),
            new ArgSpec("gta4_shadow_map_base_size", "Shadow resolution", "256",
                    "64", "128", "256", "512", "1024"),
            new ArgSpec("gta4_native_shadow_interval", "Sun shadows (0 = off, 1 = every frame)", "1",
                    "0", "1"),
            new ArgSpec("gta4_reflection_resolution", "Reflection resolution (half: 160x90/cube128; quarter: 80x45/cube64)",
                    "1080p", "quarter", "half", "original", "1080p", "full"),
            new ArgSpec("gta4_native_water_reflection_interval", "Water reflections: every N frames (0 = off)",
                    "1", "0", "1", "2", "3"),
            new ArgSpec("gta4_native_environment_reflection_interval", "Vehicle reflections: every N frames (0 = off)",
                    "1", "0", "1", "2", "3"),
            new ArgSpec("gta4_mirror_reflection_resolution", "Mirror resolution (restart required)",
                    "inherit", "inherit", "quarter", "half", "original", "1080p", "full"),
            new ArgSpec("gta4_water_reflection_resolution", "Water resolution (restart required)",
                    "inherit", "inherit", "quarter", "half", "original", "1080p", "full"),
            new ArgSpec("gta4_environment_reflection_resolution", "Vehicle/world reflection size (quarter=64, half=128)",
                    "inherit", "inherit", "quarter", "half", "original", "1080p", "full"),
            new ArgSpec("gta4_motion_blur", "Motion blur", "true", "false", "true"),
            new ArgSpec("gta4_texture_filtering", "Texture filtering", "bilinear",
                    "bilinear", "trilinear"),
            new ArgSpec("gta4_anisotropic_filtering", "Anisotropic filtering", "1x", "1x",
                    "2x", "4x", "8x", "16x"),
            new ArgSpec("gta4_traffic_density_scale", "Traffic density", "1.25",
                    "1.0", "0.75", "0.5", "0.35"),
            new ArgSpec("gta4_parked_car_density_scale", "Parked vehicles", "1.25",
                    "1.0", "0.75", "0.5", "0.35"),
            new ArgSpec("gta4_ped_density_scale", "Pedestrian density", "1.25",
                    "1.0", "0.75", "0.5", "0.35"),
            new ArgSpec("gta4_scenario_ped_density_scale", "Background pedestrians",
                    "1.25", "1.0", "0.75", "0.5", "0.35"),
            new ArgSpec("android_thermal_guard", "Thermal adaptation", "false",
                    "false", "true"),
    };

    /**
     * Cache filled by the first detectGpu call; each later call returns this object without
     * creating another EGL context.
     */
    public static GpuProfile detectedGpu;

    /**
     * 4 MiB cap that readTextFile passes to readStreamLimited.
     */
    private static final int SETTINGS_FILE_LIMIT = 4 * 1024 * 1024;
    /**
     * 64 KiB block used both to compare files and to hash save content.
     */
    private static final int FINGERPRINT_BLOCK = 64 * 1024;
    /**
     * 16 MiB cap on the exit trace that writeCrashReports reads into memory.
     */
    private static final int MAX_TOMBSTONE_BYTES = 16 * 1024 * 1024;
    /**
     * Only the last 64 KiB of a runtime log is read into a crash report.
     */
    private static final int MAX_LOG_TAIL_BYTES = 64 * 1024;

    /**
     * Rewrites derived or legacy graphics keys in place, so every loaded or saved view of the
     * settings agrees with the renderer's rules. Callers pass the full merged map. Keys that are
     * missing mostly stay missing, but the OpenFlow branch adds its keys even when they were
     * absent.
     */
    public static void normalizeGraphicsSettings(LinkedHashMap<String, String> result) {
        String aa = result.get("gta4_native_anti_aliasing");
        // Legacy remapping runs only until the unified flag is stored. For example, aa "off" with
        // gta4_native_msaa "2x" becomes "msaa2x", and a legacy "spatial" value becomes "fxaa".
        if (!"true".equals(result.get("gta4_native_anti_aliasing_unified"))) {
            // When no legacy MSAA key exists, "4x" is assumed, so a plain legacy "off" turns into
            // "msaa4x".
            String msaa = result.getOrDefault("gta4_native_msaa", "4x");
            if ("off".equals(aa) &&
                    ("2x".equals(msaa) || "4x".equals(msaa))) {
                result.put("gta4_native_anti_aliasing", "msaa" + msaa);
            } else if ("spatial".equals(aa)) {
                result.put("gta4_native_anti_aliasing", "fxaa");
            }
        }

        String present = result.get("gta4_present_mode");
        // Any stored value other than "immediate" collapses to "vsync". A missing key is left
        // absent.
        if (present != null && !"immediate".equals(present)) {
            result.put("gta4_present_mode", "vsync");
        }

        // Runs after the present-mode rule, so OpenFlow's vsync wins whatever mode was stored.
        if ("true".equals(result.get("gta4_native_openflow"))) {
            // OpenFlow forces vsync and turns off HDR and frame generation.
            result.put("gta4_present_mode", "vsync");
            result.put("gta4_native_hdr_mode", "off");
            result.put("gta4_native_hdr_mode_unified", "true");
            result.put("gta4_native_frame_generation", "off");
        }

        String shadowInterval =
                result.get("gta4_native_shadow_interval");
        // Any positive interval collapses to "1"; for example "3" becomes "1". A value of 0 or a
        // negative one stays as it is. A missing value reaches parseInt as null, which throws like
        // non-numeric text, and the catch leaves the map unchanged.
        try {
            if (Integer.parseInt(shadowInterval) > 0) {
                result.put("gta4_native_shadow_interval", "1");
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * For key "fullscreen", this accepts "--fullscreen", "--fullscreen=0" and "--no-fullscreen",
     * but not "--fullscreen_mode", because the "=" or the end of the string must follow the key.
     */
    public static boolean matchesFlag(String arg, String key) {
        return arg.equals("--" + key) ||
                arg.startsWith("--" + key + "=") ||
                arg.equals("--no-" + key);
    }

    /**
     * Maps a requested driver to one of "system", "turnip", "panvk" or "custom:<name>"; null and
     * unknown names fall back to "system". The fixed names match case-insensitively after
     * trimming.
     */
    public static String normalizeDriverName(String requested) {
        if (requested == null) {
            return "system";
        }
        String normalized = requested.trim();
        String lowerCase = normalized.toLowerCase(Locale.ROOT);
        if ("turnip".equals(lowerCase)) {
            return "turnip";
        }
        if ("panvk".equals(lowerCase)) {
            return "panvk";
        }
        if ("system".equals(lowerCase)) {
            return "system";
        }
        // The suffix keeps its original case and is trimmed separately; for example " Custom:
        // MyDrv " becomes "custom:MyDrv".
        if (lowerCase.startsWith("custom:")) {
            return "custom:" +
                    normalized.substring(7).trim();
        }
        return "system";
    }

    /**
     * Returns "" when the path is not a regular file or when reading fails, so callers can test
     * isEmpty instead of catching. Content is decoded as UTF-8 and capped near
     * SETTINGS_FILE_LIMIT.
     */
    public static String readTextFile(File source) {
        if (!source.isFile()) {
            return "";
        }
        try (InputStream input = new FileInputStream(source)) {
            return new String(
                    readStreamLimited(input, SETTINGS_FILE_LIMIT),
                    StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Starts from every settingDefs default, overlays args.txt (or the GPU's default asset on
     * first run), then overlays native.toml and normalizes the result. A missing asset or a failed
     * migration write surfaces as IOException.
     */
    public static LinkedHashMap<String, String> loadSettings(
            Context context,
            File filesDirectory) throws IOException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (ArgSpec spec : settingDefs) {
            result.put(spec.flag, spec.defaultValue);
        }

        File argumentsFile = new File(filesDirectory, "args.txt");
        // Both steps can rewrite args.txt or native.toml, so they must run before those files are
        // read below. Otherwise this load would still see pre-migration values.
        migrateArgsFile(context, argumentsFile);
        ensureContentCompatibility(filesDirectory);
        ArrayList<String> lines = new ArrayList<>();
        // args.txt is not created here. When it is absent, the asset lines are used for this load
        // only.
        if (argumentsFile.isFile()) {
            lines.addAll(readLines(argumentsFile));
        } else {
            // The asset is chosen by the cached GpuProfile: position 1 picks the g99 file,
            // otherwise isArmFamily picks the mali file, and everything else falls back to
            // default_args.txt.
            boolean g99 = detectGpu().position == 1;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            context.getAssets().open(
                                    g99
                                            ? "default_args_g99.txt"
                                            : detectGpu().isArmFamily()
                                            ? "default_args_mali.txt"
                                            : "default_args.txt"
                            ),
                            StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        parseArgsInto(result, lines);
        // putAll lets native.toml win over args.txt for any key set in both.
        result.putAll(readNativeToml(filesDirectory));
        normalizeGraphicsSettings(result);
        return result;
    }

    /**
     * Only the last --gpu_plugin argument counts; 13 is the length of "--gpu_plugin=". No plugin
     * argument gives false.
     */
    public static boolean isMobileGpuPlugin(String[] arguments) {
        String plugin = null;
        for (String argument : arguments) {
            if (argument.startsWith("--gpu_plugin=")) {
                plugin = argument.substring(13);
            }
        }
        return "gta4-mobile".equals(plugin);
    }

    /**
     * Chooses a renderer profile and GPU plugin for vendor id 0x5143 with a Vulkan version of at
     * least 0x401000. Every other case returns the input array unchanged. When it does change the
     * arguments, any earlier profile and plugin flags are removed and exactly one of each is
     * appended at the end.
     */
    public static String[] adjustRendererArgs(
            String[] arguments,
            long gpuVendorId,
            long vulkanVersion,
            boolean customDriver) {
        String profile = null;
        if (gpuVendorId == 0x5143L) {
            // Both version thresholds must be met together with customDriver to pick
            // "adreno-modern"; otherwise "adreno-mobile" is used. Below 0x401000 the profile stays
            // null and the input is returned.
            if (vulkanVersion >= 0x401000L) {
                profile = vulkanVersion >= 0x402000L && customDriver
                        ? "adreno-modern" : "adreno-mobile";
            }
        }
        if (profile == null) {
            return arguments;
        }

        String explicitProfile =
                lastArgValue(arguments,
                        "--vulkan_native_renderer_profile=");
        String requestedPlugin =
                lastArgValue(arguments, "--gpu_plugin=");
        // A plugin other than the two this method manages is left alone, together with everything
        // else in the arguments.
        if (requestedPlugin != null
                && !requestedPlugin.equals("gta4-native")
                && !requestedPlugin.equals("gta4-adreno")) {
            return arguments;
        }

        // Leave the arguments alone when the Adreno 8 mobile renderer flag is set without a profile.
        if (explicitProfile == null &&
                lastArgValue(arguments,
                        "--vulkan_native_adreno8_mobile_renderer=") != null) {
            return arguments;
        }

        // A user-given profile, including "auto", replaces the detected one, and the plugin is
        // then derived from it.
        if (explicitProfile != null) {
            profile = explicitProfile;
        }
        // For example, customDriver with version 0x402000 and no explicit profile gives
        // "adreno-modern" and plugin "gta4-adreno". An explicit "adreno-mobile" gives
        // "gta4-native".
        boolean autoPlugin =
                customDriver && vulkanVersion >= 0x402000L &&
                        (profile.equals("adreno-modern") ||
                                profile.equals("auto"));
        // Any of these flags set to "true" forces the "gta4-native" plugin, whatever the profile.
        if ("true".equals(lastArgValue(arguments, "--vulkan_native_mobile_compat=")) ||
                "true".equals(lastArgValue(arguments, "--vulkan_native_emulate_clip_distance=")) ||
                "true".equals(lastArgValue(arguments, "--gta4_native_openflow="))) {
            autoPlugin = false;
        }
        ArrayList<String> filtered = new ArrayList<>();
        for (String argument : arguments) {
            if (!argument.startsWith("--vulkan_native_renderer_profile=") &&
                    !argument.startsWith("--gpu_plugin=")) {
                filtered.add(argument);
            }
        }
        filtered.add("--vulkan_native_renderer_profile=" + profile);
        filtered.add("--gpu_plugin=" + (autoPlugin
                ? "gta4-adreno"
                : "gta4-native"));

        String[] result = filtered.toArray(new String[0]);
        // The original array is returned when nothing changed, which only happens when the two
        // flags were already last and in this order. Callers can therefore compare by reference.
        return !Arrays.equals(arguments, result) ? result : arguments;
    }

    /**
     * The last matching argument wins. The result is null when no argument has the prefix and ""
     * when the value after it is empty.
     */
    public static String lastArgValue(
            String[] arguments,
            String prefix) {
        String result = null;
        for (String argument : arguments) {
            if (argument.startsWith(prefix)) {
                result = argument.substring(prefix.length());
            }
        }
        return result;
    }

    /**
     * Fills the map from "--" lines, and later lines overwrite earlier ones for the same key.
     * "--k=v" stores v, "--no-k" stores "false" and "--k" stores "true"; any other line is
     * skipped.
     */
    public static void parseArgsInto(
            LinkedHashMap<String, String> result,
            ArrayList<String> lines) {
        for (String rawLine : lines) {
            // Byte order marks are removed wherever they appear, so a file saved with a leading
            // BOM still parses its first line.
            String line = rawLine.replace("\ufeff", "").trim();
            if (!line.startsWith("--")) {
                continue;
            }
            int equalsIndex = line.indexOf('=');
            // The "=" must come after at least one key character. The "=" check runs before the
            // "--no-" check, so "--no-foo=1" stores key "no-foo" with value "1", not foo=false.
            if (equalsIndex > 2) {
                result.put(line.substring(2, equalsIndex),
                        line.substring(equalsIndex + 1).trim());
            } else if (line.startsWith("--no-")) {
                result.put(line.substring(5), "false");
            } else {
                result.put(line.substring(2), "true");
            }
        }
    }

    /**
     * Forces the "mali-g925-modern" profile with the "gta4-adreno" plugin when
     * experimentalRenderer is on. The IllegalArgumentException messages are written for the user
     * to read. With the flag off, the input array is returned as is.
     */
    public static String[] applyExperimentalRenderer(
            String[] arguments,
            long gpuVendorId,
            String gpuName,
            long vulkanVersion,
            boolean customDriver,
            boolean experimentalRenderer) {
        if (!experimentalRenderer) {
            return arguments;
        }
        if (!isMaliG925(gpuVendorId, gpuName)) {
            throw new IllegalArgumentException(
                    "The experimental renderer is available only for Mali-G925.");
        }
        if (vulkanVersion < 0x402000L || !customDriver) {
            throw new IllegalArgumentException("The selected driver does not " +
                    "support the experimental G925 renderer. Use the main " +
                    "renderer or a compatible driver.");
        }
        // The same three flags that make adjustRendererArgs fall back to "gta4-native" are hard
        // errors here.
        for (String conflict : new String[] {
                "--vulkan_native_mobile_compat=",
                "--vulkan_native_emulate_clip_distance=",
                "--gta4_native_openflow="}) {
            if ("true".equals(lastArgValue(arguments, conflict))) {
                throw new IllegalArgumentException("The experimental renderer " +
                        "is incompatible with setting " + conflict + "true");
            }
        }

        // Unlike adjustRendererArgs, a new array is always returned, even when its content is
        // unchanged.
        ArrayList<String> filtered = new ArrayList<>();
        for (String argument : arguments) {
            if (!argument.startsWith("--vulkan_native_renderer_profile=") &&
                    !argument.startsWith("--gpu_plugin=")) {
                filtered.add(argument);
            }
        }
        filtered.add("--vulkan_native_renderer_profile=mali-g925-modern");
        filtered.add("--gpu_plugin=gta4-adreno");
        return filtered.toArray(new String[0]);
    }

    /**
     * Turns an ApplicationExitInfo reason code into report text. Reasons not listed show as "exit
     * reason <code>".
     */
    public static String describeExitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "the game exited with an error";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "killed by the system: low memory";
            case ApplicationExitInfo.REASON_CRASH: return "application crash (Java/native cause requires trace)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "killed by the system: excessive resource use";
            default: return "exit reason " + reason;
        }
    }

    /**
     * Buffers a stream up to about limit bytes. The size check runs after each read, so the result
     * can exceed limit by up to one 64 KiB buffer minus one byte. With limit 4 MiB, at most just
     * under 4 MiB + 64 KiB is returned.
     */
    public static byte[] readStreamLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int read;
        // A read of 0 ends the loop as well as end of stream. Bytes read after the limit is
        // reached are consumed and dropped.
        while ((read = input.read(buffer)) > 0 && output.size() < limit) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Numeric text compares by value, so "1.0" equals "1" and "0.90" equals "0.9". One null side
     * fails the parse and gives false; two nulls are equal.
     */
    public static boolean settingValuesEqual(String a, String b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b)) == 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Compares two files byte by byte in FINGERPRINT_BLOCK chunks. Files.size(a) throws when a is
     * missing, while a missing b just gives false.
     */
    public static boolean filesContentEqual(Path a, Path b) throws IOException {
        // Different sizes cannot hold the same bytes, so the read is skipped.
        if (!Files.isRegularFile(b) || Files.size(a) != Files.size(b)) {
            return false;
        }
        try (InputStream first = Files.newInputStream(a);
             InputStream second = Files.newInputStream(b)) {
            byte[] firstBuffer = new byte[FINGERPRINT_BLOCK];
            byte[] secondBuffer = new byte[FINGERPRINT_BLOCK];
            for (;;) {
                int read = first.read(firstBuffer);
                if (read < 0) {
                    // After a is exhausted, b must also be at its end; this catches b having grown
                    // since the size check.
                    return second.read() < 0;
                }
                int offset = 0;
                // A single read of b can return fewer bytes, so this loop fills exactly as many
                // bytes as came from a before comparing.
                while (offset < read) {
                    int more = second.read(secondBuffer, offset, read - offset);
                    if (more < 0) {
                        return false;
                    }
                    offset += more;
                }
                for (int index = 0; index < read; index++) {
                    if (firstBuffer[index] != secondBuffer[index]) {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Merges updates into the root table of BrinoNex/native.toml and writes it atomically. An
     * empty map is a no-op and creates no file.
     */
    public static void writeSettings(
            File filesDirectory,
            Map<String, String> updates) throws IOException {
        if (updates.isEmpty()) {
            return;
        }
        LinkedHashMap<String, String> requested =
                new LinkedHashMap<>(updates);
        // Storing the unified flag together with the AA value keeps normalizeGraphicsSettings from
        // treating the new value as legacy on a later load.
        if (requested.containsKey("gta4_native_anti_aliasing")) {
            requested.put("gta4_native_anti_aliasing_unified",
                    "true");
        }

        // Builds the merged view as loadSettings would (args.txt, then native.toml, then the
        // update), without the asset fallback. Normalizing it shows which values the update
        // implies.
        LinkedHashMap<String, String> baseline =
                new LinkedHashMap<>();
        parseArgsInto(baseline, readLines(
                new File(filesDirectory, "args.txt")));
        baseline.putAll(readNativeToml(filesDirectory));
        baseline.putAll(requested);
        LinkedHashMap<String, String> effective =
                new LinkedHashMap<>(baseline);
        normalizeGraphicsSettings(effective);
        // Every key whose normalized value differs numerically or textually is saved too. For
        // example, requesting gta4_native_openflow=true also writes the vsync, HDR and
        // frame-generation values when they differ from what was stored.
        for (Map.Entry<String, String> entry :
                effective.entrySet()) {
            if (!settingValuesEqual(entry.getValue(),
                    baseline.get(entry.getKey()))) {
                requested.put(entry.getKey(), entry.getValue());
            }
        }

        File nativeFile = new File(filesDirectory,
                "BrinoNex/native.toml");
        ArrayList<String> existing = readLines(nativeFile);
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : requested.entrySet()) {
            // Booleans, integers and decimals such as "0.75" are written bare; everything else is
            // quoted. "1e3" and ".5" are quoted because they do not match the pattern.
            boolean numeric = entry.getValue().matches("true|false|[-+]?[0-9]+(\\.[0-9]+)?");
            result.add(entry.getKey() + " = " +
                    (numeric ? entry.getValue() : "\"" + entry.getValue() + "\""));
        }
        // New keys are emitted before all existing lines, so they land in the root table ahead of
        // any "[section]". Only root-table lines with the same key are dropped. Lines under a
        // section are kept verbatim.
        boolean rootTable = true;
        for (String line : existing) {
            String trimmed = line.replace("\ufeff", "").trim();
            if (trimmed.startsWith("[")) {
                rootTable = false;
            }
            int separator = trimmed.indexOf('=');
            if (rootTable && separator > 0 &&
                    requested.containsKey(trimmed.substring(0, separator).trim())) {
                continue;
            }
            result.add(line);
        }
        // The parent folder is created on first save. A false result from mkdirs when the folder
        // still does not exist becomes an IOException.
        if (!nativeFile.getParentFile().isDirectory() &&
                !nativeFile.getParentFile().mkdirs()) {
            throw new IOException("Cannot create settings folder");
        }
        // AtomicFile writes a new file and commits it on finishWrite. failWrite discards it, so a
        // failed write leaves the old native.toml readable.
        AtomicFile atomicFile = new AtomicFile(nativeFile);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write((String.join("\n", result) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    private static final String COMPATIBILITY_FILE = "gpu-compatibility.properties";
    private static final String COMPATIBILITY_KEY = "adreno740_ubwc_hint";

    /**
     * Returns "on" or "off" from the first matching line with one of those values. A missing file,
     * a read error or any other value gives "auto". External app storage is used when available,
     * otherwise internal files.
     */
    public static String readCompatibilityMode(Context context) {
        try {
            File folder = context.getExternalFilesDir(null);
            if (folder == null) {
                folder = context.getFilesDir();
            }
            List<String> lines = Files.readAllLines(
                    new File(folder, COMPATIBILITY_FILE).toPath(),
                    StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith(COMPATIBILITY_KEY + "=")) {
                    String value = line.substring(
                            line.indexOf('=') + 1).trim();
                    if (value.equals("on") || value.equals("off")) {
                        return value;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return "auto";
    }

    /**
     * Accepts only "auto", "on" or "off", and replaces the whole file with a single key line. The
     * folder choice is the same as in readCompatibilityMode, so the reader finds what is written
     * here.
     */
    public static void writeCompatibilityMode(
            String mode,
            Context context) throws IOException {
        if (!mode.equals("auto") && !mode.equals("on") && !mode.equals("off")) {
            throw new IOException("Invalid compatibility mode");
        }
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        File file = new File(folder, COMPATIBILITY_FILE);
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(
                    (COMPATIBILITY_KEY + "=" + mode + "\n").getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Accepts either the folder that holds game/ or game itself, and stores the canonical game
     * folder path. An IOException carries the message to show.
     */
    public static void saveCacheLocation(
            LauncherActivity activity, File selectedGameDirectory) throws IOException {
        File normalizedDirectory = selectedGameDirectory.getCanonicalFile();
        if (new File(normalizedDirectory, "game/default.xex").isFile()) {
            normalizedDirectory = new File(normalizedDirectory, "game");
        }
        // default.xex must be readable, plus either game.iso, or both .install-manifest and the
        // xbox360 folder. For example, a folder with only default.xex and xbox360/ is rejected
        // because it lacks both the manifest and the iso.
        if (!new File(normalizedDirectory, "default.xex").canRead() ||
                (!new File(normalizedDirectory, ".install-manifest").canRead() &&
                        !new File(normalizedDirectory, "game.iso").canRead()) ||
                (!new File(normalizedDirectory, "xbox360").isDirectory() &&
                        !new File(normalizedDirectory, "game.iso").canRead())) {
            throw new IOException("Select the folder containing game/, or " +
                    "game itself. default.xex, .install-manifest and game.iso " +
                    "(or xbox360/) must be readable.");
        }
        // commit() writes synchronously and returns success, so a failed save is reported here
        // instead of being lost.
        if (!activity.getSharedPreferences("cache_location", Context.MODE_PRIVATE)
                .edit().putString("game", normalizedDirectory.getAbsolutePath())
                .commit()) {
            throw new IOException("Could not save the cache location.");
        }
    }

    /**
     * Sends SIGKILL to logcat processes whose command line mentions this app's debug_logs path or
     * "gta4_logcat". Processes that cannot be read or signalled are skipped without error.
     */
    public static void killStaleLogcat(File filesDirectory) {
        String debugLogs = new File(filesDirectory, "debug_logs").getAbsolutePath();
        File[] processEntries = new File("/proc").listFiles();
        if (processEntries == null) {
            return;
        }
        for (File processEntry : processEntries) {
            String pid = processEntry.getName();
            // Only numeric /proc entries are process ids; entries such as "self" or "meminfo" are
            // skipped.
            if (pid.isEmpty() || !Character.isDigit(pid.charAt(0))) {
                continue;
            }
            String commandLine = "";
            // cmdline separates arguments with NUL bytes, which become spaces so the path can be
            // found with contains. Only the first 4096 bytes are examined.
            try (InputStream input = new FileInputStream(new File(processEntry,"cmdline"))) {
                byte[] bytes = new byte[4096];
                int read = input.read(bytes);
                if (read > 0) {
                    commandLine = new String(bytes, 0, read, StandardCharsets.UTF_8).replace('\0', ' ');
                }
            } catch (IOException ignored) {
            }
            if (commandLine.startsWith("logcat")) {
                if (commandLine.contains(debugLogs) || commandLine.contains("gta4_logcat")) {
                    try {
                        // Any failure to send SIGKILL is ignored.
                        android.os.Process.sendSignal(Integer.parseInt(pid), android.os.Process.SIGNAL_KILL);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns at most the last 120 lines taken from the final MAX_LOG_TAIL_BYTES of the file; an
     * empty file gives "".
     */
    public static String readLogTail(File source) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
            long size = input.length();
            if (size == 0) {
                return "";
            }
            // For a 200000-byte file, start is 200000 - 65536 = 134464, and 65536 bytes are read
            // from there.
            long start = Math.max(0, size - MAX_LOG_TAIL_BYTES);
            byte[] bytes = new byte[(int) (size - start)];
            input.seek(start);
            input.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            // The first line after a mid-file seek is usually cut, and it may start inside a
            // multi-byte character, so it is dropped.
            if (start > 0) {
                int firstLine = text.indexOf('\n');
                if (firstLine >= 0) {
                    text = text.substring(firstLine + 1);
                }
            }
            String[] lines = text.split("\n");
            StringBuilder result = new StringBuilder();
            for (int index = Math.max(0, lines.length - 120); index < lines.length; index++) {
                result.append(lines[index]).append('\n');
            }
            return result.toString();
        }
    }

    /**
     * Writes one text report per abnormal exit of the ":game" process that is newer than the
     * stored "seen_until" time. Native binary traces are also saved beside the report. Only the
     * newest reports, as described at the end, are kept.
     */
    public static void writeCrashReports(
            Context context,
            File filesDirectory,
            SharedPreferences preferences) throws IOException {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        List<ApplicationExitInfo> exits =
                SystemBarsHelper.getExitReasons(manager, context.getPackageName());
        // "seen_until" is a high-water mark of exit timestamps, so each exit is reported at most
        // once across launches.
        long seen = preferences.getLong("seen_until", 0);
        String game = context.getPackageName() + ":game";
        long highestSeen = seen;
        for (ApplicationExitInfo exit : exits) {
            if (exit.getTimestamp() <= seen) continue;
            // The mark advances before the process filter, so exits of other processes are also
            // counted as seen.
            highestSeen = Math.max(highestSeen, exit.getTimestamp());
            if (!game.equals(exit.getProcessName())) continue;
            boolean abnormal = false;
            // Crashes, ANR, init failure, low memory and excess resource use are always reported.
            // A signal counts only when it is not SIGKILL, and a self exit only when its status is
            // nonzero. Other reasons are skipped.
            switch (exit.getReason()) {
                case ApplicationExitInfo.REASON_CRASH:
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                case ApplicationExitInfo.REASON_ANR:
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    abnormal = true; break;
                case ApplicationExitInfo.REASON_SIGNALED:
                    abnormal = exit.getStatus() != OsConstants.SIGKILL; break;
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    abnormal = exit.getStatus() != 0; break;
            }
            if (!abnormal) continue;
            File reports = new File(filesDirectory, "crash_reports");
            if (!reports.isDirectory() && !reports.mkdirs()) {
                throw new IOException("cannot create " + reports);
            }
            // The second-resolution stamp names the report; because of the digit order, file names
            // sort in time order.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                    .format(new Date(exit.getTimestamp()));
            byte[] trace = null;
            // A failed or missing trace leaves trace null and the report is still written.
            try (InputStream traceStream = exit.getTraceInputStream()) {
                if (traceStream != null) {
                    trace = readStreamLimited(traceStream, MAX_TOMBSTONE_BYTES);
                }
            } catch (Exception traceError) {
                Log.w("LibertyCrash", "no trace for " + stamp, traceError);
            }
            StringBuilder report = new StringBuilder();
            String summary = describeExitReason(exit.getReason());
            Tombstone tombstone = null;
            // Only a native crash whose first bytes are not text is handed to the tombstone
            // decoder. A decode failure leaves tombstone null and the trace is treated as binary
            // below.
            if (trace != null && exit.getReason() ==
                    ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    !isTextBytes(trace)) {
                try {
                    tombstone = Tombstone.parse(trace);
                } catch (RuntimeException decodeFailure) {
                    Log.w("LibertyCrash", "tombstone not decodable", decodeFailure);
                }
            }
            if (tombstone != null && tombstone.signalDescription != null) {
                StringBuilder description = new StringBuilder();
                // The signal number is taken from text like "for signal 11" in the tombstone
                // reason; for example 11 is labelled "SIGSEGV (invalid memory access)". Without
                // such text, the tombstone's own signal description is used.
                Matcher signalMatcher =
                        Pattern.compile("for signal (\\d+)")
                                .matcher(tombstone.reason);
                String signalLabel;
                if (signalMatcher.find()) {
                    switch (Integer.parseInt(signalMatcher.group(1))) {
                        case 4: signalLabel = "SIGILL (illegal instruction)"; break;
                        case 6: signalLabel = "SIGABRT"; break;
                        case 7: signalLabel = "SIGBUS (bus error)"; break;
                        case 8: signalLabel = "SIGFPE"; break;
                        case 11: signalLabel = "SIGSEGV (invalid memory access)"; break;
                        default: signalLabel = "signal " + signalMatcher.group(1);
                    }
                } else {
                    signalLabel = tombstone.signalDescription;
                }
                description.append(signalLabel).append(" in ");
                // Skip frames above the kernel signal return before naming
                // the application frame where execution actually stopped.
                int frameIndex = 0;
                for (int index = 0; index <
                        tombstone.backtraceLines.size(); index++) {
                    if (tombstone.backtraceLines.get(index)
                            .contains("sigreturn")) {
                        frameIndex = index + 1; break;
                    }
                }
                // Starting after the sigreturn frame, or at frame 0 when there is none, the first
                // frame whose library is not libc, libsigchain or the vdso is named, with its
                // build id when one is present. libraryNames and libraryBuildIds are indexed like
                // backtraceLines.
                String library = null;
                for (; frameIndex < tombstone.libraryNames.size(); frameIndex++) {
                    String current = tombstone.libraryNames.get(frameIndex);
                    if (current.isEmpty() || current.equals("libc.so") ||
                            current.equals("libsigchain.so") ||
                            current.equals("[vdso]")) continue;
                    String buildId = tombstone.libraryBuildIds.get(frameIndex);
                    library = current +
                            (buildId.isEmpty() ? "" : " (" + buildId + ")");
                    break;
                }
                // When every frame was skipped, the top frame's library is used, or "?" when there
                // are no frames.
                if (library == null) {
                    library = tombstone.libraryNames.isEmpty() ? "?" :
                            tombstone.libraryNames.get(0);
                }
                description.append(library);
                summary = description.toString();
            } else if (exit.getReason() == ApplicationExitInfo.REASON_EXIT_SELF ||
                    exit.getReason() == ApplicationExitInfo.REASON_SIGNALED) {
                // Self exits and signals without a decoded tombstone show their status, such as an
                // exit code or signal number.
                summary += " (status " + exit.getStatus() + ")";
            }
            report.append("Liberty Recompiled for Android - crash report\n")
                    .append("summary: ").append(summary).append('\n')
                    .append("time: ").append(new Date(exit.getTimestamp())).append('\n')
                    .append("process: ").append(exit.getProcessName()).append(" pid ")
                    .append(exit.getPid()).append('\n')
                    .append("reason: ").append(describeExitReason(exit.getReason()))
                    .append(", status ").append(exit.getStatus())
                    .append(", importance ").append(exit.getImportance()).append('\n');
            if (exit.getDescription() != null) {
                report.append("description: ").append(exit.getDescription()).append('\n');
            }
            // ApplicationExitInfo reports PSS and RSS in kilobytes; dividing by 1024 gives whole
            // megabytes.
            report.append("memory at exit: pss ").append(exit.getPss() / 1024)
                    .append(" MB, rss ").append(exit.getRss() / 1024).append(" MB\n\n");
            // Device, GPU and driver details come from last_launch.txt when it exists;
            // readTextFile gives "" otherwise.
            String launchInfo = readTextFile(
                    new File(filesDirectory, "last_launch.txt"));
            if (!launchInfo.isEmpty()) {
                report.append("---- last launch (device, GPU, driver)\n")
                        .append(launchInfo).append('\n');
            }
            if (tombstone != null) {
                StringBuilder nativeSection = new StringBuilder();
                nativeSection.append("---- native crash\n")
                        .append("signal: ").append(tombstone.signalDescription).append('\n');
                if (!tombstone.reason.isEmpty()) {
                    nativeSection.append("abort message: ").append(tombstone.reason).append('\n');
                }
                for (String cause : tombstone.narratedCauses) {
                    if (!cause.isEmpty()) nativeSection.append("cause: ").append(cause).append('\n');
                }
                nativeSection.append("thread: ").append(tombstone.crashingThread)
                        .append(" (tid ").append(tombstone.tid).append(")\n")
                        .append("abi: ").append(tombstone.arch).append('\n')
                        .append("build: ").append(tombstone.buildFingerprint).append('\n')
                        .append("backtrace:\n");
                // At most 64 backtrace frames and the last 120 log lines are copied, to keep the
                // report readable.
                for (int index = 0; index < Math.min(tombstone.backtraceLines.size(), 64); index++) {
                    nativeSection.append("  ").append(tombstone.backtraceLines.get(index)).append('\n');
                }
                if (!tombstone.tailLogLines.isEmpty()) {
                    nativeSection.append("---- last log lines of the game process\n");
                    for (int index = Math.max(0, tombstone.tailLogLines.size() - 120);
                         index < tombstone.tailLogLines.size(); index++) {
                        nativeSection.append(tombstone.tailLogLines.get(index)).append('\n');
                    }
                }
                report.append(nativeSection.toString()).append('\n');
            } else if (trace != null && isTextBytes(trace)) {
                String traceText = new String(trace, StandardCharsets.UTF_8);
                if (traceText.length() > 60000) {
                    traceText = traceText.substring(0, 60000) + "\n...";
                }
                report.append("---- trace\n").append(traceText).append('\n');
            } else if (trace == null) {
                report.append("---- trace\n").append("Android did not supply a stack trace for this exit.\n");
            } else {
                report.append("---- trace\n")
                        .append("Binary trace could not be decoded; raw trace saved beside this report.\n");
            }
            // A log is attributed to this exit only if it was modified between
            // the last launch stamp and shortly after the exit.
            long exitTime = exit.getTimestamp();
            // The modification time of last_launch.txt marks the session start. A missing file
            // gives 0, which turns off log attribution below.
            long sessionStart = new File(filesDirectory,
                    "last_launch.txt").lastModified();
            File download = new File("/storage/emulated/0/Download");
            String logContent;
            if (sessionStart <= 0 || sessionStart > exitTime) {
                logContent = "No runtime log attributable to this launch; newer/older sessions omitted.\n";
            } else {
                ArrayList<File> candidates = new ArrayList<>();
                String[] appRoots = {
                        "BrinoNex/logs", "Liberty Recompiled/logs",
                        "logs", "debug_logs"};
                // Candidate logs come from several app log folders plus fixed boot and logcat
                // files in internal storage and the shared Download folder.
                for (String root : appRoots) {
                    File[] files = new File(filesDirectory, root)
                            .listFiles(new LogFileFilter());
                    if (files != null) candidates.addAll(Arrays.asList(files));
                }
                candidates.add(new File(filesDirectory, "gta4_boot.log"));
                candidates.add(new File(download, "gta4_boot.log"));
                candidates.add(new File(download, "gta4_logcat.log"));
                candidates.add(new File(download, "game_cache/gta4_boot.log"));
                File newest = null;
                for (File candidate : candidates) {
                    long timestamp = candidate.lastModified();
                    // A candidate counts only if it is a non-empty file modified in [sessionStart,
                    // exitTime + 5 s]. For example, with an exit at t and a log written at t +
                    // 3000 ms, the log is used; at t + 6000 ms it is not.
                    if (!candidate.isFile() || candidate.length() == 0 ||
                            timestamp < sessionStart ||
                            timestamp > exitTime + 5000) continue;
                    // The most recently modified candidate wins; on equal times the larger file
                    // wins.
                    if (newest == null ||
                            timestamp > newest.lastModified() ||
                            (timestamp == newest.lastModified() &&
                                    candidate.length() > newest.length())) {
                        newest = candidate;
                    }
                }
                if (newest == null) {
                    logContent = "No runtime log from this launch; older logs omitted.\n";
                } else {
                    try {
                        logContent = newest.getName() + "\n" + readLogTail(newest);
                    } catch (IOException error) {
                        logContent = "Runtime log could not be read: " +
                                error.getClass().getSimpleName() + "\n";
                    }
                }
            }
            if (!logContent.isEmpty()) {
                report.append("---- runtime log (end)\n").append(logContent).append('\n');
            }
            // The report replaces any report from the same second.
            File reportFile = new File(reports, "crash-" + stamp + ".txt");
            byte[] bytes = report.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = new FileOutputStream(reportFile)) {
                output.write(bytes);
            }
            // A binary trace, whether decoded or not, is kept raw next to the report.
            if (trace != null && !isTextBytes(trace)) {
                File binary = new File(reports, "crash-" + stamp + ".tombstone.pb");
                try (OutputStream output = new FileOutputStream(binary)) {
                    output.write(trace);
                }
            }
        }
        // apply() stores the new mark in the background; it only runs when at least one newer exit
        // was seen.
        if (highestSeen != seen) {
            preferences.edit().putLong("seen_until", highestSeen).apply();
        }
        File reports = new File(filesDirectory, "crash_reports");
        // When more than 10 files match, the lexically smallest names are deleted until 10 remain.
        // With crash-<stamp> names these are the oldest reports.
        File[] all = reports.listFiles(new LogNameFilter(1));
        if (all != null && all.length > 10) {
            Arrays.sort(all);
            for (int index = 0; index < all.length - 10; index++) {
                // Each deleted report's tombstone.pb sibling is deleted too, so raw traces do not
                // pile up on their own.
                String name = all[index].getName().replace(".txt", "");
                all[index].delete();
                new File(reports, name + ".tombstone.pb").delete();
            }
        }
    }

    /**
     * Checks only the first 64 bytes: tab, LF, VT, FF, CR and any byte from 0x20 up pass, and
     * other control bytes mean binary. An empty array counts as text.
     */
    public static boolean isTextBytes(byte[] value) {
        int limit = Math.min(value.length, 64);
        for (int index = 0; index < limit; index++) {
            int current = value[index] & 0xFF;
            if (current < 0x09 || (current > 0x0D && current < 0x20)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes launch arguments for managed settings, so that native.toml and the settings UI
     * decide those values. An argument for a managed key survives only when native.toml's root
     * table defines that key.
     */
    public static void pruneSettingsArgs(
            File filesDirectory,
            ArrayList<String> arguments) throws IOException {
        // Runs first because it can add gta4_touch_layout to native.toml, which changes the key
        // set read next.
        ensureMobileControls(filesDirectory);
        Set<String> nativeSettings =
                readNativeToml(filesDirectory).keySet();
        HashSet<String> managed = new HashSet<>();
        for (ArgSpec spec : settingDefs) {
            managed.add(spec.flag);
        }
        managed.addAll(Arrays.asList(
                "gpu_plugin",
                "fullscreen",
                "touch_controls",
                "gta4_touch_layout",
                "gta4_native_vector_fonts",
                "user_language",
                "gta4_native_anti_aliasing_unified",
                "gta4_native_hdr_mode",
                "gta4_native_hdr_mode_unified",
                "gta4_native_hdr_paper_white_nits",
                "gta4_native_hdr_peak_nits",
                "gta4_native_frame_generation",
                "gta4_temporal_upscaler_quality",
                "gta4_reflection_aa",
                "gta4_native_output_dither",
                "gta4_native_geometry_mip_bias",
                "gta4_modern_shaders",
                "gta4_skip_intro",
                "gta4_disable_tlad_film_grain",
                "gta4_motion_enabled",
                "gta4_mouse_aim_toggle",
                "gta4_sony_enabled",
                "audio_mute"));
        // For example, with managed "audio_mute" absent from native.toml, "--audio_mute=true" and
        // "--no-audio_mute" are both removed.
        arguments.removeIf(argument -> {
            for (String key : managed) {
                if (matchesFlag(argument, key) && !nativeSettings.contains(key)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Only "logs", "performance" and "render" pass through; anything else, including null, becomes
     * "off".
     */
    public static String sanitizeLogMode(String mode) {
        return !"logs".equals(mode) && !"performance".equals(mode) && !"render".equals(mode)
                ? "off" : mode;
    }

    /**
     * One-time step that stores the "context" touch layout. The marker is written only after the
     * settings save succeeds, so a failed save is retried on the next call.
     */
    public static void ensureMobileControls(File filesDirectory) throws IOException {
        File marker = new File(filesDirectory, "BrinoNex/.mobile-controls-v230");
        if (marker.isFile()) {
            return;
        }
        writeSettings(filesDirectory,
                Collections.singletonMap("gta4_touch_layout", "context"));
        writeMarkerFile(marker);
    }

    /**
     * One-time content step keyed by revision 239; raising the revision runs it again. As in
     * ensureMobileControls, the marker is written after the settings.
     */
    public static void ensureContentCompatibility(File filesDirectory) throws IOException {
        final int revision = 239;
        File marker = new File(
                filesDirectory,
                "BrinoNex/.content-compatibility-v" + revision);
        if (marker.isFile()) {
            return;
        }

        LinkedHashMap<String, String> configured = new LinkedHashMap<>();
        parseArgsInto(configured, readLines(new File(filesDirectory, "args.txt")));
        configured.putAll(readNativeToml(filesDirectory));

        LinkedHashMap<String, String> updates = new LinkedHashMap<>();
        // Vector fonts are turned off; the language is only set when none is configured.
        updates.put("gta4_native_vector_fonts", "false");
        // The check covers both args.txt and native.toml, so any language the user picked,
        // including "0", is kept.
        if (!configured.containsKey("user_language")) {
            updates.put("user_language", "0");
        }

        writeSettings(filesDirectory, updates);
        writeMarkerFile(marker);
    }

    /**
     * Returns the factory settings for this GPU: settingDefs defaults overlaid with the matching
     * default asset, then normalized. Neither args.txt nor native.toml is read.
     */
    public static LinkedHashMap<String, String> loadDefaultArgs(
            Context context) throws IOException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (ArgSpec spec : settingDefs) {
            result.put(spec.flag, spec.defaultValue);
        }
        ArrayList<String> lines = new ArrayList<>();
        boolean g99 = detectGpu().position == 1;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        context.getAssets().open(
                                g99
                                        ? "default_args_g99.txt"
                                        : detectGpu().isArmFamily()
                                        ? "default_args_mali.txt"
                                        : "default_args.txt"),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        parseArgsInto(result, lines);
        normalizeGraphicsSettings(result);
        return result;
    }

    /**
     * Maps "--key" (dashes kept) to the whole "--key=value" line, so migrateArgsFile can compare
     * and swap complete lines. Lines without "=" after a key are skipped.
     */
    public static LinkedHashMap<String, String> loadArgsAsset(
            String assetName, Context context) throws IOException {
        LinkedHashMap<String, String> result =
                new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        context.getAssets().open(assetName),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int separator = line.indexOf('=');
                if (line.startsWith("--") &&
                        separator > 2) {
                    result.put(
                            line.substring(0, separator), line);
                }
            }
        }
        return result;
    }

    /**
     * Moves an existing args.txt to the current GPU family defaults while keeping values the user
     * changed. It runs once per family marker; a missing args.txt is left for loadSettings to
     * handle.
     */
    public static void migrateArgsFile(Context context, File destination) throws IOException {
        if (!destination.isFile()) {
            return;
        }
        // The marker includes the family name, so moving the files to a GPU of another family runs
        // the migration again.
        String marker = "# GPU family profile v236: " + detectGpu().familyName();
        List<String> lines =
                Files.readAllLines(destination.toPath(), StandardCharsets.UTF_8);
        // For GPU position 1, an earlier migration marker already counts as done.
        if (detectGpu().position == 1 &&
                lines.contains("# Mali G99 profile migration v1")) {
            return;
        }
        if (lines.contains(marker)) {
            return;
        }

        LinkedHashMap<String, String> legacy =
                loadArgsAsset("default_args.txt", context);
        LinkedHashMap<String, String> g99 =
                loadArgsAsset("default_args_g99.txt", context);
        LinkedHashMap<String, String> target =
                loadArgsAsset(
                        detectGpu().position == 1
                                ? "default_args_g99.txt"
                                : detectGpu().isArmFamily() ? "default_args_mali.txt" : "default_args.txt",
                        context
                );
        HashSet<String> existing = new HashSet<>();

        // A line is replaced only when it exactly equals a stock line from default_args.txt or the
        // g99 asset. For example, "--x=1" matching the stock file becomes the target's "--x=2",
        // but a user-edited "--x=3" stays.
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index).trim();
            int separator = line.indexOf('=');
            if (!line.startsWith("--") || separator < 3) {
                continue;
            }
            String key = line.substring(0, separator);
            existing.add(key);
            if (target.containsKey(key) &&
                    (line.equals(legacy.get(key)) || line.equals(g99.get(key)))) {
                lines.set(index, target.get(key));
            }
        }
        // Keys the target defines but args.txt lacks are appended with their target line.
        for (Map.Entry<String, String> entry : target.entrySet()) {
            if (!existing.contains(entry.getKey())) {
                lines.add(entry.getValue());
            }
        }
        // Every "protect_zero" form is dropped first, so exactly one "--protect_zero=false"
        // remains.
        if (detectGpu().isArmFamily()) {
            lines.removeIf(line -> matchesFlag(line,"protect_zero"));
            lines.add("--protect_zero=false");
        }

        // Older family markers are removed so only the current one stays in the file.
        lines.removeIf(line ->
                line.startsWith("# GPU family profile v236:"));
        lines.add(marker);

        // The pre-migration file is copied only once, so a later migration never overwrites the
        // first backup.
        File backup = new File(destination.getParentFile(),
                "args.before-gpu-family-v236.txt");
        if (!backup.exists()) {
            Files.copy(destination.toPath(), backup.toPath());
        }
        AtomicFile atomicFile = new AtomicFile(destination);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            String migrated = String.join("\n", lines) + "\n";
            output.write(
                    migrated.getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * A missing path gives an empty list instead of an exception; other read failures still throw.
     */
    public static ArrayList<String> readLines(File file) throws IOException {
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        ArrayList<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Parses only key = value lines of native.toml's root table. Parsing stops at the first "["
     * line, and later duplicate keys overwrite earlier ones.
     */
    public static LinkedHashMap<String, String> readNativeToml(File filesDirectory) throws IOException {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        boolean rootTable = true;
        for (String rawLine : readLines(new File(filesDirectory, "BrinoNex/native.toml"))) {
            String line = rawLine.replace("\ufeff", "").trim();
            if (line.startsWith("[")) {
                rootTable = false;
            }
            if (!rootTable || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator < 1) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            // A quoted value runs to the next quote. For example, mode = "a#b" gives a#b, and a
            // line with no closing quote is skipped.
            if (value.startsWith("\"")) {
                int end = value.indexOf('"', 1);
                if (end < 0) {
                    continue;
                }
                value = value.substring(1, end);
            } else {
                // An unquoted value ends at "#"; for example, scale = 0.75 # note gives 0.75.
                int comment = value.indexOf('#');
                if (comment >= 0) {
                    value = value.substring(0, comment).trim();
                }
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Writes the bytes to a temp file in the destination's folder, syncs it, then renames it over
     * the destination, so readers see either the old or the new file.
     */
    public static void writeFileAtomically(Path destination, byte[] bytes) throws IOException {
        Files.createDirectories(destination.getParent());
        Path temp = Files.createTempFile(destination.getParent(), ".save-state-", ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp is gone and this does nothing. After a failure it
            // removes the partial temp.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Callers only test whether the marker exists; "1\n" is its whole content.
     */
    public static void writeMarkerFile(File destination) throws IOException {
        if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) {
            throw new IOException("Cannot create settings directory");
        }
        AtomicFile atomicFile = new AtomicFile(destination);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write("1\n".getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (IOException error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * The last --saved_game_root wins. Without one, or with an empty value, the root is "save"
     * beside the game folder; for example, /sdcard/game_cache/game gives /sdcard/game_cache/save.
     * A relative override throws, and the result is canonical.
     */
    public static File resolveSaveRoot(File gameDirectory, ArrayList<String> arguments) throws IOException {
        String override = null;
        for (String argument : arguments) {
            if (argument.startsWith("--saved_game_root=")) {
                override = argument.substring("--saved_game_root=".length());
            }
        }
        File root = override == null || override.isEmpty()
                ? new File(gameDirectory.getCanonicalFile().getParentFile(), "save")
                : new File(override);
        if (!root.isAbsolute()) {
            throw new IOException("Save path must be absolute: " + root);
        }
        return root.getCanonicalFile();
    }

    /**
     * Merges earlier save folders into the resolved save root and points the
     * arguments at that root.
     */
    public static File migrateSaves(
            File filesDirectory,
            File gameDirectory,
            ArrayList<String> arguments,
            File... legacyRoots) throws IOException {
        File root = resolveSaveRoot(gameDirectory, arguments);
        // This file records the root chosen by the previous run; that folder is merged first, so
        // changing the root carries the saves along.
        File configMarker = new File(filesDirectory, "portable-save-location.txt");
        File explicitRoot = null;
        if (configMarker.isFile() && configMarker.length() <= 16 * 1024) {
            byte[] bytes = Files.readAllBytes(configMarker.toPath());
            String value = new String(bytes, StandardCharsets.UTF_8).trim();
            if (!value.isEmpty()) {
                explicitRoot = new File(value);
            }
        }

        Files.createDirectories(root.toPath());
        // A symbolic link in place of the lock is refused, so the lock file is never opened
        // through a link.
        if (Files.isSymbolicLink(new File(root, ".migration.lock").toPath())) {
            throw new IOException("Invalid save lock file.");
        }
        // The exclusive file lock keeps two migrations from merging into the same root at once; it
        // is released before the marker and arguments are updated.
        try (RandomAccessFile lockFile = new RandomAccessFile(
                new File(root, ".migration.lock"), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock ignored = channel.lock()) {
            if (explicitRoot != null) {
                copySaveFolder(explicitRoot, root);
            }
            for (File legacyRoot : legacyRoots) {
                copySaveFolder(legacyRoot, root);
            }
            copySaveFolder(new File(filesDirectory, "BrinoNex/saves"), root);
        }
        // The marker is updated only after every merge succeeded; a failure leaves the old root
        // recorded.
        writeFileAtomically(configMarker.toPath(),
                root.getAbsolutePath().getBytes(StandardCharsets.UTF_8));

        // Arguments accepted by ArgFilter(6) are removed before the resolved root is appended. The
        // import flag is appended only when no argument is accepted by ArgFilter(7).
        arguments.removeIf(new ArgFilter(6));
        arguments.add("--saved_game_root=" + root.getAbsolutePath());
        if (arguments.stream().noneMatch(new ArgFilter(7))) {
            arguments.add("--gta4_portable_save_import=true");
        }
        return root;
    }

    /**
     * Merges one save tree into the destination once per change. A marker named by the SHA-256 of
     * the source's canonical path stores a fingerprint of the source listing, and an unchanged
     * fingerprint skips the copy.
     */
    public static void copySaveFolder(
            File legacyRoot,
            File destinationRoot) throws IOException {
        Path source = legacyRoot.getCanonicalFile().toPath();
        Path destination = destinationRoot.getCanonicalFile().toPath();
        // A missing source, or one that is the destination itself, has nothing to merge.
        if (source.equals(destination) || !Files.exists(source)) {
            return;
        }
        // The link check uses the path as given, because the canonical path has already resolved
        // any link.
        if (Files.isSymbolicLink(legacyRoot.toPath()) ||
                !Files.isDirectory(source)) {
            throw new IOException("Invalid source save folder: " + source);
        }
        // Nested folders would make the walk read the merge's own output, so either nesting
        // direction is refused.
        if (source.startsWith(destination) || destination.startsWith(source)) {
            throw new IOException("Save folders cannot be nested inside each other.");
        }

        MessageDigest identity;
        try {
            identity = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
        byte[] legacyIdentityBytes = source.toString().getBytes(StandardCharsets.UTF_8);
        String legacyIdentity = toHex(identity.digest(
                legacyIdentityBytes));
        Path marker = destination.resolve(".migration-state")
                .resolve(legacyIdentity + ".done");
        checkInsideSaveRoot(marker, destination);

        MessageDigest fingerprint;
        try {
            fingerprint = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
        int scannedEntries = 0;
        // The walk goes at most 33 levels deep, one more than mergeSaveTree's depth limit of 32.
        // Sorting makes the fingerprint independent of directory listing order.
        try (Stream<Path> stream = Files.walk(source, 33)) {
            for (Path path : (Iterable<Path>) stream.sorted()::iterator) {
                Path relativePath = source.relativize(path);
                boolean internal = false;
                for (Path element : relativePath) {
                    // Migration markers and conflict backups are left out of the fingerprint, just
                    // as mergeSaveTree skips them.
                    if (element.toString().startsWith(".migration")) {
                        internal = true;
                    }
                }
                if (internal) {
                    continue;
                }
                if (++scannedEntries > 100_000 || Files.isSymbolicLink(path)) {
                    throw new IOException("Invalid save-folder structure.");
                }
                // Each entry adds "relativePath:size:mtime" to the fingerprint, so a changed size
                // or modification time triggers a new merge.
                fingerprint.update((relativePath + ":" + Files.size(path) + ":" +
                        Files.getLastModifiedTime(path).toMillis() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        String fingerprintValue = toHex(fingerprint.digest());

        if (Files.isRegularFile(marker) && Files.size(marker) <= 16 * 1024 &&
                new String(Files.readAllBytes(marker), StandardCharsets.UTF_8)
                        .equals(fingerprintValue)) {
            return;
        }
        Files.createDirectories(destination);
        // Merging starts at depth 0 with a fresh budget of {entries, bytes}; conflicts go under
        // .migration-conflicts/<source identity>.
        mergeSaveTree(source, destination,
                destination.resolve(".migration-conflicts").resolve(legacyIdentity),
                destination, 0, new long[] {0, 0});
        writeFileAtomically(marker, fingerprintValue.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Resolves links and ".." before the prefix test, so a path that only looks inside root is
     * rejected. root must already be canonical.
     */
    public static void checkInsideSaveRoot(Path candidate, Path root) throws IOException {
        if (!candidate.toFile().getCanonicalFile().toPath().startsWith(root)) {
            throw new IOException("Path escapes the save folder: " + candidate);
        }
    }

    /**
     * Copies source into destination recursively. Existing files are never overwritten: a
     * differing file is saved as a hash-named backup instead. budget[0] counts visited entries
     * across the whole call tree and budget[1] counts bytes.
     */
    public static void mergeSaveTree(
            Path source,
            Path destination,
            Path conflictRoot,
            Path root,
            int depth,
            long[] budget) throws IOException {
        checkInsideSaveRoot(destination, root);
        checkInsideSaveRoot(conflictRoot, root);
        // More than 32 levels or 100000 entries aborts the merge. Files copied before the limit
        // stay in place.
        if (depth > 32 || ++budget[0] > 100_000) {
            throw new IOException("Too many files in the save folder.");
        }
        if (Files.isSymbolicLink(source) || Files.isSymbolicLink(destination)) {
            throw new IOException("Symbolic links are not supported in the save folder.");
        }
        if (Files.isDirectory(source)) {
            Files.createDirectories(destination);
            try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
                for (Path child : children) {
                    // Depth 0 keeps 16-hex-digit names, depth 1 keeps 8-hex-digit names, depth 2
                    // keeps "00000001", "Headers" and ".portable-imported", and under Headers only
                    // "00000001" is kept. Everything else is skipped without error.
                    String childName = child.getFileName().toString();
                    // Only entries matching the expected save layout at each depth are merged.
                    if (childName.startsWith(".migration") ||
                            (depth == 0 &&
                                    !childName.matches("(?i)[0-9a-f]{16}")) ||
                            (depth == 1 &&
                                    !childName.matches("(?i)[0-9a-f]{8}")) ||
                            (depth == 2 &&
                                    !childName.equals("00000001") &&
                                    !childName.equals("Headers") &&
                                    !childName.equals(
                                            ".portable-imported")) ||
                            (depth == 3 &&
                                    source.getFileName().toString()
                                            .equals("Headers") &&
                                    !childName.equals("00000001"))) {
                        continue;
                    }
                    mergeSaveTree(child, destination.resolve(childName),
                            conflictRoot.resolve(childName),
                            root, depth + 1, budget);
                }
            }
            return;
        }
        if (!Files.isRegularFile(source)) {
            throw new IOException("Unsupported file: " + source);
        }
        // Copied file sizes add up across the whole merge; more than 1 GiB in total aborts it.
        budget[1] += Files.size(source);
        if (budget[1] > 1024L * 1024L * 1024L) {
            throw new IOException("The save folder exceeds 1 GB.");
        }

        // A file the destination lacks is copied. An identical file is skipped, so repeating a
        // merge does not create backups.
        if (!Files.exists(destination)) {
            copyFile(source, destination);
            return;
        }
        if (filesContentEqual(source, destination)) {
            return;
        }
        MessageDigest contentDigest;
        try (InputStream input = Files.newInputStream(source)) {
            try {
                contentDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new AssertionError(error);
            }
            byte[] buffer = new byte[FINGERPRINT_BLOCK];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    contentDigest.update(buffer, 0, read);
                }
            }
        }
        String contentHash = toHex(contentDigest.digest());
        // The backup sits in the conflict folder as "<name>.<sha256 of source>.bak", so each
        // distinct version is stored once.
        Path conflict = conflictRoot.resolveSibling(
                conflictRoot.getFileName() + "." + contentHash + ".bak");
        // An existing backup with the same name and the same bytes means this version was already
        // saved. Different bytes under the same name stop the merge.
        if (Files.exists(conflict)) {
            if (!filesContentEqual(source, conflict)) {
                throw new IOException("Backup conflict: " + conflict);
            }
            return;
        }
        // Differing content is kept as a backup instead of overwriting the existing file.
        copyFile(source, conflict);
    }

    /**
     * Copies through a synced temp file in the destination folder, then renames it into place.
     */
    public static void copyFile(Path source, Path destination) throws IOException {
        Files.createDirectories(destination.getParent());
        if (Files.isSymbolicLink(destination.getParent())) {
            throw new IOException("Invalid folder: " + destination.getParent());
        }
        Path temp = Files.createTempFile(
                destination.getParent(), ".save-copy-", ".tmp");
        try {
            try (InputStream input = Files.newInputStream(source);
                 FileOutputStream output = new FileOutputStream(temp.toFile())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        output.write(buffer, 0, read);
                    }
                }
                output.getFD().sync();
            }
            // The move is made without REPLACE_EXISTING, so it fails if the destination appeared
            // meanwhile, and the finally block removes the temp.
            Files.move(temp, destination);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Two lowercase hex digits per byte; a 32-byte SHA-256 digest gives 64 characters.
     */
    public static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte current : value) {
            result.append(
                    String.format(Locale.ROOT, "%02x", current & 0xFF));
        }
        return result.toString();
    }

    /**
     * Replaces any existing ubwc hint entry in a comma list and appends the new one. For example,
     * "a, enable_tp_ubwc_flag_hint=1,b" with mode "off" gives "a,b,enable_tp_ubwc_flag_hint=0".
     * Any mode other than "on" writes 0, and a null current gives only the hint.
     */
    public static String mergeDevFeatures(String current, String mode) {
        ArrayList<String> parts = new ArrayList<>();
        if (current != null) {
            for (String value : current.split(",")) {
                String feature = value.trim();
                if (!feature.isEmpty() &&
                        !feature.equals("enable_tp_ubwc_flag_hint") &&
                        !feature.startsWith("enable_tp_ubwc_flag_hint=")) {
                    parts.add(feature);
                }
            }
        }
        parts.add("enable_tp_ubwc_flag_hint=" +
                (mode.equals("on") ? "1" : "0"));
        return String.join(",", parts);
    }

    /**
     * Reads GL_RENDERER through a temporary 1x1 pbuffer GLES2 context, then builds a GpuProfile
     * from it and the SoC and board names. synchronized together with the detectedGpu cache means
     * detection runs once per process; a failure leaves the renderer "" and that result is cached.
     */
    public static synchronized GpuProfile detectGpu() {
        if (detectedGpu != null) {
            return detectedGpu;
        }
        String renderer = "";
        // The caller's current EGL state is saved so it can be restored after the temporary
        // context is made current.
        EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGLSurface previousDraw =
                EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface previousRead =
                EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLDisplay display =
                EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        boolean initialized = false;
        try {
            int[] version = new int[2];
            initialized = EGL14.eglInitialize(
                    display, version, 0, version, 1);
            if (initialized) {
                EGLConfig[] configs = new EGLConfig[1];
                int[] configCount = new int[1];
                // Only one config is asked for; if none matches, the renderer stays "".
                if (EGL14.eglChooseConfig(display, new int[] {
                        EGL14.EGL_RENDERABLE_TYPE,
                        EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE,
                        EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                }, 0, configs, 0, 1, configCount, 0) &&
                        configCount[0] > 0) {
                    context = EGL14.eglCreateContext(
                            display, configs[0],
                            EGL14.EGL_NO_CONTEXT,
                            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,
                                    2, EGL14.EGL_NONE}, 0);
                    surface = EGL14.eglCreatePbufferSurface(
                            display, configs[0],
                            new int[]{EGL14.EGL_WIDTH, 1,
                                    EGL14.EGL_HEIGHT, 1,
                                    EGL14.EGL_NONE}, 0);
                    if (EGL14.eglMakeCurrent(display, surface,
                            surface, context)) {
                        String glRenderer = GLES20.glGetString(
                                GLES20.GL_RENDERER);
                        if (glRenderer != null) {
                            renderer = glRenderer;
                        }
                    }
                }
            }
        } catch (RuntimeException error) {
            Log.w("LibertyProfile",
                    "GPU detection failed", error);
        } finally {
            // Cleanup runs only when initialization succeeded. Restoring the previous binding or
            // unbinding comes before destroying the surface and context, so neither is current
            // while destroyed.
            if (initialized) {
                if (previousDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(previousDisplay,
                            previousDraw, previousRead,
                            previousContext);
                } else {
                    EGL14.eglMakeCurrent(display,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                }
                if (surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                // The display is terminated only when none was current before, so a display the
                // caller was using stays initialized.
                if (previousDisplay == EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglTerminate(display);
                }
            }
        }
        // SOC_MODEL exists from API 31 on; older devices pass "".
        String model = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "";
        String platform = Build.HARDWARE + " " + Build.BOARD;
        detectedGpu = GpuProfile.detect(renderer, model, platform);
        detectedGpu.familyName();
        return detectedGpu;
    }

    /**
     * Any stored path counts, without checking it. Otherwise only a readable default.xex in the
     * shared game cache counts.
     */
    public static boolean hasGameCache(Activity activity) {
        String cacheLocation =
                activity.getSharedPreferences(
                        "cache_location",
                        Context.MODE_PRIVATE).getString("game", "");
        if (!cacheLocation.isEmpty()) {
            return true;
        }
        File defaultGame = new File("/storage/emulated/0/Download/game_cache/game");
        return new File(defaultGame, "default.xex").canRead();
    }

    /**
     * Order is the stored path, then the shared Download game cache if its default.xex is
     * readable, then the internal BrinoNex/game folder.
     */
    public static File resolveGameDir(Context context, File filesDirectory) {
        String cacheLocation =
                context.getSharedPreferences("cache_location", Context.MODE_PRIVATE)
                        .getString("game", "");
        // A stored path is returned without checking it, as in hasGameCache.
        if (!cacheLocation.isEmpty()) {
            return new File(cacheLocation);
        }
        File defaultGame = new File("/storage/emulated/0/Download/game_cache/game");
        if (new File(defaultGame, "default.xex").canRead()) {
            return defaultGame;
        }
        return new File(filesDirectory, "BrinoNex/game");
    }

    public static boolean isMaliG925(long gpuVendor, String gpuName) {
        // The name must contain "g925" in any case, not followed by a digit: "GPU G925 MC12"
        // matches and "G9250" does not. A null name gives false.
        return gpuVendor == 0x13B5L && gpuName != null && gpuName.matches("(?i).*g925(?![0-9]).*");
    }

    /**
     * Sets driver environment variables for this process from the cached GpuProfile and the stored
     * compatibility mode. An ErrnoException from setenv becomes an IllegalStateException.
     */
    public static void configureGpuDriver(
            LibertyActivity activity,
            boolean logicalAdreno) {
        GpuProfile gpu = detectGpu();
        try {
            // A TU_DEBUG value already present is kept. Only a profile limit of 650 sets "sysmem";
            // other limits leave it unset.
            if (logicalAdreno && Os.getenv("TU_DEBUG") == null) {
                String diagnostic = gpu.limit == 650
                        ? "sysmem" : "";
                if (!diagnostic.isEmpty()) {
                    Os.setenv("TU_DEBUG", diagnostic, true);
                }
            }
            String mode = readCompatibilityMode(activity);
            // The UBWC hint is merged into FD_DEV_FEATURES only for limit 740 and only when the
            // mode is "on" or "off"; "auto" leaves the variable untouched.
            boolean applyUbwcHint = logicalAdreno && gpu.limit == 740;
            if (applyUbwcHint && !mode.equals("auto")) {
                Os.setenv("FD_DEV_FEATURES",
                        mergeDevFeatures(Os.getenv("FD_DEV_FEATURES"), mode), true);
            }
            gpu.familyName();
        } catch (ErrnoException error) {
            throw new IllegalStateException("Cannot configure GPU driver", error);
        }
    }
}
