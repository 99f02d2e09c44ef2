/*
 * Dialog button handler that puts its fixed text on the system clipboard as plain text labelled
 * "Save folder"; the pressed button is ignored, so every button it is attached to copies the same
 * text.
 */
package app.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.brinonex.LauncherActivity;

public final class CopyFolderListener implements DialogInterface.OnClickListener {
	public final LauncherActivity activity;
	public final String text;

	public CopyFolderListener(LauncherActivity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Save folder", text));
	}
}
