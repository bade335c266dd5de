/*
 * Pages through suggested users, with one SuggestUserFragment for each ConversationGroups entry in
 * the shared users list, each page given the current listener. getItemPosition finds a page's
 * entry in that list, so pages whose entry was removed are destroyed on a data-set change.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.talronix.pepoandroid.fragments.SuggestUserFragment;
import com.talronix.pepoandroid.pojos.ConversationGroups;

import java.util.ArrayList;

public class UserAdapter2 extends StatefulFragmentPagerAdapter {
    ArrayList<ConversationGroups> users;

    int itemCount = 0;
    int lastCount = 0;
    private FragmentManager fragmentManager;


    SuggestUserFragment.SuggestUserInteraction listener;

    public void setListener(SuggestUserFragment.SuggestUserInteraction listener) {
        this.listener = listener;
    }

    public UserAdapter2(FragmentManager fm, ArrayList<ConversationGroups> users, SuggestUserFragment.SuggestUserInteraction listener) {
        super(fm);
        this.users = users;
        this.fragmentManager = fm;
        this.listener = listener;
    }


    @Override
    public int getItemPosition(Object fragment) {
        int position = POSITION_NONE;
        SuggestUserFragment suggestUserFragment = (SuggestUserFragment) fragment;
        ConversationGroups conversationGroups = suggestUserFragment.getUser();
        // indexOf relies on ConversationGroups equality; an entry that is not found gives
        // POSITION_NONE.
        position = users.indexOf(conversationGroups);
        if (position < 0) {
            position = POSITION_NONE;
        }
        return position;
    }


    @Override
    public Fragment getItem(int position) {
        SuggestUserFragment fragment = null;
        ConversationGroups conversationGroups = users.get(position);
        long userId = conversationGroups.getUserId();
        if (fragment == null && position < getCount()) {
            Log.d(getClass().getName(), "Get item called for position::" + position + "::userId: " + userId);
            // A new page is built on each call; the adapter keeps no record of the pages it built.
            fragment = SuggestUserFragment.newInstance(conversationGroups, listener);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Recomputed from the shared list on each call, so the caller's changes show at the next
        // refresh.
        itemCount = users.size();
        return itemCount;
    }

    public void clearUsers() {
        // Clears the caller's own list, because the adapter shares it rather than holding a copy.
        users.clear();
    }


    public void reset(){
        users.clear();
    }


}
