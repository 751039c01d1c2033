/*
 * Tests each new character with SipUriUtils.isValidUriChars and keeps only those it accepts.
 */
package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the characters of a dial string or SIP address (letters, digits and @ : . + * # - _)
 * in typed or pasted text.
 */
public class AllowedCharFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (SipUriUtils.isValidUriChars(String.valueOf(c))) {
                kept.append(c);
            }
        }
        // Returning null keeps the typed text as it is; otherwise only the kept characters replace
        // the new text.
        return kept.length() == end - start ? null : kept;
    }
}
