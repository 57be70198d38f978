package com.elnerel.blogapp.framework;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elnerel.blogapp.R;

/**
 * Base of the app's screens. toolbar is the layout's Toolbar (id toolbar), found before
 * super.onViewCreated returns, or null when the layout has none. The hooks below are overridden
 * by the screens that need them.
 */
public class BaseFragment extends Fragment {

    protected Toolbar toolbar;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    }

    /**
     * Asked by the host activity on back; true means the fragment consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isLoadMoreEnabled() {
        return false;
    }

    public boolean needsLazyLoad() {
        return false;
    }

    public boolean isHomeTab() {
        return false;
    }

    public boolean isSwipeEnabled() {
        return false;
    }
}
