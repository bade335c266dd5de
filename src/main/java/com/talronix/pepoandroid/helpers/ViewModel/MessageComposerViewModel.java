/*
 * Keeps the state of a message being composed for one conversation and mirrors each content change
 * into a locally stored pending message, so the draft persists and can later be sent. That state
 * is text, one media item, a place, a default reaction, tags and link metadata. A screen
 * implements MessageComposerView, attaches through setView and calls load, which restores state
 * from a pending message, from a message being edited, or from the last saved draft or the
 * launching Intent. The content setters call saveDraft, which writes the row and reads it back
 * into pendingMessage. Conversation details arrive through onPermissionsResult, which sets the
 * conversationDataId that submit needs. Network calls suggest tags and resolve links, and local
 * broadcasts deliver tags and send status back; view updates happen only while the weakly held
 * view is alive.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.ConversationDefaultReaction;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity.IncludedEntityModel;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.MessageExtendedData;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.UserContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionLinkSpan;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import android.os.AsyncTask;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageComposerViewModel implements ConversationApi.PermissionsListener {

    /**
     * Callbacks the screen implements. Every method returns void, so state flows one way, from
     * this model into the screen's widgets.
     */
    public interface MessageComposerView {
        void setText(Editable text);
        void setDefaultReaction(Emoji emoji);
        void setTagLine(String prefix, String text);
        void setMedia(String thumbnailPath, boolean video);
        void setTags(ArrayList<Tag> tags);
        void showStatus(boolean show, String text, String message, int action);
        void setLocation(String text);
        void setLoading(boolean loading);
        void setPlaceName(String place);
        void setSubmitEnabled(boolean enabled);
        void setDescription(String description);
        void setEditable(boolean editable);
        void setConversationFlag(boolean enabled);
    }

    /**
     * Held weakly so a screen that goes away can be collected. Each use goes through getView and a
     * null check; with no view the UI update is skipped while model state still changes.
     */
    private WeakReference<MessageComposerView> viewRef;

    /**
     * Post type string; "question" picks the edit heading and "spotlight" disables submit in
     * initConversation.
     */
    private String type;
    private long conversationId;
    /**
     * The value "edit_message" makes load open an existing message and changes which check submit
     * applies.
     */
    private String action;

    /**
     * Draft row as last read back from storage. It is null until load finds a draft or saveDraft
     * first writes one; its id keys the tags broadcast and filters status broadcasts.
     */
    private PendingMessage pendingMessage = null;
    /**
     * Local media record id of the single attachment; 0 means none. Ids come from the clock
     * through newTempId or the same formula.
     */
    private int mediaId = 0;
    /**
     * Place kept as its JSON string, so it can be saved in the draft and parsed back into a Place
     * in suggestTags.
     */
    private String location;
    private Editable text;
    /**
     * Emoji text of the chosen default reaction; when it is empty or null, onPermissionsResult
     * fills it from the conversation's stored default.
     */
    private String defaultReaction;
    /**
     * Shared by suggestions, tag broadcasts and an edited message's tags; each source clears or
     * adds to this same list, which goes to the view and to submit.
     */
    private ArrayList<Tag> tags = new ArrayList<>();
    private ConversationApi conversationApi = new ConversationApi();
    /**
     * Id of the conversation whose cached data has been applied. Only onPermissionsResult sets it,
     * and submit posts to it rather than to conversationId.
     */
    private long conversationDataId;
    /**
     * Passed to every insertDraft; only attachPhoto and attachVideoWithThumbnail change it.
     */
    private int flags = 0;
    private boolean fromIntent = false;
    /**
     * Launching Intent, read by load for the edit id and by loadDraft for shared text and media.
     */
    private Intent intent;

    /**
     * Both receivers are created lazily and unregistered when the view is set to null.
     */
    private BroadcastReceiver tagsReceiver;
    private BroadcastReceiver statusReceiver;

    /**
     * Maps a link URL, or an entity's display text, to the entity action id. It is saved with each
     * draft and consulted by getLinkMeta and fetchLinks.
     */
    private HashMap<String, String> linkMetadata = new HashMap<>();
    /**
     * Turned off once tags arrive by broadcast or come from an edited message; after that
     * suggestTags sends no further requests.
     */
    private boolean suggestTagsEnabled = true;
    /**
     * Id of the message being edited, read from the Intent; it stays 0 for new posts and is
     * written into every draft.
     */
    private long messageId = 0;
    private boolean uploading = false;

    /**
     * Registers itself with its own ConversationApi, so fetchPermissions results arrive in
     * onPermissionsResult.
     */
    public MessageComposerViewModel(String type, long conversationId, String action) {
        this.type = type;
        this.conversationId = conversationId;
        this.action = action;

        conversationApi.setPermissionsListener(this);
    }

    public void setView(MessageComposerView view) {
        viewRef = new WeakReference<>(view);
        // A null view is the composer screen going (BaseCreationFragment.onDetach): the receivers
        // that saveDraft and submit registered go with it.
        if (view == null) {
            registerTagsReceiver(false);
            registerStatusReceiver(false);
        }
    }

    private MessageComposerView getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    /**
     * Must be called before load when editing or when launching with shared content, because those
     * paths read the Intent without a null check.
     */
    public void setFromIntent(boolean fromIntent, Intent intent) {
        this.fromIntent = fromIntent;
        this.intent = intent;
    }

    /**
     * Picks one source, in order. An existing pendingMessage is applied again. An edit loads the
     * message named by the Intent extra, or 0 when the extra is absent. Otherwise the newest draft
     * or the Intent content is used. Calling load again after saveDraft therefore always takes the
     * first branch.
     */
    public void load() {
        if (pendingMessage != null) {
            loadPendingMessage();
        } else if (action.equalsIgnoreCase("edit_message")) {
            messageId = intent.getLongExtra("edit_message_id", 0);
            loadEditedMessage();
        } else {
            loadDraft();
        }
    }

    /**
     * Builds a draft from an existing message: it switches to that message's conversation,
     * rebuilds text, place and reaction, and copies its tags and first attachment before saving.
     * saveDraft comes last so the draft gets the attachment's mediaId and the edited messageId.
     * Nothing happens when the message is not cached.
     */
    private void loadEditedMessage() {
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        if (messageData != null) {
            // The field is overwritten so that initConversation uses the message's own
            // conversation.
            long conversationId = messageData.getConversationId();
            this.conversationId = conversationId;
            initConversation();

            applyMessageContent(messageData.getJson());
            loadMessageTags();
            fetchLinkPreview(messageData.getAttachments());
            saveDraft();

            MessageComposerView view = getView();
            if (view != null) {
                // For the "question" type the heading reads as editing a question; for any other
                // type it reads as editing a tip. The conversation title follows.
                view.setTagLine(type.equalsIgnoreCase("question") ? ResourceHelper.getStringValue(R.string.edit_question) : ResourceHelper.getStringValue(R.string.edit_tip),
                        messageData.getConversationData().getTitle());
                view.setLocation(ResourceHelper.getStringValue(R.string.done));
            }
        }
    }

    /**
     * On the Intent path, the text extra becomes the editable text and the extras go to
     * attachFromBundle. Otherwise the last saved draft for this conversation and type is looked
     * up. If that lookup yields null, pendingMessage stays null and loadPendingMessage does
     * nothing.
     */
    private void loadDraft() {
        initConversation();

        if (fromIntent) {
            String defaultText = intent.getStringExtra("text");
            if (!TextUtils.isEmpty(defaultText)) {
                text = new SpannableStringBuilder(defaultText);
                if (getView() != null) {
                    getView().setText(text);
                }
            }

            // Runs whether or not text was given; attachFromBundle does nothing without a
            // temp_file_name extra.
            attachFromBundle(intent.getExtras());
        } else {
            // This local variable shadows the messageId field, so the field keeps its value of 0
            // for drafts.
            long messageId = PendingMessageEntityModel.getInstance().lastSavedDraft(conversationId, type);
            pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);

            loadPendingMessage();
        }
    }

    /**
     * Included entities from the stored payload are cached first, because applyMessageContent
     * resolves each {{id}} placeholder and the place through that cache. loadMedia then runs with
     * the draft's media id.
     */
    private void loadPendingMessage() {
        if (pendingMessage != null && pendingMessage.toJson() != null) {
            JSONObject json = pendingMessage.toSendPayload();
            JSONObject msg = json.optJSONObject("message");

            if (json.has("included_entities")) {
                JSONObject included_entities = json.optJSONObject("included_entities");

                IncludedEntityModel.getInstance().insertOrUpdateEntitiesMap(included_entities);
            }

            applyMessageContent(msg);
            loadMedia();
        }
    }

    /**
     * Restores the preview from the media record. For a video, the preview is the processed path
     * of its thumbnail record, found through getThumbnailMediaId. Nothing is shown when the record
     * has no original path.
     */
    private void loadMedia() {
        mediaId = pendingMessage.getLocalMediaId();
        MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId);
        if (!TextUtils.isEmpty(mediaItem2.getOriginalPath())) {
            boolean video = mediaItem2.getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE;
            String thumbnailPath = mediaItem2.getProcessedPath();
            if (video) {
                MediaItem2 thumbnail = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaItem2.getThumbnailMediaId());
                thumbnailPath = thumbnail.getProcessedPath();
            }
            MessageComposerView view = getView();
            if (getView() != null) {
                view.setMedia(thumbnailPath, video);
                view.setLoading(false);
            }
        }
    }

    /**
     * Turns a stored message body into editable text. Each {{id}} placeholder is replaced by
     * entity content: for "Hi {{42}}!" it appends "Hi ", resolves entity 42 and appends its
     * mention or display text, then appends "!". An entity that is not cached, or a user without a
     * full name, leaves nothing in its place. Nothing at all is applied when no view is attached.
     */
    private void applyMessageContent(JSONObject msg) {
        try {
            MessageComposerView view = getView();
            if (view != null) {
                JSONObject content = msg.getJSONObject("content");
                String content_text = content.getString("text");

                if (!TextUtils.isEmpty(content_text)) {
                    Editable sb = new SpannableStringBuilder();

                    // The lazy .*? makes each match stop at the nearest closing braces, so two
                    // placeholders on one line stay separate.
                    Pattern pattern = Pattern.compile("\\{\\{.*?\\}\\}");
                    Matcher matcher = pattern.matcher(content_text);
                    int lastIndex = 0;

                    String another_text;
                    while (matcher.find()) {
                        String val = matcher.group(0);
                        int start = matcher.start();
                        int end = matcher.end();

                        another_text = content_text.subSequence(lastIndex, start).toString();
                        sb.append(another_text);

                        // Strips the two braces on each side to get the entity id.
                        String eId = val.substring(2, val.length() - 2);
                        IncludedEntityData data = CachedEntityGetter.getInstance().getIncludedEntity(eId);
                        if (data != null) {
                            if (data.getContentType().isUserType()) {
                                UserContent userContent = (UserContent) data.getEntity();
                                SpannableStringBuilder mention = new SpannableStringBuilder(userContent.getDisplayText());

                                int userId = (int) userContent.getUserId();
                                UserData userDetails = CachedEntityGetter.getInstance().getUserData(userId);
                                if (userDetails != null && !TextUtils.isEmpty(userDetails.getFullName())) {
                                    ChatUserData m = new ChatUserData(userDetails.getJson(), true, false);
                                    // A MentionsEditText is built here only to run insertMention
                                    // on the detached mention builder before it is appended.
                                    MentionsEditText editText = new MentionsEditText(AppGlobals.application.getApplicationContext());
                                    editText.insertMention(m, mention, 0, mention.length());
                                    sb.append(mention);
                                }
                            } else if (data.getContentType().isHtmlType() ||
                                    data.getContentType().isLinkType() || data.getContentType().isVideoType()) {
                                another_text = data.getEntity().getDisplayText();
                                // Text, link and video entities are remembered by their display
                                // text, so getLinkMeta can return the entity id again and
                                // fetchLinks skips them; the link span marks it for the post's
                                // included entities, as a typed link is marked.
                                linkMetadata.put(another_text, data.getActionId());
                                sb.append(another_text);
                                // The span covers just the text appended above, from its start to
                                // the builder's end.
                                sb.setSpan(new MentionLinkSpan(), sb.length() - another_text.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        // Moving lastIndex past the match makes the next plain slice start after
                        // its closing braces; the slice after the loop adds any text that follows
                        // the last match.
                        lastIndex = end;
                    }
                    another_text = content_text.subSequence(lastIndex, content_text.length()).toString();
                    sb.append(another_text);

                    text = sb;
                    view.setText(text);
                }

                // tagged_place holds an entity id. Only a place entity is accepted, and location
                // keeps its JSON in the same form setPlace stores.
                String tagged_place = content.optString("tagged_place");
                if (!TextUtils.isEmpty(tagged_place)) {
                    IncludedEntityData data = CachedEntityGetter.getInstance().getIncludedEntity(tagged_place);
                    if (data != null && data.getContentType().isPlaceType()) {
                        this.location = ((Place) data.getEntity()).getJson().toString();
                        view.setPlaceName(((Place) data.getEntity()).getAddressWithVicinity());
                    }
                }

                // optString yields an empty string when the key is missing, which the emptiness
                // check treats as no reaction.
                defaultReaction = content.optString("default_reaction");
                if (!TextUtils.isEmpty(defaultReaction)) {
                    view.setDefaultReaction(new Emoji(defaultReaction));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called as the user edits. Empty text with no media is not saved, so saveDraft leaves the
     * stored draft as it was.
     */
    public void setText(Editable s) {
        this.text = s;
        saveDraft();
    }

    /**
     * A null emoji is ignored. Besides the draft, the choice is recorded as this conversation's
     * default whenever a conversation id is known.
     */
    public void setDefaultReaction(Emoji emoji) {
        if (emoji != null) {
            this.defaultReaction = emoji.getText();
            saveDraft();

            if (conversationId > 0) {
                ConversationDefaultReaction.addConversationDefaultReaction(conversationId, emoji, 2);
            }
        }
    }

    /**
     * Saving after clearing writes the draft without a place, unless text and media are both
     * empty, in which case nothing is written.
     */
    public void clearLocation() {
        this.location = null;
        saveDraft();

        MessageComposerView view = getView();
        if (view != null) {
            view.setPlaceName(null);
        }
    }

    /**
     * mediaId is reset before saving so the next draft row has no media; the view clears the
     * preview and receives setLoading(true).
     */
    public void clearMedia() {
        mediaId = 0;
        saveDraft();

        MessageComposerView view = getView();
        if (view != null) {
            view.setMedia(null, false);
            view.setLoading(true);
        }
    }

    /**
     * Writes the draft only when there is text or media. A new draft gets an id of minus the
     * nanosecond clock, for example -123456789 for a clock of 123456789, while an existing draft
     * is written again under its own id. The row is then read back under that id into
     * pendingMessage. The tags receiver is registered on the first save because its filter needs
     * the pending message id.
     */
    private void saveDraft() {
        if (!TextUtils.isEmpty(text) || mediaId != 0) {
            long prevId = -1 * System.nanoTime();
            if (pendingMessage != null) {
                prevId = pendingMessage.getMessageId();
            }

            PendingMessageEntityModel.getInstance().insertDraft(prevId,
                    conversationId, mediaId, text, location, action, type, defaultReaction,
                    null, flags, false, linkMetadata, null, this.messageId);
            pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(prevId);

            if (tagsReceiver == null) {
                registerTagsReceiver(true);
            }
        }
    }

    /**
     * Keeps only the low 32 bits of the millisecond clock and negates them; low bits equal to 5000
     * give -5000. Two calls within the same millisecond return the same value.
     */
    private int newTempId() {
        return ((int) System.currentTimeMillis()) * -1;
    }

    /**
     * Spins until the clock gives a value different from previous, so a thumbnail record and its
     * video record created back to back get distinct ids.
     */
    private int newTempIdAfter(int previous) {
        int id = newTempId();
        while (id == previous) {
            id = newTempId();
        }
        return id;
    }

    /**
     * Attaches media passed in extras under temp_file_name; without that key nothing happens. Any
     * exception, including one from a null bundle, is printed and ignored. Videos go to
     * VideoThumbnailTask, while images get a record, a draft save and a post processor.
     */
    public void attachFromBundle(Bundle bundle) {
        try {
            String originalPath = bundle.getString("temp_file_name");
            if (!TextUtils.isEmpty(originalPath)) {
                this.mediaId = newTempId();

                boolean isVideo = bundle.getBoolean("video");
                if (isVideo) {
                    boolean fromGallery = bundle.getBoolean("from_gallery", false);
                    new VideoThumbnailTask(originalPath, mediaId, fromGallery).executeOnExecutor(AppGlobals.taskExecutor);
                } else {
                    JSONObject payload = new JSONObject();
                    payload.put("width", bundle.getInt("width", 0));
                    payload.put("height", bundle.getInt("height", 0));
                    payload.put("from_gallery", bundle.getBoolean("from_gallery", false));
                    // Both path arguments start as the original file.
                    MediaPostProcessor.saveMediaRecord(mediaId, payload, originalPath, originalPath, null,
                            1, 2);

                    // saveDraft must come before loadMedia, because loadMedia reads the media id
                    // from pendingMessage, which saveDraft refreshes.
                    saveDraft();
                    loadMedia();

                    MediaPostProcessor postProcessor = new MediaPostProcessor(1, mediaId, 0);
                    // The processor is kept in AppGlobals.messageHandlers under the media id.
                    // Processing starts only if loadMediaInfo leaves the work unfinished.
                    AppGlobals.messageHandlers.put(mediaId, postProcessor);
                    postProcessor.loadMediaInfo();

                    if (!postProcessor.isFinished()) {
                        postProcessor.processMedia();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null place is ignored; otherwise its JSON is stored and saved, and its address with
     * vicinity is shown.
     */
    public void setPlace(Place place) {
        if (place != null) {
            this.location = place.getJson().toString();
            saveDraft();

            MessageComposerView view = getView();
            if (view != null) {
                view.setPlaceName(place.getAddressWithVicinity());
            }
        }
    }

    // Getters/Setters
    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public long getConversationId() {
        return conversationId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns 0 when no draft exists yet; registerTagsReceiver builds its filter action from this
     * value.
     */
    public long getPendingMessageId() {
        return pendingMessage != null ? pendingMessage.getMessageId() : 0;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    /**
     * Gives the entity action id for a URL resolved by fetchLinkMeta or a display text restored by
     * applyMessageContent; unknown links give null.
     */
    public String getLinkMeta(String link) {
        return !linkMetadata.containsKey(link) ? null : linkMetadata.get(link);
    }

    /**
     * A given conversation id locks the picker and is applied from the cache without fetching
     * permissions. With no id, the last posted conversation is used and its permissions are
     * fetched. Submit is disabled only for the spotlight type.
     */
    public void initConversation() {
        // Only proceed if the conversation-data has not yet been loaded
        if (conversationDataId <= 0) {
            boolean conversationSelected = conversationId > 0;

            MessageComposerView view = getView();
            if (view != null) {
                view.setEditable(!conversationSelected);
                view.setSubmitEnabled(!type.equalsIgnoreCase("spotlight"));
            }

            setConversation(conversationSelected ? conversationId : UserPreferences.getInstance().getLastPostedConversation(),
                    !conversationSelected);
        }
    }

    @Override
    public void onPermissionsResult(boolean success, long conversationId) {
        if (success) {
            final ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(conversationId);
            if (conversationData == null || conversationData.isInactive()) {
                return;
            }

            this.conversationDataId = conversationId;

            MessageComposerView view = getView();
            if (view != null) {
                view.setDescription(conversationData.getTitle());

                ConversationPermission permission = conversationData.getPermission();
                // The conversation flag is on only when the permission allows both posting and
                // sharing; a missing permission turns it off.
                if (permission != null && permission.canPostMessage() && permission.canShareMessage()) {
                    view.setConversationFlag(true);
                } else {
                    view.setConversationFlag(false);
                }

                // A reaction already restored from a draft or chosen by the user is kept; only an
                // empty one takes the conversation's stored default.
                if (TextUtils.isEmpty(defaultReaction)) {
                    Emoji emoji = ConversationDefaultReaction.getConversationDefaultReaction(conversationDataId);
                    if (emoji != null) {
                        this.defaultReaction = emoji.getText();

                        view.setDefaultReaction(emoji);
                    }
                }
            }

        }
    }

    /**
     * Listens for the action message_create_tags_update_ followed by the pending message id, for
     * example message_create_tags_update_-123456789 for draft id -123456789. Each broadcast
     * replaces the tags with those in its data JSON and turns suggestions off.
     */
    private void registerTagsReceiver(boolean register) {
        if (register) {
            if (tagsReceiver == null) {
                tagsReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            suggestTagsEnabled = false;
                            tags.clear();

                            // Tags are cleared before parsing, so a broadcast whose data fails to
                            // parse leaves the list empty and the view unchanged.
                            JSONObject jsonObject = new JSONObject(intent.getStringExtra("data"));
                            JSONArray tagsArray = jsonObject.getJSONArray("tags");

                            for (int i = 0; i < tagsArray.length(); i++) {
                                JSONObject tagObject = tagsArray.getJSONObject(i);
                                Tag tag = new Tag(tagObject);
                                tags.add(tag);
                            }

                            MessageComposerView view = getView();
                            if (view != null) {
                                view.setTags(tags);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).registerReceiver(tagsReceiver, new IntentFilter("message_create_tags_update_" + getPendingMessageId()));
            }
        } else {
            LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).unregisterReceiver(tagsReceiver);
            tagsReceiver = null;
        }
    }

    /**
     * All status broadcasts share one action. Each one is matched to this composer by comparing
     * its message_id extra with the pending message id, and updates for other messages are
     * ignored.
     */
    private void registerStatusReceiver(boolean register) {
        if (register) {
            if (statusReceiver == null) {
                statusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            long msgId = intent.getLongExtra("message_id", 0);
                            if (pendingMessage.getMessageId() == msgId) {
                                int status = intent.getIntExtra("status", -1);
                                onStatusChanged(status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).registerReceiver(statusReceiver, new IntentFilter("message_status_changed_"));
            }
        } else {
            LocalBroadcastManager.getInstance(AppGlobals.application.getApplicationContext()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Shows an outcome only when the user cannot post directly or the message is an edit. Status 5
     * shows a thank-you naming the conversation, with action code 2 for edits and 1 otherwise.
     * Status 6 shows a submit failure, using offline wording when AppGlobals.isOnline is false.
     * Any other status shows nothing.
     */
    private void onStatusChanged(int status) {
        ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(pendingMessage.getConversationId());

        if (!conversationData.getPermission().canPostMessage() || pendingMessage.isEditMessage()) {
            if (status == 5) {
                String prefix = ResourceHelper.getFormattedString(R.string.thanks_for_contributing, conversationData.getTitle());
                String text = ResourceHelper.getFormattedString(R.string.we_will_let_you_know, pendingMessage.getMessageType());

                MessageComposerView view = getView();
                if (pendingMessage.isEditMessage()) {
                    if (view != null) {
                        view.showStatus(true, prefix, text, 2);
                    }
                } else {
                    if (view != null) {
                        view.showStatus(true, prefix, text, 1);
                    }
                }
            } else if (status == 6) {
                String str = ResourceHelper.getStringValue(R.string.couldnt_submit);

                if (!AppGlobals.isOnline) {
                    str = ResourceHelper.getStringValue(R.string.offline_now_ama_couldnt_submit);
                }

                MessageComposerView view = getView();
                if (view != null) {
                    view.showStatus(true, "", str, -1);
                }
            }
        }
    }

    /**
     * Asks the server for tags based on the text, the media's server URL (the image URL, or the
     * video's thumbnail URL) and the place's address. It does nothing once suggestions are off.
     * Each response clears the tag list first and refills it only when success is true, so an
     * unsuccessful reply leaves the list empty.
     */
    public void suggestTags() {
        try {
            if (!suggestTagsEnabled) {
                return;
            }

            JSONObject payload = new JSONObject();
            payload.put("text", text);

            MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId);
            if (mediaItem2.getMediaType() == MediaLocalEntityModel.IMAGE_MEDIA_TYPE) {
                payload.put("imageUrl", mediaItem2.getServerUrl());
            } else if (mediaItem2.getMediaType() == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                MediaItem2 thumbnail = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaItem2.getThumbnailMediaId());
                payload.put("videoThumbnailUrl", thumbnail.getServerUrl());
            }

            if (!TextUtils.isEmpty(location)) {
                Place place = new Place(new JSONObject(location));
                payload.put("location", place.getAddressWithVicinity());
            }

            String url = String.format(Locale.US, "api/v1/suggest-tags");
            RequestQueue request = VolleyManager.getRequestQueue();
            ApiJsonRequest req = ApiJsonRequest.create(com.android.volley.Request.Method.GET, url, payload, null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                private void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        tags.clear();

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray tagArray = data.getJSONArray("tag_names");
                            for (int i = 0; i < tagArray.length(); i++) {
                                Tag tag = new Tag();
                                tag.setName(tagArray.getString(i));
                                tags.add(tag);
                            }

                            MessageComposerView view = getView();
                            if (view != null) {
                                view.setTags(tags);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            req.setTag("suggestTags");
            request.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves one URL on the server. The reply names its result array in result_type, and the
     * first entity's e_id must already be cached. Its source_url is then mapped to the entity
     * action id, which getLinkMeta returns and fetchLinks uses to skip that URL.
     */
    public void fetchLinkMeta(String url) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("sourceUrl", url);
            payload.put("suppress_error", true);

            String requestUrl = String.format(Locale.US, "api/v1/process-link");
            RequestQueue request = VolleyManager.getRequestQueue();
            ApiJsonRequest req = ApiJsonRequest.create(com.android.volley.Request.Method.GET, requestUrl, payload, null, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                private void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            String type = data.getString("result_type");
                            JSONArray entities = data.getJSONArray(type);

                            if (entities != null && entities.length() > 0) {
                                JSONObject firstObject = entities.getJSONObject(0);
                                long eId = firstObject.getLong("e_id");
                                IncludedEntityData entityData = CachedEntityGetter.getInstance().getIncludedEntity(eId);

                                if (entityData != null) {
                                    String sourceUrl = firstObject.getString("source_url");
                                    linkMetadata.put(sourceUrl, entityData.getActionId());

                                    MessageComposerView view = getView();
                                    if (view != null) {
                                        // After a link resolves, setLoading receives true only
                                        // when there is no media, as in fetchLinks.
                                        view.setLoading(mediaId == 0);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            req.setTag("fetchLinkMeta");
            request.add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getConversationDataId() {
        return conversationDataId;
    }

    /**
     * Applies the cached conversation immediately, before any network round trip. When asked, a
     * permissions fetch follows, and its result arrives through onPermissionsResult.
     */
    public void setConversation(long conversationId, boolean fetchPermissions) {
        onPermissionsResult(true, conversationId);

        if (fetchPermissions) {
            conversationApi.fetchPermissions(conversationId);
        }
    }

    /**
     * Compares against AppGlobals.pageSize inclusively: with a pageSize of 10, a text of 10
     * characters counts as long enough. A null text throws.
     */
    public boolean isTextLongEnough(String text) {
        return text.length() >= AppGlobals.pageSize;
    }

    /**
     * Requests metadata only for links not yet mapped. Replies fill linkMetadata later, so a link
     * can be requested again if fetchLinks runs before its reply arrives. setLoading receives true
     * whenever mediaId is 0.
     */
    public void fetchLinks(ArrayList<String> links) {
        for (String link : links) {
            if (!linkMetadata.containsKey(link)) {
                fetchLinkMeta(link);
            }
        }

        MessageComposerView view = getView();
        if (view != null) {
            view.setLoading(mediaId == 0);
        }
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * The flag is passed to setFacebook on the pending message when submit runs.
     */
    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Sends the current draft. It returns true only when the user can post and the message is not
     * an edit; in every other case it returns false. A pending message and a cached permission for
     * conversationDataId are both required; without either it returns false without showing
     * anything.
     */
    public boolean submit() {
        if (pendingMessage != null) {
            ConversationPermission permission = CachedEntityGetter.getInstance().getConversationPermission(conversationDataId);
            if (permission != null) {
                // && binds tighter than ||, so the test reads (can post and not an edit) or
                // online. An offline user with post rights sending a new message passes, while an
                // offline edit shows the offline error.
                if (permission.canPostMessage() && !"edit_message".equalsIgnoreCase(this.action) || AppGlobals.isOnline) {
                    MessageComposerView view = getView();
                    if (view != null) {
                        view.showStatus(true, "", ResourceHelper.getStringValue(R.string.submitting), 0);
                    }

                    pendingMessage.setFacebook(isUploading());

                    // Options are built before the final write. This write adds the tags and
                    // properties and passes true where saveDraft passes false; the row is then
                    // read back before sendMessage is called with its id.
                    JSONObject properties = pendingMessage.buildPostOptions();
                    PendingMessageEntityModel.getInstance().insertDraft(pendingMessage.getMessageId(),
                            conversationDataId, mediaId, text, location, this.action, type, defaultReaction,
                            tags, flags, true, linkMetadata, properties, messageId);

                    pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(pendingMessage.getMessageId());
                    PendingMessageEntityModel.getInstance().sendMessage(pendingMessage.getMessageId());

                    // When this is false, the status receiver is registered so that
                    // onStatusChanged reports the outcome later.
                    boolean isAMA = permission.canPostMessage() && !pendingMessage.isEditMessage();
                    if (!isAMA && statusReceiver == null) {
                        registerStatusReceiver(true);
                    }

                    // The reaction is stored as the conversation's default on each send.
                    Emoji emoji = new Emoji(defaultReaction);
                    ConversationDefaultReaction.addConversationDefaultReaction(conversationDataId, emoji, 2);

                    return isAMA;
                } else {
                    MessageComposerView view = getView();
                    if (view != null) {
                        view.showStatus(true, "", ResourceHelper.getStringValue(R.string.offline_now_ama_couldnt_submit), -1);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Used when the video and its thumbnail are already on disk. It replaces text, place, reaction
     * and flags with the caller's values, records the thumbnail first, then records the video with
     * thumbnail_media_id pointing at it, and saves. The caller's payload is modified in place, and
     * the view is not updated here.
     */
    public void attachVideoWithThumbnail(Editable text, String place, String defaultReaction, String originalVideoPath, JSONObject payload, String thumbnailPath, String thumbnailHeading, int thumbnailW, int thumbnailH, int flags) {
        try {
            this.text = text;
            this.location = place;
            this.defaultReaction = defaultReaction;
            this.flags = flags;

            JSONObject thumbnail = new JSONObject();
            thumbnail.put("width", thumbnailW);
            thumbnail.put("height", thumbnailH);
            thumbnail.put("from_gallery", false);
            thumbnail.put("heading", thumbnailHeading);

            int thumbId = newTempId();
            MediaPostProcessor.saveMediaRecord(thumbId, thumbnail, thumbnailPath, thumbnailPath, null, 1, 2);

            // newTempIdAfter keeps the video id distinct from the thumbnail id made a moment
            // before.
            this.mediaId = newTempIdAfter(thumbId);

            payload.put("thumbnail_media_id", thumbId);
            MediaPostProcessor.saveMediaRecord(mediaId, payload, originalVideoPath, originalVideoPath, null, 2, 0);
            saveDraft();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like attachVideoWithThumbnail, but records a single image; the view is not updated
     * here.
     */
    public void attachPhoto(Editable text, String place, String defaultReaction, String imagePath, String imageHeading, int imageW, int imageH, int flags) {
        try {
            this.text = text;
            this.location = place;
            this.defaultReaction = defaultReaction;
            this.flags = flags;

            JSONObject image = new JSONObject();
            image.put("width", imageW);
            image.put("height", imageH);
            image.put("from_gallery", false);
            image.put("heading", imageHeading);

            this.mediaId = newTempId();
            MediaPostProcessor.saveMediaRecord(mediaId, image, imagePath, imagePath, null, 1, 2);
            saveDraft();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a thumbnail for a video attached from extras. The frame is extracted in the
     * background; then, on the main thread, the JPEG is written, the thumbnail and video records
     * are saved, the draft is saved and the preview is shown. Its mediaId is the value
     * attachFromBundle already placed in the outer mediaId.
     */
    private class VideoThumbnailTask extends AsyncTask<Object, Object, String> {
        String videoPath;
        String thumbnailPath;
        Bitmap thumbnail;
        boolean fromGallery;
        int videoDuration;
        int mediaId;

        public VideoThumbnailTask(String videoPath, int mediaId, boolean fromGallery) {
            this.videoPath = videoPath;
            this.mediaId = mediaId;
            this.fromGallery = fromGallery;

            // A non-gallery video path names a directory that holds Part1.mp4; a gallery path is
            // the file itself.
            if (!this.fromGallery) {
                this.videoPath = videoPath + "/Part1.mp4";
            }

            // The name carries the current millisecond, so successive thumbnails get different
            // names unless they are made within the same millisecond.
            thumbnailPath = FileUtils.getCacheDir(AppGlobals.application, "cache").getAbsolutePath() + File.separator +
                    "thumb" + "_" + java.lang.System.currentTimeMillis() +
                    ".jpg";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            return processVideo(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onProcessed(s);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Always returns "success"; a failed extraction only leaves thumbnail null.
         */
        protected String processVideo(Object... params) {
            extractVideoThumbnail();

            return "success";
        }

        /**
         * The JPEG is written before the records that name its path, and the records exist before
         * saveDraft stores the draft with mediaId.
         */
        protected void onProcessed(String outputPath) {
            saveThumbnail();
            uploadThumbnail();
            saveDraft();

            MessageComposerView view = getView();
            if (getView() != null) {
                view.setMedia(thumbnailPath, true);
                view.setLoading(false);
            }
        }

        /**
         * Writes the bitmap at JPEG quality 100 to thumbnailPath; with no bitmap, no file is
         * written. It also sets videoDuration to 0, the value uploadThumbnail then stores.
         */
        private void saveThumbnail() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                videoDuration = 0;

                if (thumbnail != null) {
                    FileOutputStream out = new FileOutputStream(thumbnailPath);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void extractVideoThumbnail() {
            try {
                // MINI_KIND asks the platform for a small thumbnail. The call returns null when no
                // frame can be read, and that null is kept.
                thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Saves two local records: an image record for the thumbnail file with the bitmap's size,
         * and the video record linked to it through thumbnail_media_id. A null bitmap throws at
         * getWidth, so neither record is saved.
         */
        private void uploadThumbnail() {
            try {
                int thumbId = newTempId();

                JSONObject image = new JSONObject();
                image.put("width", thumbnail.getWidth());
                image.put("height", thumbnail.getHeight());
                MediaPostProcessor.saveMediaRecord(thumbId, image, thumbnailPath, thumbnailPath, null,
                        1, 2);

                JSONObject payload = new JSONObject();
                payload.put("thumbnail_media_id", thumbId);
                payload.put("video_duration", videoDuration);
                payload.put("from_gallery", fromGallery);
                MediaPostProcessor.saveMediaRecord(mediaId, payload, videoPath, videoPath, null,
                        2, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the edited message's cached tags to the list, skipping tags missing from the cache.
     * Suggestions are turned off only when at least one tag was found and a view is attached.
     */
    private void loadMessageTags() {
        MessageExtendedData extendedData = CachedEntityGetter.getInstance().getMessageExtendedData(messageId);
        if (extendedData != null && extendedData.getTagIds().size() > 0) {
            for (long id : extendedData.getTagIds()) {
                Tag tag = CachedEntityGetter.getInstance().getTag(id);
                if (tag != null) {
                    tags.add(tag);
                }
            }

            MessageComposerView view = getView();
            if (tags.size() > 0 && view != null) {
                view.setTags(tags);
                suggestTagsEnabled = false;
            }
        }
    }

    /**
     * Only the first attachment is used, and only a cached video or image entity becomes local
     * media.
     */
    private void fetchLinkPreview(ArrayList<String> attachments) {
        if (attachments.size() > 0) {
            String entityId = attachments.get(0);

            IncludedEntityData data = CachedEntityGetter.getInstance().getIncludedEntity(entityId);
            if (data != null && data.getContentType().isVideoType()) {
                VideoContent videoContent = (VideoContent) data.getEntity();
                attachVideo(videoContent);
            } else if (data != null && data.getContentType().isImageType()) {
                ImageContent imageContent = (ImageContent) data.getEntity();

                attachImage(imageContent);
            }
        }
    }

    /**
     * Records the remote poster image as the thumbnail and the remote video URL as the video, each
     * with its URL in all three path arguments, then shows the poster. mediaId is set but no draft
     * is saved here; loadEditedMessage saves afterwards.
     */
    private void attachVideo(VideoContent videoContent) {
        try {
            // This yields the same value newTempId would.
            int thumbId = ((int) System.currentTimeMillis()) * -1;
            JSONObject thumbnail = new JSONObject();
            thumbnail.put("width", videoContent.getWidth());
            thumbnail.put("height", videoContent.getHeight());

            MediaPostProcessor.saveMediaRecord(thumbId, thumbnail,
                    videoContent.getImageUrl(), videoContent.getImageUrl(), videoContent.getImageUrl(),
                    1, 3);

            mediaId = newTempIdAfter(thumbId);
            JSONObject payload = new JSONObject();
            payload.put("thumbnail_media_id", thumbId);
            payload.put("video_duration", videoContent.getDuration());
            payload.put("from_gallery", true);
            MediaPostProcessor.saveMediaRecord(mediaId, payload,
                    videoContent.getVideoUrl(), videoContent.getVideoUrl(), videoContent.getVideoUrl(),
                    2, 3);

            MessageComposerView view = getView();
            if (getView() != null) {
                view.setMedia(videoContent.getImageUrl(), true);
                view.setLoading(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the remote image as the media itself, with its URL in all three path arguments, and
     * shows it; saving is left to the caller.
     */
    private void attachImage(ImageContent imageContent) {
        try {
            mediaId = ((int) System.currentTimeMillis()) * -1;
            JSONObject thumbnail = new JSONObject();
            thumbnail.put("width", imageContent.getWidth());
            thumbnail.put("height", imageContent.getHeight());

            MediaPostProcessor.saveMediaRecord(mediaId, thumbnail,
                    imageContent.getImageUrl(), imageContent.getImageUrl(), imageContent.getImageUrl(),
                    1, 3);

            MessageComposerView view = getView();
            if (getView() != null) {
                view.setMedia(imageContent.getImageUrl(), false);
                view.setLoading(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares strictly against AppGlobals.pageSize: with a pageSize of 10, 9 characters pass and
     * 10 fail. A text of exactly pageSize characters is therefore long enough for isTextLongEnough
     * but not within this limit. Empty or null text fails.
     */
    public boolean isTextWithinLimit(String text){
        return !TextUtils.isEmpty(text) && AppGlobals.pageSize > text.length();
    }
}
