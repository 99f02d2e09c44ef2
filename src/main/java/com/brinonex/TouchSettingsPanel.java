/*
 * Builds the touch-controls dialog for the launcher and holds the state its listeners share. The
 * constructor opens the ini file under baseDir through TouchSettings and reads the show-buttons
 * and scheme choices from the launcher settings. show then wraps buildContent in dialogContent so
 * the reset action can swap it out. Check boxes, sliders and the camera spinner write straight to
 * TouchSettings through small listeners. touchControlsMode and gameLayoutMode are what
 * EditorClickListener writes to the launcher settings on save, before it sets saved and dismisses
 * the dialog.
 */
package com.brinonex;

import app.launcher.ActionClickListener;
import app.launcher.ChoiceSelectListener;
import app.launcher.DialogShowListener;
import app.launcher.LauncherSettings;
import app.launcher.RunningGameSupplier;
import app.launcher.SliderLabelConsumer;
import app.launcher.TextConsumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

public final class TouchSettingsPanel {

    /**
     * Each values array lines up index by index with its labels array; addSpinner maps a position
     * to the value at the same index.
     */
    private static final String[] CONTROL_MODES = { "on", "auto", "off" };
    private static final String[] CONTROL_LABELS = { "Always", "Auto: hide when a controller is connected", "Off" };
    private static final String[] GAME_LAYOUTS = { "context", "gamepad" };
    private static final String[] GAME_LAYOUT_LABELS = { "Contextual, GTA IV style", "Xbox 360 on-screen controller" };

    public final Activity activity;
    public final RunningGameSupplier gameRunning;
    public final File baseDir;
    public final String iniPath;
    public String touchControlsMode;
    public String gameLayoutMode;
    /**
     * Kept so the button editor can move the scheme back to its first entry; it is replaced each
     * time buildContent runs.
     */
    public Spinner schemeSpinner;
    /**
     * Only set after a successful save; SaveOnDismissListener checks it when the dialog closes.
     */
    public boolean saved;
    public AlertDialog dialog;
    public LinearLayout dialogContent;

    public TouchSettingsPanel(Activity activity, File baseDir, RunningGameSupplier gameRunning) throws IOException {
        this.activity = activity;
        this.baseDir = baseDir;
        this.gameRunning = gameRunning;
        iniPath = new File(baseDir, "BrinoNex/touch-controls.ini").getAbsolutePath();
        // The settings file is opened here, before buildContent reads any touch setting.
        TouchSettings.openSettings(iniPath);
        LauncherSettings.ensureMobileControls(baseDir);

        LinkedHashMap<String, String> settings = LauncherSettings.loadSettings(activity, baseDir);
        // Missing keys fall back to "on" and "context", the same values the reset action restores.
        touchControlsMode = settings.getOrDefault("touch_controls", "on");
        gameLayoutMode = settings.getOrDefault("gta4_touch_layout", "context");
    }

