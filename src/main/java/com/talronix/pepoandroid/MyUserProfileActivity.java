package com.talronix.pepoandroid;

/**
 * The signed-in user's own profile, opened from the Profile tab of the navigation bar
 * ("clicked_icon" 4). ProfileFragmentNew shows the add-people button instead of back here.
 */
public class MyUserProfileActivity extends UserProfileActivity {
}
