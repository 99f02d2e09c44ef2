package app.launcher;

public final class ArgSpec {
    public final String flag;
    public final String label;
    public final String defaultValue;
    public final String[] choices;
    /**
     * choices is an empty array when none are passed.
     */
    public ArgSpec(String flag, String label, String defaultValue, String... choices) {
        this.flag = flag;
        this.label = label;
        this.defaultValue = defaultValue;
        this.choices = choices;
    }
}
