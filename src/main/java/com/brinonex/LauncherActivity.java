/*
 * Builds the launcher's whole interface in code and keeps the state its pages show. onCreate
 * creates the views and wires each button to a listener class, which calls back into the public
 * methods here with an integer kind or slot index. Public fields such as installValid, gameActive,
 * scanResult and scanPending are written outside this class. refreshViews reads them, together
 * with Installer.installRunning, to decide which views are visible and what the status texts say.
 * Driver choice, renderer and diagnostics mode are kept in driver.txt and shared preferences, and
 * LibertyActivity reads them when the game starts.
 */
package com.brinonex;

import app.launcher.ActionClickListener;
import app.launcher.CopyFolderListener;
import app.launcher.CrashReport;
import app.launcher.DriverClickListener;
import app.launcher.DriverImportTask;
import app.launcher.LauncherSettings;
import app.launcher.LauncherTask;
import app.launcher.LogNameFilter;
import app.launcher.NamedToggle;
import app.launcher.RadioListener;
import app.launcher.SettingsPanel;
import app.launcher.SystemBarsHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The launcher screen: home, settings and game data pages (SettingsPanel), the Vulkan driver
 * list, the game data inputs and install, and the crash banner.
 */
public final class LauncherActivity extends Activity {
    /**
     * Index i names slot i. The same index is used by selectedPaths, slotTexts and the request
     * code 10 + i that onActivityResult handles.
     */
    private static final String[] SLOT_NAMES = { "Game source", "Orchestrator", "Online data", "Licence" };

    /**
     * Bound to the main looper, so posted and delayed tasks run on the UI thread and may touch
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Source, orchestrator, online and licence paths, in InstallTask's order. */
    public final String[] selectedPaths = new String[4];
    /**
     * Rebuilt by refreshDriverList. Entry n - 1 belongs to the radio button whose id is n.
     */
    public final ArrayList<String> driverIds = new ArrayList<>();
    /**
     * Set in onCreate to the external app files folder, or to internal storage when that folder is
     * unavailable. It is null before onCreate runs.
     */
    public File dataDir;
    public CrashReport crashReport;
    public LinearLayout crashBanner;
    public TextView crashText;
    public RadioGroup driverGroup;
    public SettingsPanel settingsPanel;
    /**
     * The result of checking the slot 0 source. name is the text shown and enabled says whether
     * the source is supported. It is null while no result is held.
     */
    public NamedToggle scanResult;
    /**
     * Set when a source is chosen. While it is true, refreshViews shows a checking message in
     * place of any scanResult.
     */
    public boolean scanPending;
    public LinearLayout progressPanel;
    public TextView progressText;
    /**
     * Keeps the input slots visible even when the install is ready.
     */
    public boolean panelRequested;
    /**
     * Either this or gameActive being true makes the screen count as ready.
     */
    public boolean installValid;
    public boolean gameActive;

    private Button startButton;
    private Button importButton;
    private Button installButton;
    private Button cancelButton;
    private Button changeFilesButton;
    private LinearLayout slotsLayout;
    private final TextView[] slotTexts = new TextView[4];
    private TextView statusView;
    private TextView detailView;
    /**
     * The reason from the last install check, shown only when no scan state takes precedence.
     */
    private String statusDetail;
    /**
     * The logcat process started by startDebugLog. Only this process is stopped by stopDebugLog.
     */
    private Process debugLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        dataDir = getExternalFilesDir(null);
        if (dataDir == null) {
            dataDir = getFilesDir();
        }
        startButton = new Button(this);
        startButton.setOnClickListener(new ActionClickListener(0, this));
        statusView = new TextView(this);
        detailView = new TextView(this);
        LinearLayout systemLayout = new LinearLayout(this);
        systemLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout gameDataLayout = new LinearLayout(this);
        gameDataLayout.setOrientation(LinearLayout.VERTICAL);
        // systemLayout and gameDataLayout are handed over empty and are filled by the code that
        // follows.
        settingsPanel = new SettingsPanel(this, dataDir, startButton, statusView, detailView,
                systemLayout, gameDataLayout, "Game files are not included. Install them from your own copy.");
        SettingsPanel panel = settingsPanel;

