/*
 * Social comment model that adds a socialId, read from server JSON, to the post comment fields. It
 * keeps socialId in the local save dictionary and uploads itself by POST. The upload JSON is built
 * by the base class under the social_comments/social_comment names, with the entry ID added as
 * "parent". Local save paths join a resource string, an optional prefix and the comment id.
 */
package gr.dorrafen.social;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialCommentInfo extends PostCommentInfo {

	private static final long	serialVersionUID	= -5813412518806048073L;
	private String				socialId;
	
	/**
	 * Built once at class load, so it holds the value Globals.mainServerAddress had then, followed
	 * by "social_comments/save".
	 */
	private static StringBuilder	serverAddress = new StringBuilder(Globals.mainServerAddress);
	
	static{
		serverAddress.append("social_comments");
		serverAddress.append("/save");
	}
	
	public SocialCommentInfo() {
		super();
		infoType = CVInfo.CVInfoType.CVInfoTypeSocialCommentInfo;
	}
	
	public Boolean updateFromDict(JSONObject dict){
		try {
			// A missing "lab_id" is printed and ignored, leaving socialId unchanged, and the base
			// fields are still parsed below.
			socialId = dict.getString("lab_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.updateFromDict(dict);
	}
	public JSONObject getSaveJson(String controller, String entryName, Boolean saveAsEntry) {
		
		JSONObject json = super.getSaveJson("social_comments", "social_comment", saveAsEntry);
		
		try {
			// entryID is sent as a string, so an entry ID of 42 is sent as "42".
			json.put("parent", String.valueOf(entryID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	public Map<String, Object> getSaveLocalDict(){
		Map<String, Object>mutDict = super.getSaveLocalDict();
		mutDict.put("socialId", socialId);
		return mutDict;
	}
	public void restoreFromSaveLocalDict(Map<String, Object>dict){
		socialId =  String.valueOf(dict.get("socialId"));
		super.restoreFromSaveLocalDict(dict);
	}
	
	/**
	 * A null prefix counts as empty, so for id 7 the path is the resource string followed by
	 * ".plist.7".
	 */
	public String getSavePath(String str){
		String s =  (str == null) ? "" : str;
		return Globals.context.getString(R.string.SOCIAL_INFO)+".plist."+s+id;
	}
	public void saveComment(){
		
		// createUploadManager must run first, because uploadManager is used right after and a null
		// client is passed.
		this.createUploadManager();
		
		JSONObject jsonData = this.getSaveJson("social_comments", "social_comment", true);
		this.uploadManager.retrieveDataFrom(null, serverAddress.toString(), jsonData, "POST", null);
	}
}
