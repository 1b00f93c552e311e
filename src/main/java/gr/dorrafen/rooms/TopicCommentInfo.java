/*
 * A comment on a topic entry that is saved through the topic_answers endpoint; parsing and local
 * storage come from PostCommentInfo.
 */
package gr.dorrafen.rooms;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCommentInfo extends PostCommentInfo {

	private static final long serialVersionUID = -2295254772732313490L;

	/**
	 * The save address is built once when the class loads. It holds Globals.mainServerAddress as
	 * it was at that time, followed by topic_answers/save.
	 */
	private static StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
	static {
		serverAddress.append("topic_answers"); 
		serverAddress.append("/save"); 
	}

	final String li = "li";
	
	public TopicCommentInfo () {
		super();
		infoType = CVInfo.CVInfoType.CVInfoTypeTopicCommentInfo;
	}

	@Override
	public Boolean updateFromDict( JSONObject dict ) {
		return super.updateFromDict(dict);
	}

	/**
	 * The controller and entryName arguments are not used: the dictionary is always built for
	 * topic_answers and topic_answer, and each ID is sent as a string with li appended.
	 */
	public JSONObject getSaveJson(String controller, String entryName, boolean saveAsEntry) {
		
		JSONObject jsonData = getSaveJsonDict("topic_answers", "topic_answer", saveAsEntry);
		try {
			jsonData.put("parent", entryID + li);
			jsonData.put("group_id", parentPostsID + li); 
			jsonData.put("topic_id", postsID + li);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}

	@Override
	public Map<String, Object> getSaveLocalDict() {
		return super.getSaveLocalDict();
	}

	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		super.restoreFromSaveLocalDict(dict);
	}

	@Override
	public void saveComment() {
		createUploadManager();

        JSONObject jsonData = getSaveJson("topic_answers", "topic_answer", true);
		
		// The HTTP client is created on the first save and reused by later ones.
		if( uploadClient == null ) uploadClient = new AsyncHttpClient();
		uploadManager.retrieveDataFrom(uploadClient, serverAddress.toString(), jsonData, "POST", null);
	}
	
	@Override
	public String getSavePath(String nickname) {
        // A null nickname counts as empty, so nickname x and id 7 give the resource string
        // followed by .plist.x7.
        if (nickname == null) nickname = "";
        return (Globals.context.getString(R.string.POST_COMMENT_INFO)+ ".plist." + nickname + id);
	}
}
