package app.launcher;

import java.util.function.Function;

/**
 * Turns a raw setting string into display text; keys ending "_density_scale" are shown as whole
 * percentages.
 */
public final class DensityFormatter implements Function {
   public final SettingsPanel settings;
   public final String key;

   public DensityFormatter(SettingsPanel settings, String key) {
      this.settings = settings;
      this.key = key;
   }

   @Override
   public final Object apply(Object value) {
      String raw = (String)value;

      // Density scales are shown as percentages.
      if (this.key.endsWith("_density_scale")) {
         try {
            // For example, "0.85" gives 85 and "1.5" gives 150, so the text becomes "85%" or
            // "150%".
            return Math.round(Float.parseFloat(raw) * 100.0F) + "%";
         } catch (NumberFormatException e) {
            // Not a number: fall back to the generic formatting below.
         }
      }

      return SettingsPanel.localizeValue(raw);
   }
}
