/*
 * A pager adapter whose getItem returns createPage(position), so every page is a
 * BaseChildPageFragment. The holder also calls createPage to reach a page.
 */
package com.talronix.pepoandroid.fragments.ViewPagerFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class ChildPageAdapter extends FragmentPagerAdapter {
    public ChildPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return createPage(position);
    }

    public abstract BaseChildPageFragment createPage(int position);
}
