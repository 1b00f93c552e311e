/*
 * Models one comment on a post, filled either from a server JSON object or from a locally saved
 * map, and written back out both as an upload request and as a local save map. updateFromDict
 * parses the id, date, video id, body, author and attached assets, then calls postInit and
 * saveLocally. restoreFromSaveLocalDict reverses getSaveLocalDict and also ends in postInit. The
 * upload failure callbacks act only when the reporting manager is the inherited uploadManager. The
 * success callback does no such check: it reads the new server id, finishes saving and saves
 * locally.
 */
package gr.dorrafen.posts;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.DatesUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentInfo extends CVSaveInfo implements GeneralManagerListener{
	
	/**
	 * Id of the post entry this comment belongs to; PostsInfo.commentSaved matches it against
	 * entry ids.
	 */
	public int entryID;
	public int parentPostsID;
	/**
	 * Compared with a PostsInfo id in didSaveInfo to decide which feed receives the saved comment.
	 */
	public int postsID;
	public String body = "";
	public String postDateStr;
	/**
	 * Starts as the creation time; set to a fixed fallback date when the server date cannot be
	 * parsed.
	 */
	public Date postDate;
	public UserInfo postUser;
	
	// uploading stuff
	public static AsyncHttpClient uploadClient;
	
	private static final long serialVersionUID = 6291991881006021042L;

	/**
	 * Starts with an empty asset list and an empty video id, so local serialization writes ""
	 * instead of null before any parse.
	 */
	public PostCommentInfo(){
		super();
		this.assets = new ArrayList<AssetInfo>(); 
		this.infoType = CVInfo.CVInfoType.CVInfoTypePostCommentInfo;
		this.postDate = new Date();
		this.video_id = "";
	}
	
	/**
	 * Only a String value is parsed. An Integer or missing value leaves id unchanged, and a
	 * non-numeric string's exception is swallowed.
	 */
	public void updateIDFromDict(Map<String, Object> dict){
		try {
			Object objVal = dict.get("id");
			if (objVal instanceof String)
				this.id = Integer.valueOf((String) objVal);
		} catch (Exception e) {
		}
	}
	
	public Boolean updateFromDict(JSONObject dict){
		
		int defaultId = 0;
		
		try{
			// A missing key or a non-numeric value throws inside the try, so id keeps its previous
			// value.
			String s = dict.getString("id");
			this.id = (s != null)?Integer.valueOf(s).intValue():defaultId;
		}catch(Exception ex){}
		
		try {
			// For a value shaped like yyyy-MM-ddTHH:mm:ss+hh:mm, index 19 to 22 yields the sign
			// and hour digits, such as "+03", and minutes are ignored. The first 19 characters,
			// with T turned into a space, are parsed by fulltf as UTC and then shifted by that
			// hour offset.
			String tmpDate = dict.getString("created_at");
			this.timeZoneDiffHours = tmpDate.substring(19, 22);
			this.rawUTCDate = Globals.fulltf.parse(tmpDate.substring(0, 19).replaceAll("T", " "));
			this.postDate = DatesUtility.getLocalDateFromAdjustedUTC(this.rawUTCDate, DatesUtility.parseInteger(this.timeZoneDiffHours));
		} catch (Throwable e) {
			try {
				this.postDate = Globals.customf.parse("1970-01-01");
			} catch (ParseException e1) {
			}
		}
		
		// Reset before the lookup so a missing key leaves an empty id rather than a value from an
		// earlier parse.
		video_id = "";
		try {
			video_id = dict.getString("video_id");
		} catch (Exception e) {
		}
		
		
		this.body = "";
		try {
			this.body = dict.getString("body");
		} catch (Exception e) {
		}
		
		// When the author has the same id and admin flag as the logged-in user, the shared
		// MainUserInfo instance is stored instead of the fresh copy. A missing "user" key leaves
		// postUser as it was.
		try {
			JSONObject userDict = dict.getJSONObject("user");
			UserInfo user = new UserInfo();
			user.updateFromDict(userDict);
			if ((user.id == MainUserInfo.getInstance().id) && (user.isAdmin == MainUserInfo.getInstance().isAdmin))
				postUser = MainUserInfo.getInstance();
			else
				postUser = user;
		} catch (JSONException e) {
		}

		
		// Defaults to an empty array, so the loop below runs zero times when the key is missing.
		JSONArray assetsDict = new JSONArray();
		try {
			assetsDict = dict.getJSONArray("user_assets");
		} catch (Exception e) {
		}
		
		List<AssetInfo> mutAssets = new ArrayList<AssetInfo>();
		
		// A non-empty video id becomes the first asset, ahead of every user_assets entry.
		if (video_id.compareTo("") != 0){
			AssetInfo video = new AssetInfo();
			video.updateFromViddlerID(video_id);
			mutAssets.add(video);
		}
		
		for (int assetIndex = 0; assetIndex < assetsDict.length(); assetIndex++){
			try {
				// Each array element wraps its asset under "user_asset"; a malformed element is
				// skipped alone and the rest still load.
				JSONObject assetDict = assetsDict.getJSONObject(assetIndex);
				AssetInfo assetInfo = new AssetInfo();
				assetInfo.updateFromDict(assetDict.getJSONObject("user_asset"));
				
				mutAssets.add(assetInfo);
			} catch (Exception e) {
			}
		}
		
		this.assets = mutAssets;

		// postInit runs only after every field is filled, then the result is persisted.
		this.postInit();
		this.saveLocally();
        return true;
	}

	/**
	 * No-op here. It is called at the end of both parse paths, so an override sees fully populated
	 * fields.
	 */
	public void postInit(){
		
	}
	
	
	/**
	 * No-op here. timeToStartSaving calls it after the superclass step.
	 */
	public void saveComment(){
		
	}
	
	
	@Override
	public void timeToStartSaving() {
		super.timeToStartSaving();
		this.saveComment();
	}
	
	/*----------------------------
	   JSON methods
	----------------------------*/

	public JSONObject getSaveJsonDict(String controller, String entryName, Boolean saveAsEntry)
	{
		// With saveAsEntry true, the map gets action=create and the entry goes under entryName.
		// Otherwise "comment" first holds "create" and is then replaced by the comment object
		// below.
		Map<String, Object> jsonDict = new HashMap<String, Object>(0);
		jsonDict.put("api_key", MainUserInfo.getInstance().api_key);
		if (saveAsEntry) jsonDict.put("action", "create"); else jsonDict.put("comment", "create");
		jsonDict.put("controller", controller);
		
		prepareAssetsJson(jsonDict);
		
		Map<String, Object> dictEntry = new HashMap<String, Object>(0);
		dictEntry.put("video_id", video_id);
		dictEntry.put("body", body);
		// The entry map is replaced by the version the location manager returns, so the location
		// fields travel inside the entry.
		dictEntry = Globals.latLonManager.updateDictWithLocation(dictEntry);
		if (saveAsEntry) jsonDict.put( entryName, new JSONObject(dictEntry)); else jsonDict.put( "comment", new JSONObject(dictEntry));
		
		return new JSONObject(jsonDict);
	}
	
	public JSONObject getSaveJson(String controller, String entryName, Boolean saveAsEntry)
	{
		return getSaveJsonDict(controller, entryName, saveAsEntry);
	}
	
	
	
	/*----------------------------
	   Local saves
	----------------------------*/

	@Override
	public Map<String, Object> getSaveLocalDict()
	{
		// Ids are stored as strings, and postDate is formatted with fulltf, the same formatter
		// restoreFromSaveLocalDict parses with.
		Map<String, Object> mutDict = super.getSaveLocalDict();
		
		List<Map<String, Object>> mutAssetDicts = new ArrayList<Map<String, Object>>();
		for (AssetInfo asset : this.assets){
			mutAssetDicts.add(asset.getSaveLocalDict());
		}
		
		// postUser must be non-null here. It is set only when a "user" object or a saved
		// "postUser" map was present.
		Map<String, Object> dictPostUser = postUser.getSaveLocalDict();
		
		mutDict.put("body", body);
		mutDict.put("postUser", dictPostUser);
		mutDict.put("postDate", Globals.fulltf.format(this.postDate));
		mutDict.put("entryID", String.valueOf(this.entryID));
		mutDict.put("postsID", String.valueOf(this.postsID));
		mutDict.put("parentPostsID", String.valueOf(this.parentPostsID));
		mutDict.put("video_id", video_id);
		mutDict.put("assets", mutAssetDicts);
		return mutDict;
	}
	
	/*----------------------------
	   GMListener
	----------------------------*/

	@Override
	public void didFailWithError(Throwable e, GeneralManager gmanager) {
		// Callbacks from any manager other than the current upload are ignored. On failure the
		// listener is told, the manager is dropped and the state returns to idle.
		if (gmanager == uploadManager){
			if (this.saveListener != null) this.saveListener.infoDidFailWithError(e, this);
			uploadManager = null;
			this.state = CVInfo.CVInfoState.CVInfoStateIdle;	
		}
		
	}

	@Override
	public void didFailWithMessage(String message, GeneralManager gmanager) {
		
		if (gmanager == uploadManager){
			if (this.saveListener != null) this.saveListener.infoDidFailWithMessage(message, this);
			uploadManager = null;
			this.state = CVInfo.CVInfoState.CVInfoStateIdle;	
		}
	}
	
	@Override
	public void didFindJsonArray(JSONArray arr, GeneralManager gmanager) {
		
		if (gmanager == uploadManager){
			// A JSON array reply counts as a failure and is reported with the localized not-a-JSON
			// message.
			if (this.saveListener != null) this.saveListener.infoDidFailWithMessage(Globals.mainActivity.getResources().getString(R.string.ERROR_NOT_A_JSON), this);
			uploadManager = null;
			this.state = CVInfo.CVInfoState.CVInfoStateIdle;	
		}
		
		
		// Idle is set again whichever manager reported.
		this.state = CVInfo.CVInfoState.CVInfoStateIdle;
	}
	
	@Override
	public void didFindJsonResult(JSONObject result, GeneralManager manager) {
		
		// The id is read from a wrapper key chosen by type: topic_answer, social_comment, or
		// comment otherwise. If the key is missing, the local id stays.
		if (this.infoType == CVInfo.CVInfoType.CVInfoTypeTopicCommentInfo){
			try {
				String val = result.getJSONObject("topic_answer").getString("id");
				this.id = Integer.valueOf(val);
			} catch (Exception e) {
				
			}
		}
		else if (this.infoType == CVInfo.CVInfoType.CVInfoTypeSocialCommentInfo){
			try {
				String val = result.getJSONObject("social_comment").getString("id");
				this.id = Integer.valueOf(val);
			} catch (Exception e) {
				
			}
		}
		
		else {
			try {
				String val = result.getJSONObject("comment").getString("id");
				this.id = Integer.valueOf(val);
			} catch (Exception e) {
				
			}
		}
		
		// Saved locally after didFinishSaving, so the stored copy carries the server id.
		this.didFinishSaving();
		this.saveLocally();
	}

	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		super.restoreFromSaveLocalDict(dict);
		
		Object obj = dict.get("body");
		// String.valueOf(null) yields "null", so a missing body becomes the text "null" and is
		// mapped to "" on the next line.
		this.body = String.valueOf(obj);
		if ((this.body == null) || this.body.equals("null")) this.body = "";
		
		obj = dict.get("postUser");
		if (obj instanceof Map<?,?>){
			UserInfo user = new UserInfo();
			user.restoreFromSaveLocalDict((Map<String, Object>) obj);
			if ((user.id == MainUserInfo.getInstance().id) && (user.isAdmin == MainUserInfo.getInstance().isAdmin))
				this.postUser = MainUserInfo.getInstance();
			else
				this.postUser = user;
		}
		
		obj = dict.get("postDate");
		// A missing postDate keeps the constructor's time, and an unparsable one becomes the
		// current time.
		if (obj != null)
			try {
				this.postDate = Globals.fulltf.parse(String.valueOf(obj));
			} catch (ParseException e) {
				this.postDate = new Date();
			}
		
		obj = dict.get("entryID");
		if (obj != null){
			// Numbers are stored as strings; a non-numeric value throws NumberFormatException,
			// which is not caught here.
			this.entryID = Integer.valueOf( String.valueOf(obj)).intValue();
		}
		
	
		obj = dict.get("postsID");
		if (obj != null){
			this.postsID = Integer.valueOf( String.valueOf(obj)).intValue();
		}
		obj = dict.get("parentPostsID");
		if (obj != null){
			this.parentPostsID = Integer.valueOf( String.valueOf(obj)).intValue();
		}
		// A missing key becomes "null" here and is turned into "" on the next line.
		this.video_id = String.valueOf(dict.get("video_id"));
		if ((this.video_id == null) || this.video_id.equalsIgnoreCase("null")) this.video_id = "";
		obj = dict.get("assets");
		if (obj instanceof List<?>){
			this.restoreSaveLocalAssets((List<Map<String, Object>>) obj);
		}
	
		this.postInit();
		
	}
	
	/**
	 * Rebuilds the assets in saved order and replaces the whole list.
	 */
	public void restoreSaveLocalAssets(List<Map<String, Object>> dicts){
		List<AssetInfo> mutAssets = new ArrayList<AssetInfo>();

		for (Map<String, Object> dict : dicts){
			AssetInfo asset = new AssetInfo();
			asset.restoreFromSaveLocalDict(dict);
			mutAssets.add(asset);
		}
		this.assets = mutAssets;
		
		
	}
}
