/*
 * Immutable pair of a name and its on or off state.
 */
package app.launcher;

/** A named on/off switch. */
public final class NamedToggle {
    public final boolean enabled;
    public final String name;
    public NamedToggle(String name, boolean enabled) {
        this.enabled = enabled;
        this.name = name;
    }
}
