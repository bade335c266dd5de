/*
 * Provides static Android helpers for keyboard control, text measurement and spans, local
 * broadcasts, file copying, video metadata, screen and device setup, share and launch intents,
 * toasts, view cleanup and wiping the local database. Much of the state it touches lives in
 * AppGlobals fields, so call order matters: values written by initScreenConfig and
 * updateConnectionState are read by later calls in other helpers here. JSON-described broadcasts
 * all pass through broadcastIntents, which turns each object's "intent-name" and "data" into one
 * in-process broadcast. Database wiping goes model by model, dropping each model's in-memory data
 * before deleting its table rows.
 */
package com.talronix.pepoandroid.helpers.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.InitActivity;
import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.typeface.PepoEditText;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.AppLaunchTracker;
import com.talronix.pepoandroid.helpers.EmojiHelper;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.HashedFileName;
import com.talronix.pepoandroid.helpers.MediaScannerQueue;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.sqlite.models.AlertsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationAssociationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationExtendedDetailsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationHostsInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationRelationsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationShareInfoEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.HostInboxStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.SpotlightReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.EngagementCardsEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFActivityEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageFirstReplyLogEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageReactionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageStatsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.ReplyEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserAssociationModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserCommonFriendsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserPermissionsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserProfileEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserRelationsModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserStatisticsModel;
import com.talronix.pepoandroid.images.ImageUrls;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance state; its two static fields are shared by every caller in the process, and
 * each helper reaches the application through AppGlobals.application rather than taking a context.
 */
public class CommonUtils {

    /**
     * Used twice: to probe whether the custom-tabs service exists in this package, and to pin the
     * custom-tab view intent to that same package before the unpinned retry.
     */
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    /**
     * Loaded once by the static initializer; parseFormattedText applies it through
     * CustomTypefaceSpan to entities whose style has is_bold set.
     */
    private static Typeface semiboldTypeface;
    /**
     * Created lazily by getSharedEditText and then reused; hideKeyboard falls back to it when
     * there is no focused view to take a window token from.
     */
    private static PepoEditText editText;

    static {
        // Runs the first time any member of the class is touched, so it reads whatever
        // AppGlobals.application holds at that moment.
        semiboldTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");
    }

    /**
     * Returns the single shared instance, building it with the application context and a
     * transparent background on first call only.
     */
    private static PepoEditText getSharedEditText() {
        if (editText == null) {
            editText = new PepoEditText(AppGlobals.application);
            editText.setBackgroundResource(android.R.color.transparent);
        }
        return editText;
    }

    /**
     * Drops any cached entry for the URL and then seeds the image loader's cache with defaultImage
     * under it, using a 0 by 0 size and CENTER_INSIDE. When encodeUrl is true the key is
     * ImageUtil.encodeImageUrl(image) instead of the raw string, so callers must pass the same
     * flag that the later image request uses, or the seeded bitmap sits under a different key.
     */
    public static void displayImage(String image, Bitmap defaultImage, boolean encodeUrl) {
        String imgUrl = image;
        if (encodeUrl) {
            imgUrl = ImageUtil.encodeImageUrl(image);
        }
        VolleyManager.getImageLoader().invalidateCache(imgUrl);
        VolleyManager.getImageLoader().cacheBitmap(imgUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE, defaultImage);
    }

