/*
 * Decides whether an argument is a double-dash flag whose bare name is in both name sets. Any
 * value after '=' and a leading "no-" are removed before the lookup.
 */
package app.launcher;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

// Matches "--name", "--name=value" and "--no-name" arguments whose name is in both sets.
public final class FlagFilter implements Predicate<String> {
    public final HashSet flagNames;
    public final Set wantedNames;
    public FlagFilter(HashSet flagNames, Set wantedNames) {
        this.flagNames = flagNames;
        this.wantedNames = wantedNames;
    }
    @Override
    public boolean test(String argument) {
        int equals = argument.indexOf('=');
        String name;
        if (argument.startsWith("--")) {
            name = equals < 0 ? argument.substring(2) : argument.substring(2, equals);
            // "no-" is removed only when there is no '=': "--no-vsync" looks up "vsync", but
            // "--no-vsync=1" looks up "no-vsync".
            if (equals < 0 && name.startsWith("no-")) {
                name = name.substring(3);
            }
        } else {
            return false;
        }
        return flagNames.contains(name) && wantedNames.contains(name);
    }
}
