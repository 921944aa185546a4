/*
 * True when the text is a base-ten int: -7 gives true, while null, 12a4 and 2147483648 give false.
 */
package app.dalvario.dev.utils;

public class Utilities {
    public static boolean canParseInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
