/*
 * Android text filter that removes every character listed in its excluded string from each typed
 * or pasted edit before the edit reaches the field; all other characters pass through in their
 * original order.
 */
package util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the given characters from typed or pasted text.
 */
public class NewlineInputFilter implements InputFilter {
    private final String excluded;

    public NewlineInputFilter(String excluded) {
        this.excluded = excluded;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // indexOf below zero means c is not listed, so source "ab\ncd" with excluded "\n"
            // keeps "abcd".
            if (excluded.indexOf(c) < 0) {
                kept.append(c);
            }
        }
        // Under the InputFilter contract, null means "accept the original text with its spans". A
        // new sequence is returned only when something was dropped, and that StringBuilder carries
        // no spans.
        return kept.length() == end - start ? null : kept;
    }
}