    /**
     * Colours only the first occurrence of highlightText, found with indexOf, and replaces
     * whatever text the view held with the new span.
     */
    public static void highlightText(TextView textView, String content, String highlightText, int highlightColor) {
        Spannable spannable = new SpannableString(content);
        int startIndex = content.indexOf(highlightText);
        spannable.setSpan(new ForegroundColorSpan(highlightColor),
                startIndex, startIndex + highlightText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * URL-encodes the whole input as UTF-8 and places it second in ImageUrls.resizeImageUrlFormat,
     * after AppGlobals.tinySizeKey. For example "a b/c" is encoded as "a+b%2Fc" before formatting.
     * If encoding throws, the input comes back unchanged.
     */
    public static String buildEncodedUrl(String url) {
        try {
            String encodedUrl = URLEncoder.encode(url, "UTF-8");
            url = String.format(Locale.US, ImageUrls.resizeImageUrlFormat, AppGlobals.tinySizeKey, encodedUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * A non-null ctx must be an Activity, because it is cast to read the currently focused view. A
     * null ctx switches to the application context and goes straight to the shared edit text.
     */
    public static void hideKeyboard(Context ctx) {
        View view = null;
        if (ctx != null) {
            view = ((Activity) ctx).getCurrentFocus();
        } else {
            ctx = AppGlobals.application;
        }
        // With no focused view there is no token to pass, so the shared edit text is focused and
        // its token is used instead.
        if (view == null) {
            view = getSharedEditText();
            view.requestFocus();
        }
        Log.d("hideKeyboard2: ", view.toString());
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A null view delegates to hideKeyboard, which then looks for the focused view itself; a null
     * ctx only swaps in the application context for reaching the input method service.
     */
    public static void hideKeyboardForView(Context ctx, View view) {
        if (view == null) {
            hideKeyboard(ctx);
            Log.d("hideKeyboard20: ", "Ctx: " + ctx + ", View: " + view);
        } else {
            if (ctx == null) {
                ctx = AppGlobals.application;
            }
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a new Paint each call; txtSize goes to Paint.setTextSize, so it is in pixels. A null
     * text leaves the Rect at all zeros.
     */
    public static Rect getTextBounds(String text, Typeface txtTypeface, int txtSize) {
        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setTypeface(txtTypeface);
        paint.setTextSize(txtSize);
        if (text != null) {
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        return bounds;
    }

    /**
     * Returns right minus left of the tight glyph bounds, which can be narrower than the advance
     * width the text takes when drawn.
     */
    public static int getTextWidth(String text, Typeface txtTypeface, int txtSize) {
        Rect bounds = getTextBounds(text, txtTypeface, txtSize);
        Log.d("getTextWidth: ", "" + bounds.right + " - " + bounds.left + " = " + bounds.width());
        return bounds.width();
    }

    /**
     * Returns 0 without building a Paint whenever EmojiHelper.isEmpty reports the text empty.
     */
    public static int getSafeTextWidth(String text, Typeface typeface, int textSize) {
        if (EmojiHelper.isEmpty(text)) {
            return 0;
        } else {
            return getTextWidth(text, typeface, textSize);
        }
    }

    /**
     * Each element must hold a "data" object and an "intent-name" string; a missing field throws
     * JSONException out of the loop, so earlier elements have already gone out. The data travels
     * as its JSON string under the "data" extra, and the intent name becomes the action, so only
     * receivers registered in this process for that action get it. Example:
     * {"intent-name":"connection_state","data":{"state":"internet_connected"}} sends action
     * connection_state with extra data {"state":"internet_connected"}.
     */
    public static void broadcastIntents(JSONArray intentArray) throws JSONException {
        JSONObject dataObj;
        String intentName;
        Intent dataIntent;

        for (int i = 0; i < intentArray.length(); i++) {
            JSONObject intentObj = intentArray.getJSONObject(i);
            dataObj = intentObj.getJSONObject("data");
            intentName = intentObj.getString("intent-name");

            Log.d("Broadcasting", "Intent:" + intentName + ":" + dataObj.toString());
            dataIntent = new Intent(intentName);
            dataIntent.putExtra("data", dataObj.toString());
            LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).sendBroadcast(dataIntent);
        }
    }

    /**
     * Broadcasts an update for the given chat.
     */
    public static void broadcastChatUpdate(long chatId) {
        // The action name carries the chat id, so receivers subscribe per chat: chatId 42 sends
        // action "update_chat_42" with data {"chat_id":42}.
        JSONObject data = new JSONObject();
        JSONArray intentJsonArray = new JSONArray();
        try {
            data.put("chat_id", chatId);
            JSONObject obj = new JSONObject();
            obj.put("data", data);
            obj.put("intent-name", "update_chat_" + chatId);
            intentJsonArray.put(obj);
            broadcastIntents(intentJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bundle-based counterpart of broadcastIntents: the extras are copied onto the intent when
     * present, with no "data" JSON wrapping.
     */
    public static void broadcastIntent(String event, Bundle extras) {
        Log.d("Broadcasting", "Intent:: " + event + ", Extras:: " + extras);
        Intent dataIntent = new Intent(event);
        if (extras != null) {
            dataIntent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).sendBroadcast(dataIntent);
    }

    /**
     * broadcastIntent for the message sender, whose callers handle JSONException.
     */
    public static void broadcastEvent(String event, Bundle extras) throws JSONException {
        // Delegates straight to broadcastIntent.
        broadcastIntent(event, extras);
    }

    /**
     * Broadcasts the first reply popup for a pending message if its chat permission
     * is missing or requires joining, and the popup has not yet been logged for the
     * parent message.
     *
     * @param pendingMessage - First Message
     */
    public static void showFirstReplyPopupIfNeeded(PendingMessage pendingMessage) {
        // A null message does nothing, and non-reply types return before any cache lookup.
        if (pendingMessage != null) {
            if (!pendingMessage.getMessageType().isReply()) {
                return;
            }
            // The first-reply log is keyed by the parent message id, while the broadcast below
            // carries the pending message's own id and its conversation id.
            long messageId = pendingMessage.getParentMessageId();
            ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(pendingMessage.getConversationId());
            // A missing cached permission counts the same as one that requires joining.
            if (permission == null || permission.isJoinRequired()) {
                Object replyLog = CachedEntityGetter.getInstance().getMessageFirstReplyLog(messageId);
                // An existing log row means the popup was already broadcast for replies to this
                // parent, so it is not shown twice.
                if (replyLog != null) {
                    return;
                }
                Bundle data = new Bundle();
                data.putLong("message_id", pendingMessage.getMessageId());
                data.putLong("chat_id", pendingMessage.getConversationId());
                CommonUtils.broadcastIntent("show_first_reply_popup", data);
                // Logged after the broadcast, so the next reply to the same parent finds the row
                // and stops at the check above.
                MessageFirstReplyLogEntityModel.getInstance().insertLog(messageId);
            }
        }
    }

    /**
     * Turns the suffix into a size key by appending "xh" ("320" becomes "320xh") and puts it first
     * in the resize format, with the UTF-8 encoded URL second. On an encoding failure the input
     * URL is returned as given.
     */
    public static String buildUrlWithSuffix(String url, String sizeSuffix, String defaultSizeKey) {
        try {
            String encodedUrl = URLEncoder.encode(url, "UTF-8");
            sizeSuffix = String.format(Locale.US, "%sxh", sizeSuffix);
            url = String.format(Locale.US, ImageUrls.resizeImageUrlFormat, sizeSuffix, encodedUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * String.replace swaps every literal occurrence of the R.string.size_string text, not only the
     * first.
     */
    public static String replaceSizeString(String url, String sizeString) {
        return url.replace(AppGlobals.application.getString(R.string.size_string), sizeString);
    }

    /**
     * Focus is requested first so the input method has a target; SHOW_FORCED asks for the keyboard
     * even though the request is not from a direct user tap.
     */
    public static void showKeyboardForEditText(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) AppGlobals.application.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Same steps as showKeyboardForEditText, accepting any TextView and reaching the service
     * through the application context.
     */
    public static void showKeyboardForTextView(TextView textView) {
        textView.requestFocus();
        InputMethodManager imm = (InputMethodManager) AppGlobals.application.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Same steps again, but reaches the input method service through the given activity.
     */
    public static void showKeyboardForActivityView(Activity activity, TextView textView) {
        textView.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Asks the package manager for services answering the custom-tabs service action inside
     * CUSTOM_TAB_PACKAGE_NAME; at least one match means custom tabs can be opened there.
     */
    public static boolean isChromeCustomTabsAvailable(Context ctx) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage(CUSTOM_TAB_PACKAGE_NAME);
        List<ResolveInfo> resolveInfos = ctx.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds getLeft of the view and of each ancestor, stopping at the child of the root view, so
     * the root's own offset is left out. Example: a view at left 10 inside a parent at left 30
     * whose parent is the root gives 40.
     */
    public static int getAbsoluteLeft(View myView) {
        int result;

        if (myView.getParent() == myView.getRootView())
            result = myView.getLeft();
        else
            result = myView.getLeft() + getAbsoluteLeft((View) myView.getParent());

        return result;
    }

    /**
     * Same walk as getAbsoluteLeft, summing getTop values instead.
     */
    public static int getAbsoluteTop(View myView) {
        int result;

        if (myView.getParent() == myView.getRootView())
            result = myView.getTop();
        else
            result = myView.getTop() + getAbsoluteTop((View) myView.getParent());

        return result;
    }

    /**
     * Strings longer than 50 characters become the first 47 plus "...", so the result is exactly
     * 50 long; a 50-character string is returned unchanged.
     */
    public static String truncateText(String text) {
        String buff = text;
        if (buff.length() > 50) {
            buff = (String) buff.subSequence(0, 47);
            buff = buff + "...";
        }
        return buff;
    }


    /**
     * Copies synchronously in 1 KB chunks until read reports end of stream. Any failure is printed
     * and swallowed, so the caller gets no signal, and a partly written destination can remain.
     */
    public static void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        Log.d("CommonUtils:", "Copying " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Null is ignored and a failing close only prints its stack trace, so finally blocks can call
     * it on streams that may never have opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swallows failures from release so the finally blocks that call it cannot replace the result
     * or exception of the metadata read.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new bare thread for each call and returns at once; nothing reports when the copy
     * ends or whether it failed, so callers cannot wait on the destination file.
     */
    public static void copyFileAsync(final File src, final File dst) {

        Log.d("CommonUtils:", "Copying " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf;
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(src);
                    out = new FileOutputStream(dst);

                    // Transfer bytes from in to out
                    buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }

            }
        }).start();

    }

    /**
     * The duration metadata is a string of milliseconds, and the conversion truncates: "65999"
     * gives 65 seconds. A missing duration makes Long.parseLong throw, and that exception leaves
     * the method after the retriever is released.
     */
    public static int getVideoDurationSeconds(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int durationSecs = (int) TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(durationStr));
            return durationSecs;
        } finally {
            releaseRetriever(retriever);
        }
    }

    /**
     * Splits whole seconds into minutes and a zero-padded remainder without an hours field: 125
     * gives "2:05" and 3600 gives "60:00".
     */
    public static String formatDuration(int seconds) {
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long secondsDelta = TimeUnit.MINUTES.toSeconds(minutes);

        return String.format(Locale.US, "%d:%02d", minutes, seconds - secondsDelta);
    }

    /**
     * Keys are the MediaMetadataRetriever constants themselves. Duration is stored as an Integer
     * of whole seconds, while width, height and bitrate stay as the raw metadata strings, which
     * may be null, so readers must cast per key.
     */
    public static HashMap<Integer, Object> getVideoMetadata(String filePath) {
        HashMap<Integer, Object> metadataMap = new HashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int durationSecs = (int) TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(durationStr));

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            metadataMap.put(MediaMetadataRetriever.METADATA_KEY_DURATION, durationSecs);
            metadataMap.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
            metadataMap.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
            metadataMap.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } finally {
            releaseRetriever(retriever);
        }

        return metadataMap;
    }

    /**
     * Replaces every filter already on the view with this one length limit.
     */
    public static void setMaxLength(TextView view, int length) {
        InputFilter[] filters = {new InputFilter.LengthFilter(length)};
        view.setFilters(filters);
    }

    /**
     * Shortens counts by range with truncation, not rounding: above 9999 only whole thousands
     * remain (12345 gives "12k"); from 1000 to 9999 one decimal is added when the remainder is at
     * least 100 (1234 gives "1.2k", 1050 gives "1k", 9999 gives "9.9k"); 999 and below print as
     * is.
     */
    public static String formatCount(int count) {
        StringBuilder builder = new StringBuilder("");
        if (count > 9999) {
            builder.append(count / 1000);
            builder.append("k");
        } else if (count > 999) {
            int remainder = count % 1000;
            int quotient = count / 1000;
            builder.append(quotient);
            if (remainder >= 100) {
                remainder = remainder / 100;
                builder.append(".");
                builder.append(remainder);
                builder.append("k");
            } else {
                builder.append("k");
            }
        } else {
            builder.append(count);
        }
        return builder.toString();
    }

    /**
     * Returns the fixed folder under the external storage root, creating it when missing; the
     * mkdirs result is not checked, so the returned directory may still not exist.
     */
    public static File getAppMediaDirectory() {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, "Vela");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * saving user details to database
     */
    public static void refreshCurrentUser() {
        // Runs only when a positive user id and a non-empty profile image path are stored;
        // otherwise AppGlobals.currentUser is left as it was.
        int userId = UserPreferences.getInstance().getUserId();
        String profileImgPath = UserPreferences.getInstance().getProfileImagePath();
        String userName = UserPreferences.getInstance().getUserName();
        String badge = UserPreferences.getInstance().getBadge();
        if (userId > 0 && !TextUtils.isEmpty(profileImgPath)) {
            JSONObject userObj = UserData.buildJson(userId, userName, profileImgPath, badge);
            // The user is written first and then read back through CachedEntityGetter, so
            // AppGlobals.currentUser holds the cached copy of what was just stored.
            UserEntityModel.getInstance().forceInsertOrUpdateEntity(new UserData(userObj));
            AppGlobals.currentUser = CachedEntityGetter.getInstance().getUserData(userId);
        }
    }

    /**
     * A view that has already been measured is drawn at its existing size and position; an
     * unmeasured one is measured with no constraints and laid out at the origin before drawing. If
     * measuring still gives a zero width or height, Bitmap.createBitmap throws.
     */
    public static Bitmap captureViewBitmap(View view) {
        Bitmap bitmap;
        if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(c);
        } else {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);

            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
        }

        return bitmap;
    }

    /**
     * Offsets are half the size difference on each axis: cropping a 100 by 80 image to 60 by 60
     * starts at x 20, y 10. The crop must fit inside the image; a null image or a non-positive
     * size returns the input untouched.
     */
    public static Bitmap cropCenter(Bitmap image, int width, int height) {
        if (image != null && width > 0 && height > 0) {
            return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        }
        return image;
    }

    /**
     * Gets screen size
     *
     * @return array of width and height
     */
    public static int[] getScreenSize(Context context) {
        // Reads the size through Display.getSize first and falls back to DisplayMetrics when
        // either dimension comes back zero; index 0 is width and index 1 is height.
        int[] size = {0, 0};
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point screenSize = new Point();
        display.getSize(screenSize);
        size[0] = screenSize.x;
        size[1] = screenSize.y;
        if (size[0] == 0 || size[1] == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            size[0] = displayMetrics.widthPixels;
            size[1] = displayMetrics.heightPixels;
        }

        return size;
    }

    /**
     * Utility method to reset all variables related to screen size, device
     * configs and attributes
     */
    private static void resetScreenMetrics() {
        // Zeroes the screen fields together with the keyboard height and unread count, so the
        // measurement branch in initScreenConfig starts from a known baseline before it refills
        // them.
        AppGlobals.failureCount = 0;
        AppGlobals.screenWidthPx = 0;
        AppGlobals.displayDensity = 0f;
        AppGlobals.screenHeightDp = 0;
        AppGlobals.screenWidthDp = 0;
        AppGlobals.keyboardHeight = 0;
        AppGlobals.unreadCount = 0;
    }

    /**
     * This function initializes all the g_variables and configurations needed in app.
     * Specially all those which depend on screen size, density etc.
     */
    public static void initScreenConfig(Activity activity) {
        SharedPreferences preferences = AppGlobals.preferences;
        SharedPreferences.Editor editor = AppGlobals.preferencesEditor;
        // Passes the activity, so hideKeyboard uses its focused view.
        hideKeyboard(activity);

        // Launch tracking runs only while no advertising id is stored.
        if (TextUtils.isEmpty(AppGlobals.advertisingId))
            new AppLaunchTracker().trackAppLaunch();
        int screenHeight = 0;
        int screenWidth = 0;
        // Measures only while both failureCount and screenWidthPx are non-positive; the branch
        // sets both to the screen's pixel sizes, so later calls skip it and go straight to
        // refreshCurrentUser.
        if (AppGlobals.failureCount <= 0 && AppGlobals.screenWidthPx <= 0) {
            resetScreenMetrics();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenHeight = displaymetrics.heightPixels;
            screenWidth = displaymetrics.widthPixels;
            AppGlobals.displayDensity = displaymetrics.density;
            // AppGlobals.failureCount receives the screen height in pixels. The toast helpers
            // read AppGlobals.screenWidthPx as their width.
            AppGlobals.failureCount = screenHeight;
            AppGlobals.screenWidthPx = screenWidth;
            // Pixel sizes are divided by density and truncated: 1080 px at density 2.625 gives 411
            // dp.
            AppGlobals.screenHeightDp = (int) (screenHeight / AppGlobals.displayDensity);
            AppGlobals.screenWidthDp = (int) (screenWidth / AppGlobals.displayDensity);


            if (preferences != null) {
                // A stored keyboard height wins; without one, half the screen height is used.
                AppGlobals.keyboardHeight = preferences.getInt("keyboardHeight", screenHeight / 2);
            } else {
                AppGlobals.keyboardHeight = (screenHeight) / 2;
            }
            Log.d(activity.getClass().getName(), "Keyboard height : " + AppGlobals.keyboardHeight);

            int add_comment_padding = (int) activity.getResources().getDimension(R.dimen.dp_16);
            int add_comment_width = (int) activity.getResources().getDimension(R.dimen.dp_53);
            // Computes how many cells of the 53 dp dimension fit across the width after the 16 dp
            // padding on both sides, times three. Example at density 3 and width 1080: padding 48
            // and cell 159, so 3 times 984 is 2952, divided by 159 gives 18.
            AppGlobals.recentEmojiLimit = (3 * (screenWidth - (2 * add_comment_padding))) / add_comment_width;

            int requiredMemory = 140;
            // Walks supportedWidths in list order, recording each as the low-res width and key
            // until one reaches the screen width. With a maximum heap under 140 MB it stops on the
            // first entry, and when no entry is wide enough the last one stays. Example with
            // widths 320, 480, 720, 1080 and an 800 px screen: 1080 is picked.
            for (Integer width : AppGlobals.supportedWidths) {
                AppGlobals.lowResWidth = width;
                AppGlobals.lowResSizeKey = width + "xh";
                if (width >= screenWidth || (Runtime.getRuntime().maxMemory() / 1024 / 1024) < requiredMemory)
                    break;
            }

            TelephonyManager tm = (TelephonyManager) AppGlobals.application.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country code is committed before loadCountryFromPreferences reads it back
            // from the same preferences; commit writes synchronously, so the read sees the new
            // value.
            String countryCode = tm.getSimCountryIso();

            editor.putString("telephony_country_code", countryCode);
            editor.commit();

            loadCountryFromPreferences(activity, preferences);

            saveDeviceId(activity, editor);

            AppGlobals.unreadCount = preferences.getInt("notification_counts", 0);
            // Check for play services
            if (!checkPlayServices(activity)) {
                Toast.makeText(AppGlobals.application, "This device doesn't support Play services, App will not work normally", Toast.LENGTH_LONG).show();
            }
        }
        // Runs on every call, including those that skip the measurement branch.
        refreshCurrentUser();
    }


    /**
     * Each CountryCodes entry is split at commas into a dial code and an ISO code, so "1,US" gives
     * dial 1 and code US. The stored SIM code is matched case-insensitively, the first match wins,
     * and with no match AppGlobals.selectedCountry keeps its previous value. The display name
     * comes from Locale in the device's default language.
     */
    private static void loadCountryFromPreferences(Activity activity, final SharedPreferences preferences) {
        String currentCountry = preferences.getString("telephony_country_code", "");
        String[] countriesArray = activity.getResources().getStringArray(R.array.CountryCodes);
        String[] customEntries;
        for (String countryStr : countriesArray) {
            customEntries = countryStr.split(",");
            Country selectedCountry = new Country();
            String countryCode = customEntries[1].trim().toString();
            if (countryCode.equalsIgnoreCase(currentCountry)) {
                Locale obj = new Locale("", countryCode);
                selectedCountry.setName(obj.getDisplayCountry());
                selectedCountry.setCode(countryCode);
                selectedCountry.setDialCode(Integer.parseInt(customEntries[0]));
                AppGlobals.selectedCountry = selectedCountry;
                break;
            }
        }
    }

    /**
     * Reverse of the lookup above: matches dialCode against the trimmed first field, so "1" finds
     * the first "1,…" entry even when several countries share a dial code. Returns null when
     * nothing matches.
     */
    public static Country getCountryByCode(String dialCode) {
        String[] countriesArray = AppGlobals.application.getResources().getStringArray(R.array.CountryCodes);
        String[] customEntries = null;
        Country selectedCountry = null;
        for (String countryStr : countriesArray) {
            customEntries = countryStr.split(",");
            String countryCode = customEntries[0].trim().toString();
            if (dialCode.equalsIgnoreCase(countryCode)) {
                Locale obj = new Locale("", customEntries[1].trim());
                selectedCountry = new Country();
                selectedCountry.setName(obj.getDisplayCountry());
                selectedCountry.setCode(customEntries[1].trim());
                selectedCountry.setDialCode(Integer.parseInt(dialCode));
                break;
            }
        }
        return selectedCountry;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * the error is recoverable, show the Play Services error dialog, otherwise
     * show a toast.
     */
    private static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                Toast.makeText(AppGlobals.application, "This device doesn't support Play services, App will not work normally.", Toast.LENGTH_LONG).show();
            }
            // Any result other than SUCCESS counts as unavailable, after the dialog or toast has
            // been shown.
            return false;
        }
        return true;
    }

    /**
     * Stores Settings.Secure.ANDROID_ID under "device_id" and commits synchronously.
     */
    private static void saveDeviceId(Activity activity, SharedPreferences.Editor editor) {
        editor.putString("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        editor.commit();
    }

    /**
     * Looks up 32 drawables by name, spotlight_loader_00000 through spotlight_loader_00031, at 50
     * ms each, so one loop lasts 1.6 seconds and repeats because one-shot is off. A missing name
     * resolves to id 0 and getDrawable throws.
     */
    public static AnimationDrawable createSpotlightLoader() {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        for (int i = 0; i < 32; i++) {
            String drawableName = "spotlight_loader_" + String.format(Locale.US, "%05d", i);
            animationDrawable.addFrame(AppGlobals.application.getResources().
                            getDrawable(AppGlobals.application.getResources().
                                    getIdentifier(drawableName, "drawable", AppGlobals.application.getPackageName())),
                    50);
        }
        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

    public static void setSoftInputMode(Activity activity, int mode) {
        activity.getWindow().setSoftInputMode(mode);
    }


    /**
     * Returns true if the user is logged in, false otherwise
     */
    public static boolean isUserLoggedIn() {
        // A positive "user_id" in the preferences means logged in; missing preferences or a stored
        // 0 means not.
        if (AppGlobals.preferences != null) {
            int userId = AppGlobals.preferences.getInt("user_id", 0);
            if (userId > 0)
                return true;
        }
        return false;
    }

    /**
     * Push notifications are posted only for a logged-in user who is not soft logged out.
     */
    public static boolean canShowNotifications() {
        return isUserLoggedIn() && !UserPreferences.getInstance().isSoftLoggedOut();
    }

    /**
     * Shows a page action's media content in the okay dialog: the title as heading, the subtitle
     * and body as text.
     */
    public static void showMediaContent(Activity activity, String title, String subtitle, String body) {
        // Joins the non-empty parts with a blank line: subtitle "A" and body "B" give "A\n\nB",
        // and a lone body gives just "B". The dialog gets an empty extra label.
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(subtitle)) {
            text.append(subtitle);
        }
        if (!TextUtils.isEmpty(body)) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(body);
        }
        DialogHelper.showActivityOkayDialog(activity, title, text.toString(), "");
    }

    /**
     * makeRestartActivityTask builds a new-task, clear-task intent for InitActivity, which lets it
     * start from the application context; the tracked activities are then finished.
     */
    public static void restartApp() {
        Intent intent = new Intent(AppGlobals.application, InitActivity.class);
        intent = Intent.makeRestartActivityTask(intent.getComponent());
        AppGlobals.application.startActivity(intent);
        ActivityStack.getInstance().finishAll();
    }

    /**
     * The view is tagged with resId before anything is posted, so a later call for the same view
     * changes the tag and the earlier runnable will not overwrite the newer image. A resId of zero
     * or less only sets the tag.
     */
    public static void setImageResourceAsync(ImageView imageView, final int resId) {
        imageView.setTag(resId);
        if (resId > 0) {
            final WeakReference<ImageView> viewWeakReference = new WeakReference<>(imageView);
            // The decode is posted to the view's message queue, so it runs later on the UI thread,
            // not on a background thread.
            viewWeakReference.get().post(new Runnable() {
                @Override
                public void run() {
                    InputStream rawStream = AppGlobals.application.getResources().openRawResource(resId);
                    Bitmap decodedBitmap;
                    try {
                        decodedBitmap = BitmapFactory.decodeStream(rawStream);
                    } finally {
                        closeQuietly(rawStream);
                    }
                    ImageView imgView = viewWeakReference.get();
                    if (imgView != null && (int) imgView.getTag() == resId)
                        imgView.setImageBitmap(decodedBitmap);
                }
            });
        }
    }

    /**
     * Sends plain text only to packageName, using a default invite text when text is empty. When
     * no activity in that package handles the send, an install dialog offers the app and the
     * method returns false.
     */
    public static boolean shareToApp(Context context, String packageName, String AppName, String text) {
        boolean appShared = true;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (TextUtils.isEmpty(text)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "Here's your Vela invite. %s", "https://vela.example"));
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        sendIntent.setType("text/plain");
        sendIntent.setPackage(packageName);
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showInstallAppDialog(context, context.getResources().getString(R.string.install_app, AppName),
                    context.getResources().getString(R.string.app_not_installed, AppName),
                    packageName);
            appShared = false;
        }
        return appShared;
    }

    /**
     * appName is used as the package id in both store links. The native store activity is chosen
     * when one is registered; otherwise the web store page opens through any viewer.
     */
    public static void openInPlayStore(Context context, String appName) {
        boolean onlineStoreOpened = false;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=" + appName));


        List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {

            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // open outside this app's task, reparent the task if needed and
                // clear any Google Play screen already on top of the requested page
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                intent.setComponent(componentName);

                context.startActivity(intent);
                onlineStoreOpened = true;

                break;
            }
        }

        if (!onlineStoreOpened) {
            Intent secondIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
            context.startActivity(secondIntent);
        }
    }

    /**
     * From KitKat on, a plain-text send is aimed at the default SMS app when one is set; older
     * versions use a view intent with the MMS-SMS directory type and the body in "sms_body". Both
     * paths fall back to a default invite message and show a toast when no app handles the intent.
     */
    public static void sendSmsInvite(Context context, String instructionsMsg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsAppPackage = Telephony.Sms.getDefaultSmsPackage(AppGlobals.application);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            if (TextUtils.isEmpty(instructionsMsg)) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "Here's your Vela invite - Get Insider Tips Direct from the Experts. %s",
                        "https://vela.example".concat("?").concat("ref=aa.sms.invite")));
            } else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, instructionsMsg);
            }

            if (defaultSmsAppPackage != null) {
                sendIntent.setPackage(defaultSmsAppPackage);
            }
            try {
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(AppGlobals.application,
                        AppGlobals.application.getResources().getString(R.string.sms_not_installed), Toast.LENGTH_LONG).show();
            }
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", TextUtils.isEmpty(instructionsMsg) ? String.format(Locale.US, "Here's your Vela invite. %s",
                    "https://vela.example".concat("?").concat("ref=aa.sms.invite")) : instructionsMsg);
            try {
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(AppGlobals.application,
                        AppGlobals.application.getResources().getString(R.string.sms_not_installed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Open a given website/url in Browser
     *
     * @param url - link to open
     */
    public static void openUrlInBrowser(String url) {
        // NEW_TASK is needed because the activity is started from the application context. Nothing
        // happens, silently, when no activity resolves the URL or the app is in the background.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (browserIntent.resolveActivity(MyApplication.getInstance().getPackageManager()) != null
                && !isAppInBackground()) {
            MyApplication.getInstance().startActivity(browserIntent);
        }
    }

    /**
     * Detaches drawable callbacks from the view tree and optionally removes child views.
     */
    public static void releaseViewResources(View view, boolean removeViews) {
        // Walks the tree depth-first, detaching background drawable callbacks on every view and
        // clearing image views; each group's children are handled before the group itself is
        // emptied. AdapterView is skipped for removal because its removeAllViews throws
        // UnsupportedOperationException. Any exception ends the walk and is only printed.
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    releaseViewResources(group.getChildAt(i), removeViews);
                }
                if (removeViews && !(view instanceof AdapterView)) {
                    group.removeAllViews();
                }
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (imageView.getDrawable() != null) {
                    imageView.getDrawable().setCallback(null);
                }
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown only while the app is in the foreground. The toast spans AppGlobals.screenWidthPx and
     * sits below the top by yOffset, or by AppGlobals.toastTopOffset when yOffset is zero or less.
     * The cast requires main_layout in the inflated layout to carry LinearLayout layout params.
     */
    public static void showSuccessToast(String message, int yOffset) {
        if (!isAppInBackground()) {
            LayoutInflater inflater = (LayoutInflater) AppGlobals.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.green_notification_view, null, false);
            TextView textView = (TextView) layout.findViewById(R.id.text);
            RelativeLayout mainLayout = (RelativeLayout) layout.findViewById(R.id.main_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
            textView.setText(message);
            params.width = AppGlobals.screenWidthPx;
            mainLayout.setLayoutParams(params);
            Toast toast = new Toast(AppGlobals.application);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, yOffset <= 0 ? AppGlobals.toastTopOffset : yOffset);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Same construction as showSuccessToast with the error layout and a short duration.
     */
    public static void showErrorToast(String message, int yOffset) {
        if (!isAppInBackground()) {
            LayoutInflater inflater = (LayoutInflater) AppGlobals.application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.error_handling_toast, null, false);
            TextView textView = (TextView) layout.findViewById(R.id.errorText);
            LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.main_layout);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
            textView.setText(message);
            params.width = AppGlobals.screenWidthPx;
            mainLayout.setLayoutParams(params);
            Toast toast = new Toast(AppGlobals.application);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, yOffset <= 0 ? AppGlobals.toastTopOffset : yOffset);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Broadcasts a connection state change when it differs from the stored state.
     */
    public static void updateConnectionState(boolean connected) {
        try {
            // The XOR is true only when the new state differs from the stored one, so repeated
            // reports of the same state broadcast nothing.
            if (AppGlobals.isOnline ^ connected) {
                JSONArray intents = new JSONArray();
                JSONObject stateObj = new JSONObject();
                stateObj.put("intent-name", "connection_state");
                JSONObject data = new JSONObject();
                // Receivers read the "state" field, which is either "internet_connected" or
                // "internet_disconnected".
                data.put("state", connected ? "internet_connected" : "internet_disconnected");
                stateObj.put("data", data);
                intents.put(stateObj);
                broadcastIntents(intents);
            }
            // Both flags are written even when nothing was broadcast, so the stored value always
            // matches the latest report.
            AppGlobals.isOnline = connected;
            AppGlobals.isNetworkConnected = connected; // read by BaseActivity.refreshNetworkViews (the bar)
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to 12 sp text.
     */
    public static TextView createTagView(String text, boolean isGhost) {
        return createTagView(text, isGhost, 12);
    }

    /**
     * Defaults to the tag_bg background and the color_75a9b0 text colour.
     */
    public static TextView createTagView(String text, boolean isGhost, int textSizeSp) {
        return createTagView(text, isGhost, textSizeSp, R.drawable.tag_bg, ResourceHelper.getColorValue(R.color.color_75a9b0));
    }

    /**
     * Ghost tags ignore backgroundResId and textColor and get no id; other tags all share
     * R.id.tag_tv, so several views in one container can carry the same id. Padding is 10 by 5 dp,
     * margins are 6 dp right and 3 dp top and bottom, and the view neither clicks nor takes focus,
     * so touches go to its parent.
     */
    public static TextView createTagView(String text, boolean isGhost, int textSizeSp, int backgroundResId, int textColor) {
        PepoTextView tagView = new PepoTextView(AppGlobals.application);
        tagView.setText(text);
        tagView.setPadding(ResourceHelper.getDimensionValue(R.dimen.dp_10), ResourceHelper.getDimensionValue(R.dimen.dp_5),
                ResourceHelper.getDimensionValue(R.dimen.dp_10), ResourceHelper.getDimensionValue(R.dimen.dp_5));
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        if (isGhost) {
            tagView.setBackgroundResource(R.drawable.ghost_tag_bg);
            tagView.setTextColor(ResourceHelper.getColorValue(R.color.color_75a9b0t80));
        } else {
            tagView.setId(R.id.tag_tv);
            tagView.setBackgroundResource(backgroundResId);
            tagView.setTextColor(textColor);
        }
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = ResourceHelper.getDimensionValue(R.dimen.dp_6);
        params.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);
        params.bottomMargin = ResourceHelper.getDimensionValue(R.dimen.dp_3);
        tagView.setLayoutParams(params);
        tagView.setClickable(false);
        tagView.setFocusable(false);
        return tagView;
    }

    /**
     * Always carries R.id.tag_tv, with the orange hollow outline, orange text and an equal 3 dp
     * margin on all four sides; dimensions are read with getDimension and truncated to int.
     */
    public static TextView createHighlightedTagView(String text) {
        PepoTextView tagView = new PepoTextView(AppGlobals.application);
        tagView.setId(R.id.tag_tv);
        tagView.setText(text);
        tagView.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
                (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        tagView.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.rounded_orange_hollow_button));
        tagView.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_ff7a00));
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_3);
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.leftMargin = margin;
        tagView.setLayoutParams(params);
        return tagView;
    }

    /**
     * Reads the raw config file as a UTF-8 string, or returns an empty string on failure.
     */
    public static String readConfigFile() {
        // Reads in 1 KB character chunks; the inner catch returns an empty string on read
        // failures, while the outer one covers opening the resource and closing the stream.
        try {
            InputStream is = AppGlobals.application.getResources().openRawResource(R.raw.config_file);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            } finally {
                is.close();
            }
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every block uses the same "block_user_state" action, so receivers tell users apart by the
     * user_id inside the data.
     */
    public static void broadcastUserBlocked(int userId) {
        try {
            JSONArray intents = new JSONArray();
            JSONObject blockObj = new JSONObject();
            blockObj.put("intent-name", "block_user_state");
            JSONObject data = new JSONObject();
            data.put("user_id", userId);
            blockObj.put("data", data);
            intents.put(blockObj);
            broadcastIntents(intents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces {{key}} placeholders in "text" with the display text of each formatted
     * entity and applies its bold/italic style.
     */
    public static Editable parseFormattedText(JSONObject json) {
        // Returns null when "text" is missing, and the plain text unchanged when there are no
        // formatted entities.
        Editable editable = null;
        try {
            editable = new SpannableStringBuilder(json.getString("text"));
            JSONObject entities = json.optJSONObject("formatted_entities");
            if (entities != null && entities.length() > 0) {
                Iterator<String> keys = entities.keys();
                while (keys.hasNext()) {
                    try {
                        // Key order follows JSONObject iteration, and each key replaces only the
                        // first occurrence of its placeholder. The search runs on the current
                        // text, so positions stay right after earlier replacements change its
                        // length.
                        String key = keys.next();
                        String placeholder = String.format(Locale.US, "{{%s}}", key);
                        // Example: text "Hi {{u1}}" with display text "Ann" becomes "Hi Ann", and
                        // any style span covers positions 3 to 6.
                        int startIndex = editable.toString().indexOf(placeholder);
                        JSONObject entity = entities.getJSONObject(key);
                        String displayText = entity.getString("display_text");
                        // A missing placeholder or an empty display text leaves the text as it is
                        // for this key.
                        if (startIndex != -1 && !displayText.equalsIgnoreCase("")) {
                            editable.replace(startIndex, startIndex + placeholder.length(), displayText);
                            // getJSONObject throws when "style" is absent; the replacement above
                            // has already happened, and the per-key catch only skips the spans for
                            // this key.
                            JSONObject style = entity.getJSONObject("style");
                            // The bold span is EXCLUSIVE_INCLUSIVE, so text typed right after it
                            // also turns semibold; the italic span below is EXCLUSIVE_EXCLUSIVE
                            // and does not grow.
                            if (style != null && style.optInt("is_bold") > 0) {
                                editable.setSpan(new CustomTypefaceSpan("", semiboldTypeface), startIndex,
                                        startIndex + displayText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            if (style != null && style.optInt("is_italic") > 0) {
                                editable.setSpan(new StyleSpan(Typeface.ITALIC), startIndex,
                                        startIndex + displayText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return editable;
    }

    /**
     * Does nothing before Lollipop. The new Handler binds to the calling thread's Looper, so this
     * must be called on a thread that has one, and the colour is applied 200 ms later. Translucent
     * status is cleared and system-bar backgrounds are enabled, as setStatusBarColor requires.
     */
    public static void setStatusBarColorDelayed(final Activity activity, final int colorResId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            new Handler().postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
                }
            }, 200);
        }
    }

    /**
     * Sets fullscreen flags.
     */
    public static void enterFullscreen(Activity activity) {
        // FLAG_FORCE_NOT_FULLSCREEN is cleared first because it overrides FLAG_FULLSCREEN;
        // ADJUST_NOTHING keeps the layout from resizing when the keyboard opens.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Clears fullscreen flags to bring
     * top bar back to account for statusbar height
     */
    public static void exitFullscreen(Activity activity) {
        // Restores ADJUST_RESIZE, so the layout shrinks again when the keyboard shows.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void openInCustomTab(BaseActivity activity, String url, String title, String urlText) {
        // Check if Android supports Chrome custom tabs.
        boolean openInCustomTabs = CommonUtils.isChromeCustomTabsAvailable(activity);
        if (openInCustomTabs) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Bundle extras = new Bundle();
            // The session key is present with a null value, since the custom-tabs protocol
            // recognises a custom-tab intent by that extra.
            extras.putBundle("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", ContextCompat.getColor(activity, R.color.pepo_feed_app_bar_bg));
            // Value 1 asks the tab to show the page title in its toolbar.
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);

            intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
            intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);

            // The exit animation is the reverse of the entry animation built below, so closing the
            // tab slides back the other way.
            intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_left, R.anim.slide_out_right).toBundle());

            intent.setPackage(CUSTOM_TAB_PACKAGE_NAME);

            Bundle bundle = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle();
            try {
                activity.startActivity(intent, bundle);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // If the pinned package cannot handle the intent, it is retried with any handler;
                // a second failure switches to the in-app browser below.
                intent.setPackage(null);
                try {
                    activity.startActivity(intent, bundle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    openInCustomTabs = false;
                }
            }
        }
        // The fallback replaces R.id.home_layout with a BrowserFragment tagged "Browser" and adds
        // it to the back stack, so the activity's layout must contain that container and Back
        // returns to the previous screen.
        if (!openInCustomTabs) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            BrowserFragment fragment = BrowserFragment.newInstance(url, title, urlText);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.home_layout, fragment, "Browser");
            transaction.addToBackStack("Browser");
            transaction.commit();
        }
    }

    /**
     * First tries a fixed compose activity in one specific mail app package; any failure, such as
     * that app not being installed, falls back to a chooser over every app accepting a plain send
     * with the same address and subject.
     */
    public static void sendSupportEmail(Activity activity, String subject) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            emailIntent.setType("plain/text");
            emailIntent.setData(Uri.parse("support@vela.example"));
            emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vela.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            activity.startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vela.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            activity.startActivity(Intent.createChooser(i, ""));
        }
    }

    /**
     * A mailto URI with the recipient makes only mail apps offer to handle the chooser; subject
     * and body go in as extras.
     */
    public static void sendEmail(Activity activity, String recepientEmail, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", recepientEmail, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Uses the helper's writable database.
     */
    public static void clearLocalDatabase() {
        clearAllTables(AppGlobals.databaseHelper.getWritableDatabase());
    }

    /**
     * Tables named by string are emptied first, with only their rows deleted. The model-backed
     * tables follow, each dropping its in-memory data before its rows so cached reads cannot
     * return deleted entries. db.delete with null arguments removes every row, and no transaction
     * wraps the steps, so a failure partway leaves the earlier tables already empty.
     */
    public static void clearAllTables(SQLiteDatabase db) {

        String tableName = "chat_soft_anchors";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "crash_record";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "messages";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "notifications";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "recent_emojis";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "users";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "user_locations";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        tableName = "visual_feeds";
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        // The blocks from here through the pending-message table repeat the same three steps that
        // clearEntityTable performs.
        BaseEntityModelWithDB model = ConversationAssociationsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationExtendedDetailsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationHostsInfoEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationPermissionsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationReadCountsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationRelationsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationShareInfoEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = ConversationStatsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = HostInboxStatsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = SpotlightReadCountsEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        model = PendingMessageEntityModel.getInstance();
        model.clearModelData();
        tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearDatabase", "cleared " + tableName);

        clearEntityTable(MediaLocalEntityModel.getInstance(), db);
        clearEntityTable(MessageEntityModel.getInstance(), db);
        clearEntityTable(ReplyEntityModel.getInstance(), db);
        clearEntityTable(MessageStatsEntityModel.getInstance(), db);
        clearEntityTable(MessageReactionsEntityModel.getInstance(), db);
        clearEntityTable(IncludedEntityModel.getInstance(), db);

        clearEntityTable(FeedContentEM.getInstance(), db);
        clearEntityTable(EngagementCardsEM.getInstance(), db);

        clearEntityTable(FeedActivityEM.getInstance(), db);
        clearEntityTable(UsersWEM.getInstance(), db);
        clearEntityTable(ConversationsWEM.getInstance(), db);

        clearEntityTable(MyActivityContentEM.getInstance(), db);
        clearEntityTable(MyActivityEM.getInstance(), db);

        clearEntityTable(UFContentEM.getInstance(), db);
        clearEntityTable(UFActivityEM.getInstance(), db);

        clearEntityTable(AlertsEntityModel.getInstance(), db);


        // User tables are cleared last, on the same database handle.
        clearUserTables(db);

        Log.d("clearDatabase:: ", "tables cleared. clearing mem cache.");
    }


    /**
     * A null db is replaced by the helper's writable database, so this can also be called alone.
     */
    public static void clearUserTables(SQLiteDatabase db) {
        if (db == null) {
            db = AppGlobals.databaseHelper.getWritableDatabase();
        }

        clearEntityTable(UserAssociationModel.getInstance(), db);
        clearEntityTable(UserCommonFriendsEntityModel.getInstance(), db);
        clearEntityTable(UserPermissionsEntityModel.getInstance(), db);
        clearEntityTable(UserProfileEntityModel.getInstance(), db);
        clearEntityTable(UserRelationsModel.getInstance(), db);
        clearEntityTable(UserStatisticsModel.getInstance(), db);
    }


    /**
     * The memory step comes before the row delete, so a read between them finds the cache empty
     * and the row still present, rather than a cached copy of a deleted row.
     */
    private static void clearEntityTable(BaseEntityModelWithDB model, SQLiteDatabase db) {
        model.clearModelData();
        String tableName = model.getEntityTable().TABLE_NAME;
        db.delete(tableName, null, null);
        Log.d("clearModelData", "cleared " + tableName);
    }

    /**
     * Like broadcastChatUpdate, the action name carries the chat id: chatId 7 sends
     * "joined_chat_7".
     */
    public static void postJoinedChat(long chatId) {
        try {
            JSONArray intents = new JSONArray();

            JSONObject joinedObj = new JSONObject();

            JSONObject data = new JSONObject();
            JSONObject chatAssociation = new JSONObject();


            data.put("conversation_associations", chatAssociation);

            joinedObj.put("data", data);
            joinedObj.put("intent-name", "joined_chat_" + chatId);
            intents.put(joinedObj);

            broadcastIntents(intents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports numActivities of the top running task; any exception, including an empty task list,
     * leaves the count at 0.
     */
    public static int getTaskActivityCount() {
        int count = 0;
        try {
            ActivityManager am = (ActivityManager) AppGlobals.application
                    .getSystemService(Activity.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            count = taskInfo.get(0).numActivities;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Treats the app as in the background when the task query fails or the top activity belongs to
     * another package.
     */
    public static boolean isAppInBackground() {
        ActivityManager activityManager = (ActivityManager) AppGlobals.application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            runningTasks = activityManager.getRunningTasks(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (runningTasks == null
                || !runningTasks.get(0).topActivity.getPackageName().equalsIgnoreCase(AppGlobals.application.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Copies top-level keys only and stores every value as its string form: {"a":1,"b":{"c":2}}
     * gives a = "1" and b = "{\"c\":2}". A key whose value cannot be read as a string is skipped
     * after its stack trace prints.
     */
    public static Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator iter = json.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            try {
                bundle.putString(key, json.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    /**
     * Precedence is the channel's own share object, then the chat's default share, then an empty
     * ShareData; a null chatShare returns the empty one without reading shareType, and an unknown
     * shareType keeps the default. A non-null shareType is needed once chatShare is present,
     * because a switch on a null String throws.
     */
    public static ShareData buildShareData(ChatShareInfo chatShare, String shareType, String messageText) {
        ShareData shareData = new ShareData(new JSONObject());
        if (chatShare != null) {
            ShareData defaultData = chatShare.getDefaultShare();
            if (defaultData != null) {
                shareData = new ShareData(defaultData);
            }
            ShareData shareObj = null;
            boolean addTextToUrl = false;

            switch (shareType) {
                case "facebook":
                    shareObj = chatShare.getFacebook();
                    break;

                case "sms":
                    shareObj = chatShare.getSms();
                    break;

                case "share_tray":
                    shareObj = chatShare.getShareTray();
                    addTextToUrl = shareObj != null;
                    break;

                case "twitter":
                    shareObj = chatShare.getTwitter();
                    break;

                case "whatsapp":
                    shareObj = chatShare.getWhatsapp();
                    break;

                case "email":
                    shareObj = chatShare.getEmail();
                    break;

                case "fb_messenger":
                    shareObj = chatShare.getFbMessenger();
                    break;
            }
            if (shareObj != null) {
                shareData = new ShareData(shareObj);
            }
            // Only the share tray with its own object gets the URL appended after a space: text
            // "Join" and URL "u" become "Join u".
            if (shareType.equalsIgnoreCase("share_tray") &&  addTextToUrl) {
                shareData.setShareText(new StringBuilder(shareData.getShareText()).append(' ').append(shareData.getShareUrl()).toString());
            }
        }

        return shareData;
    }

    /**
     * Upper-cases the first character and lower-cases the rest: "hELLO" gives "Hello". The input
     * must have at least one character, or substring throws.
     */
    public static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * A null intent becomes a plain explicit intent for MessageRetrialService; true means
     * startService was called without throwing.
     */
    public static boolean startMessageRetrialService(Context context, Intent intent) {
        try {
            if (intent == null) {
                intent = new Intent(context, MessageRetrialService.class);
            }
            // AppGlobals.isOnline is the flag updateConnectionState keeps at the last
            // connection state. The service therefore starts only after a connected report and
            // while the user is not soft logged out.
            if (AppGlobals.isOnline && !UserPreferences.getInstance().isSoftLoggedOut()) {
                context.startService(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops the service only when isServiceRunning finds it, and returns true only in that case.
     */
    public static boolean stopMessageRetrialService(Context context) {
        try {
            Intent intent = new Intent(context, MessageRetrialService.class);
            if (isServiceRunning(MessageRetrialService.class)) {
                context.stopService(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares fully qualified class names against every running service that ActivityManager
     * reports.
     */
    private static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) AppGlobals.application.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("isServiceRunning?", serviceClass.getName() + " : true");
                return true;
            }
        }
        Log.d("isServiceRunning?", serviceClass.getName() + " : false");
        return false;
    }

    /**
     * Uses the app name with spaces turned into underscores ("My App" gives "My_App") under the
     * external storage root. When that folder does not exist and cannot be created, FileUtils
     * supplies a "cache" directory instead.
     */
    public static File getCacheDirectory() {
        String dirName = AppGlobals.application.getResources().getString(R.string.app_name).replace(" ", "_");
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        boolean isDirCreated = true;
        if (!dir.exists()) {
            isDirCreated = dir.mkdirs();
        }
        if (!isDirCreated) {
            dir = FileUtils.getCacheDir(AppGlobals.application, "cache");
        }
        return dir;
    }

    public static void scanMediaFile(String filePath) {
        MediaScannerQueue.getInstance().enqueue(filePath);
    }

    /**
     * Returns the text after the last dot, only when that dot follows the last slash and the
     * extension has at most four characters: "a/b.jpeg" gives "jpeg", while "clip.mpeg4",
     * "dir.v2/file" and "name." all give "".
     */
    public static String getFileExtension(String fileName) {
        String fileExt = "";

        int beginIndex = -1;
        int endIndex = fileName.length();

        int dotIndex = fileName.lastIndexOf('.');
        int dirIndex = fileName.lastIndexOf('/');

        if ((dotIndex != -1) && (dotIndex > dirIndex)) {
            beginIndex = dotIndex + 1;
            if ((beginIndex + 5) > endIndex) {
                fileExt = fileName.substring(beginIndex, endIndex);
            }
        }
        return fileExt;
    }

    /**
     * The name is the part after the last slash, taken only when at least two characters follow
     * it; with timestamp set it becomes the current millis plus "." plus the extension, e.g.
     * "<millis>.jpg". The copy is synchronous and the media scan is queued only afterwards, so the
     * scanner sees the finished file.
     */
    public static void cacheFileFromPath(String filePath, boolean timestamp) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File cacheDir = CommonUtils.getCacheDirectory();
                String fileName = "";
                int slashPosition = filePath.lastIndexOf('/');
                if (slashPosition > -1 && slashPosition < filePath.length() - 2) {
                    fileName = filePath.substring(slashPosition + 1, filePath.length());
                }
                if (timestamp) {
                    fileName = System.currentTimeMillis() + "." + getFileExtension(filePath);
                }
                if (!TextUtils.isEmpty(fileName)) {
                    File cacheFile = new File(cacheDir, fileName);
                    CommonUtils.copyFile(new File(filePath), cacheFile);
                    CommonUtils.scanMediaFile(cacheFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the caller's input stream as well as the file, even on success, so callers must not
     * reuse inStream. Copy failures are printed and swallowed.
     */
    public static void writeStreamToFile(InputStream inStream, File file) {
        OutputStream output = null;

        try {
            output = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int count = 0;

            while ((count = inStream.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null cursor falls back to the URI's own path. Otherwise the DATA column of the first row
     * is returned, or null when the provider has no such column.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        String filePath = null;

        cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            filePath = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx >= 0) {
                filePath = cursor.getString(idx);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Opens this app's details page in system settings, started from the current activity, which
     * must be non-null.
     */
    public static void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + MyApplication.getInstance().getPackageName()));
        MyApplication.getInstance().getCurrentActivity().startActivity(i);
    }

    /**
     * The cache key is the hashed file name of the URL inside the "video-cache" directory. A hit
     * returns the local file path and a miss returns the URL itself, so callers can play
     * getFilePath() in either case.
     */
    public static VideoCacheResult getCachedVideo(String videoUrl) {
        String fileName = new HashedFileName().getHashedFileName(videoUrl);
        File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
        File videoFile = new File(cacheDir, fileName);

        if (videoFile.exists()) {
            return new VideoCacheResult(true, videoFile.getAbsolutePath());
        }
        return new VideoCacheResult(false, videoUrl);
    }

    /**
     * Keeps list order and duplicates, and stores only each tag's name.
     */
    public static JSONArray tagsToJsonArray(List<Tag> selectedTags) {
        JSONArray array = new JSONArray();

        for (Tag tag : selectedTags) {
            array.put(tag.getName());
        }
        return array;
    }

    /**
     * Pairs a hit flag with either a local path or the original URL, as built by getCachedVideo;
     * both values are fixed once the object is constructed.
     */
    public static class VideoCacheResult {
        public VideoCacheResult(boolean cached, String filePath) {
            this.cached = cached;
            this.filePath = filePath;
        }

        private boolean cached;
        private String filePath;

        public boolean isCached() {
            return cached;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    /**
     * Writes into the same hashed "video-cache" location that getCachedVideo reads from. The copy
     * is handed to copyFileAsync, so doInBackground returns before the file is complete and the
     * task's finish does not mean the cache entry exists.
     */
    private static class CacheVideoAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            // sourcePath must be set whenever videoUrl is, since it is read without a null check.
            if (videoUrl != null) {
                Log.d(this.getClass().getName(), "Adding video to cache for url: " + videoUrl);
                File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
                String fileName = new HashedFileName().getHashedFileName(videoUrl);

                Log.d(this.getClass().getName(), "MD5: " + fileName);

                File cacheFile = new File(cacheDir, fileName);
                CommonUtils.copyFileAsync(new File(sourcePath), cacheFile);
            }
            return null;
        }

        String sourcePath;
        String videoUrl;
    }
}
