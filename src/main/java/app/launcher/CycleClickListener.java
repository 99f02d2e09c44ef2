/*
 * Click handler that moves a choice one step through values, backward in mode 0 and forward
 * otherwise, starting from the index in indices[0]. It writes the new value through the sink, then
 * asks the panel to refresh its rows.
 */
package app.launcher;

import android.view.View;

public final class CycleClickListener implements View.OnClickListener {
   public final int mode;
   public final SettingsPanel settings;
   public final ValueSink sink;
   public final String[] values;
   public final int[] indices;

   public CycleClickListener(SettingsPanel settings, ValueSink sink, String[] values, int[] indices, int mode) {
      this.mode = mode;
      this.settings = settings;
      this.sink = sink;
      this.values = values;
      this.indices = indices;
   }

   @Override
   public final void onClick(View v) {
      switch(this.mode) {
         case 0: {
            // Step back; with no current match, wrap to the last option.
            int i = this.indices[0];
            // With 4 values: i=0 gives (0+3)%4=3, i=2 gives 1, and i=-1 also gives 3.
            String value = this.values[i < 0 ? this.values.length - 1 : (i + this.values.length - 1) % this.values.length];
            this.sink.setValue(value);
            this.settings.refreshRows();
            return;
         }
         default: {
            // No current match (-1) becomes index 0; the last index wraps to 0, e.g. i=3 of 4
            // gives 4%4=0.
            int i = this.indices[0] + 1;
            String value = this.values[i % this.values.length];
            this.sink.setValue(value);
            this.settings.refreshRows();
         }
      }
   }
}
