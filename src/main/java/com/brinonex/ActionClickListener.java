/*
 * Dispatches a click by the mode fixed at construction, casting the target to LauncherActivity for
 * modes 0 and 1 and to SettingsPanel for any other mode, so a target of the wrong type throws
 * ClassCastException. Starting an install claims Installer.installRunning under the Installer
 * class lock and hands the work to an InstallTask thread, which clears the flag again when it
 * finishes.
 */
package com.brinonex;

import app.launcher.RunningGameSupplier;
import app.launcher.SettingsPanel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Click handler for the launcher's actions: mode 0 starts the install, mode 1
 * cancels it, any other mode opens the touch control settings.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;

    public final KeyEvent.Callback target;

    public ActionClickListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                LauncherActivity activity = (LauncherActivity) target;
                // selectedPaths must hold at least four entries in the order source, orchestrator,
                // online, licence; a shorter array throws ArrayIndexOutOfBoundsException.
                String[] paths = activity.selectedPaths;
                String source = paths[0];
                String orchestrator = paths[1];
                String online = paths[2];
                String licence = paths[3];
                boolean started = false;
                // The check and the set of installRunning share one lock, so two quick clicks
                // cannot both start a worker; installResult is cleared so an earlier run's result
                // is not read as this one's.
                synchronized (Installer.class) {
                    if (!Installer.installRunning) {
                        Installer.installRunning = true;
                        Installer.installResult = null;
                        // The staging directory and any missing parents are created under dataDir
                        // before its path is handed to the worker.
                        File staging = new File(activity.dataDir, "BrinoNex");
                        staging.mkdirs();
                        Thread worker = new Thread(new InstallTask(source, orchestrator, online, licence, staging), "GameInstall");
                        worker.start();
                        started = true;
                    }
                }
                // UI updates run after the lock is released, so the lock is held only while the
                // flag is claimed.
                if (!started) {
                    activity.showMessage("An installation is already running.");
                    return;
                }
                activity.showInstallProgress();
                SettingsPanel panel = activity.settingsPanel;
                // The panel is rebuilt only when it is not already on the cache page, which avoids
                // a needless rebuild.
                if (panel != null && !panel.currentPage.equals("cache")) {
                    panel.currentPage = "cache";
                    panel.rebuildContent();
                }
                activity.progressPanel.requestFocus();
                return;
            case 1:
                // The cancel request reaches native code only if the library is loaded, but the
                // progress text changes either way.
                if (Installer.libraryLoaded) {
                    Installer.nativeCancel();
                }
                ((LauncherActivity) target).progressText.setText("Cancelling...");
                return;
            default:
                SettingsPanel settings = (SettingsPanel) target;
                LauncherActivity launcher = settings.activity;
                if (launcher.isGameRunning()) {
                    launcher.showMessage("Close the game before changing settings. Graphics settings are also available in the game menu.");
                    return;
                }
                // The touch settings panel calls native code, so the library is loaded first;
                // loadError carries the reason for a failure.
                if (!Installer.ensureLibraryLoaded(launcher)) {
                    Toast.makeText(launcher, "Could not open controls: " + Installer.loadError, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    new TouchSettingsPanel(launcher, launcher.dataDir, new RunningGameSupplier(launcher)).show();
                    return;
                } catch (IOException | RuntimeException e) {
                    Toast.makeText(launcher, "Could not read controls: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
