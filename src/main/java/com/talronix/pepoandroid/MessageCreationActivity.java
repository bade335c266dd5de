/*
 * Runs a composer for a post or a question. onCreate turns the intent extras into a
 * MessageComposerViewModel, the shared draft state that later callbacks read or update, and adds
 * the matching creation fragment to R.id.home_layout. Location, tag and channel screens replace
 * the composer on the back stack; their close and pick callbacks return through onBackPressed.
 * Camera and gallery taps start a creation flow for result with request code 2; onActivityResult
 * stores the result and onPostResume applies it. onPost submits the view model and, when that
 * succeeds, finishToFeed leaves the screen.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.MessageCreationBottomBar;
import com.talronix.pepoandroid.customview.toolcomponents.LocationBottomSheet;
import com.talronix.pepoandroid.customview.toolcomponents.PostOptionsView;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.AskQuestionFragment;
import com.talronix.pepoandroid.fragments.BaseCreationFragment;
import com.talronix.pepoandroid.fragments.ChooseChannelFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.ShareStoryFragment;
import com.talronix.pepoandroid.helpers.ScreenInfo;
import com.talronix.pepoandroid.helpers.ViewModel.MessageComposerViewModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

public class MessageCreationActivity extends BaseActivity implements MessageCreationBottomBar.BottomBarListener,
        LocationBottomSheet.LocationBottomSheetListener, PostOptionsView.Listener,
        ChooseChannelFragment.ChannelSelectionListener, LocationFragment.LocationFragmentListener,
        BaseCreationFragment.CreationCloseListener, AddTagsFragment.FragmentInteractionListener {

    /**
     * Obtained in the constructor and used only by showAskQuestion and showShareStory; the other
     * methods look the manager up again.
     */
    private FragmentManager fragmentManager;
    private MessageComposerViewModel creationViewModel;
    /**
     * These four fields buffer a result from onActivityResult until onPostResume, which applies it
     * at most once and then resets all four.
     */
    private boolean hasActivityResult;
    private int resultRequestCode;
    private int resultCode;
    private Intent resultData;
    private CustomFrameLayout frameLayout;
    /**
     * Read from the "conversation_id" extra, 0 when missing, and also handed to the view model.
     */
    private long conversationId;

    public MessageCreationActivity() {
        this.fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_creation);
        frameLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
        if (frameLayout != null) {
            frameLayout.setActivity(this);
        }

        FrameLayout connectivityLayout = (FrameLayout) findViewById(R.id.connectivity_view);
        FrameLayout.LayoutParams connectivityLayoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        connectivityLayoutParams.topMargin = ScreenInfo.headerHeight;
        initViews(connectivityLayout);
        setViewLayoutParams(connectivityLayoutParams);

        Intent intent = getIntent();
        readIntent(intent);
        showComposerForType();
    }

    private void readIntent(Intent intent) {
        String type = intent.getStringExtra("create");
        conversationId = intent.getLongExtra("conversation_id", 0);
        String source = intent.getStringExtra("source");
        creationViewModel = new MessageComposerViewModel(type, conversationId, source);
        // has_external_data defaults to false, and the whole intent is passed along with it.
        boolean hasExternalData = intent.getBooleanExtra("has_external_data", false);
        creationViewModel.setFromIntent(hasExternalData, intent);
    }

    protected void showComposerForType() {
        // getType must not be null, since a switch on a null String throws NullPointerException;
        // any type other than "post" or "question" adds no composer fragment.
        switch (creationViewModel.getType()) {
            case "post":
                Log.d("MessageCreationActivity", "Share a story intent");
                showShareStory();
                break;
            case "question":
                Log.d("MessageCreationActivity", "Ask a Question intent");
                showAskQuestion();
                break;
        }
    }

    private void showAskQuestion() {
        BaseCreationFragment askQuestionFragment = AskQuestionFragment.newInstance(creationViewModel);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Added without a back stack entry, so once onSubmit allows back, the default handling
        // finishes the activity rather than removing this fragment.
        fragmentTransaction.add(R.id.home_layout, askQuestionFragment, "Ask a Question");
        fragmentTransaction.commit();
    }

    private void showShareStory() {
        BaseCreationFragment shareStoryFragment = ShareStoryFragment.newInstance(creationViewModel);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.add(R.id.home_layout, shareStoryFragment, "Share a Story");
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the error text from the lost_internet_connection string on every resume.
        setErrorText(getResources().getString(R.string.lost_internet_connection));
    }

    @Override
    public void canSeekBackward() {
        onBackPressed();
    }

    @Override
    public void onFragmentClose() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Only a BaseCreationFragment on top can veto back, by returning false from onSubmit. With
        // any other fragment on top, back goes straight to the default handling, which pops a back
        // stack entry if one exists and otherwise finishes the activity.
        Fragment fm = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        boolean canClose = true;
        if (fm instanceof BaseCreationFragment) {
            canClose = ((BaseCreationFragment) fm).onSubmit();
        }
        if (canClose) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only recorded here; onPostResume decides whether to apply it.
        hasActivityResult = true;
        resultRequestCode = requestCode;
        this.resultCode = resultCode;
        resultData = data;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Request code 2 matches the one used in startCreationFlow.
        if (hasActivityResult && resultData != null && resultRequestCode == 2 && resultCode == RESULT_OK) {
            String source = resultData.getStringExtra("source");
            if (!TextUtils.isEmpty(source) && source.equalsIgnoreCase("message_creation_flow")) {
                if (creationViewModel != null) {
                    creationViewModel.attachFromBundle(resultData.getExtras());
                }
            }
        }
        // The reset runs after every resume, so a stored result is applied once and a later resume
        // without a new result changes nothing.
        hasActivityResult = false;
        resultRequestCode = 0;
        this.resultCode = 0;
        resultData = null;
    }

    @Override
    public void onCameraClick() {
        hideKeyboard();
        startCreationFlow(false);
    }

    @Override
    public void onGalleryClick() {
        hideKeyboard();
        startCreationFlow(true);
    }

    @Override
    public void onLocationClick() {
        hideKeyboard();
        // With a location already set, the composer shows its own location picker; without one,
        // the full location screen is pushed.
        if (creationViewModel.getLocation() != null) {
            Fragment fm = getSupportFragmentManager().findFragmentById(R.id.home_layout);
            if (fm instanceof BaseCreationFragment) {
                ((BaseCreationFragment) fm).showLocationPicker();
            }
        } else {
            showGetLocation();
        }
    }

    private void showGetLocation() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        LocationFragment locationFragment = LocationFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, locationFragment, "Get Location");
        // The back stack entry lets back, or a pick or close callback, return to the composer.
        fragmentTransaction.addToBackStack("Get Location");
        fragmentTransaction.commit();
    }

    @Override
    public void onSmileyClick() {
        hideKeyboard();
        Fragment fm = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (fm instanceof BaseCreationFragment) {
            ((BaseCreationFragment) fm).showReactions();
        }
    }

    public void hideKeyboard() {
        // The composer's syncEditText runs before CommonUtils hides the keyboard; the camera,
        // gallery, location and smiley taps all call this first.
        Fragment fm = getSupportFragmentManager().findFragmentById(R.id.home_layout);
        if (fm instanceof BaseCreationFragment) {
            ((BaseCreationFragment) fm).syncEditText();
        }
        CommonUtils.hideKeyboard(this);
    }

    @Override
    public void onPickerClosed() {
        onBackPressed();
    }

    @Override
    public void onLocationPicked(Place place) {
        // Popping the location screen is requested before the place is stored; a null view model
        // drops the place.
        onBackPressed();
        if (creationViewModel != null) {
            creationViewModel.setPlace(place);
        }
    }

    private void startCreationFlow(boolean isImageFromGallery) {
        // The builder tags the flow with source "message_creation_flow", the value onPostResume
        // checks, and carries the draft's pending message id; setFromGallery chooses gallery
        // (true) or camera (false).
        Intent startIntent = MyApplication.getHelper().getCreationIntentBuilder().setSource("message_creation_flow")
                .setForResult(true)
                .setFromGallery(isImageFromGallery)
                .setPendingMessageId(creationViewModel.getPendingMessageId())
                .build(this);
        // Request code 2 must match the check in onPostResume, or the returned data is ignored.
        startActivityForResult(startIntent, 2);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onChangeLocation() {
        showGetLocation();
    }

    @Override
    public void onRemoveLocation() {
        creationViewModel.clearLocation();
    }

    @Override
    public void onTagsClicked() {
        long pendingMessageId = creationViewModel.getPendingMessageId();
        FragmentManager fm = getSupportFragmentManager();

        AddTagsFragment addTagsFrag = AddTagsFragment.newInstance
                ("message_creation_flow", pendingMessageId, creationViewModel.getTags());
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // The fragment tag and back stack name include the pending message id, for example id 42
        // gives "Add Tags_message_creation_flow42".
        fragmentTransaction.replace(R.id.home_layout, addTagsFrag, "Add Tags_message_creation_flow" + pendingMessageId);
        fragmentTransaction.addToBackStack("Add Tags_message_creation_flow" + pendingMessageId);
        fragmentTransaction.commit();
    }

    @Override
    public void onChannelClicked() {
        FragmentManager fm = getSupportFragmentManager();

        // The channel chooser receives the current conversation id, type, tags converted to a JSON
        // array and location, and is pushed onto the back stack like the other sub-screens.
        Fragment chooseChannelFrag = ChooseChannelFragment.newInstance(creationViewModel.getConversationDataId(),
                creationViewModel.getType(), CommonUtils.tagsToJsonArray(creationViewModel.getTags()), creationViewModel.getLocation());
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.home_layout, chooseChannelFrag, chooseChannelFrag.getTag());
        fragmentTransaction.addToBackStack(chooseChannelFrag.getTag());
        fragmentTransaction.commit();
    }

    @Override
    public void onPost(Bundle extra) {
        // "facebook" defaults to false when it is absent from the extras.
        boolean facebook = extra.getBoolean("facebook", false);
        creationViewModel.setUploading(facebook);
        // Only a successful submit leaves the screen; when submit returns false, the composer
        // stays open.
        boolean posted = creationViewModel.submit();
        if (posted) {
            finishToFeed();
        }
    }

    @Override
    public void onLocationClicked() {
        showGetLocation();
    }

    @Override
    public void onCloseClicked() {
        onBackPressed();
    }

    @Override
    public void onChannelSelected(long conversationDataId) {
        // The chosen conversation is stored on the view model before back pops the chooser.
        creationViewModel.setConversation(conversationDataId, false);
        onBackPressed();
    }

    public void finishToFeed() {
        Intent intent = null;
        // An action of "feed", compared ignoring case, starts MainActivity before finishing; any
        // other action, or a null view model, just finishes.
        if (creationViewModel != null && creationViewModel.getAction().equalsIgnoreCase("feed")) {
            intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }
}
