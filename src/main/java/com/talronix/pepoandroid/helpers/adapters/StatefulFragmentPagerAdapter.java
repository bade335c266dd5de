package com.talronix.pepoandroid.helpers.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Pager adapter that adds and removes page fragments through one shared pending transaction and
 * tracks which fragments are attached.
 */
public abstract class StatefulFragmentPagerAdapter extends android.support.v4.view.PagerAdapter {

    private final android.support.v4.app.FragmentManager fragmentManager;
    private android.support.v4.app.FragmentTransaction currentTransaction = null;
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private Fragment currentPrimary = null;


    /**
     * Keys are fragment instances, so getItem must return the same instance for a position for the
     * attached check to skip it.
     */
    private HashMap<Fragment,Boolean> attachedFragments = new HashMap<Fragment, Boolean>();


    public StatefulFragmentPagerAdapter(android.support.v4.app.FragmentManager fm) {
        fragmentManager = fm;

    }

    public abstract Fragment getItem(int pos);

    /** Checks that the pager container has a view id before an update. **/
    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added into the container by its id, so a container without an id cannot
        // take them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    /**
     * Clears only local bookkeeping. Fragments already added stay with the fragment manager.
     */
    public void clearFragments(){
        fragments.clear();
        savedStates.clear();
        attachedFragments.clear();
    }

    /** Adds the fragment for the given position unless it is already attached. **/
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // If we already have this item instantiated, there is nothing
        // to do.
        Fragment f = getItem(position);
        if (attachedFragments.containsKey(f)) {
            return f;
        }

        if (f == null) {
            return null;
        }
        // One transaction collects every add and remove until finishUpdate(ViewGroup) commits it and resets
        // the field.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Pages start hidden. Only the fragment passed to setPrimaryItem(ViewGroup, int, Object) gets its menu
        // and visible hint turned on.
        f.setMenuVisibility(false);
        f.setUserVisibleHint(false);
        currentTransaction.add(container.getId(), f);
        attachedFragments.put(f,true);
        return f;

    }

    /** Removes the fragment of a destroyed page. **/
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Log.v("FragStatePagerAdapter", "Removing item #" + position + ": f=" + object + " v="
                + ((Fragment) object).getView());
        // Dropped from the map so a later call for this position adds it again.
        attachedFragments.remove(fragment);
        currentTransaction.remove(fragment);
    }

    /** Makes the given fragment the visible one. **/
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Passing the same fragment again is a no-op, so the visibility calls run only on a real
        // change.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    /** Commits the pending transaction. **/
    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            if (currentTransaction != null) {
                // Nulling after the commit makes the next add or remove start a fresh transaction.
                currentTransaction.commitNowAllowingStateLoss();
                currentTransaction = null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /** Tells whether the view belongs to the given fragment. **/
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // True only when the page view is the fragment's own root view instance.
        return ((Fragment) o).getView() == view;
    }

    /** No state is saved. **/
    @Override
    public Parcelable saveState() {
        return null;
    }

    /** Restores the saved fragment states and fragments from the bundle. **/
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle)state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState)fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    // Every key starting with "f" must be "f" plus an integer, or parseInt throws.
                    // For example, "f3" restores into slot 3.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        // Pads with nulls so set() stays in range. For index 3 and an empty list,
                        // four nulls are added.
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        fragments.set(index, f);

                    } else {
                        Log.w("FragStatePagerAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }


}
