package app.launcher;

import java.util.function.Supplier;

/**
 * Reads one panel field as a string, chosen by kind. ValueSetter with the same kind writes it
 * back.
 */
public final class ValueSupplier implements Supplier {
   public final int kind;
   public final SettingsPanel settings;

   public ValueSupplier(SettingsPanel settings, int kind) {
      this.kind = kind;
      this.settings = settings;
   }

   @Override
   public final Object get() {
      switch(this.kind) {
         case 0:
            // diagnostics mode
            return this.settings.recordingMode;
         case 1:
            return this.settings.renderer;
         case 2:
            return this.settings.selectedPreset;
         case 3:
            // Shadow option: an interval of "0" means shadows are off, otherwise the
            // shadow map base size is shown.
            String interval = this.settings.settingValues.get("gta4_native_shadow_interval");
            // If the interval key is absent, the value is not "0", so the map size is shown.
            boolean off = "0".equals(interval);
            if (off) {
               return "off";
            }
            // Falls back to "256" when no base size has been stored.
            return this.settings.settingValues.getOrDefault("gta4_shadow_map_base_size", "256");
         default:
            // Any kind above 3 reports sustainedPerformance as "true" or "false".
            return Boolean.toString(this.settings.sustainedPerformance);
      }
   }
}
