/*
 * Shows the reactions to one message in a MessageReactionsFragment and turns its callbacks into
 * navigation to a user profile, a tag page or a chat. onCreate adds the fragment only on a fresh
 * start, so on recreation the restored fragment is kept.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.fragments.MessageReactionsFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

public class MessageReactorsActivity extends BaseActivity implements MessageReactionsFragment
        .OnReactionsInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reactors);

        FrameLayout connectivityContainer = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                .MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.topMargin = AppGlobals.screenHeight;

        initViews(connectivityContainer);

        setViewLayoutParams(layoutParams);

        // Missing ids fall back to 0, and a missing current_reaction is passed as null.
        if (savedInstanceState == null && getIntent() != null)
            showReactorsFragment(getIntent().getLongExtra("conversation_id", 0), getIntent()
                    .getLongExtra("message_id", 0), getIntent().getStringExtra("current_reaction"));

    }

    private void showReactorsFragment(long conversationId, long messageId, String currentReaction) {
        MessageReactionsFragment messageReactionsFragment = MessageReactionsFragment.newInstance
                (conversationId, messageId, currentReaction);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        // The fragment is replaced without a back stack entry and tagged with the message id as a
        // string, for example "42".
        fragmentTransaction.replace(R.id.home_layout, messageReactionsFragment, String.valueOf
                (messageId));
        fragmentTransaction.commit();
    }

    @Override
    public void onReactionPositionSelected(int userId) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(intent);
    }

    @Override
    public void onReactionTagSelected(Tag tag, int position) {
        // A null tag is ignored, so nothing opens.
        if (tag != null) {
            Intent intent = new Intent(this, TagPageActivity.class);
            intent.putExtra("tag_name", tag.getName());
            intent.putExtra("tag_id", tag.getId());
            intent.putExtra("position", position);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onReactionUserSelected(long conversationId) {
        // Opens the chat as active with no message id, position 0, no animation, no delete popup
        // and is_creator false.
        openChat(conversationId, 0, "active", false, false, 0, false);
    }

    private void openChat(long conversationId, long messageId, String status, boolean
            applyAnimation, boolean shouldShow, int position, boolean isCreator) {
        Intent intent = new Intent();
        intent.setClass(this, ChatActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("status", status);
        intent.putExtra("show_delete_msg_popup", shouldShow);
        intent.putExtra("position", position);
        intent.putExtra("is_creator", isCreator);
        startActivity(intent);
        if (applyAnimation) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void canPause() {
        // A pause request closes the screen through the normal back handling.
        onBackPressed();
    }

}
