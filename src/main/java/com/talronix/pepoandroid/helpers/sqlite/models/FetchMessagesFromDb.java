/*
 * Loads a range of a conversation's messages from the local database on an AsyncTask worker thread
 * and hands them to a listener. doInBackground takes a message index, either the one given or the
 * cached position of the anchor or last message, and turns it into a page count. It fetches that
 * many pages and loads the replies, included entities and reactions for the ids it found. It then
 * calls appendMessages or noDataInDb. Both callbacks run on the worker thread, and the listener is
 * held weakly, so a collected listener simply gets no call.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import com.talronix.pepoandroid.fragments.ChatFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageReactionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class FetchMessagesFromDb extends AsyncTask<String, Void, Void> {
    /**
     * A weak reference, so this task does not keep its listener alive while it runs.
     */
    private WeakReference<FetchMessagesFromDbInterface> mListener;
    long anchoringMessageId;
    long lastMessageId;
    String scroll;
    String inputTaskName;
    /**
     * A value of 0 or below means the index is looked up from the message cache.
     */
    int msgIndex;
    String readPayload;
    boolean flushAdapter;
    JSONObject payload;
    long conversationId;

    public FetchMessagesFromDb(long anchoringMessageId, long lastMessageId, String scroll, String inputTaskName, int msgIndex, String readPayload, boolean flushAdapter, JSONObject payload, long conversationId, FetchMessagesFromDbInterface fmfdi ){
        this.anchoringMessageId = anchoringMessageId;
        this.lastMessageId = lastMessageId;
        this.scroll = scroll;
        this.inputTaskName = inputTaskName;
        this.msgIndex = msgIndex;
        this.readPayload = readPayload;
        this.flushAdapter = flushAdapter;
        this.payload = payload;
        this.conversationId = conversationId;
        setmListener(fmfdi);
    }



    /**
     * Returns 0 when the message is not in the cache, and 0 means the lookup did not find a
     * position.
     */
    public int fetchMessageIndex(long anchoringMessageId) {

        MessageData m_msg = CachedEntityGetter.getInstance().getMessageData(anchoringMessageId);

        if(m_msg!=null) {
            return m_msg.getPosition();
        }
        return 0;
    }

    public void setmListener(FetchMessagesFromDbInterface fmfdi) {
        this.mListener = new WeakReference<FetchMessagesFromDbInterface>(fmfdi);
    }

    public FetchMessagesFromDbInterface getmListener() {
        return this.mListener != null?this.mListener.get():null;
    }

    @Override
    protected Void doInBackground(String... strings) {

        final long lastIdToQueryAfter;
        // A negative anchor is treated as no anchor.
        if (anchoringMessageId > 0) {
            lastIdToQueryAfter = anchoringMessageId;
        } else {
            lastIdToQueryAfter = 0;
        }
        final long lookupMessageId;

        // lastMessageId is used only when there is no anchor. With anchor 0 and last 120 the
        // lookup is 120, and with anchor 50 it is 50 whatever the last id is.
        if (lastIdToQueryAfter == 0 && lastMessageId > 0) {
            lookupMessageId = lastMessageId;
        } else {
            lookupMessageId = lastIdToQueryAfter;
        }

        //getting the global desired msgIndex for the operation
        if (msgIndex <= 0) {
            msgIndex = fetchMessageIndex(lookupMessageId);
        }

        // need for calculating the pages
        int tmpMsgIndex = msgIndex;
        int pages = 1;
        // Scrolling up takes one off the index. With index 41 and a page size of 20 this gives 40,
        // which is 2 pages.
        if (msgIndex > 0 && ChatFragment.isScrollingUp(scroll)) {
            tmpMsgIndex = msgIndex - 1;
        } else if (msgIndex > 0 && ChatFragment.isScrollingDown(scroll)) {
            tmpMsgIndex = msgIndex + 1;
        }

        if (msgIndex > 0 && !"poll_for_data".equals(inputTaskName)) {
            // Example: index 45, scrolling down, so 46; with messageListPageSize 20, ceil(46/20) gives
            // 3 pages. Polling or an index of 0 keeps 1 page.
            pages = (int) Math.ceil((float) tmpMsgIndex / (float) AppGlobals.messageListPageSize);
        }

        // pages can be 0 here. With index 1 while scrolling up, tmpMsgIndex is 0 and ceil(0/20) is
        // 0, so nothing is fetched and no callback runs.
        if (pages > 0) {
            MessageEntityModel.MessageResultSet set = MessageEntityModel.getInstance().fetchMessages(pages, conversationId);
            if(set!=null) {
                boolean shouldAppend = true;
                // These two tasks accept a partial page. Every other task needs a complete page,
                // and otherwise it calls noDataInDb and appends nothing.
                if ("initial_data".equalsIgnoreCase(inputTaskName) || "get_data_before_posting_temp".equalsIgnoreCase(inputTaskName)) {
                    //No Problem
                } else {
                    if (set.isPageComplete()) {
                        shouldAppend = true;
                    } else {
                        shouldAppend = false;
                        FetchMessagesFromDbInterface listener = getmListener();
                        if (listener != null) {
                            listener.noDataInDb();
                        }
                    }
                }
                if(shouldAppend) {

                    int messagesFound = set.getMessageIds().size();


                    //now building replies
                    if (set.getReplyIds().size() > 0) {
                        ReplyEntityModel.getInstance().buildReplies(set.getReplyIds());
                    }

                    if (set.getIncludedEntities().size() > 0) {
                        IncludedEntityModel.getInstance().selectEntitiesByIds(set.getIncludedEntities());
                    }
                    if (set.getMessageIds().size() > 0) {
                        MessageReactionsEntityModel.getInstance().selectEntitiesByIds(set.getMessageIds());
                    }

                    boolean suspendAutoLoadMore = false;

                    // The flag is set only when messages were found, exactly one page was read,
                    // the task is not initial_data, the conversation is cached and its kind is not
                    // secret_messaging.
                    if (messagesFound > 0 && pages == 1 && !inputTaskName.equalsIgnoreCase("initial_data")) {
                        final ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
                        if (conversationData!=null && !conversationData.getKind().equalsIgnoreCase("secret_messaging") && pages == 1) {
                            suspendAutoLoadMore = true;
                        }
                    }

                    FetchMessagesFromDbInterface listener = getmListener();
                    if (listener != null) {
                        // suspendAutoLoadMore goes into the parameter that the interface names
                        // append.
                        listener.appendMessages(inputTaskName, flushAdapter, set.getMessages(), suspendAutoLoadMore, scroll, set.getActiveMessages());
                    }
                }
            }
        }
        return null;
    }






    public interface FetchMessagesFromDbInterface {
        void appendMessages(String taskName, boolean flushAdapter, ArrayList<MessageData> messages, boolean append, String scroll, int activeMessages);
        void noDataInDb();
    }
}
