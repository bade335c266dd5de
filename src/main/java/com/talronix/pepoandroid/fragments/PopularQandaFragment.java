/*
 * Shows a chat's Q&A messages, filtered to guest-user posts, on top of the message list that
 * FilterFragment provides. As each message is placed, the fragment keeps a running "popular"
 * header row (a NamedCount) in the adapter. When nothing is showing, it adds an empty-state view
 * that is set up for host rights and for whether live Q&A is still running.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;

import com.talronix.pepoandroid.customview.emptystate.QaEmptyView;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ViewModel.FilteredConversationViewModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

import java.util.Locale;

public class PopularQandaFragment extends FilterFragment {

    public static PopularQandaFragment newInstance(long chatId){
        PopularQandaFragment fragment = new PopularQandaFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int findMessagePosition(int index, MessageData messageData){
        if(index == 0 && messageAdapter.getItemCount() <= 1){
            messageAdapter.insertItem(0, new NamedCount(buildPopularLabel(1), 1));
            index++;
        }else{
            Object o = messageAdapter.getItemAt(index - 2);
            if(o instanceof NamedCount){
                int count = ((NamedCount)o).getCount() + 1;
                messageAdapter.insertItem(index, new NamedCount(buildPopularLabel(count), count));
                index++;
            }
        }
        return index;
    }

    private String buildPopularLabel(int num){
        // Locale.US keeps the number's digits the same whatever the device locale is.
        return String.format(Locale.US, ResourceHelper.getStringValue(R.string.x_popular_qanda), Integer.valueOf(num));
    }


    @Override
    protected String getTitle() {
        return ResourceHelper.getStringValue(R.string.QandA);
    }

    @Override
    protected void onEmptyChat() {
        if(messageAdapter.getItemCount() > 0){
            //Some messages are showing
        }else{
            QaEmptyView qaEmptyView = new QaEmptyView(getActivity());
            qaEmptyView.setmListener(this);
            ConversationExtendedDetail detail = CachedEntityGetter.getInstance().getConversationExtendedDetail(getChatId());
            // Live chat settings, when loaded, decide host rights; isHost is used only when they
            // are absent.
            qaEmptyView.setHost(chatSettings != null ? chatSettings.canEditHostLive() : isHost);

            if(detail != null) {
                // Live Q&A counts as on only while the host-live expiry is still in the future.
                qaEmptyView.setLiveQAOn(DateUtils.millisUntil(detail.getHostLiveExpiry()) > 0);
            }
            coordinatorLayout.addView(qaEmptyView.getMainView());
        }
    }

    @Override
    protected void initReceivers(){
        // The view model for this chat is filtered with "by_guest_user", so only guest posts reach
        // the list.
        chatViewModel = new  FilteredConversationViewModel(getChatId(), "by_guest_user");
    }
}
