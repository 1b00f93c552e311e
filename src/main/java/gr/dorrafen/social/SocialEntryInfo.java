/*
 * Social post entry that can be liked and takes its posts ID from "social_id". It rebuilds its
 * comment list as SocialCommentInfo objects from a retrieved server dictionary and then saves
 * itself locally. Saving and liking both create the upload manager first and POST to the
 * social_comments endpoints. Liking reuses one HTTP client per entry, created on first use.
 */
package gr.dorrafen.social;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialEntryInfo extends PostEntryInfo {

	private static final long	serialVersionUID	= 6163285257029227183L;
	public Object	users;
	private	AsyncHttpClient uploadClient;
	private static StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
	
	static{
		serverAddress.append("social_comments");
		serverAddress.append("/save");
	}
	
	public SocialEntryInfo() {
		super();
		canLike = true;
		infoType = CVInfo.CVInfoType.CVInfoTypeSocialEntryInfo;
	}

	
	public Boolean updateFromDict(JSONObject dict){
		try{
			// If "social_id" is absent the exception is ignored and postsID keeps its previous
			// value, while the base class still parses the rest.
			postsID =  dict.getInt("social_id");
		}catch(JSONException ignore){}
		
		return super.updateFromDict(dict);
	}
	public void updateFromRetrievedDict(JSONObject dict){
		
		JSONArray commentDicts; 
		
		try {
			// Expects {"social_comment": {"comments": [ {"comment": {...}}, ... ]}}, and any
			// missing level ends the method in the catch below.
			commentDicts = dict.getJSONObject("social_comment")
					.getJSONArray("comments");
			// Comments are gathered in a separate list, so a JSONException partway through leaves
			// the existing comments untouched and skips saveLocally.
			List<PostCommentInfo> mutComments = new ArrayList<PostCommentInfo>(0);
			PostCommentInfo comment;
			JSONObject dictComment;
			
			for(int i = 0; i < commentDicts.length();i++){
				
				dictComment = commentDicts.getJSONObject(i);
				comment = new SocialCommentInfo();
				comment.updateFromDict(dictComment.getJSONObject("comment"));
				mutComments.add(comment);
				
			}//end of for
			
			// The list is replaced in place instead of reassigned, so holders of the comments
			// reference see the new contents.
			comments.clear();
			comments.addAll(mutComments);
			mutComments.clear();
			saveLocally();
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public JSONObject getSaveJson(String controller, String entryName) {
		
		return this.getSaveJsonDict(controller, entryName);
	}
	
	/**
	 * A null prefix counts as empty, and the path ends with the entry id, as for comments.
	 */
	public String getSavePath(String str){
		String s =  (str == null) ? "" : str;
		return Globals.context.getString(R.string.SOCIAL_INFO)+".plist."+s+id;
	}

	public void saveEntry(){
		
		this.createUploadManager();
		
		JSONObject jsonData = this.getSaveJson("social_comments", "social_comment");
		this.uploadManager.retrieveDataFrom(null, serverAddress.toString(), jsonData, "POST", null);
	}

	public void likeEntry() {
		
		this.createUploadManager();
		
		StringBuilder url = new StringBuilder(Globals.mainServerAddress);
		url.append("social_comments");
		// The API key goes in the query string, while the like data from getLikeJson goes in the
		// POST body.
		url.append("/like.json?api_key=");
		url.append(MainUserInfo.getInstance().api_key );
		
		// Created on the first like and kept in the entry, so later likes reuse the same client.
		if(uploadClient == null){
			uploadClient = new AsyncHttpClient();
		}
		
		this.uploadManager.retrieveDataFrom(
				uploadClient, 
				url.toString(), 
				this.getLikeJson("social_comments"), 
				"POST", 
				null);

	}
}
