/*
 * Resolves the device vibrator once at construction and records its amplitude control, supported
 * composition primitives and predefined tick and click effects. setEnabled is synchronized and, on
 * disabling, cancels a vibration flagged by cancelPending and clears startTime.
 */
package app.launcher;

import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.brinonex.LibertyActivity;

/** Wraps the device vibrator and the vibration effects it supports. */
public final class VibrationController {

    public static final AudioAttributes GAME_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).build();

    public final Vibrator vibrator;
    public final boolean amplitudeControl;
    public final boolean supportsPrimitiveClick;
    public final boolean supportsPrimitiveTick;
    public final boolean supportsPrimitiveLowTick;
    public final VibrationEffect strongEffect;
    public final VibrationEffect weakEffect;
    public boolean enabled;
    public boolean cancelPending;
    public long startTime;

    public VibrationController(LibertyActivity activity) {
        Vibrator resolved;
        // API 31 and later use VibratorManager's default vibrator, while older releases ask for
        // the Vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = activity.getSystemService(VibratorManager.class);
            resolved = manager == null ? null : manager.getDefaultVibrator();
        } else {
            resolved = activity.getSystemService(Vibrator.class);
        }
        // A vibrator that reports no hardware is stored as null, and every capability below is
        // then false or null.
        vibrator = resolved != null && resolved.hasVibrator() ? resolved : null;
        amplitudeControl = vibrator != null && vibrator.hasAmplitudeControl();
        // Results come back in argument order; before API 31, or with no vibrator, an all-false
        // array is used.
        boolean[] parts = vibrator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? vibrator.arePrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK,
                        VibrationEffect.Composition.PRIMITIVE_TICK,
                        VibrationEffect.Composition.PRIMITIVE_LOW_TICK)
                : new boolean[3];
        supportsPrimitiveClick = parts[0];
        supportsPrimitiveTick = parts[1];
        supportsPrimitiveLowTick = parts[2];
        VibrationEffect tick = null;
        VibrationEffect click = null;
        // Predefined tick and click are looked up only on API 30 and later, and only when there is
        // no amplitude control; otherwise both effects stay null.
        if (vibrator != null && !amplitudeControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int[] effects = vibrator.areEffectsSupported(
                    VibrationEffect.EFFECT_TICK, VibrationEffect.EFFECT_CLICK);
            tick = effects[0] == Vibrator.VIBRATION_EFFECT_SUPPORT_YES
                    ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK) : null;
            click = effects[1] == Vibrator.VIBRATION_EFFECT_SUPPORT_YES
                    ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK) : null;
        }
        // Either preset stands in for the other when only one is supported.
        weakEffect = tick != null ? tick : click;
        strongEffect = click != null ? click : tick;
    }

    public synchronized void setEnabled(boolean value) {
        // Enabling only sets the flag, while disabling also clears cancelPending and resets
        // startTime to 0.
        enabled = value;
        if (!value) {
            if (cancelPending) {
                vibrator.cancel();
            }
            cancelPending = false;
            startTime = 0;
        }
    }

}
