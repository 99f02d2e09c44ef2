/*
 * When a layout is picked, stores position plus one as the host's layoutIndex, so the first entry
 * maps to 1. It then clears the selected control with -1 and reloads the layout.
 */
package app.launcher;

import android.view.View;
import android.widget.AdapterView;

import com.brinonex.TouchLayoutView;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
   public final TouchLayoutView host;

   public SpinnerSelectListener(TouchLayoutView host) {
      this.host = host;
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
      this.host.layoutIndex = pos + 1;
      this.host.selectedId = -1;
      this.host.reloadLayout();
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
