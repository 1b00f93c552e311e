/*
 * Represents one comment on a blog post. It reads the blog id from server JSON, keeps that id in
 * the local save map and restores it from there, and builds the upload JSON under fixed
 * lab_answers/lab_answer keys. saveComment creates the upload manager, builds that JSON and POSTs
 * it to the comment endpoint.
 */
package gr.dorrafen.blogs;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogCommentInfo extends PostCommentInfo {

	private static final long serialVersionUID = -2320534753635716753L;

	/**
	 * Built once when the class loads, so it holds the server address as Globals had it at that
	 * moment, followed by "lab_answers/comment".
	 */
	private static StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
	static{
		
		serverAddress.append("lab_answers");
		serverAddress.append("/comment");
	}
	
	private String blogId;

	public BlogCommentInfo() {
		super();

		this.infoType = CVInfo.CVInfoType.CVInfoTypeBlogCommentInfo;
	}
	
	@Override
	public Boolean updateFromDict(JSONObject dict) {
		try {
			// If "lab_id" is missing, the error is printed, blogId keeps its previous value, and
			// the parent update still runs.
			this.blogId = dict.getString("lab_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.updateFromDict(dict);
	}
	
	@Override
	public JSONObject getSaveJson(String controller, String entryName,
			Boolean saveAsEntry) {
		
		// The controller and entry name passed in are ignored; the parent always receives
		// "lab_answers" and "lab_answer".
		JSONObject json = super.getSaveJson("lab_answers", "lab_answer",saveAsEntry);
		
		try {
			json.put("lab_answer_id", this.entryID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> mutDict = super.getSaveLocalDict();
		mutDict.put("blogID", this.blogId);
		return mutDict;
	}
	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		this.blogId =  String.valueOf(dict.get("blogID"));
		super.restoreFromSaveLocalDict(dict);
	}
	@Override
	public String getSavePath(String base) {
		String s = base == null ? "" : base;
		// A null base counts as empty. For base "x" the path is the BLOGS_INFO string, then
		// ".plist.x", then the id.
		return Globals.context.getString(R.string.BLOGS_INFO) + ".plist." + s + this.id;
	}
	
	@Override
	public void saveComment() {
		createUploadManager();
		
		JSONObject jsonData = getSaveJson("lab_answers", "lab_answers", false);
		uploadManager.retrieveDataFrom(null, serverAddress.toString(), jsonData, "POST", null);
	}
	
}
