/*
 * A pager adapter that keeps one fragment per page position and creates missing ones through
 * getItem. When a page leaves the pager, it saves that page's state by position and removes the
 * fragment. Adds and removes collect in one transaction that is begun lazily and committed in
 * finishUpdate. saveState packs the per-position states under "states" and each added fragment
 * under "f" plus its index, and restoreState rebuilds both lists from that bundle. setPrimaryItem
 * makes only the current page's menu and user hint visible.
 */
package com.elnerel.blogapp.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.blogapp.util.AppLog;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapterBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Begun by the first add or remove of an update and shared until finishUpdate commits it.
     */
    private FragmentTransaction currentTransaction = null;
    protected Fragment primaryFragment = null;
    /**
     * Indexed by page position and padded with null; a null slot means that page has no live
     * fragment.
     */
    protected ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Also indexed by position; an entry is written when its page is destroyed and applied when
     * the page is created again.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();

    public FragmentStatePagerAdapterBase(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int pos);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Pads with null so that set(position) is in range; e.g. size 1 and position 3 adds three
        // nulls.
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // State is captured before removal so a later instantiateItem at this position can restore
        // it. A fragment the manager does not hold (yet) has none to save.
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss still commits after the host has saved its state, where
            // commit would throw. executePendingTransactions then runs the transaction at once.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment;
        // A live fragment at this position is returned without opening a transaction.
        if (fragments.size() > position) {
            fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        if (savedStates.size() > position) {
            Fragment.SavedState savedState = savedStates.get(position);
            if (savedState != null) {
                // The state saved when this page was destroyed has to be set before the fragment
                // is added.
                fragment.setInitialSavedState(savedState);
            }
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start hidden; setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        if (parcelable != null) {
            Bundle bundle = (Bundle) parcelable;
            bundle.setClassLoader(classLoader);
            Parcelable[] savedStateArray = bundle.getParcelableArray("states");
            // Both lists are cleared first, so a restore replaces their contents rather than
            // merging.
            savedStates.clear();
            fragments.clear();
            if (savedStateArray != null) {
                for (int i = 0; i < savedStateArray.length; i++) {
                    savedStates.add((Fragment.SavedState) savedStateArray[i]);
                }
            }

            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    // The digits after "f" give the position; e.g. "f3" is page 3.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        fragment.setMenuVisibility(false);
                        fragments.set(index, fragment);
                    } else {
                        AppLog.logWarning("FragmentStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // Null is returned when there is neither a saved state nor an added fragment.
        if (savedStates.size() > 0) {
            bundle = new Bundle();
            Fragment.SavedState[] savedStateArray = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(savedStateArray);
            bundle.putParcelableArray("states", savedStateArray);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            // Only fragments attached to the manager are stored, because putFragment needs a
            // fragment the manager holds.
            if (fragment != null && fragment.isAdded()) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                String key = "f" + i;
                fragmentManager.putFragment(bundle, key, fragment);
            }
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Nothing changes when the same page becomes primary again.
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }
}
