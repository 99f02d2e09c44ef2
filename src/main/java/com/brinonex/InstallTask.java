/*
 * Worker body run on its own thread after an install click. It passes the four paths to the native
 * installer, with null replaced by an empty string, together with the destination's absolute path.
 */
package com.brinonex;

import java.io.File;

/**
 * Runs the native installer in the background and publishes its result.
 */
public final class InstallTask implements Runnable {
    public final String source;
    public final String orchestrator;
    public final String online;
    public final String licence;

    public final File dest;

    public InstallTask(String source, String orchestrator, String online,
            String licence, File dest) {
        this.source = source;
        this.orchestrator = orchestrator;
        this.online = online;
        this.licence = licence;
        this.dest = dest;
    }

    @Override
    public final void run() {
        String result;
        try {
            result = Installer.nativeInstall(
                source != null ? source : "",
                orchestrator != null ? orchestrator : "",
                online != null ? online : "",
                licence != null ? licence : "",
                dest.getAbsolutePath());
        } catch (Throwable e) {
            // Catching Throwable turns a failed native link or a runtime failure into a message,
            // so installRunning is still cleared below.
            result = "The installer stopped: " + e.getMessage();
        }
        // The result is stored before the running flag is cleared, and a null result is stored as
        // an empty string.
        Installer.installResult = result != null ? result : "";
        Installer.installRunning = false;
    }
}
