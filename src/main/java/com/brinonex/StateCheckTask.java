/*
 * Runs one native query off the UI thread and ends by posting a LaunchTask to activity.handler.
 * The payload must be a File for mode 0 and a String for any other mode, or the cast throws
 * ClassCastException.
 */
package com.brinonex;

import app.launcher.LaunchTask;
import app.launcher.NamedToggle;

import java.io.File;

import org.json.JSONObject;

/**
 * Background checks that report back on the UI thread. Mode 0 reads the state of
 * an existing install; any other mode inspects a selected source.
 */
public final class StateCheckTask implements Runnable {
    public final int mode;

    public final LauncherActivity activity;

    /**
     * A File naming the install directory for mode 0, or the source path String for any other
     * mode.
     */
    public final Object payload;

    public StateCheckTask(LauncherActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                File install = (File) payload;
                String state = Installer.nativeInstallState(install.getAbsolutePath());
                // An empty state string is treated like a missing one, so LaunchTask receives null
                // in both cases.
                if (state != null && state.isEmpty()) {
                    state = null;
                }
                activity.handler.post(new LaunchTask(activity, install, state));
                break;
            default:
                String source = (String) payload;
                NamedToggle report;
                try {
                    // nativeInspect must return a JSON object text; a null or malformed reply
                    // throws, and the catch below turns it into an unsupported report.
                    JSONObject verdict = new JSONObject(Installer.nativeInspect(source));
                    // A missing supported key reads as false and a missing summary reads as an
                    // empty string.
                    boolean supported = verdict.optBoolean("supported");
                    String summary = verdict.optString("summary");
                    verdict.optString("diagnostics");
                    report = new NamedToggle(summary, supported);
                } catch (Exception e) {
                    String message = "The source could not be checked: " + e.getMessage();
                    // The exception message is shown in place of the summary, and the source is
                    // marked unsupported.
                    report = new NamedToggle(message, false);
                }
                activity.handler.post(new LaunchTask(activity, source, report, 2));
                break;
        }
    }
}
