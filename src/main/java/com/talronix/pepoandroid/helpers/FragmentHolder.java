/*
 * Pairs a fragment with a stack tag; the tag is reachable only through the package-private field.
 */
package com.talronix.pepoandroid.helpers;

import android.support.v4.app.Fragment;

public class FragmentHolder {
    Fragment fragment;
    String tag;
    public FragmentHolder(Fragment fragment, String stackTag){
        this.fragment = fragment;
        this.tag = stackTag;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
