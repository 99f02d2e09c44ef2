/*
 * Click handler that makes value the panel's current tab and then rebuilds its content
 * immediately; the tab is set first so the rebuild uses it.
 */
package app.launcher;

import android.view.View;

public final class SelectClickListener implements View.OnClickListener {
   public final SettingsPanel view;
   public final String value;

   public SelectClickListener(SettingsPanel view, String value) {
      this.view = view;
      this.value = value;
   }

   @Override
   public final void onClick(View clickedView) {
      this.view.currentTab = this.value;
      this.view.rebuildContent();
   }
}
