/*
 * Configures the shared creation screen as a "share a story" composer. It sets the toolbar title
 * and styles the text field at 14sp, with its hint and the Source Sans Pro regular font. As the
 * text changes, the view model decides whether the remaining-characters label shows and whether
 * the next step is enabled. An attached post view is placed below the location text, and the
 * ask-question frame is moved beneath it.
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

public class ShareStoryFragment extends BaseCreationFragment {
    /**
     * The view model is attached before the fragment is shown, since onQueryChanged reads it
     * through getViewModel.
     */
    public static BaseCreationFragment newInstance(MessageComposerViewModel model) {
        BaseCreationFragment fragment = new ShareStoryFragment();
        fragment.setViewModel(model);
        return fragment;
    }

    @Override
    protected void onToolbarReady(Toolbar toolbar) {
        super.onToolbarReady(toolbar);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, ResourceHelper.getStringValue(R.string.share_a_story));
    }

    @Override
    protected void onEditTextReady(EditText reply) {
        super.onEditTextReady(reply);
        reply.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        reply.setHint(ResourceHelper.getStringValue(R.string.share_a_story_hint));
        reply.setTypeface(TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Regular.ttf"), Typeface.NORMAL);
    }

    @Override
    public void onQueryChanged(String text) {
        // The label shows while isTextWithinLimit is true and is otherwise made INVISIBLE, which
        // keeps its space in the layout. The next page is enabled only once isTextLongEnough is
        // true.
        getRemainingCharsText().setVisibility(getViewModel().isTextWithinLimit(text) ? View.VISIBLE : View.INVISIBLE);
        setNextPageEnabled(getViewModel().isTextLongEnough(text));
    }

    @Override
    protected void addPostView(RelativeLayout greenWrapper, View postView) {
        // Requires postView to carry RelativeLayout params already. The BELOW rules refer to view
        // ids, so postView sits under the location text and the ask-question frame follows under
        // postView.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)postView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, getLocationText().getId());
        postView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams)getAskQuestionFrame().getLayoutParams();
        params.addRule(RelativeLayout.BELOW, postView.getId());
        getAskQuestionFrame().setLayoutParams(params);

        // The view is added only after both rules are set.
        greenWrapper.addView(postView);
    }
}
