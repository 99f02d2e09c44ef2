/*
 * Refreshes the label of a choice row from the current value. It reads the value from the
 * supplier, stores the matching option's index in indices[0] (-1 when none matches), and shows the
 * matching label or "Custom · " followed by the formatted value. The same index array is read by
 * CycleClickListener to pick the next option.
 */
package app.launcher;

import android.widget.TextView;

import java.util.function.Function;
import java.util.function.Supplier;

public final class ChoiceLabelUpdater implements Runnable {
   public final Supplier source;
   public final int[] indices;
   public final String[] options;
   public final String[] labels;
   public final Function formatter;
   public final TextView view;
   public final String prefix;

   public ChoiceLabelUpdater(Supplier source, int[] indices, String[] options, String[] labels, Function formatter, TextView view, String prefix) {
      this.source = source;
      this.indices = indices;
      this.options = options;
      this.labels = labels;
      this.formatter = formatter;
      this.view = view;
      this.prefix = prefix;
   }

   @Override
   public final void run() {
      String cur = (String)this.source.get();
      this.indices[0] = -1;

      // There is no break, so if several options match, the last one wins.
      for(int i = 0; i < this.options.length; ++i) {
         if (LauncherSettings.settingValuesEqual(cur, this.options[i])) {
            this.indices[0] = i;
         }
      }

      String phrase;
      if (this.indices[0] >= 0) {
         phrase = this.labels[this.indices[0]];
      } else {
         phrase = "Custom · " + this.formatter.apply(cur);
      }

      // setText is skipped when the text is unchanged; the content description is still rewritten
      // every time.
      if (!phrase.contentEquals(this.view.getText())) {
         this.view.setText(phrase);
      }

      this.view.setContentDescription(this.prefix + ", " + phrase);
   }
}
