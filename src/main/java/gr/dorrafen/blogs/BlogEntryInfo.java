/*
 * Represents one blog post. It takes its blog id from server JSON, replaces its comment list from
 * a retrieved reply and then saves itself locally, and builds the JSON that saveEntry POSTs to the
 * lab_answers save endpoint. Liking is turned off for these posts.
 */
package gr.dorrafen.blogs;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogEntryInfo extends PostEntryInfo {
	 private static final long serialVersionUID = -369098087258839958L;
	 
	 private static StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
	 static{
		 serverAddress.append("lab_answers");
		 serverAddress.append("/save");
		 
	 }

	
	public  Object users;	
	
	public BlogEntryInfo() {
		super();
		canLike = false;
		this.infoType = CVInfo.CVInfoType.CVInfoTypeBlogEntryInfo;
	}
	
	@Override
	public  Boolean updateFromDict(JSONObject dict) {

		try {
			// A missing "lab_id" is printed and leaves postsID unchanged; the parent update runs
			// either way.
			postsID = dict.getInt("lab_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.updateFromDict(dict);
	}
	
	@Override
	public void updateFromRetrievedDict(JSONObject dict) {
		
		try {
			// Expects the reply shaped as lab_answer.comments, with each element wrapping its data
			// under "comment". Any parse error jumps to the catch before the old comments are
			// cleared, so they stay as they were and nothing is saved.
			JSONArray commentDicts = dict.getJSONObject("lab_answer").getJSONArray("comments");

			List<PostCommentInfo> mutComments = new ArrayList<PostCommentInfo>(0);
			for (int i = 0; i < commentDicts.length(); i++) {
				
				JSONObject dictComment = commentDicts.getJSONObject(i);
				
				PostCommentInfo comment = new BlogCommentInfo();

				comment.updateFromDict(dictComment.getJSONObject("comment"));

				mutComments.add(comment);
			}
			
			// The list is replaced only after every comment has parsed, and the result is then
			// written to local storage.
			comments.clear();
			comments.addAll(mutComments);
			mutComments.clear();
			
			saveLocally();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getSaveJson(String controller, String entryName) {
		JSONObject json = getSaveJsonDict("lab_answers", "lab_answer");
		
		try {
			// The blog id is sent with the suffix "li", so a postsID of 12 becomes "12li".
			json.put("lab_id", (postsID + "li"));
		} catch (JSONException e) {
		}
		
		return json;
	}

	@Override
	public String getSavePath(String base) {
		String s = base == null ? "" : base;
		return Globals.context.getString(R.string.BLOGS_INFO)+".plist."+s+this.id;
	}
	
	@Override
	public  void  saveEntry(){
		createUploadManager();
		
		JSONObject jsonData = getSaveJson("lab_answers", "lab_answer");
		uploadManager.retrieveDataFrom(null, serverAddress.toString(), jsonData, "POST", null);
		
	}
	

}
