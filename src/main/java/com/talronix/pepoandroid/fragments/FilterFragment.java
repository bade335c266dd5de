/*
 * An abstract base for read-only, filtered views of a chat. It turns off the cover, tags, realtime
 * subscription, new-message indicators, reactions and composer by overriding them as no-ops or
 * false. Loading goes through chatViewModel, using the payload tags "initial_data", "more_data"
 * and "poll_for_data". The host activity must implement FilterFragmentInterface, which onAttach
 * checks and holds only weakly. The Q&A empty-view callbacks go back first and then tell that
 * listener.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.emptystate.QaEmptyView;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.NamedCount;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class FilterFragment extends BaseChatFragment implements QaEmptyView.QaListener{

    public interface FilterFragmentInterface {
        void onItemSelected(long chatId);
        void onClose();
    }

    /**
     * A weak reference, so the fragment does not keep the activity alive. getListener returns null
     * once the activity is gone.
     */
    private WeakReference<FilterFragmentInterface> listenerRef;

    /**
     * An empty Bundle is set so the arguments are never null, even when a factory method does not
     * supply its own.
     */
    public FilterFragment(){
        super();
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract String getTitle();

    @Override
    protected boolean hasCover() {
        return false;
    }

    @Override
    protected boolean shouldLoadCover() {
        return false;
    }

    @Override
    protected void showPlace(Place place) {

    }

    @Override
    public void refreshViews() {
        toolbar.setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
        ToolbarHelper.setTwoLineTitle(getActivity(), toolbar, getTitle(), chatName, false);
        bottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        addBackButton();
        refreshViews();
    }

    /**
     * Builds a close icon inside a LinearLayout whose id is app_bar_back. Clicks go to this
     * fragment's click listener. The layout is placed at the start of the toolbar.
     */
    private void addBackButton() {
        //Back Button
        ImageView backView = new ImageView(getActivity());
        backView.setBackgroundResource(android.R.color.transparent);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        backView.setLayoutParams(cancelParams);
        backView.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.close_blue));

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setId(R.id.app_bar_back);
        headerLayout.addView(backView);
        headerLayout.setOnClickListener(this);
        ToolbarHelper.addStartView(getActivity(), toolbar, headerLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    protected void showTags(ArrayList<String> tags) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getName(), "onDestroy Called for Filter Fragment");
        super.onDestroy();
    }

    @Override
    protected void refreshHeader() {

    }

    @Override
    protected boolean isScrollEnabled() {
        return false;
    }

    @Override
    protected void onMessagesUpdated() {

    }

    /**
     * isScrollingDown picks the direction. Scrolling down asks for messages after latestMessageId.
     * Otherwise it asks for messages before oldestMessageId. Both use limit 0 and no read-count
     * payload.
     */
    @Override
    protected void loadMoreData(String requestUrl) {
        if (isScrollingDown(requestUrl)){
            chatViewModel.loadMessagesWithNextPayload(0L, latestMessageId, requestUrl, "more_data", 0, null, false);
        }else{
            chatViewModel.loadMessages(0L, oldestMessageId, requestUrl, "more_data", 0, null, false);
        }
    }

    @Override
    protected void scrollToBottom() {

    }

    @Override
    protected void onConversationLoaded() {

    }

    @Override
    protected void startRealtimeSubscription() {

    }

    @Override
    protected void stopRealtimeSubscription() {

    }

    @Override
    protected void showNewMessagesIndicator() {

    }

    @Override
    protected void hideNewMessagesIndicator() {

    }

    @Override
    protected void loadMessages(long startingMessageId, int limit, boolean isForconversation, boolean isInitialLoad) {
        // Payloads are cleared first, so the initial load does not reuse a previous paging
        // payload.
        chatViewModel.clearPayloads();
        chatViewModel.loadMessagesFromOffset(startingMessageId, 0L, "initial_data", limit, isForconversation);
    }

    @Override
    protected void fetchNewMessages(long messageId, int limit) {
        // Polls for messages newer than messageId. It sends the read-count JSON along with the
        // request.
        chatViewModel.loadMessagesWithNextPayload(0L, messageId, "new", "poll_for_data", limit, buildReadCountJson(), false);
    }

    @Override
    protected boolean isMessageLoaded(int pos, long messageId) {
        return false;
    }

    @Override
    protected boolean showsUnreadDivider() {
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    @Override
    public boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    @Override
    protected void setReaction(Emoji emoji, boolean isReacted) {

    }

    @Override
    protected void onTempMessagePosted(long messageId) {

    }

    @Override
    protected boolean isCoverShown() {
        return true;
    }

    @Override
    protected boolean isTempPostedFlag() {
        return false;
    }

    @Override
    protected void setComposerVisible(boolean isVisible) {

    }

    @Override
    public void onAskQuestions() {
        goBack();
        FilterFragmentInterface listener = getListener();
        if (listener != null){
            listener.onItemSelected(getChatId());
        }
    }

    @Override
    public void onTakeLiveQa() {
        goBack();
        FilterFragmentInterface listener = getListener();
        if (listener != null){
            listener.onClose();
        }
    }

    @Override
    protected void bindConversationInfo(JSONObject conversationJson) {

    }

    /**
     * isTempPostedFlag returns false in this class, so the base selection path runs unless a
     * subclass overrides the flag.
     */
    @Override
    public void onMessageSelected(long chatId, long messageId, MessageData messageData, int position, int itemType) {
        if (isTempPostedFlag()){
            onMessageClicked(messageData, itemType);
        }else {
            super.onMessageSelected(chatId, messageId, messageData, position, itemType);
        }
    }

    @Override
    public void onLoadStarted() {

    }
    /**
     * FeaturedFragment overrides this to true. Other filters do not reload when a message is
     * unfeatured.
     */
    @Override
    protected boolean shouldReloadOnUnfeature() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface fails right away with a
        // RuntimeException.
        if (context instanceof FilterFragmentInterface){
            listenerRef = new WeakReference<FilterFragmentInterface>((FilterFragmentInterface)context);
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement FilterFragmentInterface");
        }
    }

    public FilterFragmentInterface getListener(){
        return (listenerRef != null) ? listenerRef.get() : null;
    }

    /**
     * Scans the adapter backwards over indexes pos - 1 down to 0 and returns the first NamedCount
     * it finds. It returns null if there is none or if pos is 0 or less. Example: pos 4 checks
     * indexes 3, 2, 1 and 0.
     */
    protected Object findPreviousNamedCount(int pos){

        while (pos > 0){
            Object previous = messageAdapter.getItemAt(--pos);
            if (previous instanceof NamedCount){
                return previous;
            }
        }

        return null;
    }

    @Override
    protected int findMessagePosition(MessageData messageData) {
        // When the temp-posted flag is set, a null message maps to position 1 and any other
        // message maps to 2. Otherwise the base lookup is used.
        return isTempPostedFlag() ? (messageData == null) ? 1 : 2 :
                super.findMessagePosition(messageData);
    }
}
