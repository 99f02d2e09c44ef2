/*
 * Save handler for the GPU compatibility dialog. It refuses while the game runs and writes the
 * spinner's mode string. Only when the modern renderer option was offered does it also commit the
 * checkbox state, and it dismisses the dialog only after every write succeeds.
 */
package app.launcher;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.brinonex.LauncherActivity;

import java.io.IOException;

public final class GpuSaveListener implements View.OnClickListener {
	public final LauncherActivity activity;
	public final String[] options;
	public final Spinner spinner;
	public final boolean modernAvailable;
	public final CheckBox modernCheckBox;
	public final android.app.AlertDialog dialog;

	public GpuSaveListener(android.app.AlertDialog dialog, CheckBox checkBox, Spinner spinner, LauncherActivity activity, boolean modernAvailable, String[] options) {
		this.activity = activity;
		this.options = options;
		this.spinner = spinner;
		this.modernAvailable = modernAvailable;
		this.modernCheckBox = checkBox;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View saveButton) {
		if (activity.isGameRunning()) {
			activity.showMessage("Close the game first.");
			return;
		}
		try {
			// The spinner position indexes options, so position 1 writes "on"; this write happens
			// first and stays saved even if the renderer commit below fails.
			LauncherSettings.writeCompatibilityMode(options[spinner.getSelectedItemPosition()], activity);
			// commit returns false when the write fails; that is turned into an IOException so the
			// dialog stays open and shows the reason.
			if (modernAvailable && !activity.getSharedPreferences("gpu_renderer", android.content.Context.MODE_PRIVATE).edit().putBoolean("g925_modern", modernCheckBox.isChecked()).commit()) {
				throw new IOException("Could not save renderer selection.");
			}
			dialog.dismiss();
			activity.showMessage("Saved. Applies the next time you launch the game.");
		} catch (IOException e) {
			activity.showMessage("Could not save: " + e.getMessage());
		}
	}
}
