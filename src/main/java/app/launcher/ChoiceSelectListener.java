/*
 * Spinner listener that passes the string at the selected position in values to the consumer.
 * position indexes values directly, so values must line up with the adapter's items; clearing the
 * selection does nothing.
 */
package app.launcher;

import android.view.View;
import android.widget.AdapterView;

import java.util.function.Consumer;

public final class ChoiceSelectListener implements AdapterView.OnItemSelectedListener {
   public final Consumer consumer;
   public final String[] values;

   public ChoiceSelectListener(Consumer consumer, String[] values) {
      this.consumer = consumer;
      this.values = values;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      this.consumer.accept(this.values[position]);
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
