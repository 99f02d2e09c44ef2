/*
 * Each factor is relative to the previous scale event, because returning true makes the detector
 * restart from the current span; the host therefore sees small incremental ratios.
 */
package app.launcher;

import android.view.ScaleGestureDetector;

import com.brinonex.TouchLayoutView;

/**
 * Forwards each pinch step to the host's resizeSelected.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   public final TouchLayoutView host;

   public ScaleListener(TouchLayoutView host) {
      this.host = host;
   }

   @Override
   public final boolean onScale(ScaleGestureDetector detector) {
      this.host.resizeSelected(detector.getScaleFactor());
      return true;
   }
}
