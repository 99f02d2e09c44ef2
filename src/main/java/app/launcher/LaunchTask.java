/*
 * Runnable that applies background results on the activity, chosen by kind. Kind 0 finishes a
 * driver import, kind 1 applies a game-directory check and may auto-pick install files, and other
 * kinds store a scan result. The File constructor always makes kind 1, while the other constructor
 * takes the kind explicitly; label and data mean different things for each kind.
 */
package app.launcher;

import com.brinonex.LauncherActivity;

import java.io.File;
import java.util.Locale;

public final class LaunchTask implements Runnable {
	public final int kind;
	public final LauncherActivity activity;
	public final Object data;
	public final String label;

	public LaunchTask(LauncherActivity activity, File data, String label) {
		this.kind = 1;
		this.activity = activity;
		this.data = data;
		this.label = label;
	}

	public LaunchTask(LauncherActivity activity, String label, Object data, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.label = label;
		this.data = data;
	}

	@Override
	public void run() {
			switch (kind) {
				case 0:
					activity.setImporting(false);
					if (label != null) activity.selectDriver(label);
					activity.refreshDriverList();
					activity.showMessage((String) data);
					return;
				case 1:
					// Results for any directory other than the currently resolved game folder are
					// ignored; a null label marks the install as valid and is also passed on to
					// updateStatus.
					if (((File) data).equals(LauncherSettings.resolveGameDir(activity, activity.dataDir))) {
						activity.installValid = label == null;
						if (activity.selectedPaths[0] == null && activity.selectedPaths[1] == null) {
							// Take the first ISO and the largest other file from the install folder
							File[] files = new File(activity.dataDir, "install").listFiles();
							if (files != null) {
								File iso = null;
								File largest = null;
								// listFiles gives no set order, so which ISO counts as first
								// depends on the listing; with a.iso, a 3 GB data.bin and a 1 GB
								// extra.bin, data.bin becomes path 1.
								for (File file : files) {
									if (!file.isFile() || file.getName().startsWith(".")) continue;
									if (file.getName().toLowerCase(Locale.ROOT).endsWith(".iso")) {
										if (iso == null) iso = file;
									} else if (largest == null || file.length() > largest.length()) {
										largest = file;
									}
								}
								if (iso != null || largest != null) {
									// Path 1 is assigned directly, while path 0 goes through
									// setSelectedPath.
									if (largest != null) activity.selectedPaths[1] = largest.getAbsolutePath();
									if (iso != null) activity.setSelectedPath(0, iso.getAbsolutePath());
								}
							}
						}
						activity.updateStatus(label);
						activity.refreshInstallState();
					}
					return;
				default:
					// A scan result is applied only if its label still matches selected path 0, so
					// results for an earlier selection are dropped.
					if (label.equals(activity.selectedPaths[0])) {
						activity.scanResult = (NamedToggle) data;
						activity.scanPending = false;
						activity.updateStatus(null);
					}
			}
	}
}
