/*
 * An edit text whose setters put the cursor after the last character of the newly set text.
 */
package com.ellazo.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CursorEndEditTextView extends AppCompatEditText {

    public CursorEndEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setTextCursorEnd(int resId) {
        String text = getContext().getResources().getString(resId);
        setText(text);
        // Empty text skips the selection call. Otherwise the cursor goes to the end of the text
        // the view now holds.
        if (!TextUtils.isEmpty(text)) {
            setSelection(getText().toString().length());
        }
    }

    public final void setTextCursorEnd(CharSequence text) {
        setText(text);
        if (!TextUtils.isEmpty(text)) {
            setSelection(getText().toString().length());
        }
    }
}
