package app.launcher;

import java.util.Map;

/**
 * Writes one setting and always switches the preset label to "Custom", because the values no
 * longer match a named tier.
 */
public final class SettingWriter implements ValueSink {
   public final SettingsPanel settings;
   public final String key;

   public SettingWriter(SettingsPanel settings, String key) {
      this.settings = settings;
      this.key = key;
   }

   @Override
   public final void setValue(String value) {
      SettingsPanel p = this.settings;
      Map values = p.settingValues;
      values.put(this.key, value);
      p.selectedPreset = "Custom";

      // Changing the resolution also resets the output height cap.
      if (this.key.equals("resolution")) {
         // This runs after the resolution is stored, so the reset cap is never overwritten by this
         // write.
         values.put("gta4_output_height_cap", "0");
      }
   }
}