        systemLayout.addView(panel.makeTextView(16, 0xffc7c5be, "Vulkan driver"));
        driverGroup = new RadioGroup(this);
        // This listener is replaced by the one refreshDriverList installs after it rebuilds the
        // buttons.
        driverGroup.setOnCheckedChangeListener(new RadioListener(this, 0));
        systemLayout.addView(driverGroup);
        importButton = addButton(systemLayout, panel, "Import driver", new ActionClickListener(1, this));
        addButton(systemLayout, panel, "Remove driver", new ActionClickListener(2, this));
        addButton(systemLayout, panel, "GPU compatibility", new ActionClickListener(3, this));

        slotsLayout = new LinearLayout(this);
        slotsLayout.setOrientation(LinearLayout.VERTICAL);
        // Builds a label and a row of Choose and Clear buttons for each slot. Both buttons receive
        // the slot index i.
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            slotTexts[i] = panel.makeTextView(15, 0xffc7c5be, "");
            slotsLayout.addView(slotTexts[i], topMarginParams(dp(10)));
            LinearLayout row = new LinearLayout(this);
            Button pick = panel.makeButton("Choose " + SLOT_NAMES[i].toLowerCase(Locale.ROOT), "", 15);
            pick.setOnClickListener(new OpenFileClickListener(this, i));
            // Width 0 with weight 1 lets the Choose button take all the width the Clear button
            // leaves.
            row.addView(pick, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button clear = panel.makeButton("Clear", "", 15);
            clear.setOnClickListener(new DriverClickListener(this, i));
            row.addView(clear);
            slotsLayout.addView(row, topMarginParams(dp(4)));
        }
        gameDataLayout.addView(slotsLayout);
        // This is com.brinonex.ActionClickListener, which takes (activity, kind). It is not the
        // imported app.launcher class that takes (kind, activity), and the two have their own kind
        // numbers.
        installButton = addButton(slotsLayout, panel, "Install", new com.brinonex.ActionClickListener(this, 0));
        addButton(slotsLayout, panel, "Use this file's folder as the game folder", new ActionClickListener(6, this));
        changeFilesButton = addButton(gameDataLayout, panel, "Change game files", new ActionClickListener(5, this));
        progressPanel = new LinearLayout(this);
        progressPanel.setOrientation(LinearLayout.VERTICAL);
        progressPanel.setFocusable(true);
        progressPanel.setFocusableInTouchMode(true);
        progressText = panel.makeTextView(15, 0xffffffff, "");
        progressPanel.addView(progressText);
        cancelButton = addButton(progressPanel, panel, "Cancel", new com.brinonex.ActionClickListener(this, 1));
        gameDataLayout.addView(progressPanel, topMarginParams(dp(12)));

        crashBanner = new LinearLayout(this);
        crashBanner.setOrientation(LinearLayout.VERTICAL);
        crashBanner.setBackgroundColor(0xf0401818);
        crashBanner.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Hidden until crash report handling fills crashText and shows it.
        crashBanner.setVisibility(View.GONE);
        crashText = panel.makeTextView(14, 0xffffffff, "");
        crashBanner.addView(crashText);
        LinearLayout crashButtons = new LinearLayout(this);
        addButton(crashButtons, panel, "Share report", new ActionClickListener(7, this))
                .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButton(crashButtons, panel, "Dismiss", new ActionClickListener(8, this))
                .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        crashBanner.addView(crashButtons);

