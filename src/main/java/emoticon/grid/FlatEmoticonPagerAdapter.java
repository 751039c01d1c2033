/*
 * Pages one pack's emoticons as flat image grids, with the pack's group emoticon, when present,
 * placed first. The emoticon list is built only after the base constructor has counted pages.
 * computePageCount therefore counts the group emoticon itself instead of reading that list. For
 * each page, bindPage copies the matching slice of the list into the page adapter, whose getView
 * loads each image by URI into a square cell.
 */
package emoticon.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.view.emotion.EmotionView;

import emoticon.Emoticon;
import emoticon.EmoticonPack;

import image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 平铺表情分页排列
 * 表情一式的，放到一个pack </p>
 *
 */
public class FlatEmoticonPagerAdapter extends EmoticonPagerAdapter<FlatEmoticonPagerAdapter.FlatPageGridAdapter> {

    private List<Emoticon> emoticons;
    /**
     * Each adapter that createAdapter makes is appended here, and none is removed.
     */
    private List<FlatPageGridAdapter> adapters = new ArrayList<>();

    public FlatEmoticonPagerAdapter(Context context, ViewPager viewPager, EmoticonPack emoticonPack, EmotionView.OnEmoticonClickListener listener) {
        super(context, viewPager, emoticonPack, listener);
        initEmoticons(emoticonPack);
    }


    private void initEmoticons(EmoticonPack emoticonPack) {
        if (emoticonPack.getGroupEmoticon() != null) {
            // The pack's list is copied before the insert, so the pack itself is left unchanged.
            // Without a group emoticon, the pack's list is used directly.
            emoticons = new ArrayList<>(emoticonPack.getEmoticons());
            emoticons.add(0, emoticonPack.getGroupEmoticon());
        } else {
            emoticons = emoticonPack.getEmoticons();
        }

    }


    @Override
    public GridView createGridView() {
        GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.bx_emotion, null);
        gridView.setScrollContainer(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        return gridView;
    }


    @Override
    public FlatPageGridAdapter bindPage(FlatPageGridAdapter adapter, int position) {
        // Takes the slice from position*pageSize up to min((position+1)*pageSize, size). With 24
        // entries and pageSize 10, page 2 covers indices 20 to 23, so the last grid shows only 4
        // cells.
        int emoStart = position * pageSize;
        int emoEnd = (position + 1) * pageSize > emoticons.size() ? emoticons.size() : (position + 1) * pageSize;
        List<Emoticon> dataSource = emoticons.subList(emoStart, emoEnd);
        // toArray copies the sublist, so the adapter keeps a fixed array of exactly emoEnd -
        // emoStart items.
        adapter.setItems(dataSource.toArray(new Emoticon[emoEnd - emoStart]));
        return adapter;
    }

    @Override
    public FlatPageGridAdapter createAdapter(int position) {
        FlatPageGridAdapter adapter = new FlatPageGridAdapter();
        adapters.add(adapter);
        return adapter;
    }


    @Override
    protected int computePageCount(EmoticonPack emoticonPack, int pageSize) {
        int emoticonCount = emoticonPack.getEmoticons().size();
        if (emoticonPack.getGroupEmoticon() != null) {
            // The group emoticon takes an extra slot at index 0. For example, 23 pack emoticons
            // plus a group entry with pageSize 8 give 24 entries, exactly 3 pages.
            emoticonCount++;
        }
        int residue = emoticonCount % this.pageSize;
        int pageCount = emoticonCount / this.pageSize;
        if (residue > 0) {
            pageCount++;
        }
        return pageCount;
    }


    class FlatPageGridAdapter extends EmoticonGridAdapter {
        /**
         * Null until setItems runs; getCount and getView treat that as an empty page.
         */
        private Emoticon[] pageItems;

        @Override
        public Emoticon getEmoticon(int position) {
            if (pageItems == null) {
                return null;
            }
            return pageItems[position];
        }


        public void setItems(Emoticon[] items) {
            this.pageItems = items;
            // Makes the GridView re-read the count and the cells for the newly bound page.
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            if (pageItems == null) {
                return 0;
            }
            return pageItems.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new layout is built on every call and convertView is ignored, so no cell view is
            // recycled.
            RelativeLayout content = new RelativeLayout(context);
            if (pageItems == null) {
                return content;
            }
            if (pageItems[position] != null) {
                ImageView imageView = new ImageView(context);
                imageView.setBackgroundResource(R.drawable.sticker_style);
                AbsListView.LayoutParams relLayoutParam = new AbsListView.LayoutParams(itemSize, itemSize);
                // The cell is itemSize square, matching the column width. The image fills it minus
                // a margin of one ninth on each side, for example 17 px in a 154 px cell.
                content.setLayoutParams(relLayoutParam);
                content.setGravity(Gravity.CENTER);

                RelativeLayout.LayoutParams imgLayoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                imgLayoutParam.setMargins(itemSize / 9, itemSize / 9, itemSize / 9, itemSize / 9);
                imageView.setLayoutParams(imgLayoutParam);

                if (pageItems[position].getUri() != null) {
                    ImageLoader.with(context)
                            .load(pageItems[position].getUri())
                            .into(imageView);
                } else {
                    // An emoticon without a URI is logged, and its cell stays empty.
                    PortApplication.getInstance().log("emotion_adapter", "Emoticon 的 getUri 必须被实现");
                }
                content.addView(imageView);
            }
            return content;
        }
    }


}
