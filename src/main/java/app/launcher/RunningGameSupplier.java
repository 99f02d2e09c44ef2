/*
 * BooleanSupplier that calls the activity's isGameRunning on each use, giving callers the current
 * state rather than a snapshot.
 */
package app.launcher;

import com.brinonex.LauncherActivity;

import java.util.function.BooleanSupplier;

public final class RunningGameSupplier implements BooleanSupplier {
	public final LauncherActivity activity;

	public RunningGameSupplier(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean getAsBoolean() {
		return activity.isGameRunning();
	}
}
