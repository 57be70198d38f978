/*
 * Pages through a set of article ids with a ViewPager, one DetailFragment2 per id, starting at the
 * position passed to newInstance. onCreate reads the arguments, and onViewCreated builds the pager
 * and its adapter and sets the pager background, which is set again on every theme change. The
 * fragment registers as a ThemeManager listener in onViewCreated and removes itself in
 * onDestroyView, so the two calls are paired for each view.
 */
package com.elnerel.blogapp.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.adapter.FragmentStatePagerAdapterBase;
import com.elnerel.blogapp.view.ThemeManager;
import com.umeng.analytics.MobclickAgent;

public class DetailPagerFragment extends Fragment implements ThemeManager.ThemeListener {

  /**
   * Starting page position, read from the int argument stored under id and applied with
   * setCurrentItem in onViewCreated.
   */
  private int currentIndex;
  private String[] articleIds;
  private ViewPager viewPager;


  private DetailPagerAdapter pagerAdapter;

  public DetailPagerFragment() {

  }

  public static DetailPagerFragment newInstance(int id, String[] aids) { //根据所有的id和字符串数组创建此fragment
    DetailPagerFragment detailpagerFragment = new DetailPagerFragment();
    Bundle args = new Bundle();
    args.putInt("id", id);
    args.putStringArray("ids", aids);
    detailpagerFragment.setArguments(args);
    return detailpagerFragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    currentIndex = getArguments().getInt("id"); //记录当前页
    articleIds = getArguments().getStringArray("ids"); //记录文章的id组
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.detail_activity, container, false);  //绑定文章的布局
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ThemeManager.addListener(this);

    viewPager = (ViewPager)view.findViewById(R.id.detailpager); //pager的viewPager
    pagerAdapter = new DetailPagerAdapter( //详情页面的适配器
            articleIds, getChildFragmentManager(), getContext());
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(currentIndex);

    updateBackground(); //更新背景
  }

  private void updateBackground() { // 更新背景
    // Guarded because a theme callback can arrive while the fragment is not added, and
    // getResources() needs an attached fragment.
    if (isAdded()) {
      viewPager.setBackground(new ColorDrawable(getResources().
              getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
    }
  }



  @Override
  public void onThemeChanged() {
    updateBackground();
  }

  @Override
  public void onDestroyView() {
    ThemeManager.removeListener(this);
    super.onDestroyView();
  }

  public class DetailPagerAdapter extends FragmentStatePagerAdapterBase { //详情页pager的适配器()
    private String[] articleIds;
    private Context context;

    public DetailPagerAdapter(String[] articleIds, FragmentManager fm, Context context) {
      super(fm);
      this.articleIds = articleIds;
      this.context = context;
    }

    @Override
    public int getCount() {
      // A null id array gives an empty pager.
      return articleIds == null ? 0 : articleIds.length;
    }

    @Override
    public Fragment getItem(int position) { //得到一个新的详情页的fragment
      // Each call makes a new page from the id at that position, passing this adapter's context,
      // which the page stores in its shared static field.
      return DetailFragment2.newInstance(articleIds[position], context);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Analytics page tracking, paired with onPause.
    MobclickAgent.onPageStart("单个项目文章列表");  //统计页面
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("单个项目文章列表");
  }
}
