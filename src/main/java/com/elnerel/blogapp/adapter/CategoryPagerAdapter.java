/*
 * Supplies one page fragment per title to a view pager, creating each with ShareHolder.newInstance
 * from its title, the shared image request manager and the context; page titles are always null.
 */
package com.elnerel.blogapp.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elnerel.blogapp.fragment.ShareHolder;
import com.bumptech.glide.RequestManager;

public class CategoryPagerAdapter extends FragmentStatePagerAdapterBase {

    private String[] titles;
    private RequestManager requestManager;
    private Context context;

    public CategoryPagerAdapter(String[] titles, FragmentManager fm, RequestManager requestManager, Context context) {
        super(fm);
        this.titles = titles;
        this.requestManager = requestManager;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null title array counts as zero pages.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // 新建一个Fragment来展示ViewPager item的内容，并传递参数
        return ShareHolder.newInstance(titles[position], requestManager, context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
