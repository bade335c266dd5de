/*
 * Shows the trending messages of a chat as a FilterFragment, fed by a
 * FilteredConversationViewModel with filter "trending". Each active message gets a NamedCount
 * header inserted before it that carries a running count, and an empty view is added when the
 * adapter has no items.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;

import com.talronix.pepoandroid.customview.emptystate.TrendingEmptyView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ViewModel.FilteredConversationViewModel;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

import java.util.Locale;

public class TrendingFragment extends FilterFragment {

    public static TrendingFragment newInstance(long chatId) {
        TrendingFragment fragment = new TrendingFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int findMessagePosition(int position, MessageData messageData) {
        if(messageData.isActive() && messageAdapter.getItemCount() > 0) {
            NamedCount namedCount = (NamedCount) findPreviousNamedCount(position - 1);
            int count = 0;
            int index;

            if(namedCount != null) {
                count = namedCount.getCount() + 1;
                index = position;
            } else {
                index = 0;
                count++;
            }

            messageAdapter.insertItem(index, new NamedCount(formatCount(count), count));
            return ++position;
        }

        return position;
    }

    private String formatCount(int count) {
        // Locale.US keeps the digits in Western form whatever the device locale.
        return String.format(Locale.US, ResourceHelper.getStringValue(R.string.x_trending), count);
    }

    @Override
    protected String getTitle() {
        return ResourceHelper.getStringValue(R.string.trending);
    }

    @Override
    protected void onEmptyChat() {
        if(messageAdapter.getItemCount() <= 0){
            TrendingEmptyView emptyView = new TrendingEmptyView(getActivity());
            coordinatorLayout.addView(emptyView.getMainView());
        }
    }

    @Override
    protected void initReceivers() {
        chatViewModel = new FilteredConversationViewModel(getChatId(), "trending");

    }
}
