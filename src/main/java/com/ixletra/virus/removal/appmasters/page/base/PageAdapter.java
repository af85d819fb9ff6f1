/*
 * Adapts a fixed page count and a PageProvider to a ViewPager: the view for each position comes
 * from the provider, is added to the container and serves as its own key, and is removed when
 * destroyed. Returning POSITION_NONE makes every page be rebuilt on notifyDataSetChanged.
 */
package com.ixletra.virus.removal.appmasters.page.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class PageAdapter extends PagerAdapter {

    /**
     * Set only in the constructor, so a different page count needs a new adapter.
     */
    private int count;

    private PageProvider provider;

    public PageAdapter(int count, PageProvider provider) {
        this.count = count;
        this.provider = provider;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = provider.getViewPage(position);
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    /**
     * 页卡提供者
     * */
    public interface PageProvider {
        View getViewPage(int position);
    }

}
