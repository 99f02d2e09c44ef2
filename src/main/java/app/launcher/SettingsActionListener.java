package app.launcher;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.brinonex.LauncherActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatches on kind: 0 applies, 1 opens settings, 2 opens the cache page, 3 and 8 go back, 4 runs
 * the secondary action, 5 shares logs, 6 shows artwork credits, 7 opens the support link, and any
 * other kind resets to device defaults.
 */
public final class SettingsActionListener implements View.OnClickListener {
	public final int kind;
	public final SettingsPanel owner;

	public SettingsActionListener(SettingsPanel owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		switch (kind) {
			case 0:
				SettingsPanel panel = owner;
				LauncherActivity activity = panel.activity;
				File gameDir = panel.gameDataDir;
				if (activity.isGameRunning()) {
					activity.showMessage("Close the game before changing settings. Graphics settings are also available in the game menu.");
					return;
				}
				// Write only the values that differ from the saved ones
				Map<String, String> changes = new LinkedHashMap<>();
				// settingValues holds the edits and pendingValues the last values read from disk.
				// Only keys whose values differ are written.
				for (Map.Entry<String, String> entry : panel.settingValues.entrySet()) {
					if (!LauncherSettings.settingValuesEqual(entry.getValue(), panel.pendingValues.get(entry.getKey()))) {
						changes.put(entry.getKey(), entry.getValue());
					}
				}
				try {
					LauncherSettings.writeSettings(gameDir, changes);
					activity.saveFocusTag(panel.lastFocusTag);
					activity.getSharedPreferences("performance_test", android.content.Context.MODE_PRIVATE).edit().putBoolean("sustained_performance", panel.sizeKnown).apply();
					activity.saveDiagnosticsMode(panel.recordingMode);
					// Reloads from disk so both maps match what was actually stored. This runs
					// only if every write succeeded.
					panel.pendingValues = LauncherSettings.loadSettings(activity, gameDir);
					panel.settingValues.clear();
					panel.settingValues.putAll(panel.pendingValues);
					panel.showToast("Settings applied");
					panel.runPendingActions();
				} catch (IOException | RuntimeException e) {
					Log.e("LibertyLauncher", "Saving launcher settings failed", e);
					panel.showToast("Could not save settings. " + e.getMessage());
				}
				return;
			case 1:
				panel = owner;
				activity = panel.activity;
				if (activity.isGameRunning()) {
					activity.showMessage("Close the game before changing settings. Graphics settings are also available in the game menu.");
					return;
				}
				try {
					// Reloads both maps from disk, which discards any unsaved edits.
					panel.pendingValues = LauncherSettings.loadSettings(activity, panel.gameDataDir);
					panel.settingValues.clear();
					panel.settingValues.putAll(panel.pendingValues);
					panel.lastFocusTag = activity.loadFocusTag();
					panel.sizeKnown = activity.getSharedPreferences("performance_test", android.content.Context.MODE_PRIVATE).getBoolean("sustained_performance", false);
					panel.recordingMode = LauncherSettings.sanitizeLogMode(activity.getSharedPreferences("diagnostics_settings", android.content.Context.MODE_PRIVATE).getString("mode", "off"));
					panel.selectedPreset = "Custom";
					// Name the first preset whose values all match the current settings
					String[] presets = {"Low", "Medium", "High", "Ultra"};
					// Presets are checked from Low to Ultra and the first full match wins. With no
					// match the page shows "Custom". Keys outside a preset are not compared.
					for (int i = 0; i < presets.length; ++i) {
						boolean matches = true;
						for (Map.Entry<String, String> entry : SettingsPanel.presetSettings(i).entrySet()) {
							matches &= LauncherSettings.settingValuesEqual(entry.getValue(), panel.settingValues.get(entry.getKey()));
						}
						if (matches) {
							panel.selectedPreset = presets[i];
							break;
						}
					}
					panel.currentPage = "settings";
					panel.rebuildContent();
				} catch (IOException e) {
					panel.showToast("Could not read settings. " + e.getMessage());
				}
				return;
			case 2:
				SettingsPanel cachePanel = owner;
				cachePanel.currentPage = "cache";
				cachePanel.rebuildContent();
				return;
			case 3:
				owner.navigateBack();
				return;
			case 4:
				owner.activity.onSecondaryAction();
				return;
			case 5:
				LauncherActivity activity2 = owner.activity;
				File hqLog = new File("/storage/emulated/0/Download/gta4_boot.log");
				File cacheLog = new File("/storage/emulated/0/Download/game_cache/gta4_boot.log");
				File privateLog = new File(activity2.getExternalFilesDir(null), "gta4_boot.log");
				File bufferedLog = new File("/storage/emulated/0/Download/gta4_logcat.log");
				// Uses the first non-empty boot log in this order. null means none was found.
				File bootLogFile = hqLog.isFile() && hqLog.length() > 0 ? hqLog : cacheLog.isFile() && cacheLog.length() > 0 ? cacheLog : privateLog.isFile() && privateLog.length() > 0 ? privateLog : null;
				StringBuilder log = new StringBuilder();
				log.append("=== BrinoNex Diagnostic Info ===\n");
				log.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
				log.append("Hardware: ").append(android.os.Build.HARDWARE).append(" Board: ").append(android.os.Build.BOARD).append("\n");
				// Build.SOC_MODEL exists only from API 31.
				log.append("SOC: ").append(android.os.Build.VERSION.SDK_INT >= 31 ? android.os.Build.SOC_MODEL : "N/A").append("\n");
				log.append("Android: ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
				String selection = LauncherActivity.readText(new File(activity2.dataDir, "driver.txt"));
				log.append("Selected Driver: ").append(LauncherSettings.normalizeDriverName(selection)).append("\n\n");

				if (bootLogFile != null && bootLogFile.isFile()) {
					log.append("=== Native Boot Log (").append(bootLogFile.getAbsolutePath()).append(") ===\n");
					// Only the tails are included, with a limit of 120,000 for the boot log and
					// 60,000 for logcat, to bound the shared text.
					log.append(LauncherActivity.readTail(bootLogFile, 120_000)).append("\n\n");
				} else {
					log.append("=== No Native Boot Log Found ===\n\n");
				}

				if (bufferedLog.isFile() && bufferedLog.length() > 0) {
					log.append("=== Logcat Tail (").append(bufferedLog.getAbsolutePath()).append(") ===\n");
					log.append(LauncherActivity.readTail(bufferedLog, 60_000)).append("\n");
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, "GTA 4 Diagnostic Log (" + android.os.Build.MODEL + ")");
				share.putExtra(Intent.EXTRA_TEXT, log.toString());
				try { 
					activity2.startActivity(Intent.createChooser(share, "Share logs")); 
				} catch (Exception e) { 
					activity2.showMessage("Could not open sharing. The log was saved to Download/gta4_boot.log"); 
				}
				return;
			case 6:
				SettingsPanel artPanel = owner;
				new android.app.AlertDialog.Builder(artPanel.activity).setTitle("Artwork").setMessage("GTA IV artwork \u2014 Rockstar Games.\nBackground and character layers \u2014 Sample Artist, 2024. CC BY-NC-SA 4.0.\nrepo.example/sample-artist/artwork\n\nGTA IV logo \u2014 Wikimedia Commons / Rockstar Games.").setPositiveButton("Close", null).show();
				return;
			case 7:
				SettingsPanel donatePanel = owner;
				try {
					// ActivityNotFoundException is a RuntimeException, so a device with no app for
					// the link shows a toast.
					donatePanel.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://yoomoney.ru/fundraise/FUNDRAISER_ID")));
				} catch (RuntimeException e) {
					donatePanel.showToast("Could not open the support link.");
				}
				return;
			case 8:
				owner.navigateBack();
				return;
			default:
				SettingsPanel resetPanel = owner;
				// Only the in-memory edits change here. Nothing is written until Apply is pressed.
				Map<String, String> defaults = resetPanel.settingValues;
				try {
					Map<String, String> loaded = LauncherSettings.loadDefaultArgs(resetPanel.activity);
					defaults.clear();
					defaults.putAll(loaded);
					resetPanel.lastFocusTag = "native";
					resetPanel.sizeKnown = false;
					resetPanel.recordingMode = "off";
					resetPanel.selectedPreset = "Custom";
					resetPanel.runPendingActions();
					resetPanel.showToast("Device settings selected. Select Apply to keep them.");
				} catch (IOException e) {
					resetPanel.showToast("Could not read the device profile.");
				}
		}
	}
}
