/*
 * Feed row shown in place of a hidden message or a hidden conversation, with an unhide action and,
 * for conversations, a more-options action. bind records the message id and the mode, then builds
 * the statement text. onClick reads the message from the entity cache again, calls the matching
 * method of the weakly held HiddenMessageListener and records a tracking event. The generic
 * FeedContentView hooks are empty or return null, since this row has no heading views or bound
 * data object.
 */
package com.talronix.pepoandroid.customview.feed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.production.R;

import java.lang.ref.WeakReference;

public class HiddenMessageView extends FeedContentView implements View.OnClickListener {
    /**
     * Starts as a reference to null, so get() returns null and clicks do nothing until setListener
     * is called; because it is weak, it does not keep the listener reachable.
     */
    private WeakReference<HiddenMessageListener> listenerRef = new WeakReference<>(null);
    private TextView feedOptionsTextView;
    private TextView hiddenStatementTextView;
    private TextView dotView;
    /**
     * Set in bind; it decides both the statement text and which unhide callback onClick calls.
     */
    private boolean conversationHidden = false;
    private TextView unhideTextView;
    /**
     * Kept so onClick can look the message up again in the cache.
     */
    private long messageId;

    public HiddenMessageView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.feed_message_empty_layout, this);
        unhideTextView = (TextView) findViewById(R.id.unhide_tv);
        feedOptionsTextView = (TextView) findViewById(R.id.feed_options_tv);
        hiddenStatementTextView = (TextView) findViewById(R.id.hidden_post_statement_tv);
        dotView = (TextView) findViewById(R.id.dot_view);
        // Only these two views handle clicks, and onClick switches on their ids.
        unhideTextView.setOnClickListener(this);
        feedOptionsTextView.setOnClickListener(this);
        addEndDivider(R.id.hidden_button_tv);
        addProgressOverlay();
    }

    public void bind(long messageId, boolean conversationHidden) {
        this.messageId = messageId;
        this.conversationHidden = conversationHidden;
        if (conversationHidden) {
            // Both cache lookups are chained without null checks, so for a hidden conversation the
            // message and its conversation must already be cached.
            long conversationId = CachedEntityGetter.getInstance().getMessageData(messageId).getConversationId();
            String topicName = CachedEntityGetter.getInstance().getConversationData(conversationId).getTitle();

            String topicType = ResourceHelper.getStringValue(R.string.hidden_conversation_statement);
            SpannableString topicNameSS = new SpannableString(topicName);
            Typeface boldTypeFace = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
            // The whole title is set in the semibold face; the text reads as the statement, a
            // space, the bold title and a full stop.
            topicNameSS.setSpan(new CustomTypefaceSpan("", boldTypeFace), 0, topicNameSS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            hiddenStatementTextView.setText(TextUtils.concat(topicType, " ", topicNameSS, "."));
            // More-options and the separating dot appear only for hidden conversations.
            setOptionsVisible(true);
        } else {
            hiddenStatementTextView.setText(ResourceHelper.getStringValue(R.string.hidden_post_statement));
            setOptionsVisible(false);
        }

    }

    private void setOptionsVisible(boolean visible) {
        feedOptionsTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        dotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(HiddenMessageListener listener) {
        listenerRef = new WeakReference<>(listener);

    }

    @Override
    public void resetView() {

    }

    @Override
    protected TextView getHeadingTextView() {
        return null;
    }

    @Override
    protected TextView getSubHeadingTextView() {
        return null;
    }

    @Override
    public void bind(BaseContentData contentData, MessageContentProvider messageContentProvider) {
        super.bind(contentData, messageContentProvider);
    }

    @Override
    public BaseContentData getContentData() {
        return super.getContentData();
    }

    @Override
    protected BaseData getData() {
        return null;
    }

    @Override
    public void bindData(Object restoreState) {

    }

    @Override
    public void onClick(View v) {
        // Fetched before the switch because both branches pass it to track.
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        switch (v.getId()) {
            case R.id.unhide_tv:
                HiddenMessageListener current = listenerRef.get();
                if (current != null) {
                    // A hidden conversation is unhidden and tracked through the message's
                    // conversation data; a single message is tracked through the message itself.
                    if (conversationHidden) {
                        current.onUnhideConversation(getContentId(), messageId);
                        track("unhide", messageData.getConversationData());
                    } else {
                        current.onUnhideMessage(getContentId(), messageId);
                        track("unhide", messageData);
                    }
                }
                break;
            case R.id.feed_options_tv:
                current = listenerRef.get();
                // No tracking happens when no listener is set, in either branch.
                if (current != null) {
                    current.onOptionsClicked();
                    track("more_options", messageData, "hidden_feed_msg_more_options");
                }
                break;
        }
    }

    @Override
    public String getSourceViewId() {
        return "hidden_feed_content_item";
    }

    /**
     * Callbacks for the row's two actions; both unhide methods receive the row's content id and
     * the hidden message id.
     */
    public interface HiddenMessageListener {
        void onUnhideMessage(String contentId, long messageId);

        void onUnhideConversation(String contentId, long messageId);

        void onOptionsClicked();
    }
}
