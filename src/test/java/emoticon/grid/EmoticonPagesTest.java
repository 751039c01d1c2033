/*
 * Robolectric tests for the pager adapters that split an emoticon pack into pages of grid cells
 * and report taps to one listener. Flat packs show their emoticons in slices. Grouped packs end
 * each page with the pack's group icon, which reports the group rather than an emoticon. The tests
 * create single pages by hand on a bare ViewPager and tap cells through the grid's adapter, and
 * one test checks that a destroyed grid is reused for the next page.
 */
package emoticon.grid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.viewpager.widget.ViewPager;

import com.ellazo.view.emotion.EmotionView;
import com.openvox.voxcon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import emoticon.Emoticon;
import emoticon.EmoticonPack;

@RunWith(RobolectricTestRunner.class)
public class EmoticonPagesTest {
    final List<String> taps = new ArrayList<>();
    /**
     * Logs the pack id and the emoticon's uri, or its resource id when it has no uri, so sticker
     * and icon taps both read well; group taps are tagged "group".
     */
    final EmotionView.OnEmoticonClickListener listener = new EmotionView.OnEmoticonClickListener() {
        public void onEmoticonClick(Emoticon emoticon, View view, String packId) {
            taps.add(packId + " " + (emoticon.getUri() != null ? emoticon.getUri() : emoticon.getResourceId()));
        }

        public void onGroupEmoticonClick(Emoticon groupEmoticon, View view, String packId) {
            taps.add(packId + " group " + groupEmoticon.getResourceId());
        }
    };
    Activity activity;
    ViewPager pager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ViewPager(activity);
    }

    static Emoticon sticker(String name) {
        // Stickers are addressed by uri and carry no resource id.
        return new Emoticon(Emoticon.Type.NORMAL, "android.resource://com.openvox.voxcon/drawable/" + name, 0);
    }

    static Emoticon icon(int resId) {
        // Icons have a resource id and no uri.
        return new Emoticon(Emoticon.Type.NORMAL, null, resId);
    }

    static void tap(GridView grid, int position) {
        ListAdapter cells = grid.getAdapter();
        // Each cell view comes from the grid's own adapter, and the position is passed as the id
        // too.
        grid.performItemClick(cells.getView(position, null, grid), position, position);
    }

    @Test
    public void stickerPagesShowTheirSliceAndReportTaps() {
        EmoticonPack pack = new EmoticonPack("stickers", 1, 2,
                Arrays.asList(sticker("chat_emo_smile"), sticker("chat_emo_sad"), sticker("chat_emo_laugh")), null);
        FlatEmoticonPagerAdapter adapter = new FlatEmoticonPagerAdapter(activity, pager, pack, listener);

        // Three stickers with this pack's counts give two pages.
        assertEquals(2, adapter.getCount());
        // Only page 1 is added, so it is the pager's only child, and it holds just the leftover
        // third sticker.
        adapter.instantiateItem(pager, 1);
        GridView last = (GridView) pager.getChildAt(0);
        assertEquals(1, last.getAdapter().getCount());
        tap(last, 0);
        assertEquals(Arrays.asList("stickers android.resource://com.openvox.voxcon/drawable/chat_emo_laugh"), taps);
    }

    @Test
    public void groupedPagesEndWithTheGroupIconWhichReportsTheGroup() {
        Emoticon group = new Emoticon(Emoticon.Type.UNIQUE, null, R.drawable.chat_emo_wink);
        EmoticonPack pack = new EmoticonPack("faces", 1, 3, Arrays.asList(icon(R.drawable.chat_emo_smile),
                icon(R.drawable.chat_emo_sad), icon(R.drawable.chat_emo_laugh)), group);
        GroupedEmoticonPagerAdapter adapter = new GroupedEmoticonPagerAdapter(activity, pager, pack, listener);

        // two emoticons and the group icon a page
        assertEquals(2, adapter.getCount());
        adapter.instantiateItem(pager, 0);
        GridView first = (GridView) pager.getChildAt(0);
        // Three cells on the first page: smile, sad and then the group icon.
        assertEquals(3, first.getAdapter().getCount());
        // Cell 1 reports its emoticon, and cell 2, the group icon, reports the group instead.
        tap(first, 1);
        tap(first, 2);
        assertEquals(Arrays.asList("faces " + R.drawable.chat_emo_sad, "faces group " + R.drawable.chat_emo_wink), taps);
    }

    @Test
    public void withoutAGroupTheLastCellReportsItsOwnEmoticon() {
        EmoticonPack pack = new EmoticonPack("faces", 1, 2, Arrays.asList(icon(R.drawable.chat_emo_smile),
                icon(R.drawable.chat_emo_sad), icon(R.drawable.chat_emo_laugh)), null);
        GroupedEmoticonPagerAdapter adapter = new GroupedEmoticonPagerAdapter(activity, pager, pack, listener);
        adapter.instantiateItem(pager, 0);
        // With no group the page has no group cell, and cell 1 reports sad as an ordinary
        // emoticon.
        tap((GridView) pager.getChildAt(0), 1);
        assertEquals(Arrays.asList("faces " + R.drawable.chat_emo_sad), taps);
    }

    @Test
    public void aDestroyedPageIsReusedForTheNextOne() {
        EmoticonPack pack = new EmoticonPack("stickers", 1, 2,
                Arrays.asList(sticker("chat_emo_smile"), sticker("chat_emo_sad"), sticker("chat_emo_laugh")), null);
        FlatEmoticonPagerAdapter adapter = new FlatEmoticonPagerAdapter(activity, pager, pack, listener);
        Object page = adapter.instantiateItem(pager, 0);
        GridView grid = (GridView) pager.getChildAt(0);
        // Destroying page 0 leaves its grid ready to be taken again.
        adapter.destroyItem(pager, 0, page);

        adapter.instantiateItem(pager, 1);
        // The same GridView object is shown again, now holding page 1's single sticker.
        assertEquals(grid, pager.getChildAt(0));
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);
        assertEquals(Arrays.asList("stickers android.resource://com.openvox.voxcon/drawable/chat_emo_laugh"), taps);
    }
}
