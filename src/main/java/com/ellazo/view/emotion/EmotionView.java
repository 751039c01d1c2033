package com.ellazo.view.emotion;

import android.view.View;

import emoticon.Emoticon;

/**
 * The emoticon panel's callbacks, which its pager adapters (emoticon.grid) report taps to.
 */
public class EmotionView {

    public interface OnEmoticonClickListener {
        void onEmoticonClick(Emoticon emoticon, View view, String packId);

        void onGroupEmoticonClick(Emoticon groupEmoticon, View view, String packId);
    }
}
