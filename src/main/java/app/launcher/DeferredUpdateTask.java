/*
 * Runnable that stores the given flag as the activity's gameActive state and then calls
 * refreshViews, so the redraw follows the new value.
 */
package app.launcher;

import com.brinonex.LauncherActivity;

public final class DeferredUpdateTask implements Runnable {
	public final LauncherActivity activity;
	public final boolean flag;

	public DeferredUpdateTask(LauncherActivity activity, boolean flag) {
		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public void run() {
		activity.gameActive = flag;
		activity.refreshViews();
	}
}
