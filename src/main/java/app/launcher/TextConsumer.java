/*
 * Consumer that stores a string into the touch settings panel: mode 0 writes touchControlsMode and
 * any other mode writes gameLayoutMode.
 */
package app.launcher;

import com.brinonex.TouchSettingsPanel;

import java.util.function.Consumer;

public final class TextConsumer implements Consumer {
   public final int mode;
   public final TouchSettingsPanel owner;

   public TextConsumer(TouchSettingsPanel owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void accept(Object it) {
      String value = (String)it;
      switch(this.mode) {
         case 0:
            this.owner.touchControlsMode = value;
            break;
         default:
            this.owner.gameLayoutMode = value;
      }
   }
}
