/*
 * Builds a search result entry from a JSON object. The parent PayloadData parser reads the base
 * fields, the attachment list is filled from the search_attachments array, and then a heading and
 * sub heading are built from this object. The constructor runs init before validate, so validation
 * sees the finished headings. The related MessageData is not stored but looked up in the entity
 * cache by action id on every call, and the user, timestamp and tag getters fall back to null,
 * zero or an empty list when no message is cached.
 */
package com.talronix.pepoandroid.pojos.chat;

import android.util.Log;

import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.detail.DetailHeading;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.feed.detail.DetailSubHeading;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.PayloadData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a search message together with the entities attached to it by the search,
 * and the formatted heading and sub heading built from it.
 */
public class SearchMessageData extends PayloadData{
	
	/**
	 * Gates the debug logs of parsing; the warning for an unresolved attachment and every check in
	 * validate are logged regardless.
	 */
	private static boolean logEnabled = true;
	private static String logTag = "SearchMsgData";
	/**
	 * Holds only entities that were found in the cache; the getter returns this list itself, so
	 * changes made by a caller show up here.
	 */
	private ArrayList<IncludedEntityData> attachments = new ArrayList<>();
	
	private DetailHeading searchHeading = null;
	private DetailSubHeading searchSubHeading = null;


	
	public SearchMessageData(JSONObject data, JSONObject entities){
		init(data, entities);
		validate();
	}

	public void init(JSONObject data, JSONObject entities) {
		// Wrap the whole object as its own payload when none is given
		if ( data.optJSONObject("payload") == null ) {
			try {
				// The copy is a snapshot taken through a string round trip before the put, so the
				// nested payload does not contain itself; the key is added to the caller's own
				// object.
				data.put("payload", new JSONObject(data.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		super.parseJson(data);
		
		if (logEnabled)  Log.d(logTag, "data = "+data);
		
		// Create the attachments
		JSONArray searchAttachmentsJson = data.optJSONArray("search_attachments");
		if (searchAttachmentsJson != null){
			loadAttachments(searchAttachmentsJson, entities);
		}
		// Built after parsing and attachments, since both heading objects are given this instance.
		initFormatted();

	}

	
	/**
	 * Rebuilds the list from scratch; entries that are not JSON objects are skipped, and each
	 * remaining one is resolved by its source kind and id.
	 */
	private void loadAttachments(JSONArray attachmentsData, JSONObject entities) {
		int num = attachmentsData.length();
		attachments.clear();
		for (int i = 0; i < num; i++){
			IncludedEntityData includedEntityData = null;
			JSONObject attachmentJSON = attachmentsData.optJSONObject(i);
			if (attachmentJSON == null) continue;
			
			String attachmentSource = attachmentJSON.optString("attachment_type");
			// optString gives an empty string for a missing key, so an entry without
			// attachment_type falls back to attachment_source; e.g. {attachment_source:
			// included_entity, attachment_id: 7} is resolved through the cache with id 7.
			if (attachmentSource == null || attachmentSource.isEmpty()){
				attachmentSource = attachmentJSON.optString("attachment_source");
			}
			String attachmentId = attachmentJSON.optString("attachment_id");
			
			if (attachmentId == null || attachmentSource == null) continue;
			
			switch(attachmentSource){
				// A search_link is only looked up in the entities map and logged; it never sets
				// includedEntityData, so it is reported as not found and is not added.
				case "search_link":
					JSONObject searchEntity = entities.optJSONObject(attachmentId);
					if (searchEntity == null){
						if (logEnabled) Log.w(logTag, "Did not find search_link with id "+attachmentId);
					}
					else{
						if (logEnabled) Log.d(logTag, "search_link attachmentJSON json: " + searchEntity.toString());
					}
					break;
					
				// Both spellings resolve through the entity cache by id; a cache miss leaves the
				// entry out, and any other source adds nothing.
				case "included_entity":
				case "included_entities":
					includedEntityData = CachedEntityGetter.getInstance().getIncludedEntity(attachmentId);
					break;
					
				default:
					break;
			}
			
			// If found entitydata, add to attachments
			if (includedEntityData == null){
				Log.w(logTag, "Did not find includedEntityData with Id "+attachmentId+" and ATTACHMENT_TYPE = "+attachmentSource);
			}
			else{
				attachments.add(includedEntityData);
			}
		}

	}

	
	private void initFormatted(){
		searchHeading = new DetailHeading(this);
		searchSubHeading = new DetailSubHeading(this);
	}
	
	/**
	 * Looks the message up on each call with the action id from the parent payload, so it returns
	 * null while the message is not cached.
	 */
	public MessageData getMessageData(){
		return CachedEntityGetter.getInstance().getMessageData(getActionId());
	}
	
	/**
	 * Only logs: a missing message, or a heading whose text still has a {{ marker, is reported as
	 * an error, and construction carries on.
	 */
	private void validate() {
		
		// Every search has an associated messageData with it
		if (getMessageData() == null){
			Log.e(logTag, "SearchMessageData did not find message with id "+getActionId());
		}
		else{
			Log.d(logTag, "MessageData test passed");
		}
		
		// Search heading
		DetailHeading searchMessageHeading = getSearchHeading();
		if (searchMessageHeading == null){
			Log.e(logTag, "SearchMessageHeading is null!");
		}
		else{
			String headingStr = searchMessageHeading.toString();
			Log.d(logTag, "SearchMessageHeading = "+headingStr);
			if (headingStr.contains("{{")){
				Log.e(logTag, "SearchMessageHeading still contains placeholders");
			}
			else{
				Log.d(logTag, "SearchMessageHeading looks good");
			}
		}

		// Sub Heading
		DetailSubHeading searchSubHeading = getSearchSubHeading();
		if (searchSubHeading == null){
			Log.e(logTag, "SearchMessageSubHeading is null!");
		}
		else{
			String subHeadingStr = searchSubHeading.toString();
			Log.d(logTag, "SearchMessageSubHeading = "+subHeadingStr);
			if (subHeadingStr.contains("{{")){
				Log.e(logTag, "SearchMessageSubHeading still contains placeholders");
			}
			else{
				Log.d(logTag, "SearchMessageSubHeading looks good");
			}
			
			
		}

		
	}


	public ArrayList<IncludedEntityData> getAttachments() {
		return attachments;
	}


	public DetailHeading getSearchHeading() {
		return searchHeading;
	}
	
	public DetailSubHeading getSearchSubHeading() {
		return this.searchSubHeading;
	}

	/**
	 * These three getters return null, 0 or a new empty list when the message is not cached.
	 */
	public UserData getUserData(){
		MessageData messageData = getMessageData();
		return messageData == null ? null : messageData.getUserData();
	}
	
	public long getTimestamp(){
		MessageData messageData = getMessageData();
		return messageData == null ? 0 : messageData.getTimestamp();
	}
	
	public ArrayList<Tag> getTags(){
		MessageData messageData = getMessageData();
		return messageData == null ? new ArrayList<Tag>() : messageData.getTags();
	}

	@Override
	public String getActionKind() {
		return "search_message";
	}

}
