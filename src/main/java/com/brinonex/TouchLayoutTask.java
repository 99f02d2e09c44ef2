/*
 * Runs one of three launcher jobs chosen by mode, each casting target to the type it needs. Mode 0
 * checks the installation for a LauncherActivity and posts the result through its handler. Mode 1
 * resets controls and reloads a TouchLayoutView. Any other mode opens the full-screen button
 * editor for a TouchSettingsPanel. The editor dialog stacks a hint, a toolbar with a layout
 * spinner and − / + and Done buttons, the TouchLayoutView, and a reset button that creates a mode
 * 1 task for that view.
 */
package com.brinonex;

import app.launcher.CallbackRunnable;
import app.launcher.DeferredUpdateTask;
import app.launcher.SpinnerSelectListener;
import app.launcher.ZoomRunnable;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class TouchLayoutTask implements Runnable {

    public final int mode;
    /**
     * The target must match mode: a LauncherActivity for 0, a TouchLayoutView for 1, and a
     * TouchSettingsPanel otherwise; a mismatch throws ClassCastException in run.
     */
    public final Object target;

    public TouchLayoutTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            LauncherActivity activity = (LauncherActivity) target;
            boolean installed = Installer.checkInstalled(activity);
            activity.handler.post(new DeferredUpdateTask(activity, installed));
            return;
        case 1:
            TouchSettings.resetControls(false);
            TouchLayoutView view = (TouchLayoutView) target;
            view.reloadLayout();
            return;
        default:
            TouchSettingsPanel panel = (TouchSettingsPanel) target;
            // Forces the panel's scheme to "context" and moves its spinner to index 0, which is
            // "context" in the panel's GAME_LAYOUTS.
            panel.gameLayoutMode = "context";
            panel.schemeSpinner.setSelection(0);

            Dialog dialog = new Dialog(panel.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(panel.activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF101214);
            root.addView(panel.createLabel(13, "Drag a button to move it. Resize with − / + or two fingers. Buttons cannot overlap. Select Save in settings to keep changes."));

            TouchLayoutView layoutView = new TouchLayoutView(panel);
            LinearLayout toolbar = new LinearLayout(panel.activity);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            Spinner spinner = new Spinner(panel.activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(panel.activity, android.R.layout.simple_spinner_item, TouchSettings.categoryLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            toolbar.addView(spinner, new LinearLayout.LayoutParams(0, panel.dp(52), 1));
            toolbar.addView(panel.createButton("−", new ZoomRunnable(layoutView, 0)));
            toolbar.addView(panel.createButton("+", new ZoomRunnable(layoutView, 1)));
            toolbar.addView(panel.createButton("Done", new CallbackRunnable(dialog, 1)));
            root.addView(toolbar);
            // Height 0 with weight 1 gives the editor view all the space left after the hint,
            // toolbar and reset button.
            root.addView(layoutView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            root.addView(panel.createButton("Reset this layout only", new TouchLayoutTask(1, layoutView)));
            spinner.setOnItemSelectedListener(new SpinnerSelectListener(layoutView));
            dialog.setContentView(root);
            dialog.show();
            // The window size is set after show, and getWindow can return null, in which case the
            // size change is skipped.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return;
        }
    }
}
