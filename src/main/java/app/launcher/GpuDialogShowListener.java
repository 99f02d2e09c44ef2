/*
 * Show listener for the GPU compatibility dialog that replaces the Save button's handler with a
 * GpuSaveListener carrying the same dialog, checkbox, spinner, flag and options. It must run on
 * show because AlertDialog.getButton returns null until the dialog has been shown.
 */
package app.launcher;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.brinonex.LauncherActivity;

public final class GpuDialogShowListener implements DialogInterface.OnShowListener {
	public final LauncherActivity activity;
	public final android.app.AlertDialog dialog;
	public final String[] options;
	public final Spinner spinner;
	public final boolean modernAvailable;
	public final CheckBox modernCheckBox;

	public GpuDialogShowListener(android.app.AlertDialog dialog, CheckBox checkBox, Spinner spinner, LauncherActivity activity, boolean modernAvailable, String[] options) {
		this.activity = activity;
		this.dialog = dialog;
		this.options = options;
		this.spinner = spinner;
		this.modernAvailable = modernAvailable;
		this.modernCheckBox = checkBox;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// Replace the default handler so the dialog stays open when saving fails
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new GpuSaveListener(dialog, modernCheckBox, spinner, activity, modernAvailable, options));
	}
}
