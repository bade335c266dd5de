/*
 * Shows a chat's messages through a view model filtered with "my_posts", and inserts a dated label
 * header before each message that has activity data. bindConversationInfo fills activityItems from
 * the conversation JSON, keyed by message id. findMessagePosition reads that map while the list is
 * built, and formatActivityLabel picks the label wording from the activity type.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.talronix.pepoandroid.customview.emptystate.MyPostEmptyView;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ViewModel.FilteredConversationViewModel;
import com.talronix.pepoandroid.pojos.chat.Activity2;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

public class ActivityFragment extends FilterFragment {

    /**
     * Maps a message id to its activity record. bindConversationInfo writes it and
     * findMessagePosition reads it; entries are added or overwritten here but never removed.
     */
    protected HashMap<Long, Activity2> activityItems = new HashMap<>();

    /**
     * Stores the chat id under "chat_id" in the arguments bundle, so the fragment can read it back
     * after Android recreates it.
     */
    public static ActivityFragment newInstance(long chatId) {
        ActivityFragment mfragment = new ActivityFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        mfragment.setArguments(args);
        return mfragment;
    }

    @Override
    protected int findMessagePosition(int position, MessageData message) {
        long messageLookup = message.getMessageId();
        // A header is added only when the message has an activity entry, is active, and the
        // adapter already holds items; in any other case position comes back unchanged.
        Activity2 activity = activityItems.get(messageLookup);
        if (activity != null && message.isActive() && messageAdapter.getItemCount() > 0) {
            String labelText;
            boolean lastSection = false;
            NamedCount lastItem;
            int count = 1;
            // The header count continues from the NamedCount found before this position, so a
            // previous header holding 3 gives the new one 4. When none is found, the count stays 1
            // and the header goes to index 0.
            Object tmpLastItem = findPreviousNamedCount(position - 1);
            if (tmpLastItem != null) {
                lastItem = (NamedCount)tmpLastItem;
                count = lastItem.getCount() + 1;
            } else {
                lastSection = true;
            }

            labelText = formatActivityLabel(activity.getActivityType(), activity.getActedAt());
            if (lastSection) {
                // This is the first item.  Insert it at the top.
                messageAdapter.insertItem(0, new NamedCount(labelText, count));
            } else {
                messageAdapter.insertItem(position, new NamedCount(labelText, count));
            }
            // The inserted header shifts the message one slot down, and the returned position
            // tells the caller where the message now sits.
            position += 1;

        }
        return position;
    }

    /**
     * Format the label from the activity type and date
     */
    private String formatActivityLabel(String activityType, long timestamp) {
        // Each known type maps to its own string resource with the short date filled in; any other
        // type falls back to the acted_on wording. activityType must be non-null, because
        // switching on a null String throws NullPointerException.
        String date = DateUtils.formatShortDate(timestamp);
        String format;
        switch(activityType) {
            case "reply": {
                format = String.format(Locale.US, ResourceHelper.getStringValue(R.string.replied_on), date);
                break;
            }
            case "post": {
                format = String.format(Locale.US, ResourceHelper.getStringValue(R.string.posted_on), date);
                break;
            }
            case "reaction": {
                format = String.format(Locale.US, ResourceHelper.getStringValue(R.string.reacted_on), date);
                break;
            }
            default: {
                format = String.format(Locale.US, ResourceHelper.getStringValue(R.string.acted_on), date);
                break;
            }
        }
        return format;
    }

    @Override
    protected void bindConversationInfo(JSONObject json) {
        if (json != null) {
            try {
                // Each key is a message id in decimal text, and its value is the activity object.
                // A non-numeric key throws NumberFormatException, which this catch does not
                // handle. A JSONException ends the loop but keeps the entries already stored.
                Iterator<String> keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    JSONObject activityJson = json.getJSONObject(key);
                    long messageId = Long.parseLong(key);
                    activityItems.put(messageId, new Activity2(activityJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getTitle() {
        return ResourceHelper.getStringValue(R.string.my_posts);
    }

    @Override
    protected void onEmptyChat() {
        if (messageAdapter.getItemCount() <= 0) {
            // The empty-state view is added only when the adapter shows no items at all.
            MyPostEmptyView myPostEmptyView = new MyPostEmptyView(getActivity());
            coordinatorLayout.addView(myPostEmptyView.getMainView());
        }
    }

    @Override
    protected void initReceivers() {
        // The conversation is loaded for this chat id through a view model filtered with
        // "my_posts".
        chatViewModel = new FilteredConversationViewModel(getChatId(), "my_posts");
    }
}
