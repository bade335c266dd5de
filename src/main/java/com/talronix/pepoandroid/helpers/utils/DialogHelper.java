/*
 * Builds and shows the app's custom dialogs. Each method inflates a layout into a title-less
 * Dialog with a transparent window background and binds text from its arguments or from cached
 * entities. It then wires buttons that dismiss the dialog and sometimes start a follow-up action,
 * and shows it. User and conversation data come from CachedEntityGetter, and some dialogs attach
 * to the application's current activity instead of a passed context. Post-success dialogs share
 * one builder that tags each share icon with the post id.
 */
package com.talronix.pepoandroid.helpers.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.sqlite.models.AlertsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.Announcement;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.production.R;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class DialogHelper {
    /**
     * Accepts either a UserData, whose name and id are used directly, or a String holding a
     * numeric user id, whose name is read from the cache. Any other type yields id 0 and an empty
     * name. The dialog attaches to the application's current activity.
     */
    public static void showUnfollowDialog(Object object, final UserRequests.FollowListener listener) {
        final Dialog dialog = new Dialog(MyApplication.getInstance().getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.unfollow_user);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView unfollowText = (TextView) dialog.findViewById(R.id.unfollow_text);
        TextView cancelAction = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView unfollowAction = (TextView) dialog.findViewById(R.id.unfollow_action);
        String userName = "";
        // Final and assigned in every branch so the unfollow click listener can capture it.
        final int userId;

        if (object instanceof UserData) {
            userName = ((UserData) object).getFullName();
            userId = ((UserData) object).getUserId();
        } else if (object instanceof String) {
            // Example: "42" gives userId 42; a non-numeric string throws NumberFormatException
            // before any dialog is built.
            userId = Integer.parseInt((String)object);
            UserData data = CachedEntityGetter.getInstance().getUserData(userId);
            // A cache miss leaves the name empty, but the dialog still shows and still unfollows
            // by id.
            if (data != null) {
                userName =  data.getFullName();
            }
        } else {
            userId = 0;
        }

        // The unfollow_text template receives the name as its single argument and is formatted
        // with the US locale.
        unfollowText.setText(String.format(Locale.US, AppGlobals.application.getResources().getString(R.string.unfollow_text), new Object[]{userName}));
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        unfollowAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new UserRequests()).unfollowUser(userId, listener);
                // The unfollow request is issued with the caller's listener first, then the dialog
                // closes without waiting for the result.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the dialog only when the id is found in the cache; otherwise nothing happens. The long
     * id is narrowed to int for the lookup.
     */
    public static void showUnfollowDialogById(long userId, final UserRequests.FollowListener listener) {
        UserData data = CachedEntityGetter.getInstance().getUserData((int)userId);
        if (data != null) {
            showUnfollowDialog(data, listener);
        }
    }

    /**
     * Shows a conversation's announcement only if one is cached and not yet marked shown, and only
     * if the conversation itself is cached. Any exception while building or showing is caught and
     * printed, so the caller never sees a failure.
     */
    public static void showAlertNotificationDialog(final Activity activity, long conversationId, final Runnable runnable) {
        try {
            Announcement announcement = CachedEntityGetter.getInstance().getAlertInfo(conversationId);
            if (announcement == null || announcement.isShown()) {
                return;
            }
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_notification_settings_popup);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            TextView headingTv = (TextView) dialog.findViewById(R.id.heading_tv);
            TextView title = (TextView) dialog.findViewById(R.id.title_tv);
            TextView description = (TextView) dialog.findViewById(R.id.desc_tv);
            TextView action = (TextView) dialog.findViewById(R.id.action_tv);
            ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
            if (conversationData != null) {

                title.setText(conversationData.getTitle());
                // Heading and body pass through CommonUtils.parseFormattedText, while the title is
                // set as plain text.
                headingTv.setText(CommonUtils.parseFormattedText(announcement.getHeading()));
                description.setText(CommonUtils.parseFormattedText(announcement.getTextContent()));
                ImageUtil.loadImageWithFallback(image, conversationData.getImageUrl(), conversationData.getPepoCoverId(), true, null, 0, null, null);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (runnable != null) {
                            // The callback is posted to a Handler on the current thread's looper
                            // rather than run inline, so it runs after this click handler has
                            // returned.
                            new Handler().post(runnable);
                        }
                        dialog.dismiss();
                        // Removing the listener after the first tap makes later taps on the same
                        // view do nothing.
                        view.setOnClickListener(null);
                    }
                });
                // The alert is marked shown right after show(), not on dismissal, so it counts as
                // shown even if the action is never tapped.
                dialog.show();
                (AlertsEntityModel.getInstance()).markAlertShown(conversationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently on a null context. Cancel only dismisses, while install dismisses first and
     * then hands packageName to CommonUtils.openInPlayStore.
     */
    public static void showInstallAppDialog(final Context context, String headingText, String textString, final String packageName) {
        if (context == null) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.install_app_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headingTv = (TextView) dialog.findViewById(R.id.heading_tv);
        TextView textTv = (TextView) dialog.findViewById(R.id.text_tv);
        headingTv.setText(headingText);
        textTv.setText(textString);
        TextView cancelAction = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView installAction = (TextView) dialog.findViewById(R.id.install_action);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        installAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                CommonUtils.openInPlayStore(context, packageName);
            }
        });
        // Every dismissal, from either button or from closing the dialog directly, hides the soft
        // keyboard through the same context.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.hideKeyboard(context);
            }
        });
        dialog.show();
    }
    /**
     * Uses the same layout as showActivityOkayDialog but accepts any Context, returns on null, and
     * takes the dismiss listener from the caller instead of hiding the keyboard. A null or empty
     * buttonText keeps the layout's default label.
     */
    public static void showOkayDialog(final Context context, String headingText, String textString, String buttonText, DialogInterface.OnDismissListener onDismissListener) {
        if (context == null) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_okay_button_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headingTv = (TextView) dialog.findViewById(R.id.heading_tv);
        TextView textTv = (TextView) dialog.findViewById(R.id.text_tv);
        headingTv.setText(headingText);
        textTv.setText(textString);
        TextView okayAction = (TextView) dialog.findViewById(R.id.okay_action);
        if (!TextUtils.isEmpty(buttonText)) {
            okayAction.setText(buttonText);
        }
        okayAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The caller's listener runs on every dismissal, including the okay tap; null sets no
        // listener.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * Dismissal, by the okay button or otherwise, always hides the keyboard for the given
     * activity.
     */
    public static void showActivityOkayDialog(final Activity activity, String headingText, String textString, String buttonText) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.generic_okay_button_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView headingTv = (TextView) dialog.findViewById(R.id.heading_tv);
        TextView textTv = (TextView) dialog.findViewById(R.id.text_tv);
        headingTv.setText(headingText);
        textTv.setText(textString);
        TextView okayAction = (TextView) dialog.findViewById(R.id.okay_action);
        if (!TextUtils.isEmpty(buttonText)) {
            okayAction.setText(buttonText);
        }
        okayAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.hideKeyboard(activity);
            }
        });
        dialog.show();
    }

    /**
     * Always shows the private-channel popup icon and sets the caller's CharSequence as is, so any
     * spans it carries are kept. An empty buttonString keeps the layout's default label.
     */
    public static void showCenterOkayDialog(Context context, CharSequence text, String buttonString) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_center_okay_button_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView popupIcon = (ImageView) dialog.findViewById(R.id.popup_icon);
        popupIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.private_channel_popup_icon));
        TextView textTv = (TextView) dialog.findViewById(R.id.text_tv);
        textTv.setText(text);
        TextView okayAction = (TextView) dialog.findViewById(R.id.okay_action);
        if (!TextUtils.isEmpty(buttonString)) {
            okayAction.setText(buttonString);
        }
        okayAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Returns without showing anything when the conversation is not cached or has an empty title.
     * Otherwise it shows message plus space plus title, with the title colored and semi-bold, in
     * the centered okay layout. It also adds an edit-settings button beside OK that opens the
     * conversation's settings.
     */
    public static void showEditSettingsDialog(final Activity activity, final long pepoCoverId, Drawable drawable, String message) {
        final ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(pepoCoverId);
        if (conversationData == null || TextUtils.isEmpty(conversationData.getTitle())) {
            return;
        }
        String text = message + " ";
        Typeface semiBoldTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        Integer startIndex, endIndex;
        // The title span starts after the message and its trailing space. Example: message
        // "Updated" becomes "Updated " (length 8), then title "News" is appended, so both spans
        // cover indices 8 to 12.
        startIndex = ssb.length();
        ssb.append(conversationData.getTitle());
        endIndex = startIndex + conversationData.getTitle().length();

        ssb.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), startIndex, endIndex, 0);
        // Exclusive-inclusive means text later inserted at the span's end would also take the
        // semi-bold face.
        ssb.setSpan(new CustomTypefaceSpan("", semiBoldTypeface), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_center_okay_button_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textTv = (TextView) dialog.findViewById(R.id.text_tv);
        textTv.setText(ssb);
        TextView okayAction = (TextView) dialog.findViewById(R.id.okay_action);
        okayAction.setText("OK");
        okayAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Without a drawable the icon keeps whatever the layout defines.
        if (drawable != null) {
            ImageView icon = (ImageView) dialog.findViewById(R.id.popup_icon);
            icon.setImageDrawable(drawable);
        }

        // The edit button is created in code on the application context. It is placed right of the
        // okay button inside the action bar, offset by the dp_35 dimension.
        PepoSemiBoldTextView editAction = new PepoSemiBoldTextView(AppGlobals.application);
        editAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editAction.setTextColor(ResourceHelper.getColorValue(R.color.color_30b3c5));
        editAction.setText(ResourceHelper.getStringValue(R.string.edit_settings));
        editAction.setAllCaps(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.okay_action);
        params.leftMargin = ResourceHelper.getDimensionValue(R.dimen.dp_35);
        editAction.setLayoutParams(params);
        RelativeLayout actionBar = (RelativeLayout) dialog.findViewById(R.id.action_bar);
        actionBar.addView(editAction);
        editAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Precondition: activity must be a BaseActivity, or this cast throws
                // ClassCastException on tap. "conversation" and the id select which settings page
                // opens.
                dialog.dismiss();
                ((BaseActivity) activity).openSettingsWebView("conversation", pepoCoverId);
            }
        });
        dialog.show();
    }

    /**
     * Inserts the story title into the story_posted_string template and shows the shared
     * post-success dialog.
     */
    public static void showStoryPostedDialog(String storyTitle, long pepoId) {
        String question = String.format(ResourceHelper.getStringValue(R.string.story_posted_string), storyTitle);
        showPostingSuccessDialog(question, pepoId);
    }

    /**
     * Attaches to the application's current activity. On tap, each share icon builds a
     * ShareClickListener for its channel key and forwards the tapped view; the generic share icon
     * uses the no-argument listener. Only the close icon dismisses the dialog, so share taps leave
     * it open.
     */
    private static void showPostingSuccessDialog(String question, long pepoId) {
        final Dialog dialog = new Dialog(AppGlobals.application.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message_posting_success_dialog);
        TextView questionHeading = (TextView) dialog.findViewById(R.id.dialog_text);
        questionHeading.setText(question);
        ImageView whatsappIv = (ImageView) dialog.findViewById(R.id.whatsapp_iv);
        // The tag is how the share listener learns the post id, since it receives only the view.
        whatsappIv.setTag(pepoId);
        whatsappIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareClickListener clickListener = new ShareClickListener("whatsapp");
                clickListener.onClick(view);
            }
        });

        ImageView facebookIv = (ImageView) dialog.findViewById(R.id.facebook_iv);
        facebookIv.setTag(pepoId);
        facebookIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareClickListener clickListener = new ShareClickListener("facebook");
                clickListener.onClick(view);
            }
        });
        ImageView twitterIv = (ImageView) dialog.findViewById(R.id.twitter_iv);
        twitterIv.setTag(pepoId);
        twitterIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareClickListener clickListener = new ShareClickListener("twitter");
                clickListener.onClick(view);
            }
        });

        ImageView messengerIv = (ImageView) dialog.findViewById(R.id.messenger_iv);
        messengerIv.setTag(pepoId);
        messengerIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareClickListener clickListener = new ShareClickListener("fb_messenger");
                clickListener.onClick(view);
            }
        });

        ImageView moreIv = (ImageView) dialog.findViewById(R.id.share_iv);
        moreIv.setTag(pepoId);
        moreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareClickListener clickListener = new ShareClickListener();
                clickListener.onClick(view);
            }
        });
        ImageView closeIv = (ImageView) dialog.findViewById(R.id.close_iv);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The window is checked for null before its background is made transparent.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * Same flow as showStoryPostedDialog, using the question_posted_text template.
     */
    public static void showQuestionPostedDialog(String question, long pepoId) {
        String questionString = String.format(ResourceHelper.getStringValue(R.string.question_posted_text), question);
        showPostingSuccessDialog(questionString, pepoId);
    }


}
