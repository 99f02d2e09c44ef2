/*
 * Sink that writes a chosen string into one SettingsPanel field picked by kind. The kinds are
 * recording mode, renderer, preset, shadow option, and, for any kind above 3, sustained
 * performance parsed as a boolean.
 */
package app.launcher;

import java.util.Arrays;

public final class ValueSetter implements ValueSink {
   public final int kind;
   public final SettingsPanel settings;

   public ValueSetter(SettingsPanel settings, int kind) {
      this.kind = kind;
      this.settings = settings;
   }

   @Override
   public final void setValue(String value) {
      switch(this.kind) {
         case 0:
            this.settings.recordingMode = value;
            return;
         case 1:
            this.settings.renderer = value;
            return;
         case 2:
            this.settings.selectedPreset = value;
            String[] tiers = new String[]{"Low", "Medium", "High", "Ultra"};
            // Only the four tier names apply preset settings, using their position as the preset
            // number, e.g. "High" gives 2; any other name, such as "Custom", is only recorded.
            int i = Arrays.asList(tiers).indexOf(value);
            if (i >= 0) {
               this.settings.settingValues.putAll(SettingsPanel.presetSettings(i));
            }
            return;
         case 3:
            // "off" sets the interval to "0" and keeps the stored base size; any other value
            // becomes the base size with interval "1".
            boolean off = value.equals("off");
            this.settings.settingValues.put("gta4_native_shadow_interval", off ? "0" : "1");
            if (!off) {
               this.settings.settingValues.put("gta4_shadow_map_base_size", value);
            }
            this.settings.selectedPreset = "Custom";
            return;
         default:
            // parseBoolean yields true only for "true", ignoring case; anything else gives false.
            this.settings.sustainedPerformance = Boolean.parseBoolean(value);
      }
   }
}
