/*
 * Tests one command-line argument against one of eight fixed patterns picked by the kind given to
 * the constructor, so each instance acts as a separate filter. Most kinds check a literal prefix,
 * and kind 2 hands each of its flag names to LauncherSettings.matchesFlag.
 */
package app.launcher;

import java.util.function.Predicate;

// Command-line argument filters, selected by kind.
public final class ArgFilter implements Predicate<String> {
    /**
     * Set once at construction; any value other than 0 to 6 falls through to the default branch.
     */
    public final int kind;
    public ArgFilter(int kind) { this.kind = kind; }
    @Override
    public boolean test(String s) {
        // Every kind except 2 throws NullPointerException on a null argument.
        switch (kind) {
            // Only this kind trims first, so surrounding spaces are tolerated: "
            // --protect_zero=1" still matches.
            case 0: return s.trim().startsWith("--protect_zero=");
            case 1: return s.startsWith("# GPU family profile v236:");
            // True as soon as matchesFlag accepts any one of these names; several names appear in
            // both underscore and hyphen spellings, and each spelling is checked separately.
            case 2: return LauncherSettings.matchesFlag(s, "diagnostics")
                    || LauncherSettings.matchesFlag(s, "diagnostics_categories")
                    || LauncherSettings.matchesFlag(s, "diagnostics-categories")
                    || LauncherSettings.matchesFlag(s, "log_level")
                    || LauncherSettings.matchesFlag(s, "log-level")
                    || LauncherSettings.matchesFlag(s, "vulkan_log_debug_messages")
                    || LauncherSettings.matchesFlag(s, "gta4_trace_native_renderer")
                    || LauncherSettings.matchesFlag(s, "gta4_trace_startup_content")
                    || LauncherSettings.matchesFlag(s, "gta4_native_draw_census")
                    || LauncherSettings.matchesFlag(s, "gta4_physics_step_trace")
                    || LauncherSettings.matchesFlag(s, "gta4_profile_native_detailed_cpu")
                    || LauncherSettings.matchesFlag(s, "gta4_profile_native_detailed_gpu")
                    || LauncherSettings.matchesFlag(s, "gta4_mobile_profile")
                    || LauncherSettings.matchesFlag(s, "gta4_mobile_trace_shadow_projection")
                    || LauncherSettings.matchesFlag(s, "gta4_mobile_debug_skin_bounds")
                    || LauncherSettings.matchesFlag(s, "input_trace")
                    || LauncherSettings.matchesFlag(s, "android_thermal_log");
            case 3: return s.startsWith("--game_data_root=")
                    || s.startsWith("--cache_root=");
            case 4: return s.startsWith("--update_data_root=");
            // Accepts both the joined form "--gta4_adpf_max_report_ratio=value" and the form where
            // the value follows a space inside the same argument string.
            case 5: return s.startsWith("--gta4_adpf_max_report_ratio=")
                    || s.startsWith("--gta4_adpf_max_report_ratio ");
            case 6: return s.startsWith("--saved_game_root=");
            // Kind 7 and every other unlisted kind, including negative ones, end up here.
            default: return s.startsWith("--gta4_portable_save_import=");
        }
    }
}
