/*
 * Translates screen identifiers into the fixed names sent with analytics events. Two lookup tables
 * are filled once in the static block: one for ordinary screens and sub-tabs, keyed by a class's
 * simple name or by an identifier string, and a separate one for the top-level navigation tabs.
 * Callers look up by name or by Class, and every miss logs a warning and returns an empty string
 * rather than null, so each table has to be queried through its own pair of methods.
 */
package com.talronix.pepoandroid.helpers.tracking;

import android.util.Log;

import com.talronix.pepoandroid.MyUserProfileActivity;
import com.talronix.pepoandroid.NotificationActivity;
import com.talronix.pepoandroid.SuggestionsActivity;
import com.talronix.pepoandroid.fragments.AddressBookFragment;
import com.talronix.pepoandroid.fragments.ChannelSelectionFragment;
import com.talronix.pepoandroid.fragments.ChatDetailFragment;
import com.talronix.pepoandroid.fragments.ChatFragment;
import com.talronix.pepoandroid.fragments.ContactsFragment;
import com.talronix.pepoandroid.fragments.CountryPickerFragment;
import com.talronix.pepoandroid.fragments.EditProfileFragment;
import com.talronix.pepoandroid.fragments.FacebookConnectFragment;
import com.talronix.pepoandroid.fragments.FeaturedFragment;
import com.talronix.pepoandroid.fragments.FollowersFragment;
import com.talronix.pepoandroid.fragments.FollowingFragment;
import com.talronix.pepoandroid.fragments.GetFacebookProfileFragment;
import com.talronix.pepoandroid.fragments.ImportContactsFragment;
import com.talronix.pepoandroid.fragments.InterestSelectionFragment;
import com.talronix.pepoandroid.fragments.InviteFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.LoginFragment;
import com.talronix.pepoandroid.fragments.LoginSignupFragment;
import com.talronix.pepoandroid.fragments.MainSuggestionsFragment;
import com.talronix.pepoandroid.fragments.NewSearchFragment;
import com.talronix.pepoandroid.fragments.NotificationCenterFragment;
import com.talronix.pepoandroid.fragments.OtpFragment;
import com.talronix.pepoandroid.fragments.PopularQandaFragment;
import com.talronix.pepoandroid.fragments.ProfileFragmentNew;
import com.talronix.pepoandroid.fragments.SpotlightListFragment;
import com.talronix.pepoandroid.fragments.StartChatS1Fragment;
import com.talronix.pepoandroid.fragments.TagDetailsFragment;
import com.talronix.pepoandroid.fragments.TrendingFragment;
import com.talronix.pepoandroid.fragments.UpdateProfileFragment;
import com.talronix.pepoandroid.fragments.ActivityFragment;
import com.talronix.pepoandroid.fragments.UserSettingFragment;
import com.talronix.pepoandroid.fragments.navfragments.ChannelTabsFragment;
import com.talronix.pepoandroid.fragments.navfragments.FeedFragment;
import com.talronix.pepoandroid.fragments.navfragments.HomeFragment;
import com.talronix.pepoandroid.fragments.navfragments.MyActivityFragment;

import java.util.HashMap;

public class ScreenNames {

    /**
     * Keys are bare simple names, so two classes with the same simple name in different packages
     * would share one entry; a later put with an equal key silently replaces the earlier value.
     */
    private static final HashMap<String, String> screenNames = new HashMap<>();
    /**
     * Kept apart from screenNames so a class can carry one name as a screen and another as a tab;
     * getScreenName never reads this table and getTabScreenName reads only this one.
     */
    private static final HashMap<String, String> tabScreenNames;
    private static final String TAG = "ScreenNames";

