/*
 * Builds one emoticon pack from two resource arrays and shows it on a ViewPager. The pack is built
 * once in the constructor; setListener supplies the adapter that draws it and reports taps. The
 * icon array and the code array are paired by index, so codeOf maps an emoticon back to its text
 * code through that index.
 */
package com.ellazo.view.emotion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.openvox.voxcon.R;

import java.util.ArrayList;
import java.util.List;

import emoticon.Emoticon;
import emoticon.EmoticonPack;
import emoticon.grid.GroupedEmoticonPagerAdapter;

/**
 * The emoticon panel: pages of the app's emoticons (the arrays chat_emoticon_icons and
 * chat_emoticon_codes), three rows of seven a page. Taps go to the listener; codeOf gives the
 * code that stands for an emoticon in message text.
 */
public class EmotionView extends ViewPager {

    public interface OnEmoticonClickListener {
        void onEmoticonClick(Emoticon emoticon, View view, String packId);

        void onGroupEmoticonClick(Emoticon groupEmoticon, View view, String packId);
    }

    private final EmoticonPack pack;
    private final String[] codes;

    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray icons = getResources().obtainTypedArray(R.array.chat_emoticon_icons);
        List<Emoticon> emoticons = new ArrayList<>();
        for (int i = 0; i < icons.length(); i++) {
            // Each emoticon carries a drawable id and no URI; an entry that is not a resource gets
            // id 0.
            emoticons.add(new Emoticon(Emoticon.Type.NORMAL, null, icons.getResourceId(i, 0)));
        }
        // The TypedArray is recycled as soon as the ids are copied out.
        icons.recycle();
        // Must hold at least as many entries as the icon array, since codeOf indexes it by
        // emoticon position.
        codes = getResources().getStringArray(R.array.chat_emoticon_codes);
        // 3 rows x 7 columns gives 21 cells a page; the pack has no group emoticon.
        pack = new EmoticonPack("faces", 3, 7, emoticons, null);
    }

    public void setListener(OnEmoticonClickListener listener) {
        // Each call builds a new adapter, and the listener is fixed into it; nothing is shown
        // until this is called.
        setAdapter(new GroupedEmoticonPagerAdapter(getContext(), this, pack, listener));
    }

    public String codeOf(Emoticon emoticon) {
        // Emoticon does not override equals, so only the very objects in this pack are found. Any
        // other emoticon gives index -1, and the array access throws.
        return codes[pack.getEmoticons().indexOf(emoticon)];
    }
}
