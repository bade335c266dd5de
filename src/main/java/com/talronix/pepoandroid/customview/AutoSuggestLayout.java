/*
 * A panel that offers @-mention suggestions for a text field. A caller passes typed text to
 * filterSuggestions, which records it on the adapter and asks an AtMentionSearch to fetch matches.
 * The search reports back through onMentionsLoaded, which fills the adapter only if the reply is
 * for the latest query. Tapping a row hides the panel and passes the user to a weakly held
 * UserSelectListener. The inflated views are exposed through getView.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talronix.pepoandroid.helpers.adapters.UserSuggestionAdapter;
import com.talronix.pepoandroid.helpers.AtMentionSearch;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AutoSuggestLayout extends LinearLayout implements AdapterView.OnItemClickListener,
        AtMentionSearch.AtMentionListener {

    private final AtMentionSearch searcher;
    private LinearLayout scrollView;
    private LinearLayout innerLayout;
    protected UserSuggestionAdapter adapter;
    private ListView suggestionList;

    /**
     * Held weakly, so this view does not keep the listener alive. The caller must keep its own
     * strong reference, or getmListener returns null and selections are dropped.
     */
    private WeakReference<UserSelectListener> listener;
    private long ownerId;

    public AutoSuggestLayout(Context context, long ownerId) {
        super(context);
        this.ownerId = ownerId;
        // The search is bound to this owner for the view's lifetime and reports results back to
        // this instance. The message id is 0 here.
        searcher = new AtMentionSearch(ownerId, 0, "", this);
        initViews(context);
    }

    /**
     * it supports to pass a messageId to AtMentionSearch
     */
    public AutoSuggestLayout(Context context, long ownerId, long messageId) {
        super(context);
        this.ownerId = ownerId;
        searcher = new AtMentionSearch(ownerId, messageId, "", this);
        initViews(context);
    }

    private void initViews(Context context) {

        // Inflated without attaching to this layout. getView hands out scrollView, the inflated
        // container, for the caller to place.
        final View view = LayoutInflater.from(context).inflate(R.layout.auto_suggest,
                this, false);
        scrollView = (LinearLayout) view.findViewById(R.id.scroll_view);
        innerLayout= (LinearLayout) view.findViewById(R.id.auto_suggest_linear_layout);
        suggestionList = (ListView) view.findViewById(R.id.auto_suggest_list);
        adapter = new UserSuggestionAdapter(new ArrayList<ChatUserData>());
        suggestionList.setAdapter(adapter);
        suggestionList.setOnItemClickListener(this);
    }

    public void setmListener(UserSelectListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public AutoSuggestLayout.UserSelectListener getmListener() {
        return null != listener ? listener.get() : null;
    }

    @Override
    public void onMentionsLoaded(String query, ArrayList<ChatUserData> data) {
        scrollView.setVisibility(VISIBLE);
        if (query.equalsIgnoreCase(adapter.getQuery())) {
            adapter.clear();
            adapter.setPattern("(\\b" + query + ")");
            adapter.setUsers(data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.auto_suggest_list:
                final ChatUserData u = adapter.getUser(position);
                // The panel closes and the listener is notified only when isMentionable() returns
                // false. Otherwise the tap does nothing.
                if (!u.isMentionable()) {
                    hide();
                    UserSelectListener listener = getmListener();
                    if (null != listener) {
                        listener.onUserSelected(u);
                    }
                }
                break;
        }
    }

    public void setInnerLayoutParams(LayoutParams layoutParams){
        innerLayout.setLayoutParams(layoutParams);
    }
    public void setOuterLayoutParams(FrameLayout.LayoutParams layoutParams){
        scrollView.setLayoutParams(layoutParams);
    }

    public void hide() {
        scrollView.setVisibility(GONE);
        adapter.clear();
    }

    /**
     * The adapter's query must be set first, because it is what onMentionsLoaded compares each
     * reply against.
     */
    public void filterSuggestions(final String query) {
        adapter.setQuery(query);
        searcher.setQuery(query);
        searcher.fetchMentions();
    }

    public boolean isShowing() {
        return scrollView.getVisibility() == VISIBLE;
    }

    public LinearLayout getView() {
        return scrollView;
    }

    public interface UserSelectListener {
        void onUserSelected(ChatUserData userData);
    }
}