    static {
        // Class keys come from getSimpleName, so renaming a fragment or activity class changes its
        // key, and its lookups fall through to the empty-string result until this entry is updated
        // too.
        screenNames.put(FeedFragment.class.getSimpleName(), "home_activity_feed");
        screenNames.put(MyActivityFragment.class.getSimpleName(), "my_activity_feed");

        // These keys are plain strings rather than class names, so callers must pass exactly these
        // spellings; matching is case-sensitive, so "myChannels" would miss.
        screenNames.put("MyChannels", "my_channels");
        screenNames.put("HostedChannels", "hosted_channels");
        screenNames.put("DiscoverChannels", "discover_channels");
        screenNames.put("FriendsChannels", "friends_channels");
        screenNames.put("FOFChannels", "friends_of_friends_channels");
        screenNames.put("LikedChannels", "liked_channels");
        screenNames.put("NearByChannels", "nearby_channels");

        screenNames.put(LoginFragment.class.getSimpleName(), "provide_phone_number");
        screenNames.put(InterestSelectionFragment.class.getSimpleName(), "select_interest_tag_onboarding");
        screenNames.put(ChannelSelectionFragment.class.getSimpleName(), "join_channels_onboarding");
        screenNames.put(GetFacebookProfileFragment.class.getSimpleName(), "profile_with_fb_connect");
        screenNames.put(LocationFragment.class.getSimpleName(), "add_user_location");
        screenNames.put(ImportContactsFragment.class.getSimpleName(), "signup_contact_sync");

        screenNames.put(LoginSignupFragment.class.getSimpleName(), "signup_screen");
        screenNames.put(OtpFragment.class.getSimpleName(), "otp_verify");
        screenNames.put(UpdateProfileFragment.class.getSimpleName(), "about_you");
        screenNames.put(NotificationCenterFragment.class.getSimpleName(), "notification_center");
        screenNames.put(CountryPickerFragment.class.getSimpleName(), "country_select");
        screenNames.put(SuggestionsActivity.class.getSimpleName(), "onboard_suggested_people_to_follow");
        screenNames.put(ProfileFragmentNew.class.getSimpleName(), "profile_page");
        screenNames.put(EditProfileFragment.class.getSimpleName(), "edit_profile_page");
        screenNames.put(UserSettingFragment.class.getSimpleName(), "account_setting_page");

        //Tab details
        screenNames.put(ChatFragment.class.getSimpleName(), "channel_screen");
        screenNames.put(TrendingFragment.class.getSimpleName(), "channel_trending_screen");
        screenNames.put(FeaturedFragment.class.getSimpleName(), "channel_featured_screen");
        screenNames.put(ActivityFragment.class.getSimpleName(), "channel_my_posts_screen");

        screenNames.put(PopularQandaFragment.class.getSimpleName(), "channel_qa_screen");
        screenNames.put(SpotlightListFragment.class.getSimpleName(), "channel_spotlights_screen");
        screenNames.put(ChatDetailFragment.class.getSimpleName(), "channel_detail_screen");
        screenNames.put(InviteFragment.class.getSimpleName(), "channel_invite");

        //NEW SEARCH
        screenNames.put(NewSearchFragment.class.getSimpleName(), "global_search_start_page");
        // Keys here are identifier constants declared on the fragment rather than class names; if
        // any constant's value equaled another key in this table, whichever put runs later would
        // win.
        screenNames.put(NewSearchFragment.allTabPageId, "global_search_all");
        screenNames.put(NewSearchFragment.chatTabPageId, "global_search_channels");
        screenNames.put(NewSearchFragment.peopleTabPageId, "global_search_people");
        screenNames.put(NewSearchFragment.tagTabPageId, "global_search_tags");

        //TAGS
        screenNames.put(TagDetailsFragment.CHAT_TAB_SCREEN_ID, "tag_screen_channel");
        screenNames.put(TagDetailsFragment.PEOPLE_TAB_SCREEN_ID, "tag_screen_people");
        screenNames.put(TagDetailsFragment.RELATED_TAB_SCREEN_ID, "tag_screen_related");

        //Contacts Addition
        screenNames.put(ContactsFragment.class.getSimpleName(), "pepo_contact_screen");
        // ContactsFragment registers its own class key and three sub-screen ids, so the same
        // fragment reports different names depending on which key the caller passes.
        screenNames.put(ContactsFragment.followersScreenId, "user_contacts_pepo_followers");
        screenNames.put(ContactsFragment.followingScreenId, "user_contacts_pepo_following");
        screenNames.put(ContactsFragment.suggestionsScreenId, "user_contacts_pepo_suggestions");

        screenNames.put(AddressBookFragment.class.getSimpleName(), "user_contacts_address_book");
        screenNames.put(FacebookConnectFragment.class.getSimpleName(), "user_contacts_facebook_connect");

        screenNames.put(StartChatS1Fragment.class.getSimpleName(), "create_channel_screen");
        // These three class keys map to the same names as the ContactsFragment ids above, so
        // events from either path carry identical screen names; many keys may share one value.
        screenNames.put(FollowingFragment.class.getSimpleName(), "user_contacts_pepo_following");
        screenNames.put(FollowersFragment.class.getSimpleName(), "user_contacts_pepo_followers");
        screenNames.put(MainSuggestionsFragment.class.getSimpleName(), "user_contacts_pepo_suggestions");

        // Only these four keys exist in the tab table; looking up any other class with
        // getTabScreenName yields an empty string.
        tabScreenNames = new HashMap<>();
        tabScreenNames.put(HomeFragment.class.getSimpleName(), "home_list");
        tabScreenNames.put(ChannelTabsFragment.class.getSimpleName(), "channel_list");
        tabScreenNames.put(NotificationActivity.class.getSimpleName(), "notification");
        tabScreenNames.put(MyUserProfileActivity.class.getSimpleName(), "my_profile");

    }

    /**
     * containsKey is checked before get so an unknown name yields "" instead of null; since every
     * stored value is a non-empty literal, an empty result always means the key was not
     * registered. A null className also lands in the miss branch, because no null key is ever
     * stored.
     */
    public static String getScreenName(String className) {
        if (screenNames.containsKey(className)) {
            return screenNames.get(className);
        } else {
            Log.w(TAG, "ScreenName not defined for " + className + ", returning empty string");
            return "";
        }
    }

    /**
     * Delegates by simple name only, so a null clazz throws NullPointerException here before any
     * lookup.
     */
    public static String getScreenName(Class clazz) {
        return getScreenName(clazz.getSimpleName());
    }

    /**
     * Same lookup rule as getScreenName, applied to the tab table; the warning text is identical,
     * so it does not tell which table missed.
     */
    public static String getTabScreenName(String className){
        if (tabScreenNames.containsKey(className)) {
            return tabScreenNames.get(className);
        } else {
            Log.w(TAG, "ScreenName not defined for " + className + ", returning empty string");
            return "";
        }
    }

    /**
     * Like the Class overload above, this resolves by simple name only.
     */
    public static String getTabScreenName(Class clazz){
        return getTabScreenName(clazz.getSimpleName());
    }



}
