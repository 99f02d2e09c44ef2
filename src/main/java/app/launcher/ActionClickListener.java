/*
 * Click handler whose kind code picks one launcher action and whose target is the LauncherActivity
 * it drives, or, for any other kind, a Runnable to run. Kinds 0, 4 and 6 forward to the activity's
 * main, secondary and auxiliary actions. Kind 1 opens the system document picker for zip archives,
 * and kind 2 deletes the checked custom driver. Kind 3 builds the GPU compatibility dialog, kind 5
 * requests the panel, and kinds 7 and 8 share or dismiss the crash report. Each case reads and
 * writes activity fields directly, so it relies on view clicks arriving on the main thread.
 */
package app.launcher;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brinonex.LauncherActivity;
import com.brinonex.gtaiv.R;

import java.io.File;
import java.util.Arrays;

public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;

	public ActionClickListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onClick(View v) {
		// The default case holds a Runnable instead of the activity
		LauncherActivity activity = target instanceof LauncherActivity ? (LauncherActivity) target : null;
		switch (kind) {
			case 0:
				activity.onMainAction();
				return;
			case 1:
				// Asks for result code 1 from the picker; the EXTRA_MIME_TYPES list narrows the
				// wildcard type to zip and generic binary files.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
						"application/zip",
						"application/x-zip-compressed",
						"application/octet-stream"
				});
				// startActivityForResult throws when no activity can handle the intent, and the
				// catch turns that into a message instead of a crash.
				try {
					activity.startActivityForResult(intent, 1);
				} catch (Exception e) {
					activity.showMessage("No file picker is available on this device.");
				}
				return;
			case 2:
				int selected = activity.driverGroup.getCheckedRadioButtonId();
				// Radio button ids are offset by one from driverIds positions, so checked id 3
				// reads entry 2; with nothing checked the group returns -1, index becomes -2 and
				// the bounds test skips the delete.
				int index = selected - 1;
				if (index >= 0 && index < activity.driverIds.size()) {
					String selection = activity.driverIds.get(index);
					// Only entries prefixed "custom:" are deleted; substring(7) strips that
					// seven-character prefix, so "custom:turnip" removes dataDir/drivers/turnip
					// before the system driver is reselected and the list rebuilt.
					if (selection.startsWith("custom:")) {
						LauncherActivity.deleteRecursively(new File(new File(activity.dataDir, "drivers"), selection.substring(7)));
						activity.selectDriver("system");
						activity.refreshDriverList();
						activity.showMessage("Driver removed. System driver selected.");
					}
				}
				return;
			case 3:
				GpuProfile p = LauncherSettings.detectGpu();
				LinearLayout dialogLayout = new LinearLayout(activity);
				dialogLayout.setOrientation(LinearLayout.VERTICAL);
				dialogLayout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
				dialogLayout.addView(activity.createText(14, R.color.picker_text, "GPU: ".concat((String) p.data)));
				dialogLayout.addView(activity.createText(12, R.color.picker_muted, "The device profile is selected automatically. G99 settings do not apply to other CPU families. Renderer capabilities are checked when Vulkan starts."), LauncherActivity.topMarginParams(activity.dp(8)));
				// The checkbox is always created and handed to the show listener, but it is added
				// to the layout and read on save only when modernSupported is true.
				CheckBox renderer = new CheckBox(activity);
				// The renderer checkbox is shown only on Arm-family GPUs that isMaliG925 accepts for
				// vendor 0x13B5.
				boolean modernSupported = p.isArmFamily() && LauncherSettings.isMaliG925(0x13B5L, (String) p.data);
				if (modernSupported) {
					renderer.setText("G925: experimental modern renderer (Adreno path)");
					renderer.setTextColor(activity.color(R.color.picker_text));
					renderer.setChecked(activity.getSharedPreferences("gpu_renderer", android.content.Context.MODE_PRIVATE).getBoolean("g925_modern", false));
					dialogLayout.addView(renderer, LauncherActivity.topMarginParams(activity.dp(10)));
					dialogLayout.addView(activity.createText(12, R.color.picker_muted, "Off uses the main Mali renderer. On uses the separate modern module. If the selected driver lacks support, launch will show the reason. Turn this off to return to the main renderer."), LauncherActivity.topMarginParams(activity.dp(4)));
				}
				dialogLayout.addView(activity.createText(14, R.color.picker_text, "Adreno 740 / Turnip flicker and color artifact fix"), LauncherActivity.topMarginParams(activity.dp(14)));
				dialogLayout.addView(activity.createText(12, R.color.picker_muted, "Only needed on some Snapdragon 8 Gen 2 firmware. Auto keeps the driver's choice. Enable for the described artifacts; this switch does not apply to other GPUs or the system driver."), LauncherActivity.topMarginParams(activity.dp(4)));
				// Spinner positions map to these stored values in order, so a saved mode "off"
				// selects position 2, the "Disable" label.
				String[] options = {"auto", "on", "off"};
				Spinner spinner = new Spinner(activity);
				ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] {
						"Auto \u2014 driver default",
						"Enable",
						"Disable"
				});
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(Arrays.asList(options).indexOf(LauncherSettings.readCompatibilityMode(activity)));
				// The artifact switch can be changed only when the detected profile's limit equals
				// 740; otherwise the spinner shows the stored mode but stays disabled.
				spinner.setEnabled(p.limit == 740);
				dialogLayout.addView(spinner, LauncherActivity.topMarginParams(activity.dp(6)));
				// Save gets a null listener so the builder only creates the button;
				// GpuDialogShowListener attaches the real handler once the dialog is shown.
				android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
						.setTitle("GPU compatibility")
						.setView(dialogLayout)
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Save", null)
						.create();
				dialog.setOnShowListener(new GpuDialogShowListener(dialog, renderer, spinner, activity, modernSupported, options));
				dialog.show();
				return;
			case 4:
				activity.onSecondaryAction();
				return;
			case 5:
				activity.panelRequested = true;
				activity.refreshViews();
				return;
			case 6:
				activity.onAuxiliaryAction();
				return;
			case 7:
				if (activity.crashReport != null) {
					String body = activity.crashReport.content;
					// With no report set, this case does nothing. A report over 100000 characters
					// is cut to its first 100000 plus a marker line, so a 150000-character report
					// shares 100000 characters and "... (truncated)".
					if (body.length() > 100000) {
						body = body.substring(0, 100000) + "\n... (truncated)";
					}
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, "Liberty Recompiled crash report: " + activity.crashReport.summary);
					share.putExtra(Intent.EXTRA_TEXT, body);
					// When no app accepts the share, the message gives the report file's absolute
					// path instead.
					try {
						activity.startActivity(Intent.createChooser(share, "Share crash report"));
					} catch (Exception noShareApp) {
						activity.showMessage("No app to share with. The report is in " + activity.crashReport.file.getAbsolutePath());
					}
				}
				return;
			case 8:
				if (activity.crashReport != null) {
					// The dismissed report's file name is stored under "dismissed" in the
					// crash_reports preferences; clearing the field and hiding the banner run even
					// when no report is set.
					activity.getSharedPreferences("crash_reports", android.content.Context.MODE_PRIVATE).edit().putString("dismissed", activity.crashReport.file.getName()).apply();
				}
				activity.crashReport = null;
				activity.crashBanner.setVisibility(View.GONE);
				return;
			default:
				((Runnable) target).run();
				return;
		}
	}
}
