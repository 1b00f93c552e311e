/*
 * A likeable topic entry whose comments are topic answers. It parses answer lists from the server
 * into TopicCommentInfo objects and stores them locally, and it posts saves and likes to the
 * topic_answers endpoints.
 */
package gr.dorrafen.rooms;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicEntryInfo extends PostEntryInfo {

	private static final long serialVersionUID = 7631025869489119174L;
	private AsyncHttpClient uploadClient;

	public TopicEntryInfo() {
		super();
		canLike = true;
		infoType = CVInfo.CVInfoType.CVInfoTypeTopicEntryInfo;
	}

	@Override
	public Boolean updateFromDict( JSONObject dict ) {
		return super.updateFromDict(dict);
	}

	@Override
	public void updateFromRetrievedDict(JSONObject dict) {

		try {
			// Expects topic_answer.topic_answers, an array whose elements each wrap their data in
			// another topic_answer object.
			JSONObject jsonObject= dict.getJSONObject("topic_answer");
			JSONArray answers = jsonObject.getJSONArray("topic_answers");

			// Comments are cleared before parsing. A JSON error part way through leaves only the
			// answers read so far, and saveLocally is then skipped.
			comments.clear();
			for(int i=0; i<answers.length(); ++i) {

                JSONObject object = answers.getJSONObject(i);

				TopicCommentInfo info = new TopicCommentInfo();
                JSONObject answer = object.getJSONObject("topic_answer");
				info.updateFromDict(answer);
				comments.add(info);
			}

			saveLocally();

		} catch (JSONException e) {
			Globals.debugError(e.getMessage());
		}
	}

	@Override
	public JSONObject getSaveJson( String controller, String entryName ) {

		JSONObject jsonDict = getSaveJsonDict("topic_answers", "topic_answer");
		try {
			// Unlike the comment class, the IDs are put as they are, with no suffix.
			jsonDict.put("topic_id", postsID);
			jsonDict.put("group_id", parentPostsID); // for topic entry
		} catch (JSONException e) {
			Globals.debugError(e.getMessage());
		}

		return jsonDict;
	}

	@Override
	public String getSavePath(String nickname) {
		// For example, a new entry with a null nickname and id 5 gives the resource string
		// followed by _new_5_plist.
		StringBuilder path = new StringBuilder(Globals.context.getString(R.string.TOPIC_ENTRY_INFO_SAVE));
		if (isNew) path.append("_new");
		path.append(nickname == null ? "" : nickname).append('_').append(id).append("_plist");
		return path.toString();
	}

	@Override
	public void saveEntry() {
		
		createUploadManager();
		
		StringBuilder url = new StringBuilder(Globals.mainServerAddress);
		url.append("topic_answers");
		url.append("/save"); // plus method name
		// This class keeps its own client field, created on the first save or like and reused
		// after that.
		if( uploadClient == null ) uploadClient = new AsyncHttpClient();
		uploadManager.retrieveDataFrom(uploadClient, 
				url.toString(),
				getSaveJson("topic_answers", "topic_answer"),
				"POST", null);
	}

	@Override
	public void likeEntry() {
		
		createUploadManager();
		StringBuilder url = new StringBuilder(Globals.mainServerAddress);
		url.append("topic_answers");
		// The api key of MainUserInfo's instance is sent in the query string, giving an address
		// that ends in topic_answers/like.json?api_key= followed by the key.
		url.append("/like.json?api_key=").append(MainUserInfo.getInstance().api_key);
		if ( uploadClient == null ) uploadClient = new AsyncHttpClient();
		uploadManager.retrieveDataFrom(uploadClient, url.toString(), getLikeJson("topic_answers"), "POST", null);
	}
}
