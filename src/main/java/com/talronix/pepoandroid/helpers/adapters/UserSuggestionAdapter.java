/*
 * A ListView-style adapter that shows user suggestions, one row per ChatUserData. Each row shows
 * the name with its first match of the pattern in bold, the user id, the profile image, a verified
 * or internal badge, an overlay for mentionable users and a marker for the current user.
 * setPattern must be called before rows are drawn, because getView compiles it with
 * Pattern.compile, which throws on null. The adapter keeps the list it is given, not a copy, so
 * changes by the caller and clear() affect the same list.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSuggestionAdapter extends BaseAdapter {
    /**
     * pattern is compiled as a case-insensitive regex for the bold highlight. query is only stored
     * and returned by getQuery.
     */
    private String pattern, query;
    private ArrayList<ChatUserData> users;

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Keeps the caller's list; setUsers replaces it and refreshes.
     */
    public UserSuggestionAdapter(ArrayList<ChatUserData> sugesstions) {
        this.users = sugesstions;
    }

    public void setUsers(ArrayList<ChatUserData> suggestions) {
        this.users = suggestions;
        this.notifyDataSetChanged();
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public ChatUserData getUser(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChatUserData chatUser = getUser(i);
        // A recycled view is reused as is. Every optional view below is set in both states, so
        // nothing carries over from the previous user.
        if (view == null) {
            view = ((LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.auto_suggest_item_view, viewGroup, false);
        }

        TextView nameTV = (TextView)view.findViewById(R.id.user_name);
        CircleImageView profileIV = (CircleImageView)view.findViewById(R.id.profile_img);
        ImageView userSelected = (ImageView) view.findViewById(R.id.is_participant);
        TextView userIdTV = (TextView) view.findViewById(R.id.user_id);
        View selectedUserLayer = view.findViewById(R.id.blocked_user_layer);

        UserData user = chatUser.getUser();

        Log.d(getClass().getName(), "User:" + user.getFullName());
        String displayName = user.getFullName();

        // The overlay layer is shown for users that are mentionable.
        if (chatUser.isMentionable()) {
            selectedUserLayer.setVisibility(View.VISIBLE);
        }
        else {
            selectedUserLayer.setVisibility(View.GONE);
        }

        Editable formattedText = new SpannableStringBuilder(displayName);

        // Bold the first part of the name that matches the pattern
        Pattern phrase = Pattern.compile(this.pattern, Pattern.CASE_INSENSITIVE);
        // The pattern is compiled on each call and is read as a regex, so characters such as "."
        // or "(" act as regex syntax. For example, pattern "jo" against "John Jones" bolds only
        // "Jo" at 0 to 2.
        Matcher matcher = phrase.matcher(displayName);
        if (matcher.find()) {
            // Any exception while setting the span is logged, and the name is shown without bold.
            try {
                int start = matcher.start();
                int end   = matcher.end();
                formattedText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d(getClass().getName(), "Exception while replacing Span");
            }
        }

        nameTV.setText(formattedText);

        String profileUrl = user.getProfileImg();
        // Adding "" turns the numeric user id into text.
        userIdTV.setText(user.getUserId() + "");
        // The image URL is encoded by CommonUtils before it is loaded.
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(profileUrl), profileIV, false);

        // Verified takes precedence over internal, and each uses its own icon. If neither applies,
        // the badge is hidden.
        if(user.isVerified()){
            ((ImageView) view.findViewById(R.id.verified_icon)).setImageResource(R.drawable.verified_small_icon);
            view.findViewById(R.id.verified_badge_view).setVisibility(View.VISIBLE);
        } else if(user.isPepoInternal()){
            ((ImageView) view.findViewById(R.id.verified_icon)).setImageResource(R.drawable.pepo_badge);
            view.findViewById(R.id.verified_badge_view).setVisibility(View.VISIBLE);
        } else{
            view.findViewById(R.id.verified_badge_view).setVisibility(View.GONE);
        }

        // The marker is shown only on the row of the current user.
        if (chatUser.isCurrentUser()) {
            userSelected.setVisibility(View.VISIBLE);
        }
        else {
            userSelected.setVisibility(View.GONE);
        }

        return view;
    }

    public void clear() {
        // Empties the caller's list as well, then refreshes the views.
        users.clear();
        notifyDataSetChanged();
    }
}
