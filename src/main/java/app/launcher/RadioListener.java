/*
 * Checked-change listener that forwards each newly checked id to the activity's onDriverChecked;
 * both kind branches take the same path.
 */
package app.launcher;

import android.widget.RadioGroup;

import com.brinonex.LauncherActivity;

public final class RadioListener implements RadioGroup.OnCheckedChangeListener {
	public final int kind;
	public final LauncherActivity activity;

	public RadioListener(LauncherActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
		switch (kind) {
			case 0:
				activity.onDriverChecked(id);
				return;
			default:
				activity.onDriverChecked(id);
		}
	}
}
