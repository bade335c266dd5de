/*
 * Lists a chat's conversation filtered to "spotlights", on top of FilterFragment. When an active
 * message is placed at the head of the list, findMessagePosition can insert an "ended spotlight"
 * count header and push the message one row down. An empty chat gets a dedicated empty-state view.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;

import com.talronix.pepoandroid.customview.emptystate.SpotlightFilterEmptyView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ViewModel.FilteredConversationViewModel;
import com.talronix.pepoandroid.pojos.chat.LiveSpotlight;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

import java.util.Locale;

public class SpotlightListFragment extends FilterFragment {

    public static SpotlightListFragment newInstance(long chatId) {
        SpotlightListFragment fragment = new SpotlightListFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isTempPostedFlag() {
        return true;
    }

    @Override
    protected void initReceivers() {
        chatViewModel= new FilteredConversationViewModel(getChatId(), "spotlights");

    }

    @Override
    protected String getTitle() {
        return ResourceHelper.getStringValue(R.string.spotlights);
    }


    /**
     * Only active messages shift. At index 0 with at most one item, a header with count 1 goes in
     * row 0 and the message moves to 1. At index 1 under a LiveSpotlight, a header with count 0
     * goes in row 1 and the message moves to 2. Otherwise the index is unchanged.
     */
    @Override
    protected int findMessagePosition(int index, MessageData messageData) {
        if (messageData.isActive()) {
            if (index == 0 && messageAdapter.getItemCount() <= 1) {
                messageAdapter.insertItem(0, new NamedCount(formatCount(1), 1));
                index++;
            } else if (index == 1 && messageAdapter.getItemAt(0) instanceof LiveSpotlight) {
                messageAdapter.insertItem(index, new NamedCount(formatCount(0), 0));
                index++;
            }
        }
        return index;
    }

    @Override
    protected void onEmptyChat() {
        // The empty view is added only while the adapter holds no items.
        if (messageAdapter.getItemCount() <= 0) {
            SpotlightFilterEmptyView spotlightFilterEmptyView = new SpotlightFilterEmptyView(getActivity());
            coordinatorLayout.addView(spotlightFilterEmptyView.getMainView());
        }
    }

    /**
     * Formats the ended spotlight label for the given count
     */
    private String formatCount(int count) {
        // The string resource is a format pattern that takes the count; Locale.US keeps the digits
        // in ASCII form.
        return String.format(Locale.US, ResourceHelper.getStringValue(R.string.ended_spotlight), count);
    }
}
