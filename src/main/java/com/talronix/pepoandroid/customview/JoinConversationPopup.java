/*
 * Chat details dialog with extra controls for joining a conversation. After the two setters choose
 * the optional parts, showPopup opens the parent dialog and adds three things to its main layout:
 * a join button, an optional link to the channel and an optional thanks line. It then registers
 * for join results. Tapping join calls ConversationApi, whose onJoinResult callback closes the
 * dialog and, on success, opens the edit-settings dialog for the same conversation. The dialog
 * field and conversationId2 are shared between the code that builds the views and that callback.
 */
package com.talronix.pepoandroid.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.production.R;

import org.json.JSONArray;

public class JoinConversationPopup extends ChatDetailsDialog implements ConversationApi.JoinListener {

    /**
     * Kept for the click handlers and to match incoming join results to this popup.
     */
    private long conversationId2;
    private boolean showGoToChannel = false;
    private boolean showThanks = false;
    private Dialog dialog;
    private ConversationApi presenter = new ConversationApi();

    public JoinConversationPopup(Context context, long conversationId) {
        super(context, conversationId);
        conversationId2 = conversationId;
    }

    /**
     * Must be called before showPopup, because the flags are read only while the views are built.
     */
    public void setShowGoToChannel(boolean show) {
        showGoToChannel = show;
    }

    public void setShowThanks(boolean showThanks2) {
        showThanks = showThanks2;
    }

    public void showPopup() {
        // The returned dialog must contain a RelativeLayout with id main_layout, since all three
        // add methods cast it and add views to it.
        dialog = super.showDialog(false);
        // Join must be added first, because the channel link is laid out below the join button's
        // id.
        addJoinButton();
        addGoToChannelButton();
        addThanksText();
        // Results for other conversations are filtered out in onJoinResult.
        presenter.setJoinListener(this);
    }

    @Override
    public void onDetailsLoaded(long conversationId, Dialog dialog, JSONArray members,
                                int loggedInUserStatus, int participantId, String totalContributionsText) {
        // The contributions text is not passed on; only the members and status details reach the
        // parent's binding.
        super.bindConversationDetails(conversationId, dialog, members,
                loggedInUserStatus, participantId);
    }

    private void addJoinButton() {
        PepoTextView joinBtn = new PepoTextView(AppGlobals.application);
        joinBtn.setBackground(ResourceHelper.getDrawableValue(R.drawable.rounded_orange_filled_bg));
        joinBtn.setId(R.id.join_chat_btn);
        joinBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        joinBtn.setTextColor(ResourceHelper.getColorValue(R.color.white));
        joinBtn.setText(ResourceHelper.getStringValue(R.string.join_channel));
        joinBtn.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ResourceHelper.getDimensionValue(R.dimen.dp_125),
                ResourceHelper.getDimensionValue(R.dimen.dp_37_5));

        // Placed under the dialog layout's separator view.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.seperator);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        layoutParams.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);
        joinBtn.setLayoutParams(layoutParams);
        ((RelativeLayout)dialog.findViewById(R.id.main_layout)).addView(joinBtn);

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome arrives later through onJoinResult, not here.
                presenter.joinConversation(conversationId2, "joinConversation");
            }
        });
    }

    private void addGoToChannelButton() {

        if (!showGoToChannel) return;
        
        // No link is added when the conversation is not cached or has no title.
        ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId2);

        if (conversationData == null || TextUtils.isEmpty(conversationData.getTitle())) return;

        SpannableString text = new SpannableString("Go to " + conversationData.getTitle());
        Typeface robotoBold = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
        // Offset 6 is the length of "Go to ", so only the title gets the semibold font; for
        // example, the title "News" spans characters 6 to 10.
        text.setSpan(new CustomTypefaceSpan("", robotoBold), 6, 6 + conversationData.getTitle().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        PepoTextView goToChannelTv = new PepoTextView(AppGlobals.application);
        goToChannelTv.setId(R.id.go_to_channel_tv);
        goToChannelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        goToChannelTv.setTextColor(ResourceHelper.getColorValue(R.color.color_ff7a00));
        goToChannelTv.setText(text);
        goToChannelTv.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Anchored under the join button, which therefore has to be in the layout already.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.join_chat_btn);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);
        layoutParams.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_5);
        goToChannelTv.setLayoutParams(layoutParams);
        ((RelativeLayout)dialog.findViewById(R.id.main_layout)).addView(goToChannelTv);

        goToChannelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The parent's listener must implement JoinPopupListener, or this cast throws when
                // the link is tapped.
                JoinPopupListener listener = (JoinPopupListener) getListener();
                if (listener != null) {
                    listener.onOpenChat(conversationId2);
                }
            }
        });
    }

    private void addThanksText() {

        if (!showThanks) return;

        PepoSemiBoldTextView thanksView = new PepoSemiBoldTextView(AppGlobals.application);
        thanksView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        thanksView.setTextColor(ResourceHelper.getColorValue(R.color.white));
        thanksView.setText(ResourceHelper.getStringValue(R.string.thanks_on_join_popup));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Positioned by top margin alone, not relative to the other added views.
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_58);
        thanksView.setLayoutParams(layoutParams);
        ((RelativeLayout)dialog.findViewById(R.id.main_layout)).addView(thanksView);
    }

    @Override
    public void onJoinResult(boolean status, long conversationId) {
        // Ignores results that arrive before showPopup has created the dialog, or that belong to
        // another conversation.
        if (dialog == null || conversationId2 != conversationId) {
            return;
        }
        dialog.dismiss();
        if (status) {
            // Uses whichever activity is current when the result arrives, since the join call
            // finishes asynchronously.
            DialogHelper.showEditSettingsDialog(AppGlobals.application.getCurrentActivity(), conversationId2, null, ResourceHelper.getStringValue(R.string.edit_settings_popup_text));
        }
    }

    /**
     * Adds no methods; the channel link casts the parent's listener to this type and calls
     * onOpenChat, inherited from ChatDetailsListener.
     */
    public interface JoinPopupListener extends ChatDetailsListener {
    }
}
