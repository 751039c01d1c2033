/*
 * Static helpers that treat null text as empty or blank and turn text into numbers, matching keys,
 * avatar initials and first-letter checks; none of them throws on null input.
 */
package app.util2;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Null-safe string checks and conversions.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * The trimmed text as a number, or defValue when it is empty or not a number.
     */
    public static int parseInt(String text, int defValue) {
        try {
            // Null text fails in trim, and a bad or out-of-range number fails in parseInt; both
            // are RuntimeExceptions, so " 42 " gives 42 while "4x", "99999999999" and null give
            // defValue.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defValue;
        }
    }

    /**
     * A key for matching and sorting: trimmed, accents stripped, lower case. Null or blank text
     * gives null. For example, " Émile " gives "emile".
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits a letter such as É into E plus a combining mark, the regex drops every mark,
        // and NFC joins what is left again.
        String stripped = Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String plain = Normalizer.normalize(stripped, Normalizer.Form.NFC);
        // Lower-casing with Locale.ROOT keeps the key the same whatever the device language.
        return plain.isEmpty() ? null : plain.toLowerCase(Locale.ROOT);
    }

    /**
     * The letters an avatar shows for a name: the first character of its first two words, in
     * upper case. "john smith" gives "JS", "1001" gives "1", null or blank text gives "".
     */
    public static String getInitials(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimming first keeps leading space from yielding an empty first word; empty words,
            // as from blank text, are skipped.
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    // A whole code point is taken so a character outside the basic plane is not
                    // cut in half.
                    initials.appendCodePoint(word.codePointAt(0));
                }
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * True when the text begins with a letter of any alphabet; "Ann" and "Éva" do, "3com" and
     * "+49" do not.
     */
    public static boolean startsWithLetter(String text) {
        return !isEmpty(text) && Character.isLetter(text.codePointAt(0));
    }

    /**
     * True for null text and for text of white space only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * What a list row shows in place of a blank text.
     */
    public static String getPlaceholder() {
        return "\u2014";
    }
}
