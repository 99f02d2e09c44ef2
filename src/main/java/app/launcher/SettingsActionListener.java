/*
 * Click handler for the settings panel, with kind selecting the action and all state kept on the
 * owning SettingsPanel. Kind 0 writes edits and reloads them, kind 1 reloads and opens the
 * settings page, and the default kind loads device defaults in memory only. The remaining kinds
 * navigate, share a diagnostic log, show artwork credits or open a support link. Kinds 0 and 1
 * refuse to run while the game is active.
 */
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

public final class SettingsActionListener implements View.OnClickListener {
	public final int kind;
	public final SettingsPanel owner;

	public SettingsActionListener(SettingsPanel owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		LauncherActivity activity = owner.activity;
		switch (kind) {
			case 0:
				File gameDir = owner.gameDataDir;
				if (activity.isGameRunning()) {
					activity.showMessage("Close the game before changing settings. Graphics settings are also available in the game menu.");
					return;
				}
				// Write only the values that differ from the saved ones
				Map<String, String> changes = new LinkedHashMap<>();
				// settingValues holds the edits and savedValues the last values read from disk.
				// Only keys whose values differ are written.
				for (Map.Entry<String, String> entry : owner.settingValues.entrySet()) {
					// For edits {a=1, b=2} against saved {a=1, b=3}, changes holds only b=2; the
					// LinkedHashMap keeps the edits' iteration order.
					if (!LauncherSettings.settingValuesEqual(entry.getValue(), owner.savedValues.get(entry.getKey()))) {
						changes.put(entry.getKey(), entry.getValue());
					}
				}
				// The settings file is written first, so if it fails the renderer, performance and
				// diagnostics preferences stay unchanged and the edits remain in settingValues.
				try {
					LauncherSettings.writeSettings(gameDir, changes);
					activity.saveRenderer(owner.renderer);
					activity.getSharedPreferences("performance_test", android.content.Context.MODE_PRIVATE).edit().putBoolean("sustained_performance", owner.sustainedPerformance).apply();
					activity.saveDiagnosticsMode(owner.recordingMode);
					// Reloading from disk and copying the result into settingValues makes edits
					// and saved values agree, so the next Apply finds no changes until a field is
					// edited.
					owner.savedValues = LauncherSettings.loadSettings(activity, gameDir);
					owner.settingValues.clear();
					owner.settingValues.putAll(owner.savedValues);
					owner.showToast("Settings applied");
					owner.refreshRows();
				} catch (IOException | RuntimeException e) {
					Log.e("LibertyLauncher", "Saving launcher settings failed", e);
					owner.showToast("Could not save settings. " + e.getMessage());
				}
				return;
			case 1:
				if (activity.isGameRunning()) {
					activity.showMessage("Close the game before changing settings. Graphics settings are also available in the game menu.");
					return;
				}
				try {
					owner.savedValues = LauncherSettings.loadSettings(activity, owner.gameDataDir);
					owner.settingValues.clear();
					owner.settingValues.putAll(owner.savedValues);
					owner.renderer = activity.loadRenderer();
					owner.sustainedPerformance = activity.getSharedPreferences("performance_test", android.content.Context.MODE_PRIVATE).getBoolean("sustained_performance", false);
					owner.recordingMode = LauncherSettings.sanitizeLogMode(activity.getSharedPreferences("diagnostics_settings", android.content.Context.MODE_PRIVATE).getString("mode", "off"));
					owner.selectedPreset = "Custom";
					// Name the first preset whose values all match the current settings
					String[] presets = {"Low", "Medium", "High", "Ultra"};
					for (int i = 0; i < presets.length; ++i) {
						boolean matches = true;
						// Every entry of a preset must equal the loaded value; keys absent from
						// settingValues are compared against null, and a preset with no entries
						// would match at once.
						for (Map.Entry<String, String> entry : SettingsPanel.presetSettings(i).entrySet()) {
							matches &= LauncherSettings.settingValuesEqual(entry.getValue(), owner.settingValues.get(entry.getKey()));
						}
						if (matches) {
							owner.selectedPreset = presets[i];
							break;
						}
					}
					owner.currentPage = "settings";
					owner.rebuildContent();
				} catch (IOException e) {
					owner.showToast("Could not read settings. " + e.getMessage());
				}
				return;
			case 2:
				owner.currentPage = "cache";
				owner.rebuildContent();
				return;
			case 3:
				owner.navigateBack();
				return;
			case 4:
				owner.activity.onSecondaryAction();
				return;
			case 5:
				File hqLog = new File("/storage/emulated/0/Download/gta4_boot.log");
				File cacheLog = new File("/storage/emulated/0/Download/game_cache/gta4_boot.log");
				File privateLog = new File(activity.getExternalFilesDir(null), "gta4_boot.log");
				File bufferedLog = new File("/storage/emulated/0/Download/gta4_logcat.log");
				// The boot log is the first non-empty file among the Download folder, its
				// game_cache subfolder and the app's external files folder, in that order, or null
				// when none qualifies.
				File bootLogFile = hqLog.isFile() && hqLog.length() > 0 ? hqLog : cacheLog.isFile() && cacheLog.length() > 0 ? cacheLog : privateLog.isFile() && privateLog.length() > 0 ? privateLog : null;
				StringBuilder log = new StringBuilder();
				log.append("=== BrinoNex Diagnostic Info ===\n");
				log.append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL).append("\n");
				log.append("Hardware: ").append(android.os.Build.HARDWARE).append(" Board: ").append(android.os.Build.BOARD).append("\n");
				// Build.SOC_MODEL exists only from VERSION_CODES.S onward, so older devices report
				// N/A.
				log.append("SOC: ").append(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? android.os.Build.SOC_MODEL : "N/A").append("\n");
				log.append("Android: ").append(android.os.Build.VERSION.RELEASE).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
				// The driver name comes from driver.txt in the data folder and is normalized
				// before it is reported.
				String selection = LauncherActivity.readText(new File(activity.dataDir, "driver.txt"));
				log.append("Selected Driver: ").append(LauncherSettings.normalizeDriverName(selection)).append("\n\n");

				if (bootLogFile != null && bootLogFile.isFile()) {
					log.append("=== Native Boot Log (").append(bootLogFile.getAbsolutePath()).append(") ===\n");
					// Only the tail of each log is included, capped at 120_000 for the boot log
					// and 60_000 for logcat, which keeps the shared text bounded.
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
				// startActivity throws when no share target exists, and the catch turns that into
				// a message.
				try { 
					activity.startActivity(Intent.createChooser(share, "Share logs")); 
				} catch (Exception e) { 
					activity.showMessage("Could not open sharing. The log was saved to Download/gta4_boot.log"); 
				}
				return;
			case 6:
				new android.app.AlertDialog.Builder(activity).setTitle("Artwork").setMessage("GTA IV artwork \u2014 Rockstar Games.\nBackground and character layers \u2014 Sample Artist, 2024. CC BY-NC-SA 4.0.\nrepo.example/sample-artist/artwork\n\nGTA IV logo \u2014 Wikimedia Commons / Rockstar Games.").setPositiveButton("Close", null).show();
				return;
			case 7:
				// ActivityNotFoundException is a RuntimeException, so a device with no app for the
				// link gets a toast rather than a crash.
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://yoomoney.ru/fundraise/FUNDRAISER_ID")));
				} catch (RuntimeException e) {
					owner.showToast("Could not open the support link.");
				}
				return;
			// Kind 8 shares the back navigation of kind 3.
			case 8:
				owner.navigateBack();
				return;
			default:
				try {
					// Defaults replace the edits, and the other fields are reset in memory only;
					// nothing reaches disk or preferences until Apply (kind 0) writes the
					// differences.
					Map<String, String> defaults = LauncherSettings.loadDefaultArgs(activity);
					owner.settingValues.clear();
					owner.settingValues.putAll(defaults);
					owner.renderer = "native";
					owner.sustainedPerformance = false;
					owner.recordingMode = "off";
					owner.selectedPreset = "Custom";
					owner.refreshRows();
					owner.showToast("Device settings selected. Select Apply to keep them.");
				} catch (IOException e) {
					owner.showToast("Could not read the device profile.");
				}
		}
	}
}
