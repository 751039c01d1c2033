/*
 * Serves a list of pre-built views as ViewPager pages, with each view itself acting as its page
 * key. A view is added to the pager when its page is created and removed when the page is
 * destroyed. Because getItemPosition always answers POSITION_NONE, every notifyDataSetChanged
 * makes the pager drop and recreate all pages.
 */
package app.adapter;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
    public List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * Shows the pages again after the list was rebuilt.
     */
    public void refreshViews() {
        notifyDataSetChanged();
    }

    /**
     * Looks up the view by position in the current list, not by the object the pager passes in.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public void finishUpdate(View arg0) {

    }

    @Override
    public int getCount() {

        return views.size();
    }

    /**
     * 返回POSITION_NONE强制刷新pageritem
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View v = views.get(position);
        ViewPager vp=(ViewPager) container;
        vp.addView(v,0);
        // The returned key is the same view that was added, so the identity check in
        // isViewFromObject matches it.
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View container, Object object) {
        return (container == object);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    /**
     * No page state is saved, so restoreState has nothing to read.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {

    }

}
