/*
 * A chat filter screen that lists only the featured messages of one chat. It gets them through a
 * view model created with the "featured" filter. As each featured message is placed in the
 * adapter, a running count header is inserted ahead of it. It reloads when a message is
 * unfeatured, and it shows an empty-state view when the adapter is empty.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;

import com.talronix.pepoandroid.customview.FeaturedEmptyView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ViewModel.FilteredConversationViewModel;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

import java.util.Locale;

public class FeaturedFragment extends FilterFragment {

    /**
     * The chat id is stored under "chat_id" in a new Bundle, which replaces the empty Bundle set
     * by the FilterFragment constructor.
     */
    public static FeaturedFragment newInstance(long chatId){
        FeaturedFragment fragment = new FeaturedFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        fragment.setArguments(args);
        return fragment;
    }

    public FeaturedFragment(){
    }

    /**
     * Returns the index at which the message goes. It is one past pos when a header was inserted.
     * Example: a header with count 2 found before pos gives a new header "3 featured" at pos, and
     * the message then goes at pos + 1.
     */
    @Override
    protected int findMessagePosition(int pos, MessageData msg) {
        // Featured messages are preceded by a running "N featured" header
        if (msg.isFeatured() && messageAdapter.getItemCount() > 0){
            int value;
            int namedCountPose = pos;
            Object namedCount = findPreviousNamedCount(pos-1);
            if (namedCount != null){
               value = ((NamedCount)namedCount).getCount();
               value++;
            }else{
                // With no earlier header this is the first featured item, so a count of 1 is
                // inserted at the top of the list.
                value = 1;
                namedCountPose = 0;
            }
            messageAdapter.addItemAt(namedCountPose, new NamedCount(formatCount(value), value));
            pos++;
        }

        return pos;
    }

    private String formatCount(int count){
        // Locale.US keeps the digits formatted the same whatever the device locale is.
        return String.format(Locale.US, ResourceHelper.getStringValue(R.string.x_featured), count);
    }

    @Override
    protected void initReceivers() {
        chatViewModel = new FilteredConversationViewModel(getChatId(), "featured");
    }

    @Override
    protected boolean shouldReloadOnUnfeature() {
        return true;
    }

    @Override
    protected String getTitle() {
        return ResourceHelper.getStringValue(R.string.featured);
    }

    @Override
    protected void onEmptyChat() {
        if (messageAdapter.getItemCount() <= 0) {
            // The host flag comes from chatSettings.isFeatured() when settings are loaded, and
            // otherwise from the isHost field.
            boolean isChatHost = (chatSettings != null) ? chatSettings.isFeatured() : isHost;
            FeaturedEmptyView view = new FeaturedEmptyView(getActivity()) ;
            view.setIsHost(isChatHost);
            coordinatorLayout.addView(view.getMainView());
        }
    }
}
