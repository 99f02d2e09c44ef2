/*
 * Runnable with two jobs chosen by kind. Kind 0 imports the driver archive at a Uri and posts the
 * outcome to the activity's handler as a kind-0 LaunchTask. That task ends the import state,
 * selects the new driver when there is one and shows the message. Any other kind installs its
 * payload as the current crash report and shows or hides the crash banner to match.
 */
package app.launcher;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.brinonex.LauncherActivity;

import java.io.IOException;

/**
 * kind 0 runs a driver import and posts the outcome to handler. Other kinds touch views
 * directly, so they must run on the main thread.
 */
public final class DriverImportTask implements Runnable {
	public final int kind;
	public final LauncherActivity activity;
	public final Object payload;

	public DriverImportTask(LauncherActivity activity, Object payload, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				// selection stays null when the import fails, so the follow-up task shows the
				// error without changing the selected driver.
				String selection = null;
				String message;
				try {
					selection = activity.importDriver((Uri) payload);
					message = "Driver imported and selected.";
				} catch (IOException | RuntimeException e) {
					Log.e("LibertyLauncher", "driver import failed", e);
					message = "Could not import driver. " + e.getMessage();
				}
				activity.handler.post(new LaunchTask(activity, selection, message, 0));
				return;
			default:
				activity.crashReport = (CrashReport) payload;
				if (activity.crashReport == null) {
					activity.crashBanner.setVisibility(View.GONE);
				} else {
					activity.crashText.setText(activity.crashReport.summary + "\n\nSaved to Android/data/" + activity.getPackageName() + "/files/crash_reports/" + activity.crashReport.file.getName() + "\nPlease attach it to an issue on GitHub (sample-author/sample-launcher), or press Share report to send it from here.");
					activity.crashBanner.setVisibility(View.VISIBLE);
				}
		}
	}
}
