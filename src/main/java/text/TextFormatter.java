/*
 * Builds a SpannableString over the message and covers every occurrence of every emoticon code
 * with an image span. A single shared formatter loads the code and icon arrays once, on the first
 * format call, from the target view's resources. Codes and icons are paired by index.
 */
package text;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import com.ellazo.view.TextImageSpan;
import com.openvox.voxcon.R;

/**
 * Turns message text into text for a TextView: each emoticon code (the array chat_emoticon_codes,
 * such as "[smile]") is shown as its image (the same index of chat_emoticon_icons), sized to the
 * view's text.
 */
public class TextFormatter {
    private static final TextFormatter instance = new TextFormatter();
    private String[] codes;
    private int[] icons;

    public static TextFormatter getInstance() {
        return instance;
    }

    public CharSequence format(String text, TextView target) {
        // Only the first call loads the arrays. Later calls reuse them whatever resources their
        // view has.
        load(target.getResources());
        SpannableString formatted = new SpannableString(text);
        for (int i = 0; i < codes.length; i++) {
            // Each search restarts after the previous match, so matches of one code never overlap.
            // Worked through: in "[smile][smile]" the 7-character code is found at 0, then at 7,
            // then not again from 14.
            for (int at = text.indexOf(codes[i]); at >= 0; at = text.indexOf(codes[i], at + codes[i].length())) {
                // Every occurrence gets its own span, built with the view so that the image can be
                // sized to its text.
                formatted.setSpan(new TextImageSpan(target.getContext(), icons[i], target), at,
                        at + codes[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return formatted;
    }

    private synchronized void load(Resources resources) {
        // codes is assigned last, so a non-null codes means icons is already filled.
        if (codes == null) {
            TypedArray array = resources.obtainTypedArray(R.array.chat_emoticon_icons);
            icons = new int[array.length()];
            for (int i = 0; i < icons.length; i++) {
                // A missing resource id reads as 0.
                icons[i] = array.getResourceId(i, 0);
            }
            array.recycle();
            codes = resources.getStringArray(R.array.chat_emoticon_codes);
        }
    }
}
