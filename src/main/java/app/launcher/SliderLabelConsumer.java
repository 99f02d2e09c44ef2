/*
 * Sets a slider caption to "label: value". With percent set, 0.85 becomes "85%" by rounding
 * value×100. Otherwise the value is shown with two decimals in the root locale, e.g. "0.85", so
 * the separator is always a dot.
 */
package app.launcher;

import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

public final class SliderLabelConsumer implements Consumer {
   public final TextView view;
   public final String label;
   public final boolean percent;

   public SliderLabelConsumer(TextView view, String label, boolean percent) {
      this.view = view;
      this.label = label;
      this.percent = percent;
   }

   @Override
   public final void accept(Object it) {
      Float value = (Float)it;
      String percentText;
      if (this.percent) {
         percentText = Math.round(value * 100.0F) + "%";
      } else {
         percentText = String.format(Locale.ROOT, "%.2f", value);
      }

      this.view.setText(this.label + ": " + percentText);
   }
}
