/*
 * Supplier that returns the panel's current value for key from settingValues, or the fixed default
 * when the key is absent. It reads the map on each call, so it reflects later writes.
 */
package app.launcher;

import java.util.function.Supplier;

public final class PreferenceReader implements Supplier {
   public final SettingsPanel settings;
   public final String key;
   public final String defaultValue;

   public PreferenceReader(SettingsPanel settings, String key, String defaultValue) {
      this.settings = settings;
      this.key = key;
      this.defaultValue = defaultValue;
   }

   @Override
   public final Object get() {
      return this.settings.settingValues.getOrDefault(this.key, this.defaultValue);
   }
}
