/*
 * Builds a full-screen status panel that switches between animated progress, cleared progress, an
 * error icon and a success icon, the last optionally with a heading and an action button. The
 * constructor inflates the layout without attaching it to this view, so callers place the panel
 * that getView returns. Each state method sets the visibility of the loader, icon and button and
 * rewrites the texts, and the root view swallows touches so the content beneath cannot be used
 * while it shows.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.production.R;

public class FullScreenLoader extends RelativeLayout implements View.OnTouchListener {

    private RelativeLayout rootView;
    private ImageView progressLoader;
    private ImageView doneIcon;
    private TextView headingText;
    private TextView progressText;
    private TextView progressButton;
    private Resources resources;

    private AnimationDrawable loaderAnimation;

    public FullScreenLoader(Context context) {
        super(context);
        // With attachToRoot false the panel is not added to this RelativeLayout; getView hands it
        // out instead.
        rootView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.full_screen_loader, this, false)
                .findViewById(R.id.root_view);
        progressLoader = (ImageView) rootView.findViewById(R.id.progress_loader);
        doneIcon = (ImageView) rootView.findViewById(R.id.done_iv);
        headingText = (TextView) rootView.findViewById(R.id.progress_heading);
        progressText = (TextView) rootView.findViewById(R.id.progress_text);
        progressButton = (TextView) rootView.findViewById(R.id.progress_button);

        // The background of progress_loader in the layout has to be an AnimationDrawable, or this
        // cast throws.
        loaderAnimation = (AnimationDrawable) progressLoader.getBackground();

        resources = context.getResources();
        rootView.setOnTouchListener(this);
    }

    /**
     * Set progress text
     * @param text String
     */
    public void setProgressText(String text) {
        this.progressText.setText(text);
    }


    /**
     * Show Loader Progress
     * @param text String
     */
    public void showProgress(String text) {
        this.doneIcon.setVisibility(View.GONE);
        this.progressLoader.setVisibility(View.VISIBLE);
        // Starts the frame animation; hideProgress stops it.
        this.loaderAnimation.start();
        this.progressText.setText(text);
        this.headingText.setText("");
        this.progressButton.setVisibility(View.GONE);

    }

    /**
     * Hide Loader Progress
     */
    public void hideProgress() {
        // The heading and button are left as they were; only the loader, icon and progress text
        // are cleared.
        this.doneIcon.setVisibility(View.GONE);
        this.progressLoader.setVisibility(View.GONE);
        this.loaderAnimation.stop();
        this.progressText.setText("");

    }




    public void showError(String text, OnClickListener onClickListener){
        this.progressLoader.setVisibility(View.GONE);
        this.doneIcon.setImageDrawable(this.resources.getDrawable(R.drawable.couldnt_post));
        this.doneIcon.setVisibility(VISIBLE);
        this.progressText.setText(text);
        this.headingText.setText("");
        this.progressButton.setVisibility(View.GONE);
        // The error icon is the tap target here, for example for a retry; showSuccess and
        // showSuccessAction clear it with null.
        this.doneIcon.setOnClickListener(onClickListener);

    }
    public void showSuccess(String text){
        this.progressLoader.setVisibility(View.GONE);
        this.doneIcon.setImageDrawable(this.resources.getDrawable(R.drawable.green_check));
        this.doneIcon.setVisibility(VISIBLE);
        this.doneIcon.setOnClickListener(null);
        this.progressText.setText(text);
        this.headingText.setText("");
        this.progressButton.setVisibility(View.GONE);
    }
    public void showSuccessAction(String heading, String text, String action, OnClickListener onClickListener){
        this.progressLoader.setVisibility(View.GONE);
        this.doneIcon.setImageDrawable(this.resources.getDrawable(R.drawable.green_check));
        this.doneIcon.setVisibility(VISIBLE);
        this.doneIcon.setOnClickListener(null);
        this.headingText.setText(heading);
        this.progressText.setText(text);
        this.progressButton.setText(action);
        // The action runs from the button, not the icon, whose listener is cleared above.
        this.progressButton.setOnClickListener(onClickListener);
        this.progressButton.setVisibility(VISIBLE);
    }

    /**
     * Get the view
     * @return View
     */
    public View getView() {
        return this.rootView;
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Only touches on the root view are consumed; any other view returns false, so its touch
        // goes on to its other handlers.
        switch (v.getId()) {
            case R.id.root_view:
                return true;

            default:
                break;
        }
        return false;
    }


}
