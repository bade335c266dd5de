/*
 * Pages through a conversation's spotlight messages, with one SpotlightMessageViewFragment for
 * each message id in the shared messageIds list. getItem builds a page on demand and records it in
 * messageFragments under its message id through a weak reference. getFragmentById, getFragmentAt,
 * hideMessage and showMessage later read that map to reach the live page. getItemPosition maps a
 * page back to its id's current index, so pages whose ids have left the list are dropped on a
 * data-set change. The listener fragment gives every new page the spotlighted id, the playback
 * delay, the progress timer and the playback callbacks.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.talronix.pepoandroid.fragments.SpotlightMessageViewFragment;
import com.talronix.pepoandroid.fragments.SpotlightViewFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.chat.MessageData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SpotlightMessageAdapter extends StatefulFragmentPagerAdapter  {

    ArrayList<Long> messageIds;
    /**
     * Weak references let pages be collected once nothing else holds them; a collected entry then
     * reads as null, and getItem builds a fresh page.
     */
    HashMap<Long, WeakReference<SpotlightMessageViewFragment>> messageFragments = new HashMap<Long, WeakReference<SpotlightMessageViewFragment>>();
    int itemCount = 0;
    int lastCount = 0;
    long conversationId;
    private SpotlightViewFragment listener;
    private FragmentManager fragmentManager;

    public SpotlightMessageAdapter(FragmentManager fm, ArrayList<Long> messageIds, long conversationId, SpotlightViewFragment listener) {
        super(fm);
        this.messageIds = messageIds;
        this.conversationId = conversationId;
        this.listener = listener;
        this.fragmentManager = fm;
    }


    /**
     * Returns null both when no page was registered for the id and when its page has already been
     * collected.
     */
    public SpotlightMessageViewFragment getFragmentById(long messageId) {
        SpotlightMessageViewFragment fragment = null;
        WeakReference<SpotlightMessageViewFragment> fragmentSoftRef = messageFragments.get(messageId);
        if (fragmentSoftRef != null) {
            fragment = fragmentSoftRef.get();
        }
        return fragment;
    }


    @Override
    public int getItemPosition(Object fragment) {
        int position = POSITION_NONE;
        SpotlightMessageViewFragment messageViewFragment = (SpotlightMessageViewFragment) fragment;
        // The page's id is set when it is made; its message is there only once loaded.
        long messageId = messageViewFragment.getMessageId();

        // indexOf compares boxed Long values, so a page keeps its place at the id's new index;
        // e.g. after the first id is removed, the page for old index 2 reports 1.
        position = messageIds.indexOf(messageId);
        if (position >= 0) {
            Log.d(getClass().getName(), "On Create Called for:messageId:getItemPosition:" + messageId);
        } else {
            Log.d(getClass().getName(), "On Create Called for:messageId:getItemPosition:recreate:" + messageId);
            // POSITION_NONE makes the pager destroy this page and ask getItem for a new one.
            position = POSITION_NONE;
        }

        return position;
    }


    public Fragment getFragmentAt(int position) {
        // Positions at or past the end return null instead of throwing.
        if (position >= messageIds.size()) {
            return null;
        }
        long messageId = messageIds.get(position);
        return getFragmentById(messageId);
    }

    @Override
    public Fragment getItem(int position) {
        SpotlightMessageViewFragment fragment = null;
        long messageId = messageIds.get(position);
        fragment = getFragmentById(messageId);
        if (fragment == null && position < getCount()) {
            Log.d(getClass().getName(), "Get item called for position::" + position + "::messageId: " + messageId);
            // Only the page for the message the listener currently spotlights gets the listener's
            // playback delay; every other page gets AppGlobals.stateLoaded in that argument.
            if (listener.getSpotlightMessageId() == messageId) {
                fragment = SpotlightMessageViewFragment.newInstance(conversationId, messageId, 0,listener.getPlaybackDelay());
            } else {
                fragment = SpotlightMessageViewFragment.newInstance(conversationId, messageId, 0, AppGlobals.stateLoaded);
            }
            fragment.setVideoPlayer(listener.getProgressTimer());
            fragment.setPlaybackListener(listener);
            fragment.setBottomOffset(position);
            WeakReference<SpotlightMessageViewFragment> msgView = new WeakReference<SpotlightMessageViewFragment>(fragment);
            // Registering the page lets getFragmentById reach it later without asking the
            // FragmentManager.
            messageFragments.put(messageId, msgView);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Recomputed on each call, so additions to or removals from the shared list show at the
        // next pager refresh.
        itemCount = messageIds.size();
        return itemCount;
    }

    public void hideMessage(String sender, int position) {
        // Out-of-range positions are ignored; when a live page is found, its visibility is
        // reloaded at once.
        if (position < messageIds.size()) {
            long messageId = messageIds.get(position);
            Log.d("Hiding message:", "::" + messageId);
            SpotlightMessageViewFragment fragment = getFragmentById(messageId);
            if (fragment != null) {
                fragment.reloadVisibility();
            }
        }
    }

    public void showMessage(String sender, int position) {
        long messageId = messageIds.get(position);
        SpotlightMessageViewFragment fragment = getFragmentById(messageId);
        Log.d("Showing message:", "::" + messageId);
        if (fragment != null) {
            // Unlike hideMessage, the visibility change is scheduled instead of reloaded
            // immediately.
            fragment.scheduleVisibilityUpdate();
        }

    }


    public void clearMessageFragments() {
        // Only forgets the references, so getFragmentById returns null until getItem registers
        // pages again.
        messageFragments.clear();
    }

    public void clearMessageIds() {
        // The adapter holds the caller's own list, so the caller sees it emptied too.
        messageIds.clear();
    }

    public void setListener(SpotlightViewFragment listener) {
        this.listener = listener;
    }


}