        // The FrameLayout stacks the banner over the panel, pinned to the bottom edge.
        FrameLayout root = new FrameLayout(this);
        root.addView(panel);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(crashBanner, bannerParams);
        setContentView(root);
        // Android 11 (API 30) and later only, because the helpers use the window insets controller
        // API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarsHelper.disableFitsSystemWindows(getWindow());
            SystemBarsHelper.setDefaultBarsBehavior(getWindow().getInsetsController());
        }
        // Both refresh calls need driverGroup, slotTexts and the buttons, so they must come after
        // all views exist.
        refreshDriverList();
        refreshInstallState();
    }

    private Button addButton(LinearLayout parent, SettingsPanel panel, String text, View.OnClickListener listener) {
        Button button = panel.makeButton(text, "", 15);
        button.setOnClickListener(listener);
        parent.addView(button, topMarginParams(dp(6)));
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Crash reports are handled on their own thread, task kind 2 runs right here on the main
        // thread, and task kind 1 is posted so it runs after onResume returns.
        new Thread(new LauncherTask(this, 5), "CrashReports").start();
        new LauncherTask(this, 2).run();
        checkInstallState();
        handler.post(new LauncherTask(this, 1));
    }

    /** Checks the game folder on workers; the results come back through handler. */
    public void checkInstallState() {
        // When the native library fails to load, the reason is shown and no check threads are
        // started.
        if (!Installer.ensureLibraryLoaded(this)) {
            updateStatus("The game library could not be loaded: " + Installer.loadError);
            return;
        }
        // StateCheckTask mode 0 checks the resolved game folder. setSelectedPath reuses the same
        // task with mode 1 for a chosen source.
        new Thread(new StateCheckTask(this, LauncherSettings.resolveGameDir(this, dataDir), 0), "InstallState").start();
        new Thread(new TouchLayoutTask(0, this), "InstallCheck").start();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public boolean isGameRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Both the service and its process list may be null. In that case no game process is
        // found.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process named after the package with ":game" appended, e.g. "a.b"
                // gives "a.b:game".
                if ((getPackageName() + ":game").equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int dp(float value) {
        // Worked example: at density 2.75, dp(10) is 27.5, which rounds to 28 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public int color(int res) {
        return getColor(res);
    }

    public TextView createText(int size, int colourRes, String text) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color(colourRes));
        view.setText(text);
        return view;
    }

    public static LinearLayout.LayoutParams topMarginParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /** The file's text without surrounding white space; "" when it is missing. */
    public static String readText(File file) {
        return LauncherSettings.readTextFile(file).trim();
    }

    /** At most the last maxChars characters of the file. */
    public static String readTail(File file, int maxChars) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // Counts bytes, not characters. For a 1000-byte file with maxChars 300, start is 700
            // and 300 bytes are read. Multibyte text can therefore yield fewer characters, and a
            // cut inside a character decodes as a replacement character.
            long start = Math.max(0, input.length() - maxChars);
            byte[] bytes = new byte[(int) (input.length() - start)];
            input.seek(start);
            input.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            return text.length() > maxChars ? text.substring(text.length() - maxChars) : text;
        } catch (IOException e) {
            // Errors are returned as the text itself, so the caller can show them in place of the
            // tail.
            return "Could not read " + file + ": " + e.getMessage();
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for plain files and missing paths, so one method covers files,
        // folders and absent paths. Children go first because a folder can only be deleted once it
        // is empty, and delete's result is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Progress of a running install (LauncherTask kind 0 polls it). */
    public void updateStatus() {
        // While an install runs, this reposts LauncherTask kind 0 to run again in 200 ms and skips
        // the view refresh, which gives a poll every 200 ms.
        if (Installer.installRunning) {
            handler.postDelayed(new LauncherTask(this, 0), 200);
            return;
        }
        String result = Installer.installResult;
        // A null result means no install has finished, so the progress text is left unchanged. A
        // finished install triggers a fresh install check.
        if (result != null) {
            progressText.setText(result.isEmpty() ? "Installation complete." : "Installation failed: " + result);
            checkInstallState();
        }
        refreshViews();
    }

    /** detail is the install check's reason, or null. */
    public void updateStatus(String detail) {
        statusDetail = detail;
        refreshViews();
    }

    public void setSelectedPath(int index, String path) {
        selectedPaths[index] = path;
        // Only slot 0, the game source, starts a check. The old scanResult is dropped so the
        // previous source's result is not shown.
        if (index == 0) {
            scanResult = null;
            scanPending = path != null;
            if (path != null) {
                new Thread(new StateCheckTask(this, path, 1), "SourceCheck").start();
            }
            // Clears the install check's reason, so the detail text follows the new source.
            updateStatus(null);
        }
        refreshInstallState();
    }

    /** Writes the chosen driver into driver.txt. */
    public void selectDriver(String id) {
        // Overwrites driver.txt with the bare id and no newline. readText trims the content when
        // it is read back.
        try (OutputStream output = new FileOutputStream(new File(dataDir, "driver.txt"))) {
            output.write(id.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            showMessage("Could not save the driver choice: " + e.getMessage());
        }
    }

    /** One radio button per driver; button id n stands for driverIds[n - 1]. */
    public void refreshDriverList() {
        driverIds.clear();
        // The three built-in drivers always come first, so custom drivers start at radio id 4.
        driverIds.addAll(Arrays.asList("system", "turnip", "panvk"));
        File[] custom = new File(dataDir, "drivers").listFiles();
        if (custom != null) {
            // Sorting by path keeps the custom drivers in a stable alphabetical order between
            // refreshes.
            Arrays.sort(custom);
            for (File folder : custom) {
                if (folder.isDirectory()) {
                    driverIds.add("custom:" + folder.getName());
                }
            }
        }
        String selected = LauncherSettings.normalizeDriverName(readText(new File(dataDir, "driver.txt")));
        // The listener is detached so clearCheck and check do not call selectDriver and rewrite
        // driver.txt while the list is rebuilt. It is reattached at the end.
        driverGroup.setOnCheckedChangeListener(null);
        driverGroup.clearCheck();
        driverGroup.removeAllViews();
        for (int i = 0; i < driverIds.size(); i++) {
            String id = driverIds.get(i);
            RadioButton button = new RadioButton(this);
            // Ids start at 1 so that onDriverChecked can map back with id - 1. For example,
            // "custom:foo" at index 3 gets id 4.
            button.setId(i + 1);
            button.setTextColor(0xffffffff);
            button.setText(id.equals("system") ? "System driver" : id.equals("turnip") ? "Turnip"
                    : id.equals("panvk") ? "PanVK" : "Custom: " + id.substring(7));
            driverGroup.addView(button);
            // When the saved driver matches no id, the list is left with nothing checked.
            if (id.equals(selected)) {
                driverGroup.check(i + 1);
            }
        }
        driverGroup.setOnCheckedChangeListener(new RadioListener(this, 0));
    }

    public void onDriverChecked(int id) {
        // Ids outside 1..size are ignored, including -1, which RadioGroup reports when the check
        // is cleared.
        if (id >= 1 && id <= driverIds.size()) {
            selectDriver(driverIds.get(id - 1));
        }
    }

    /** Visibility and state of the reused views, and the home page's status texts. */
    public void refreshViews() {
        boolean ready = installValid || gameActive;
        // The slots and the Change game files button are never both visible. Slots show when not
        // ready or when requested; the button shows only when ready and the slots are not
        // requested.
        slotsLayout.setVisibility(!ready || panelRequested ? View.VISIBLE : View.GONE);
        changeFilesButton.setVisibility(ready && !panelRequested ? View.VISIBLE : View.GONE);
        installButton.setEnabled(!Installer.installRunning);
        cancelButton.setVisibility(Installer.installRunning ? View.VISIBLE : View.GONE);
        // The progress panel shows only while progressText holds text.
        progressPanel.setVisibility(progressText.length() > 0 ? View.VISIBLE : View.GONE);
        statusView.setText(ready ? "Ready to play." : "The game is not installed yet.");
        String detail = statusDetail;
        // Precedence: a pending scan, then a scan result, then the install check's reason, then a
        // prompt to pick a source.
        if (scanPending) {
            detail = "Checking the selected source...";
        } else if (scanResult != null) {
            detail = scanResult.name + (scanResult.enabled ? "\nThe source is supported." : "\nThis source is not supported.");
        } else if (detail == null) {
            detail = "Select the game source on the Game data page.";
        }
        // A ready install hides every detail.
        detailView.setText(ready ? "" : detail);
    }

    /** The input slots' texts and the views that depend on the install. */
    public void refreshInstallState() {
        for (int i = 0; i < slotTexts.length; i++) {
            // Shows only the file's name, not its full path.
            slotTexts[i].setText(SLOT_NAMES[i] + ": " + (selectedPaths[i] == null ? "not selected" : new File(selectedPaths[i]).getName()));
        }
        refreshViews();
    }

    public void setImporting(boolean importing) {
        importButton.setEnabled(!importing);
        importButton.setText(importing ? "Importing..." : "Import driver");
    }

    public void setBusy(boolean busy) {
        startButton.setEnabled(!busy);
    }

    /** Unpacks a driver zip into drivers/NAME and returns "custom:NAME". */
    public String importDriver(Uri uri) throws IOException {
        // Worked example: "My Driver.ZIP" loses its .zip suffix regardless of case, and the space
        // becomes "_", giving "My_Driver".
        String name = displayName(uri).replaceFirst("(?i)\\.zip$", "").replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File(new File(dataDir, "drivers"), name);
        // The staging folder is a dot-prefixed sibling inside drivers, so the renameTo below stays
        // within that folder.
        File staging = new File(new File(dataDir, "drivers"), "." + name + ".partial");
        deleteRecursively(staging);
        try {
            staging.mkdirs();
            try (InputStream input = getContentResolver().openInputStream(uri);
                 ZipInputStream zip = new ZipInputStream(input)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File target = new File(staging, entry.getName());
                    // Rejects any entry whose canonical path falls outside staging, such as
                    // "../x". The added separator also stops a sibling like ".name.partialX" from
                    // passing the prefix test.
                    if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid entry " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Creates parent folders for entries that come before, or without, their
                    // directory entries.
                    target.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(target)) {
                        output.write(LauncherSettings.readStreamLimited(zip, Integer.MAX_VALUE));
                    }
                }
            }
            // Only the top level of staging is listed, so a library inside a subfolder does not
            // count.
            String[] libraries = staging.list(new LogNameFilter(3));
            if (libraries == null || libraries.length == 0) {
                throw new IOException("The archive holds no driver library (.so).");
            }
            // An existing driver with the same name is removed only after the new archive has
            // passed the checks.
            deleteRecursively(folder);
            if (!staging.renameTo(folder)) {
                throw new IOException("Cannot create " + folder);
            }
        } finally {
            // Clears staging when a step fails. After a successful rename it no longer exists.
            deleteRecursively(staging);
        }
        return "custom:" + name;
    }

    private String displayName(Uri uri) {
        // Content URIs are asked for their display name. Any other URI, or an empty answer, falls
        // back to the last path segment, or to "driver" when there is none.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment() == null ? "driver" : new File(uri.getLastPathSegment()).getName();
    }

    /** A file path for a picked document: file URIs and primary external storage documents. */
    private static String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Worked example: the document id "primary:Download/game.apk" becomes Download/game.apk
        // under external storage. substring(8) drops "primary:".
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String id = DocumentsContract.getDocumentId(uri);
            if (id.startsWith("primary:")) {
                return new File(Environment.getExternalStorageDirectory(), id.substring(8)).getAbsolutePath();
            }
        }
        return uri.toString();
    }

    public void showInstallProgress() {
        // The text is set first so that refreshViews shows the progress panel. The post then
        // starts the 200 ms polling in updateStatus.
        progressText.setText("Installing...");
        refreshViews();
        handler.post(new LauncherTask(this, 0));
    }

    /** Starts the logcat debug log when the diagnostics mode is "logs". */
    public void startDebugLog() {
        if (!"logs".equals(getSharedPreferences("diagnostics_settings", MODE_PRIVATE).getString("mode", "off"))) {
            return;
        }
        File folder = new File(dataDir, "debug_logs");
        // The yyyyMMdd-HHmmss stamp makes names sort in time order as plain text, which
        // stopDebugLog relies on.
        File log = new File(folder, "debug-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");
        try {
            folder.mkdirs();
            // logcat runs as a separate process that writes straight into the file. The reference
            // is kept so stopDebugLog can end it.
            debugLog = new ProcessBuilder("logcat", "-v", "threadtime", "-f", log.getAbsolutePath()).start();
        } catch (IOException e) {
            Log.w("LibertyLauncher", "the debug log could not be started: " + e.getMessage());
        }
    }

    /** Stops the debug log this launcher started and keeps the five newest; false when none ran. */
    public boolean stopDebugLog() {
        Process process = debugLog;
        // The field is cleared before destroy, so a second call finds nothing to stop and returns
        // false.
        debugLog = null;
        if (process != null) {
            process.destroy();
        }
        String[] logs = new File(dataDir, "debug_logs").list(new LogNameFilter(2));
        // The names sort oldest first, so with 8 logs the first 3 are deleted. Pruning runs even
        // when no process was stopped.
        if (logs != null && logs.length > 5) {
            Arrays.sort(logs);
            for (int i = 0; i < logs.length - 5; i++) {
                new File(new File(dataDir, "debug_logs"), logs[i]).delete();
            }
        }
        return process != null;
    }

    public void saveRenderer(String renderer) {
        getSharedPreferences("renderer_settings", MODE_PRIVATE).edit().putString("renderer", renderer).apply();
    }

    public String loadRenderer() {
        return getSharedPreferences("renderer_settings", MODE_PRIVATE).getString("renderer", "native");
    }

    public void saveDiagnosticsMode(String mode) {
        getSharedPreferences("diagnostics_settings", MODE_PRIVATE).edit().putString("mode", mode).apply();
    }

    /** Start: without an install it opens the Game data page, else the game starts. */
    public void onMainAction() {
        // Either an installed game or an active one allows starting. Otherwise the settings panel
        // is switched to its "cache" page.
        if (!installValid && !gameActive) {
            showMessage("Install the game data first.");
            settingsPanel.currentPage = "cache";
            settingsPanel.rebuildContent();
            return;
        }
        // Start is disabled before the worker thread begins, so a second tap cannot start a second
        // launch.
        setBusy(true);
        new Thread(new LauncherTask(this, 3), "GameStart").start();
    }

    /** Saves: shows the save folder with a button that copies it. */
    public void onSecondaryAction() {
        try {
            // The save folder depends on both the game folder and the lines of args.txt. An
            // IOException from either becomes a toast.
            String folder = LauncherSettings.resolveSaveRoot(LauncherSettings.resolveGameDir(this, dataDir),
                    LauncherSettings.readLines(new File(dataDir, "args.txt"))).getAbsolutePath();
            new AlertDialog.Builder(this).setTitle("Saves").setMessage("Game saves are kept in\n" + folder)
                    .setPositiveButton("Copy", new CopyFolderListener(this, folder))
                    .setNegativeButton("Close", null).show();
        } catch (IOException e) {
            showMessage("Could not find the save folder: " + e.getMessage());
        }
    }

    /** Uses the folder of the file in the first slot as an already installed game folder. */
    public void onAuxiliaryAction() {
        if (selectedPaths[0] == null) {
            showMessage("Choose a file inside the game folder first.");
            return;
        }
        try {
            // The parent folder of the slot 0 file is saved, then the install check runs again
            // against it.
            LauncherSettings.saveCacheLocation(this, new File(selectedPaths[0]).getParentFile());
            showMessage("Game folder saved.");
            checkInstallState();
        } catch (IOException e) {
            showMessage(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Request code 1 is a driver zip, imported on a worker thread with the import button
        // disabled. Codes 10 to 13 fill slots, e.g. code 12 fills slot 2, "Online data".
        if (requestCode == 1) {
            setImporting(true);
            new Thread(new DriverImportTask(this, data.getData(), 0), "DriverImport").start();
        } else if (requestCode >= 10 && requestCode < 10 + selectedPaths.length) {
            setSelectedPath(requestCode - 10, pathOf(data.getData()));
        }
    }
}
