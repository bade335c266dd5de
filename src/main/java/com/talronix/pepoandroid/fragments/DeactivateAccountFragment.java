/*
 * Shows the account deactivation screen and runs deactivation once the user confirms. The
 * deactivate view opens a confirmation dialog that is built once and then reused. The dialog's OK
 * action reaches onInstall, which shows a progress overlay and asks a UserRequests instance to
 * deactivate the account. That request reports back through onDeactivated, which clears the stored
 * session and restarts the app, or through onDeactivateFailed, which only hides the overlay. The
 * host activity must implement DeactivateListener, which receives taps on the terms link and on
 * back or cancel; views are bound in onCreateView and the toolbar and terms text are set up in
 * onActivityCreated.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

public class DeactivateAccountFragment extends Fragment implements View.OnClickListener
        , UserRequests.DeactivateListener, InstallDialogBuilder.InstallDialogListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; each use checks it for null, so taps
     * after detach are ignored.
     */
    private DeactivateListener fragmentListener;
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private ImageView backButton;
    /**
     * Read from the application instance when the fragment object is constructed, so it does not
     * depend on an attached activity.
     */
    private Resources resources = AppGlobals.mInstance.getResources();
    private TextView tosText;
    private TextView deactivateButton;
    private TextView cancelText;
    /**
     * Created on first use by getDeactivateDialog and reused for later taps.
     */
    private InstallDialogBuilder deactivateDialog;
    /**
     * Created here as well, so getPresenter only rebuilds it if it has been set to null.
     */
    private UserRequests presenter = new UserRequests();
    private FrameLayout loadProgress;
    private AnimationDrawable loadingAnimation;
    private TextView progressText;


    public DeactivateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Puts an empty argument bundle on the fragment; onCreate reads nothing from it.
     */
    public static DeactivateAccountFragment newInstance() {
        DeactivateAccountFragment fragment = new DeactivateAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_deactivate_account, container, false);

        rootLayout = (RelativeLayout) fragmentView.findViewById(R.id.main_rl);
        toolbar = (Toolbar) rootLayout.findViewById(R.id.app_bar);
        tosText = (TextView) rootLayout.findViewById(R.id.tos_tv);
        deactivateButton = (TextView) rootLayout.findViewById(R.id.deactivate);
        cancelText = (TextView) rootLayout.findViewById(R.id.cancel_tv);
        loadProgress = (FrameLayout) rootLayout.findViewById(R.id.load_progress);
        ImageView saving_prof_loader = (ImageView) fragmentView.findViewById(R.id.saving_profile_loader);
        // The loader image's background must be an AnimationDrawable, or this cast fails when the
        // view is built.
        loadingAnimation = (AnimationDrawable) saving_prof_loader.getBackground();
        progressText = (TextView) fragmentView.findViewById(R.id.progress_tv);

        cancelText.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host can't receive the callbacks, instead of failing later
        // on a tap.
        if (context instanceof DeactivateListener) {
            fragmentListener = (DeactivateListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Shows or hides the full overlay and starts or stops its frame animation with it. It must run
     * after onCreateView, because the overlay and the animation are bound there.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading){
            loadingAnimation.start();
            loadProgress.setVisibility(View.VISIBLE);
        } else {
            loadProgress.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton = new ImageView(getActivity());
        // The id R.id.back sends this view's taps into the same case as the cancel text in
        // onClick.
        backButton.setId(R.id.back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ToolbarHelper.setAppBarTitle(getActivity(),toolbar, resources.getString(R.string.disconnect));
        setupTosSpan();
    }

    /**
     * Makes only the words "Terms of Service" inside the localized message clickable. The match is
     * a case-sensitive search for a fixed English phrase; when the message doesn't contain it,
     * indexOf gives -1 and the text is shown with no link.
     */
    private void setupTosSpan() {
        String message = resources.getString(R.string.more_information_tos);

        String linkText = "Terms of Service";
        int start = message.indexOf("Terms of Service");
        int end = start + linkText.length();

        SpannableString spannableString = new SpannableString(message);

        if (start > -1 && end > -1) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (fragmentListener != null) fragmentListener.onTosClicked();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Drops the default link underline and uses the app's accent color instead.
                    ds.setUnderlineText(false);
                    ds.setColor(resources.getColor(R.color.color_30b3c5));
                }
            };
            // The span covers start up to end, end excluded; with the phrase at index 10, start is
            // 10 and end is 26.
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        tosText.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not receive taps.
        tosText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deactivate:
                showDeactivateDialog();
                break;
            case R.id.back:
            case R.id.cancel_tv:
                if (fragmentListener != null) fragmentListener.onBackPressed();
                break;
        }
    }

    /**
     * The dialog's OK, cancel and bottom actions come back through the InstallDialogListener
     * methods below.
     */
    private InstallDialogBuilder getDeactivateDialog() {
        if (deactivateDialog == null) {
            deactivateDialog = new InstallDialogBuilder(
                    resources.getString(R.string.deactivate_account),
                    resources.getString(R.string.are_you_sure_deactivate_dialog), getActivity());
            deactivateDialog.setListener2(this);
        }
        return deactivateDialog;
    }

    private UserRequests getPresenter() {
        if (presenter == null)
            presenter = new UserRequests();
        // The deactivate listener is set again on every call, so the result callbacks reach this
        // fragment.
        presenter.setDeactivateListener(this);
        return presenter;
    }



    private void showDeactivateDialog() {
        getDeactivateDialog().setOkLabel(resources.getString(R.string.deactivate)).show();
    }

    @Override
    public void onInstall(String value) {
        // Runs on the dialog's OK action and shows the overlay with a deactivation message before
        // the request is sent.
        setLoading(true);
        progressText.setText(resources.getString(R.string.deactivating_account));
        getPresenter().deactivateAccount();
    }

    @Override
    public void onCancel(String value) {

    }

    @Override
    public void onBottomClick(String value) {

    }

    @Override
    public void onDeactivateFailed() {
        setLoading(false);
    }

    @Override
    public void onDeactivated() {
        // On success the overlay is hidden first, then the user session is cleared, then the app
        // is restarted.
        setLoading(false);
        ProfileEditor profileEditor = new ProfileEditor();
        profileEditor.clearUserSession();
        CommonUtils.restartApp();
    }

    /**
     * Implemented by the host activity. onTosClicked comes from the link in the terms text, and
     * onBackPressed comes from both the toolbar back view and the cancel text.
     */
    public interface DeactivateListener {
        void onTosClicked();
        void onBackPressed();
    }
}
