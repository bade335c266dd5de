/*
 * Customizes the shared creation screen for asking a question: it sets the toolbar title, styles
 * the message field with an 18sp bold semibold face and a question hint, and places the attached
 * post view between the question frame and the link preview. As the text changes, the
 * remaining-characters counter is shown only while the view model reports the text within its
 * limit, and the next page is enabled only once the view model reports the text long enough.
 */
package com.talronix.pepoandroid.fragments;

import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.MessageComposerViewModel;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.production.R;

public class AskQuestionFragment extends BaseCreationFragment {

    /**
     * The view model is handed over through setViewModel on the new instance, not through the
     * fragment's arguments bundle.
     */
    public static BaseCreationFragment newInstance(MessageComposerViewModel viewModel) {
        AskQuestionFragment fragment = new AskQuestionFragment();
        fragment.setViewModel(viewModel);
        return fragment;
    }

    @Override
    protected void onToolbarReady(Toolbar toolbar) {
        super.onToolbarReady(toolbar);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, ResourceHelper.getStringValue(R.string.ask_a_question_caps));
    }

    @Override
    protected void onEditTextReady(EditText messageText) {
        super.onEditTextReady(messageText);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageText.setTypeface(TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Semibold.ttf"), Typeface.BOLD);
        messageText.setHint(ResourceHelper.getStringValue(R.string.ask_a_ques_hint));
    }

    @Override
    public void onQueryChanged(String query) {
        // INVISIBLE rather than GONE keeps the counter's space in the layout, so nearby views do
        // not move as it toggles.
        getRemainingCharsText().setVisibility(getViewModel().isTextWithinLimit(query) ? View.VISIBLE : View.INVISIBLE);
        setNextPageEnabled(getViewModel().isTextLongEnough(query));
    }

    @Override
    protected void addPostView(RelativeLayout parent, View postView) {
        RelativeLayout.LayoutParams postFrameLayoutParams = (RelativeLayout.LayoutParams) (postView.getLayoutParams());
        // The two BELOW rules chain the views vertically: the post goes under the question frame
        // and the link preview under the post. The second rule resolves only if postView has an
        // id.
        postFrameLayoutParams.addRule(RelativeLayout.BELOW, getAskQuestionFrame().getId());
        postView.setLayoutParams(postFrameLayoutParams);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (getLinkMetaView().getLayoutParams());
        layoutParams.addRule(RelativeLayout.BELOW, postView.getId());
        getLinkMetaView().setLayoutParams(layoutParams);
        parent.addView(postView);
    }
}
