/*
 * Tests that a string is neither null nor of length zero.
 */
package app.util;

public class TextUtil {
    public static boolean isNotEmpty(String s){
        return s != null && s.length() > 0;
    }
}
