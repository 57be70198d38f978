/*
 * Shows one article detail per id in a swipeable pager, starting at the id the fragment was
 * created with. The ids and the starting id travel in the argument bundle, so they are read back
 * after the fragment is recreated. Page views are reported to analytics while the fragment is
 * resumed.
 */
package com.elnerel.blogapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.adapter.CategoryPagerAdapter;
import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

public class DetailFragment extends Fragment {

    private String currentId;
    private CategoryPagerAdapter adapter;
    private String[] ids;
    private ViewPager pager;

    public static DetailFragment newInstance(String currentId, String[] ids) {
        DetailFragment f = new DetailFragment();
        Bundle args = new Bundle();
        // The keys "id" and "ids" are read back in onCreate.
        args.putString("id", currentId);
        args.putStringArray("ids", ids);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentId = getArguments().getString("id");
        ids = getArguments().getStringArray("ids");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.rip_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.detail_pager);
        // The child fragment manager ties the page fragments to this fragment, and
        // Glide.with(this) ties image loads to its lifecycle.
        adapter = new CategoryPagerAdapter(ids, getChildFragmentManager(), Glide.with(this), getContext());
        pager.setAdapter(adapter);
        // If currentId is not in ids, indexOf gives -1, which ViewPager clamps to the first page.
        pager.setCurrentItem(Arrays.asList(ids).indexOf(currentId));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the reported time covers only the resumed span.
        MobclickAgent.onPageStart("文章详情"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("文章详情");
    }

}
