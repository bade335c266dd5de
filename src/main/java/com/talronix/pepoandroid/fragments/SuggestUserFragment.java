/*
 * Shows a card that suggests one user to follow. newInstance keeps the ConversationGroups entry
 * and the callback in fields, and the arguments bundle stays empty. onCreateView looks up the
 * views and wires the clicks. onActivityCreated binds cached data: name, badge, bio, city,
 * picture, common friends, interest tags, hosted and joined conversations, follow relation and
 * button. Taps go to SuggestUserInteraction, and the follow button either follows or opens an
 * unfollow dialog, with the outcome returned through onFollowStatusChanged.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.ConversationGroups;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.FollowerSummary;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.production.R;

import java.util.ArrayList;

public class SuggestUserFragment extends Fragment implements View.OnClickListener, UserRequests.FollowListener {
    /**
     * Provides the user id and both conversation lists; when it is null, bindUserData binds
     * nothing.
     */
    private ConversationGroups user;
    private SuggestUserInteraction listener;
    private Activity activity;
    private Resources resources;
    private FrameLayout mainFrame;
    private RelativeLayout scrollView;
    private FrameLayout profileImageFrame;
    private ImageView profilePic;
    private FrameLayout verifiedBadgeFrame;
    private ImageView verifiedIcon;
    private LinearLayout profileDataLayout;
    private TextView nameText;
    private TextView bioText;
    private TextView locationText;
    private TextView friendsDetailText;
    private RelativeLayout interestSection;
    private FlowLayout tagsFlowLayout;
    private RelativeLayout hostSection;
    private LinearLayout hostChatList;
    private RelativeLayout memberSection;
    private LinearLayout memberChatList;
    private TextView followButton;
    private TextView skipButton;
    /**
     * Follow state read from the cache; while it is null, follow taps do nothing.
     */
    private FollowStatus relation;
    /**
     * Starts true and is set false once any interest tags or conversation list is shown.
     */
    boolean hasNoData = true;



    public ConversationGroups getUser() {
        return user;
    }

    /**
     * Both values are held only in fields; nothing is written to the arguments bundle.
     */
    public static SuggestUserFragment newInstance(ConversationGroups user, SuggestUserInteraction listener) {
        SuggestUserFragment fragment = new SuggestUserFragment();
        Bundle args = new Bundle();
        fragment.user =  user;
        fragment.listener = listener;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_suggest_user, container, false);

        mainFrame = (FrameLayout) view.findViewById(R.id.main_frame_layout);
        scrollView = (RelativeLayout) view.findViewById(R.id.scroll_view_main_layout);
        profileImageFrame = (FrameLayout) view.findViewById(R.id.profile_img_fl);
        // Some views are looked up inside their parent frames, so the layout must nest these ids
        // in this way.
        profilePic = (ImageView)profileImageFrame.findViewById(R.id.profile_pic);
        verifiedBadgeFrame = (FrameLayout)profileImageFrame.findViewById(R.id.verified_badge_view);
        verifiedIcon = (ImageView)verifiedBadgeFrame.findViewById(R.id.verified_icon);
        profileDataLayout = (LinearLayout)view.findViewById(R.id.profile_data_main_layout);
        nameText = (TextView)profileDataLayout.findViewById(R.id.name);
        bioText = (TextView)profileDataLayout.findViewById(R.id.bio);
        locationText = (TextView)profileDataLayout.findViewById(R.id.location);
        friendsDetailText = (TextView)profileDataLayout.findViewById(R.id.friends_detail);
        interestSection = (RelativeLayout) view.findViewById(R.id.interest_section);
        tagsFlowLayout = (FlowLayout)interestSection.findViewById(R.id.flow_layout_tags);
        hostSection = (RelativeLayout) view.findViewById(R.id.host_section);
        hostChatList = (LinearLayout) view.findViewById(R.id.host_chat_list);
        memberSection = (RelativeLayout) view.findViewById(R.id.member_section);
        memberChatList = (LinearLayout) view.findViewById(R.id.member_chat_list);
        followButton = (TextView)view.findViewById(R.id.action_button);
        skipButton = (TextView)view.findViewById(R.id.skip);
        skipButton.setOnClickListener(this);
        scrollView.setOnClickListener(this);
        followButton.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        activity = getActivity();
        // resources is cached here and used by bindFollowButton and createChatView, so binding has
        // to come after this assignment.
        resources = activity.getResources();
        bindUserData();

    }

    /**
     * Needs cached UserData to bind anything. Without a cached UserProfile, only the name and
     * badge are set; the picture, friends, tags, conversations and follow button stay unbound.
     */
    private void bindUserData(){
        if(user!=null){

            UserData userData = CachedEntityGetter.getInstance().getUserData(user.getUserId());
            if(userData!=null) {
                nameText.setText(userData.getFullName());
                // "verified" shows the verified icon and "pepo_internal" shows the internal badge,
                // both matched without regard to case; any other badge hides the frame. getBadge
                // must not return null.
                if(userData.getBadge().equalsIgnoreCase("verified")){
                    verifiedIcon.setImageResource(R.drawable.verified_small_icon);
                    verifiedBadgeFrame.setVisibility(View.VISIBLE);
                } else if (userData.getBadge().equalsIgnoreCase("pepo_internal")) {
                    verifiedIcon.setImageResource(R.drawable.pepo_badge);
                    verifiedBadgeFrame.setVisibility(View.VISIBLE);
                }else{
                    verifiedBadgeFrame.setVisibility(View.GONE);
                }

                UserProfile userProfile = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(user.getUserId()));
                if(userProfile!=null) {

                    if(!TextUtils.isEmpty(userProfile.getBio())) {
                        bioText.setText(userProfile.getBio());
                        bioText.setVisibility(View.VISIBLE);
                    } else {
                        bioText.setVisibility(View.GONE);
                    }


                    if(!TextUtils.isEmpty(userProfile.getCityName())) {
                        locationText.setText(userProfile.getCityName());
                        locationText.setVisibility(View.VISIBLE);
                    } else {
                        locationText.setVisibility(View.GONE);
                    }

                    ImageUtil.loadImage(userData.getProfileImg(), profilePic, false);

                    FollowerSummary followerSummary =  CachedEntityGetter.getInstance().getUserCommonFriends(String.valueOf(user.getUserId()));
                    if(followerSummary!=null && !TextUtils.isEmpty(followerSummary.getFollowedByText())) {
                        friendsDetailText.setText(followerSummary.getFollowedByText().toString());
                        friendsDetailText.setVisibility(View.VISIBLE);
                    } else {
                        friendsDetailText.setVisibility(View.GONE);
                    }

                    bindInterests(userProfile);
                    bindConversations();
                    // The relation is read from the cache just before the button is built, and
                    // onFollowClicked relies on it.
                    relation = CachedEntityGetter.getInstance().getUserRelation(user.getUserId());
                    bindFollowButton();

                }
            }
        }
    }

    /**
     * Each list is cleared before it is refilled, so binding again does not add duplicates; an
     * empty list hides its section. Both lists must be non-null.
     */
    private void bindConversations() {
        ArrayList<BasicConversationData> chatsHosting = user.getConversations();
        ArrayList<BasicConversationData> chatsMemberOf = user.getOtherConversations();

        if(chatsHosting.size() > 0) {
            hostChatList.removeAllViews();
            for(BasicConversationData data: chatsHosting) {
                TextView chatHead = createChatView(data);
                hostChatList.addView(chatHead);
            }
            hostSection.setVisibility(View.VISIBLE);
            hasNoData = false;
        } else {
            hostSection.setVisibility(View.GONE);
        }
        if(chatsMemberOf.size() > 0) {
            memberChatList.removeAllViews();
            for(BasicConversationData data: chatsMemberOf) {
                TextView chatHead = createChatView(data);
                memberChatList.addView(chatHead);
            }
            memberSection.setVisibility(View.VISIBLE);
            hasNoData = false;
        } else {
            memberSection.setVisibility(View.GONE);
        }
    }


    /**
     * Tags are looked up by id and unknown ids are skipped. The section's visibility depends on
     * the id list, not on how many tags are found.
     */
    private void bindInterests(UserProfile userProfile){
        if(user!=null) {
            ArrayList<Integer> tagList = userProfile.getTagIds();
            if(tagList!=null && tagList.size()>0) {
                interestSection.setVisibility(View.VISIBLE);
                hasNoData = false;
                for (Integer id : tagList) {
                    Tag tag = CachedEntityGetter.getInstance().getTag(id);
                    if (tag != null) {
                        String name = tag.getName();
                        View tagView = CommonUtils.createTagView(name, false);
                        tagsFlowLayout.addView(tagView);
                    }
                }
            }
        }
    }
    public interface SuggestUserInteraction{
        void onProfileClicked(int userId);
        void onSkipClicked(int userId);
        void onFollowed(int userId);
        void onChatClicked(int chatId);
    }


    /**
     * Hidden when the suggested user is the signed-in user. The label is built with two leading
     * spaces; an icon span replaces the first space and the second keeps a gap before the text.
     */
    private void bindFollowButton(){
        if(user.getUserId() == AppGlobals.currentUser.getUserId())
            followButton.setVisibility(View.GONE);
        else
            followButton.setVisibility(View.VISIBLE);
        SpannableString text = new SpannableString("  " + resources.getString(R.string.follow));
        Drawable draw = getResources().getDrawable(R.drawable.white_follow_icon);
        draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
        ImageSpan is = new ImageSpan(draw,ImageSpan.ALIGN_BASELINE);
        // The span covers only index 0; for example, "  Follow" shows as icon, space, Follow.
        text.setSpan(is, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        followButton.setText(text);
        // Fixes the button width to the dp_135 dimension through its layout params.
        setViewWidth(followButton, followButton.getLayoutParams(), (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_135));
    }

    private void setViewWidth(View view, android.view.ViewGroup.LayoutParams layoutParams, int width) {
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Views are null on the first attach, because they are created later in onCreateView; these
     * checks only re-register listeners on views that already exist.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(followButton!=null)
            followButton.setOnClickListener(this);
        if(skipButton!=null)
            skipButton.setOnClickListener(this);
        if(scrollView!=null)
            scrollView.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the callback and clears the click handlers so the views no longer point at this
        // fragment.
        listener = null;
        if(followButton!=null)
            followButton.setOnClickListener(null);
        if(skipButton!=null)
            skipButton.setOnClickListener(null);
        if(scrollView!=null)
            scrollView.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        // Routes taps by view id: the follow button, the profile area opening the profile, and
        // skip.
        switch (view.getId()){
            case R.id.action_button:
                onFollowClicked();
                break;
            case R.id.scroll_view_main_layout:
                if(listener!=null && user!=null)
                    listener.onProfileClicked(user.getUserId());
                break;
            case R.id.skip:
                if(listener!=null)
                    listener.onSkipClicked(user.getUserId());
                break;
        }
    }

    /**
     * With a known relation, an existing followee gets the unfollow dialog and anyone else gets a
     * follow request; both report back to this fragment.
     */
    private void onFollowClicked() {
        if(relation!=null) {
            if(relation.getIsFollowee())
                DialogHelper.showUnfollowDialogById(user.getUserId(), this);
            else{
                UserRequests userRequests = new UserRequests();
                userRequests.followUser(user.getUserId(), this);
            }
        }
    }

    @Override
    public void onFollowStatusChanged(long userId, boolean status) {
      // Updates the cached relation. A successful follow notifies the listener; a false status
      // rebuilds the button.
      relation.setFollowee(status);
        if(status){
            if(listener!=null)
                listener.onFollowed(user.getUserId());
        }else{
            bindFollowButton();
        }
    }

    @Override
    public void onUnfollowStatusChanged(long userId, boolean status) {

    }

    /**
     * Builds a tappable conversation title in the accent colour, with 5dp padding on the top,
     * right and bottom and none on the left; a tap reports the conversation id.
     */
    private TextView createChatView(final BasicConversationData data) {
        final PepoTextView textView = new PepoTextView(activity);
        textView.setText(data.getTitle());
        textView.setTextColor(resources.getColor(R.color.color_30b3c5));
        // The size uses sp units, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(0, (int) resources.getDimension(R.dimen.dp_5), (int) resources.getDimension(R.dimen.dp_5),
                (int) resources.getDimension(R.dimen.dp_5));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onChatClicked(data.getConversationId());
                }
            }
        });
        return textView;
    }
}
