package app.launcher;

import java.util.function.Function;

/**
 * Formats through SettingsPanel.localizeValue only. Unlike DensityFormatter, there is no percentage
 * case.
 */
public final class TextFormatter implements Function {
   public final SettingsPanel settings;

   public TextFormatter(SettingsPanel settings) {
      this.settings = settings;
   }

   @Override
   public final Object apply(Object raw) {
      return SettingsPanel.localizeValue((String)raw);
   }
}