    public final void addCheckBox(LinearLayout layout, String label, String settingKey) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(label);
        checkBox.setTextColor(0xFFFFFFFF);
        checkBox.setMinHeight(dp(48));
        // Only the exact string "true" checks the box; any other value, including null, leaves it
        // clear.
        checkBox.setChecked("true".equals(TouchSettings.getSetting(settingKey)));
        checkBox.setOnCheckedChangeListener(new SettingCheckListener(settingKey));
        layout.addView(checkBox);
    }

    public final void addSlider(LinearLayout layout, String label, String settingKey, float minimum, float maximum, boolean showPercent) {
        TextView text = createLabel(15, "");
        layout.addView(text);

        SeekBar bar = new SeekBar(activity);
        // Progress counts 0.05 steps from minimum: Button size, 0.65 to 1.8, gets max round(1.15 /
        // 0.05) = 23, and a stored 1.0 gives progress 7.
        bar.setMax(Math.round((maximum - minimum) / 0.05f));
        // The stored value must parse as a float; a missing or non-numeric one makes parseFloat
        // throw and stops the content being built.
        float current = Float.parseFloat(TouchSettings.getSetting(settingKey));
        bar.setProgress(Math.round((current - minimum) / 0.05f));
        SliderLabelConsumer update = new SliderLabelConsumer(text, label, showPercent);
        // The label is filled once here because the listener only updates it for user changes.
        update.accept(current);
        bar.setOnSeekBarChangeListener(new SettingSeekListener(minimum, settingKey, update));
        bar.setMinimumHeight(dp(48));
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final Button createButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        // The Runnable is wrapped in ActionClickListener together with the value 9.
        button.setOnClickListener(new ActionClickListener(9, action));
        return button;
    }

    public final TextView createLabel(int textSize, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFEEEEEE);
        view.setTextSize(textSize);
        view.setPadding(dp(8), dp(8), dp(8), dp(4));
        return view;
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 48 at density 2.75 gives
     * 132.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public final ScrollView buildContent() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(4), dp(12), dp(12));
        content.setBackgroundColor(0xFF17191B);

        content.addView(createLabel(13, "These settings are shared with the game menu. Buttons adapt to screen size, density and safe areas. In game: Pause → Display → Touch controls. The enter-vehicle button appears when the game allows entry. Select Save to keep changes made here."));
        addSpinner(content, "Show buttons", CONTROL_MODES, CONTROL_LABELS, touchControlsMode, new TextConsumer(this, 0));
        schemeSpinner = addSpinner(content, "Control scheme", GAME_LAYOUTS, GAME_LAYOUT_LABELS, gameLayoutMode, new TextConsumer(this, 1));
        content.addView(createButton("Button positions and size…", new TouchLayoutTask(2, this)));
        addSlider(content, "Button size", "scale", 0.65f, 1.8f, true);
        addSlider(content, "Opacity", "opacity", 0.2f, 1f, true);
        // The camera spinner starts from the stored camera_mode and writes choices back through
        // CameraModeListener.
        addSpinner(content, "Camera controls", new String[] { "stick", "swipe" },
                new String[] { "Xbox stick, activated by swiping", "Direct swipe turning" },
                TouchSettings.getSetting("camera_mode"), new CameraModeListener());
        addSlider(content, "Camera sensitivity", "camera", 0.1f, 3f, false);
        addSlider(content, "Aim sensitivity", "aim", 0.05f, 1.5f, false);
        addSlider(content, "Vehicle camera", "vehicle", 0.1f, 3f, false);
        addSlider(content, "Flight camera", "flight", 0.1f, 3f, false);
        addCheckBox(content, "Left-handed layout", "left");
        addCheckBox(content, "Floating movement stick", "floating");
        addCheckBox(content, "Invert vertical camera", "invert");
        content.addView(createLabel(12, "Positions are saved separately for each mode, orientation, phone/tablet layout and handedness. Reset restores controls while keeping graphics settings and game saves."));
        content.addView(createLabel(11, "Icons: Font Awesome Free — CC BY 4.0; Game-icons.net — CC BY 3.0. Changes: transparent backgrounds and scaling. License: creativecommons.org/licenses/by/3.0/"));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    public final Spinner addSpinner(LinearLayout layout, String label, String[] values, String[] labels, String selected, Consumer<String> selectedConsumer) {
        layout.addView(createLabel(15, label));
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Without a match the spinner keeps its default first entry; with duplicates, the last
        // matching index wins.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(selected)) {
                spinner.setSelection(i);
            }
        }
        spinner.setMinimumHeight(dp(48));
        // ChoiceSelectListener is given the values array alongside the consumer, not the labels.
        spinner.setOnItemSelectedListener(new ChoiceSelectListener(selectedConsumer, values));
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    public final void show() {
        // The three buttons get null listeners here; DialogShowListener receives this panel when
        // the dialog is shown.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Touch controls")
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Reset", null)
                .setPositiveButton("Save", null)
                .create();
        // dialogContent is a fixed container, so the reset action can clear it and add a fresh
        // buildContent without touching the dialog's view.
        dialogContent = new LinearLayout(activity);
        dialogContent.addView(buildContent(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setView(dialogContent);
        // Closing the dialog by any route runs SaveOnDismissListener, which reopens the settings
        // file unless saved is set.
        dialog.setOnDismissListener(new SaveOnDismissListener(this));
        dialog.setOnShowListener(new DialogShowListener(this));
        dialog.show();
    }
}
