/*
 * Splits a pack's emoticons into fixed-size arrays, one per page, and keeps the last cell of each
 * page free for the pack's group emoticon when one exists. initGrid fills these arrays once and
 * derives a padding unit from the screen width. The grid padding, the column spacing and the cell
 * size all come from that unit. Each page adapter loads images by resource id and returns the
 * group emoticon for the final cell.
 */
package emoticon.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.openvox.voxcon.R;
import com.ellazo.PortApplication;
import com.ellazo.view.emotion.EmotionView;

import emoticon.Emoticon;
import emoticon.EmoticonPack;

import image.ImageLoader;

import java.util.List;

/**
 * 一个GridView分页中使用多个emoticon pack，这些 emoticon pack 下面有子项，
 * 并不是放入到同一个 list 当中
 *
 */
public class GroupedEmoticonPagerAdapter extends EmoticonPagerAdapter<GroupedEmoticonPagerAdapter.GroupedPageGridAdapter> {

    private Emoticon[][] grid;

    public int padding;

    private int cellSize;


    public GroupedEmoticonPagerAdapter(Context context, ViewPager viewPager, EmoticonPack emoticonPack, EmotionView.OnEmoticonClickListener listener) {
        super(context, viewPager, emoticonPack, listener);
        initGrid(emoticonPack);
    }

    /**
     * 初始化网格
     */
    private void initGrid(EmoticonPack emoticonPack) {

        List<Emoticon> emoticons = emoticonPack.getEmoticons();

        // Each page array has rows*columns slots. With a group emoticon, pageSize is one less, so
        // the last slot is never filled and stays null for the group icon. For example, 3 rows by
        // 7 columns give 21 slots and 20 emoticons per page.
        grid = new Emoticon[pageCount][rowCount * columnCount];

        for (int i = 0; i < pageCount; i++) {
            for (int j = 0; j < pageSize; j++) {
                // Slots past the end of the pack stay null, so the last page can contain empty
                // cells.
                if (pageSize * i + j < emoticons.size()) {
                    Emoticon emoticon = emoticons.get(i * pageSize + j);
                    grid[i][j] = emoticon;
                }
            }
        }
        // Screen width is cut into columnCount*10+3 units: 9 per cell, 1 per column gap and 2 of
        // grid padding on each side. With 1080 px and 7 columns, 1080/73 gives 14 px units and 126
        // px cells.
        padding = screenWidth / (columnCount * 10 + 3);
        cellSize = padding * 9;

    }


    @Override
    public GridView createGridView() {
        GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.bx_emotion, null);
        gridView.setScrollContainer(false);
        gridView.setPadding(padding * 2, padding * 2, padding * 2, 0);
        return gridView;
    }


    @Override
    protected void applySpacing(GridView gridView, int totalHeight, int totalWidth) {
        // Keeps the base vertical spacing and adds a one-unit gap between columns.
        super.applySpacing(gridView, totalHeight, totalWidth);
        //水平间隔
        gridView.setHorizontalSpacing(padding);
    }

    @Override
    public GroupedPageGridAdapter bindPage(GroupedPageGridAdapter adapter, int position) {
        // Hands over the page's own array from grid, not a copy.
        adapter.setItems(grid[position]);
        return adapter;
    }

    @Override
    public GroupedPageGridAdapter createAdapter(int position) {
        return new GroupedPageGridAdapter();
    }

    @Override
    protected int computePageSize(EmoticonPack emoticonPack) {
        int pageSize = super.computePageSize(emoticonPack);
//        每页最后一格显示 group 图标，故此 page size 需要减1
        if (emoticonPack.getGroupEmoticon() != null) {
            // With 3x7, pages hold 20 emoticons, so pack index 20 opens the second page.
            pageSize -= 1;
        }
        return pageSize;
    }


    class GroupedPageGridAdapter extends EmoticonGridAdapter {


        private Emoticon[] pageItems;

        @Override
        public Emoticon getEmoticon(int position) {
            // With a group emoticon, the last cell maps to it, whatever pageItems holds there.
            if (position == pageItems.length - 1 && emoticonPack.getGroupEmoticon() != null) {
                return emoticonPack.getGroupEmoticon();
            } else {
                return pageItems[position];
            }
        }


        public void setItems(Emoticon[] items) {
            this.pageItems = items;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // Returns the full slot count, empty and group cells included, so every page lays out
            // a complete grid.
            if (pageItems != null) {
                return pageItems.length;
            } else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(context);

            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(cellSize, cellSize);
            imageView.setLayoutParams(layoutParam);
            imageView.setPadding(padding, padding, padding, padding);
            // Empty slots are returned still INVISIBLE, which keeps their place in the layout
            // while showing nothing.
            imageView.setVisibility(View.INVISIBLE);

            // Without a group emoticon, each non-null slot is a plain emoticon, and a resource id
            // of 0 is logged instead of loaded.
            if (emoticonPack.getGroupEmoticon() == null) {
                if (pageItems[position] == null) {
                    return imageView;
                }
                if (pageItems[position].getResourceId() != 0) {
                    ImageLoader.with(context)
                            .loadResource(pageItems[position].getResourceId())
                            .into(imageView);
                } else {
                    PortApplication.getInstance().log("emotion_adapter", "Emoticon的getResourceId必须被实现");
                }
            } else {
                if (pageItems[position] == null) {
                    // With a group emoticon, the null final slot shows the group icon, and other
                    // null slots stay blank.
                    if (position == pageItems.length - 1) {
                        if (emoticonPack.getGroupEmoticon().getResourceId() != 0) {
                            ImageLoader.with(context)
                                    .loadResource(emoticonPack.getGroupEmoticon().getResourceId())
                                    .into(imageView);
                        } else {
                            PortApplication.getInstance().log("emotion_adapter", "Emoticon的getResourceId必须被实现");
                        }
                    } else {
                        return imageView;
                    }
                } else {
                    ImageLoader.with(context)
                            .loadResource(pageItems[position].getResourceId())
                            .into(imageView);
                }

            }
            imageView.setVisibility(View.VISIBLE);
            return imageView;
        }
    }
}
