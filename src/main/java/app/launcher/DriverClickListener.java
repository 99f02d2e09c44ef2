/*
 * View click handler that calls the activity's setSelectedPath with the index fixed at
 * construction and a null path.
 */
package app.launcher;

import android.view.View;

import com.brinonex.LauncherActivity;

public final class DriverClickListener implements View.OnClickListener {
	public final LauncherActivity activity;
	public final int index;

	public DriverClickListener(LauncherActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		activity.setSelectedPath(index, null);
	}
}
