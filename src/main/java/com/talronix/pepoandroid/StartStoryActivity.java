/*
 * Runs the start-up story carousel shown before sign-up. It picks five distinct random image and
 * name resources out of ten numbered ones. It pads the pages with a copy of the last page in front
 * and of the first page at the end, and jumps off those copies once dragging stops, so swiping
 * wraps around. Two stacked image views cross-fade as the pager scrolls; even positions load into
 * one view and odd positions into the other. Each resume resets the sign-up flow, and the Sign up
 * and Log in buttons both open SignUpActivity after recording a different step name.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CircleIndicator;
import com.talronix.pepoandroid.customview.ImagePagerAdapter;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Arrays;

public class StartStoryActivity extends BaseActivity {
    private final String source = "get_started_story";
    private ViewPager pager;
    private CircleIndicator indicator;
    /**
     * Declared before storyTitles because field initializers run in textual order; the titles
     * initializer reads this value.
     */
    private Resources resources = AppGlobals.application.getResources();
    private ArrayList<Integer> imageResIds = new ArrayList<>();

    /**
     * Wrapped in an ArrayList because setUpStory inserts items at both ends, which the fixed-size
     * Arrays.asList list would reject.
     */
    private final ArrayList<String> storyTitles = new ArrayList<>(Arrays.asList(
            resources.getString(R.string.start_story_1),
            resources.getString(R.string.start_story_2),
            resources.getString(R.string.start_story_3),
            resources.getString(R.string.start_story_4),
            resources.getString(R.string.start_story_5)));

    /**
     * Filled in step with imageResIds, so the same index gives a page's image and name.
     */
    private ArrayList<String> storyNames = new ArrayList<>();

    private ImageView currentImageView;
    private ImageView nextImageView;
    /**
     * These record the list index each image view holds, so an update to the same index is
     * skipped.
     */
    private int currentImageIndex = 0;
    private int nextImageIndex = 1;
    /**
     * The pager position whose parity decides which image view fades and which is loaded.
     */
    private int currentPosition;
    /**
     * Read once at construction, so it stays 5 even after setUpStory grows storyTitles to 7.
     */
    private int pageCount = storyTitles.size();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent is kept as pending in the sign-up flow; onNewIntent replaces it.
        SignUpFlowManager.getInstance().setPendingIntent(getIntent());
        setContentView(R.layout.start_story);
        TrackingRefManager.getInstance().setPreviousScreen(null);
        setScreenName(source);
        setRefScreenName(null);
        setUpStory();
    }

    @Override
    protected boolean shouldShowNetworkBar() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SignUpFlowManager.getInstance().setPendingIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume clears the flow type, the session and the completed steps, so returning from
        // sign-up starts over.
        SignUpFlowManager.getInstance().setFlowType(null);
        SignUpFlowManager.getInstance().resetSession(true, true);
        SignUpFlowManager.getInstance().clearCompletedSteps();

        trackScreenView();
    }

    private void setUpStory() {
        pager = (ViewPager) findViewById(R.id.pager);
        // prepare data and images
        ArrayList<Integer> randomGenerated = new ArrayList<>();
        // Rejecting numbers already drawn makes the loop run until pageCount distinct picks exist.
        while (imageResIds.size() < pageCount) {
            int newRandom = (int) Math.ceil(Math.random() * 10);
            if (!randomGenerated.contains(newRandom)) {
                randomGenerated.add(newRandom);
                String resourcePath = "drawable/start_story_" + String.valueOf(newRandom);
                // Resolves the resource by name in the app package, for example
                // drawable/start_story_7 for pick 7.
                int resId = AppGlobals.application.getResources().getIdentifier(resourcePath, null, AppGlobals.application.getPackageName());
                imageResIds.add(resId);

                String namePath = "string/start_story_name_" + String.valueOf(newRandom);
                int nameId = AppGlobals.application.getResources().getIdentifier(namePath, null, AppGlobals.application.getPackageName());
                storyNames.add(getString(nameId));

            }
        }

        // Saved before the inserts at index 0 below move every item along.
        int firstImageId = imageResIds.get(0);
        String firstName = storyNames.get(0);
        String firstStoryTitle = storyTitles.get(0);

        // storyTitles still holds 5 entries, so lastPos is 4. After the inserts each list has 7
        // entries: index 0 copies page 5, indexes 1 to 5 are the real pages, and index 6 copies
        // page 1.
        int lastPos = storyTitles.size() - 1;
        // add last & first
        imageResIds.add(0, imageResIds.get(lastPos));
        storyNames.add(0, storyNames.get(lastPos));
        storyTitles.add(0, storyTitles.get(lastPos));

        imageResIds.add(firstImageId);
        storyNames.add(firstName);
        storyTitles.add(firstStoryTitle);

        pager.setAdapter(new ImagePagerAdapter(storyTitles, storyNames));
        // Opens on index 1, the first real page.
        pager.setCurrentItem(1);

        indicator = (CircleIndicator) findViewById(R.id.indicator);

        TextView signUpBtn = (TextView) findViewById(R.id.signup_btn);
        TextView loginBtn = (TextView) findViewById(R.id.login_btn);

        indicator.setViewPager(pager);
        float density = getResources().getDisplayMetrics().density;

        currentImageView = (ImageView) findViewById(R.id.image1);
        // Index 1 shows in the current view while index 0 waits in the next view at alpha 0.
        currentImageView.setImageResource(imageResIds.get(1));

        nextImageView = (ImageView) findViewById(R.id.image2);
        nextImageView.setImageResource(imageResIds.get(0));
        nextImageView.setAlpha(0.0f);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int selectedPage = 0;
            private boolean dragging;
            private boolean flipping;
            private boolean firstScroll;

            @Override
            public void onPageSelected(int state) {
                selectedPage = state;
                // With 5 pages, positions 0 and 6 are the padding copies.
                int lastPosition = pageCount + 1;
                if (state == 0 || state == lastPosition) {
                    scheduleCheck();
                }
            }

            private Handler scheduleCheck() {
                // The page is captured now; the check retries every 100 ms while dragging and
                // settles once the drag is over.
                final int lastSelectedPage = selectedPage;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!dragging) {
                            settlePage(lastSelectedPage);
                        } else {
                            scheduleCheck();
                        }
                    }
                }, 100);

                return handler;
            }


            private void settlePage(int selectedPage) {
                int lastPosition = pageCount + 1;
                if (selectedPage == 0 || selectedPage == lastPosition) {
                    // Landing on copy 0 jumps to 5, the real last page, and landing on copy 6
                    // jumps to 1. Neither jump is animated, and each copy looks like its target,
                    // so the jump is not visible. The fade is then reset with progress 0.
                    int visibleItem = lastPosition - 1;
                    if (selectedPage == lastPosition) {
                        visibleItem = 1;
                        flipping = false;
                    }
                    pager.setCurrentItem(visibleItem, false);
                    currentPosition = visibleItem;
                    updateImages();
                    updateImageAlpha(flipping, 0);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int dp) {
                Log.d("Alpha:PositionOFfeSet:", "" + v);
                // Only the first callback after a drag starts sets the direction. An offset below
                // 0.5, as when scrolling on from position p with offset near 0, gives flipping
                // true; a backward drag reports p-1 with an offset near 1.
                if (firstScroll) {
                    flipping = (0.5f > v);
                    firstScroll = false;
                }

                currentPosition = i;
                // Images are reloaded once per drag, at the first scroll callback, which also
                // clears the flag.
                if (dragging) {
                    dragging = false;
                    updateImages();
                }
                updateImageAlpha(flipping, v);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING; idle and settling clear the flag.
                if (i == 1 && !dragging) {
                    dragging = true;
                    firstScroll = true;
                } else {
                    dragging = false;
                }
            }

            private void updateImages() {
                // Even positions load into the next view and odd ones into the current view. When
                // flipping, the following position goes into the other view; at position 2 the
                // current view gets 3 and the next view gets 2.
                int position = currentPosition;
                if (flipping) {
                    position = currentPosition + 1;
                }
                if (flipping) {
                    if (currentPosition % 2 == 0) {
                        updateCurrentImage(position);
                        updateNextImage(currentPosition);
                    } else {
                        updateNextImage(position);
                        updateCurrentImage(currentPosition);
                    }
                } else {
                    if (currentPosition % 2 == 0) {
                        updateNextImage(currentPosition);
                    } else {
                        updateCurrentImage(currentPosition);
                    }
                }
            }
        });
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFlowManager.getInstance().setCurrentStep("Sign up");
                openSignUp();
            }
        });
        // Enlarges the login button's touch area by 20 before its listener is set.
        ToolbarHelper.expandTouchArea(loginBtn, 20);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFlowManager.getInstance().setCurrentStep("Log in");
                openSignUp();
            }
        });

    }

    private void openSignUp() {
        Intent intent = new Intent();
        intent.setClass(this, SignUpActivity.class);
        startActivity(intent);
    }

    private void updateCurrentImage(int position) {
        // Loads only a changed index that is in range, yet the index is recorded either way.
        if (position != currentImageIndex && imageResIds.size() > position) {
            CommonUtils.setImageResourceAsync(currentImageView, imageResIds.get(position));
        }
        currentImageIndex = position;

    }

    private void updateNextImage(int position) {
        // Same rule as updateCurrentImage, applied to the next view.
        if (position != nextImageIndex && imageResIds.size() > position) {
            CommonUtils.setImageResourceAsync(nextImageView, imageResIds.get(position));
        }
        nextImageIndex = position;
    }

    private void updateImageAlpha(boolean flipping, float progress) {
        // Skips when alpha and progress differ by exactly 1. Otherwise the next view's alpha is 1
        // - progress at even positions and progress at odd ones; position 1 at offset 0.3 gives
        // 0.3.
        if (Math.abs(nextImageView.getAlpha() - progress) != 1) {
            if (flipping) {
                if (currentPosition % 2 == 0) {
                    nextImageView.setAlpha(1.0f - progress);
                } else {
                    nextImageView.setAlpha(progress);
                }
            } else {
                if (currentPosition % 2 == 0) {
                    nextImageView.setAlpha(1.0f - progress);
                } else {
                    nextImageView.setAlpha(progress);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the pager lets go of its pages.
        pager.setAdapter(null);
        super.onDestroy();
    }
}
