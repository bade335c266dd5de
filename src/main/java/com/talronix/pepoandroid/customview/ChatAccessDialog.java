/*
 * Extends the chat details dialog with an access section and a more-options icon. The access
 * section shows one action for an access state of "go", "request" or "requested". show() builds
 * the dialog through the base class, which fetches preview details from the server only when no
 * access state was passed in. The fetched request_button_state then replaces the stored state, and
 * the buttons are bound again. Clicks report through a ChatAccessListener, so the listener given
 * to setListener must implement that interface for the casts in the click handlers to succeed.
 */
package com.talronix.pepoandroid.customview;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.production.R;

import org.json.JSONArray;

/**
 * Chat details dialog that also offers opening the chat, requesting access and more options
 */
public class ChatAccessDialog extends ChatDetailsDialog {

    private long conversationId;
    /**
     * Compared ignoring case; null, empty or any other value shows none of the three access views.
     */
    private String accessState;

    public ChatAccessDialog(Context context, long convId, String accessState) {
        super(context, convId);
        this.conversationId = convId;
        this.accessState = accessState;
    }

    public interface ChatAccessListener extends ChatDetailsListener {
        void onMoreOptions(long conversationId);
    }

    public void show() {
        // An empty access state means what the user may do is not known yet, so the base class is
        // asked to load details from the server.
        Dialog dialog = super.showDialog(TextUtils.isEmpty(accessState));
        setupAccessButtons(dialog);
        setupMoreOptions(dialog);
    }

    @Override
    public void onDetailsLoaded(long conversationId, Dialog dialog, JSONArray resultArray, int totalInviters, int isLockedPrivately, String accessState) {
        // The base class first calls this with a null state before any response arrives, and a
        // response lacking request_button_state yields an empty string. Both cases keep the state
        // given to the constructor.
        if (!TextUtils.isEmpty(accessState)) {
            this.accessState = accessState;
        }
        super.bindConversationDetails(conversationId, dialog, resultArray, totalInviters, isLockedPrivately);
        setupAccessButtons(dialog);
    }

    private void setupAccessButtons(final Dialog dialog) {
        final TextView loadChat = dialog.findViewById(R.id.load_chat);
        final TextView chatRequestAccess = dialog.findViewById(R.id.chat_request_access);
        final TextView chatAccessRequested = dialog.findViewById(R.id.chat_access_requested);

        if (!TextUtils.isEmpty(accessState)) {
            // Each branch only turns its own view visible and never hides the others, so what
            // shows depends on the layout defaults plus the states bound so far.
            if (accessState.equalsIgnoreCase("go")) {
                loadChat.setVisibility(View.VISIBLE);
                loadChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Throws ClassCastException if the listener set on the dialog is only a
                        // ChatDetailsListener.
                        ChatAccessListener listener = (ChatAccessListener) getListener();
                        if (listener != null) {
                            listener.onOpenChat(conversationId);
                        }
                    }
                });
            } else if (accessState.equalsIgnoreCase("request")) {
                chatRequestAccess.setVisibility(View.VISIBLE);
                chatRequestAccess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button flips to the requested label at once, without waiting for the
                        // outcome of the request.
                        Conversation.makeAccessRequest(conversationId, "chat_request_status");
                        chatRequestAccess.setVisibility(View.GONE);
                        chatAccessRequested.setVisibility(View.VISIBLE);
                    }
                });
            } else if (accessState.equalsIgnoreCase("requested")) {
                chatAccessRequested.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupMoreOptions(final Dialog dialog) {
        final ImageView moreOptions = dialog.findViewById(R.id.more_options);

        ConversationData data = CachedEntityGetter.getInstance().getConversationData(conversationId);
        // Hidden when the signed-in user started the conversation; with no cached data for the id,
        // the icon stays available.
        if (data != null && AppGlobals.currentUser.getUserId() == data.getStartedBy()) {
            moreOptions.setVisibility(View.GONE);
        } else {
            moreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ChatAccessListener listener = (ChatAccessListener) getListener();
                    if (listener != null) {
                        listener.onMoreOptions(conversationId);
                    }
                }
            });
            moreOptions.setVisibility(View.VISIBLE);
        }
    }


}
