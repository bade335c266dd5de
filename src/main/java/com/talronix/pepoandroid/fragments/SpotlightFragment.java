/*
 * Connects a MessageComposerViewModel in "spotlight" mode to a PostOptionsView dialog, without a
 * layout of its own. onCreate builds the view model from the "mChatId" and "source" arguments and
 * registers this fragment as its view. Location, editability, submit state, conversation flag,
 * tags and description are forwarded to the dialog, and the other callbacks do nothing. refresh
 * re-initialises and reloads the conversation and then shows the dialog, and onDestroy detaches
 * from the view model.
 */
package com.talronix.pepoandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;
import com.talronix.pepoandroid.helpers.ViewModel.MessageComposerViewModel;
import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

public class SpotlightFragment extends Fragment implements MessageComposerViewModel.MessageComposerView {
    private MessageComposerViewModel viewModel;
    private long chatId;
    private String source;
    private PostOptionsView postOptionsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewModel();
    }

    private void initViewModel() {
        // Needs an arguments bundle; getLong yields 0 if "mChatId" is missing.
        chatId = getArguments().getLong("mChatId");
        source = getArguments().getString("source");
        viewModel = new MessageComposerViewModel("spotlight", chatId, source);
        // Attached in onCreate, before any view exists, so the callbacks here touch only
        // postOptionsView.
        viewModel.setView(this);
        // The dialog comes from the application helper rather than being created here.
        postOptionsView = (PostOptionsView) MyApplication.getHelper().getPostOptionsView();
    }

    @Override
    public void onDestroy() {
        // The receivers that the view model registered for drafts and submits go with this fragment.
        viewModel.setView(null);
        super.onDestroy();
    }

    /**
     * Returns current view model instance
     */
    public MessageComposerViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Refreshes all data
     */
    public void refresh() {
        // The conversation is initialised before load, and the dialog is shown only after both
        // calls.
        getViewModel().initConversation();
        getViewModel().load();
        showPostOptions(true);
    }

    /**
     * Shows or dismisses the post options dialog
     */
    public void showPostOptions(boolean show) {
        if (show) {
            // Shown through the child fragment manager, using the dialog's own tag as the
            // transaction tag.
            postOptionsView.show(getChildFragmentManager(), postOptionsView.getTag());
        } else {
            postOptionsView.dismiss();
        }
    }

    @Override
    public void setTagLine(String text, String hintText) {

    }

    @Override
    public void setText(Editable text) {

    }

    @Override
    public void setMedia(String imagePath, boolean isReaction) {

    }

    @Override
    public void setLocation(String location) {
        postOptionsView.setPostLabel(location);
    }

    @Override
    public void setPlaceName(String placeName) {

    }

    @Override
    public void setDefaultReaction(Emoji reaction) {

    }

    @Override
    public void setEditable(boolean editable) {
        postOptionsView.setShowPostIn(editable);
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        // The submit-enabled state is mapped onto the dialog's post-to-Facebook option.
        postOptionsView.setPostToFacebook(enabled);
    }

    @Override
    public void setConversationFlag(boolean enabled) {
        postOptionsView.setShowShare(enabled);
    }

    @Override
    public void setTags(ArrayList<Tag> tags) {
        postOptionsView.setTags(tags);
    }

    @Override
    public void setDescription(String channel) {
        postOptionsView.setChannel(channel);
    }

    @Override
    public void showStatus(boolean status, String header, String leading, int delay) {

    }

    @Override
    public void setLoading(boolean status) {

    }
}
