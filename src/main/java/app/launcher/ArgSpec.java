package app.launcher;

public final class ArgSpec {
    public final String flag;
    public final String label;
    public final String hint;
    public final String[] aliases;
    /**
     * aliases is an empty array when none are passed.
     */
    public ArgSpec(String flag, String label, String hint, String... aliases) {
        this.flag = flag;
        this.label = label;
        this.hint = hint;
        this.aliases = aliases;
    }
}
