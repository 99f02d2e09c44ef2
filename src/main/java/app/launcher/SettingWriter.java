/*
 * Sink that stores a value under key in the panel's settingValues and sets selectedPreset to
 * "Custom". Writing "resolution" also sets the output height cap to "0".
 */
package app.launcher;


public final class SettingWriter implements ValueSink {
   public final SettingsPanel settings;
   public final String key;

   public SettingWriter(SettingsPanel settings, String key) {
      this.settings = settings;
      this.key = key;
   }

   @Override
   public final void setValue(String value) {
      this.settings.settingValues.put(this.key, value);
      this.settings.selectedPreset = "Custom";

      // Changing the resolution also resets the output height cap.
      if (this.key.equals("resolution")) {
         this.settings.settingValues.put("gta4_output_height_cap", "0");
      }
   }
}
