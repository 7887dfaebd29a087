/*
 * Escapes the LIKE wildcards _ and % by putting a backslash before each.
 */
package cern.nxcals.common.utils;

import lombok.NonNull;

public final class StringUtils {

    //Escape character setup
    public static final Character ESCAPE_CHARACTER = '\\';

    public static String escapeWildcards(@NonNull String rawString) {
        // For example, a_b%c becomes a\_b\%c. Backslashes already in the input are left as they
        // are.
        return rawString.replace("_", ESCAPE_CHARACTER + "_")
                .replace("%", ESCAPE_CHARACTER + "%");
    }

    private StringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
