/*
 * Lays out an emoticon pack as pages of GridViews inside a ViewPager and turns taps on grid cells
 * into listener callbacks. The constructor derives rows, columns, page size, page count and cell
 * width once. Subclasses supply the grid view, a per-page adapter and the binding of a page's
 * emoticons. instantiateItem builds or reuses a PageHolder, binds it and adds its grid, while
 * destroyItem removes the grid and keeps that holder as the one cached page for the next
 * instantiateItem.
 */
package emoticon.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.openvox.voxcon.R;
import com.ellazo.view.emotion.EmotionView;

import emoticon.Emoticon;
import emoticon.EmoticonPack;

import java.util.Objects;

/**
 * emotion 的分页布局，使用 GridView 进行停靠表情图标
 *
 */
public abstract class EmoticonPagerAdapter<T extends EmoticonPagerAdapter.EmoticonGridAdapter>
        extends PagerAdapter
        implements AdapterView.OnItemClickListener {


    protected int pageCount;
    //每个 page 的 emoticon 数量
    protected int pageSize;
    protected int columnCount;
    protected int rowCount;

    protected EmotionView.OnEmoticonClickListener listener;
    protected EmoticonPack emoticonPack;

    // 屏幕宽度
    protected int screenWidth;
    protected int itemSize;
    protected Context context;
    protected ViewPager viewPager;


    /**
     * prepared 状态的 page
     */
    protected PageHolder pendingHolder;

    public EmoticonPagerAdapter(Context context, ViewPager viewPager, EmoticonPack emoticonPack, EmotionView.OnEmoticonClickListener listener) {
        this.context = context;
        this.viewPager = viewPager;
        this.emoticonPack = emoticonPack;
        this.listener = listener;
        // Runs inside the super constructor, so any overridden computePageSize or computePageCount
        // executes before the subclass's own field initializers and constructor body.
        initLayout(emoticonPack);
    }

    /**
     * 获取 viewpager 的高度
     *
     * @return 像素
     */
    private int getGridHeight() {
        // Measured pager height in pixels; pages instantiated before the pager is measured get 0
        // here, and applySpacing then clamps the spacing to 0.
        return View.MeasureSpec.getSize(viewPager.getMeasuredHeight());
    }

    private void initLayout(EmoticonPack emoticonPack) {
        rowCount = emoticonPack.getRowCount();
        columnCount = emoticonPack.getColumnCount();
        pageSize = computePageSize(emoticonPack);
        // computePageCount reads the pageSize field assigned on the previous line, so these two
        // steps must stay in this order.
        pageCount = computePageCount(emoticonPack, pageSize);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        itemSize = computeItemWidth(screenWidth);
    }

    protected int computeItemWidth(int screenWidth) {
        // Cell edge from the full screen width with the remainder dropped: 1080 px over 7 columns
        // gives 154 px.
        return screenWidth / columnCount;
    }

    protected int computePageSize(EmoticonPack emoticonPack) {
        return emoticonPack.getRowCount() * emoticonPack.getColumnCount();
    }


    /**
     * <p>计算 page 的总数</p>
     */
    protected int computePageCount(EmoticonPack emoticonPack, int pageSize) {
        int emoticonCount = emoticonPack.getEmoticons().size();
        // Ceiling division by the pageSize field: 23 emoticons at 8 per page give 2 full pages and
        // a remainder of 7, so 3 pages. An empty pack gives 0 pages, and a page size of 0 throws
        // ArithmeticException.
        int residue = emoticonCount % this.pageSize;
        int pageCount = emoticonCount / this.pageSize;
        if (residue > 0) {
            pageCount++;
        }
        return pageCount;
    }

    public void setListener(EmotionView.OnEmoticonClickListener listener) {
        this.listener = listener;
    }

    /**
     * 当需要显示的 grid view 页面时，用于创建 gv
     */
    public abstract GridView createGridView();

    /**
     * <p>
     * 创建各个 Page
     * gridView 是通过   createGridView 进行实例化并配置的
     *
     * @param position 表示 page 的 index
     */
    public abstract T createAdapter(int position);


    /**
     * 对 数据进行绑定
     */
    public abstract T bindPage(T adapter, int position);


    /**
     * <p>
     * 设置 gridView 中的最小高度
     */
    protected GridView setGridHeight(GridView gridView, int totalHeight) {
        gridView.setMinimumHeight(totalHeight);
        return gridView;
    }

    /**
     * <p>
     * 设置 表情的间距
     */
    protected void applySpacing(GridView gridView, int totalHeight, int totalWidth) {
        // Spreads leftover row height as vertical spacing: a 600 px pager with 3 rows and 154 px
        // cells gives 200 - 154 = 46 px. Rows shorter than a cell give a negative result, which is
        // clamped to 0.
        int needSpacing = (totalHeight / rowCount) - itemSize;
        if (needSpacing < 0) {
            needSpacing = 0;
        }
        gridView.setVerticalSpacing(needSpacing);
    }


    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // At most one recycled page exists, the one destroyItem last handed back. It is cleared
        // once taken so it is never reused twice.
        PageHolder holder = pendingHolder;
        GridView gridView;
        T adapter;
        //未命中缓存
        if (holder == null) {
            gridView = createGridView();
            Objects.requireNonNull(gridView, "gridView 必须被实例化");
            gridView.setNumColumns(columnCount);
            int totalHeight = getGridHeight();
            gridView = setGridHeight(gridView, totalHeight);
            applySpacing(gridView, totalHeight, screenWidth);
            //init adapter
            adapter = createAdapter(position);
            Objects.requireNonNull(adapter, "adapter ");

            holder = new PageHolder();
            //缓存的主体
            holder.grid = gridView;
            holder.adapter = adapter;
        } else {
            gridView = holder.grid;
            adapter = holder.adapter;
            pendingHolder = null;
        }
        // Runs on both paths so that a reused grid and adapter show the new position's emoticons.
        // The selector set below replaces any selector that createGridView installed.
        bindPage(adapter, position);
        gridView.setAdapter(adapter);
        gridView.setSelector(R.drawable.chat_sticker_selector);
        gridView.setOnItemClickListener(this);
        container.addView(gridView);
        // ViewPager passes the holder, not the view, back to isViewFromObject and destroyItem.
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Overwrites any holder kept earlier, so only the most recently removed page stays cached.
        pendingHolder = (PageHolder) object;
        GridView gridView = pendingHolder.grid;
        container.removeView(gridView);
    }


    protected class PageHolder {
        GridView grid;
        T adapter;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * It is an inner, non-static class, so it can only be created through a pager adapter
     * instance. getItem is final, so onItemClick always receives whatever getEmoticon returns.
     */
    public abstract class EmoticonGridAdapter extends BaseAdapter {
        @Override
        public final Object getItem(int position) {
            return getEmoticon(position);
        }

        public abstract Emoticon getEmoticon(int position);

    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PageHolder) object).grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null) {
            return;
        }
        Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);
        if (emoticon == null) {
            return;
        }
        // A UNIQUE emoticon stands for the pack's group entry, so the listener receives the pack's
        // group emoticon rather than the tapped one. In both cases the onEmoticonClick hook runs
        // afterwards.
        if (emoticon.getType() == Emoticon.Type.UNIQUE) {
            listener.onGroupEmoticonClick(emoticonPack.getGroupEmoticon(), view, emoticonPack.getPackId());
        } else {
            listener.onEmoticonClick(emoticon, view, emoticonPack.getPackId());
        }
        onEmoticonClick(emoticon, view);
    }

    protected void onEmoticonClick(Emoticon emoticon, View view) {

    }

}
