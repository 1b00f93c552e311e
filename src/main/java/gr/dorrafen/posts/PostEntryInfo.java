/*
 * Models one post entry: its body, author, date, like and comment counters, media assets and
 * comments. The data comes from server JSON and is kept on disk as a base record plus a fuller
 * record listing comment ids. After parsing or restoring, clearContents drops the body and assets
 * from memory once they are on disk, and restoreFromLocalEssential or getSaveLocalDictBase reloads
 * them when needed. Comment fetches run through `manager` and end in didFindJsonResult. Create and
 * like uploads start from timeToStartSaving and end through the `uploadManager` callbacks. A
 * background thread can repeat the comment fetch every 30 seconds until cancelled.
 */
package gr.dorrafen.posts;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.DatesUtility;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for two kinds of GeneralManager, so each callback compares the calling
 * manager with `manager` (comment fetch) or `uploadManager` (saving) to decide which flow has
 * finished.
 */
public class PostEntryInfo extends CVSaveInfo implements GeneralManagerListener, ClearViewScheduledService {
	
	private static final long serialVersionUID = -374784413184227540L;
	
	public String body;
	
	/**
	 * Authors already resolved by checkToSetUserInfo, so a repeated author id with the same admin
	 * flag reuses one UserInfo.
	 */
	public List<UserInfo> users = new ArrayList<UserInfo>(0);
	
	/**
	 * Set by checkToSetUserInfo to either the shared MainUserInfo instance or an element of
	 * `users`; getSaveLocalDictBase reads it without a null check.
	 */
	public UserInfo postUser;
	
	public Date postDate;
	
	/**
	 * likes and commentsCount come from the server counters or local changes; postsID and
	 * parentPostsID are only read back from the local record here.
	 */
	public int postsID, parentPostsID, likes, commentsCount;
	
	public PostsManager postsManager;
	
	public PostsEntryInfoListener listener;
	
	public GeneralManager manager;
	
	/**
	 * Reset to -1 before each create response is read, so -1 means the response carried no
	 * readable "first" value.
	 */
	public int extraFirstID;
	
	/**
	 * True only when the create response's "forget_cache" reads exactly "true" or "1".
	 */
	public Boolean extraForgetCache;
	
	/**
	 * isNew picks "create" or "update" in getSaveJsonDict and is cleared by every server update;
	 * canLike turns false when the server reports liked=1 or a like upload completes.
	 */
	public Boolean isNew = false, canLike;
	
	/**
	 * hasEssentials is false while clearContents has dropped body and assets; canRestoreEssentials
	 * turns true on the first saveLocallyBase and gates clearContents, so content is only dropped
	 * after a base file exists.
	 */
	public Boolean hasEssentials, canRestoreEssentials;
	
	public List<PostCommentInfo> comments = new ArrayList<PostCommentInfo>(0);
	
	/**
	 * Type used to instantiate each comment rebuilt from saved ids in restoreSaveLocalComments.
	 */
	public CVInfoType commentType;
	
	public float textWidth;
	
	public float textHeight = 250.0F;
	
	public float minCellHeight = 45.0F;
	
	public float cellHeight = minCellHeight;
	
	public float footerHeight;
	
	/**
	 * Sent as a string in the save payload and persisted in the base record.
	 */
	public int biggest = Integer.MAX_VALUE;
	
	/**
	 * Starts as a likeable entry with no video, an empty asset list and the current time as its
	 * date.
	 */
	public PostEntryInfo()
	{
		video_id = "";
		assets=new ArrayList<AssetInfo>();
		footerHeight = 48;
		postDate = new Date();
		canLike = true;
		hasEssentials = true;
		canRestoreEssentials = false;
		
		infoType = CVInfoType.CVInfoTypePostEntryInfo;
	}
	
	/**
	 * Clearing isNew makes the next getSaveJsonDict send "update" with this id.
	 */
	public void updateIDFromDict(int objectID) {
		isNew = false;
		super.updateIDFromDict(objectID);
	}
	
	/**
	 * Each key is read in its own try, so a missing or malformed key leaves that field at its
	 * previous value and does not stop the rest; body and video_id are reset to empty first, so
	 * they never keep stale values.
	 */
	public Boolean updateFromDict(JSONObject dict) {
		isNew = false;
		String response;
		
		try	{
			response = dict.getString("id");
			// A non-numeric id makes Integer.valueOf throw, which is caught, leaving id unchanged.
			id = (response!=null) ? Integer.valueOf(response) : 0;
		} catch (Exception e) {}
		
		try	{ // expected form: yyyy-MM-ddTHH:mm:ss+hh:mm
			response = dict.getString("created_at");
			
			// Characters 19 to 21 hold the offset sign and hours, e.g. "+02" from "+02:00"; offset
			// minutes are not read.
			timeZoneDiffHours = response.substring(19, 22);
			
			rawUTCDate = Globals.fulltf.parse(response.substring(0, 19).replaceAll("T", " "));
			postDate = DatesUtility.getLocalDateFromAdjustedUTC(rawUTCDate, DatesUtility.parseInteger(timeZoneDiffHours));
		} catch(Throwable t) {
			try {
				postDate =Globals.customf.parse("1970-01-01");
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		video_id = "";
		try	{
			video_id = dict.getString("video_id");
		} catch (Exception e) {}
		
		body = "";
		try	{
			body = dict.getString("body");
		} catch (Exception e) {}
		
		try	{
			response = dict.getString("likes_counter");
			likes = (response!=null) ? Integer.valueOf(response) : 0;
		} catch (Exception e)	{}
		
		try {
			response = dict.getString("liked");
			int liked = (response!=null) ? Integer.valueOf(response) : 0;
			// Only the value 1 changes canLike; any other value leaves it as it was, so this never
			// turns liking back on.
			if (liked == 1)
				canLike = false;
		} catch(Exception e) {}
		
		try {
			response = dict.getString("comments_counter");
			commentsCount = (response!=null) ? Integer.valueOf(response) : 0;
		} catch(Exception e) {}
		
		try
		{
			JSONObject userDict = dict.getJSONObject("user");
			checkToSetUserInfo(userDict, null, false);
		}
		catch (JSONException e) {}
		
		// Stays an empty array when "user_assets" is missing, so the loop below runs zero times.
		JSONArray assetsDict = new JSONArray();
		try
		{
			assetsDict = dict.getJSONArray("user_assets");
		}
		catch (Exception e) {}
		
		
		List<AssetInfo> mutAssets = new ArrayList<AssetInfo>();
		
		// The video, when present, is always the first asset, followed by each "user_asset" in
		// server order; malformed entries are skipped.
		if (video_id.compareTo("")!=0)
		{
			AssetInfo video = new AssetInfo();
			video.updateFromViddlerID(video_id);
			mutAssets.add(video);
		}
		
		
		for(int i=0; i<assetsDict.length(); i++)
		{
			try
			{
				JSONObject assetDict = assetsDict.getJSONObject(i);
				AssetInfo assetInfo = new AssetInfo();
				assetInfo.updateFromDict(assetDict.getJSONObject("user_asset"));
				mutAssets.add(assetInfo);
			}
			catch (Exception e) {}
		}
		
		assets = mutAssets;
		
		// Order matters: saveLocallyBase sets canRestoreEssentials and writes the base file, which
		// lets clearContents drop body and assets, since they can now be reloaded from disk.
		hasEssentials = true;
		saveLocallyBase();
		
		postInit();
		
		clearContents();
		
		return true;
	}
	
	/**
	 * Builds mainServerAddress + postsEntriesName + "/" + id + ".json?api_key=" + key; for id 42
	 * the path ends in "/42.json?api_key=…". postsManager must be set.
	 */
	public void retrieveComments() {
		StringBuilder serverAddress =  new StringBuilder(Globals.mainServerAddress);
		
		serverAddress.append(postsManager.postsEntriesName);
		
		serverAddress.append('/');
		
		serverAddress.append(String.valueOf(id));
		
		serverAddress.append(".json?api_key=");
 
		serverAddress.append(MainUserInfo.getInstance().api_key);
		
		// the api key is masked in the log
		Globals.debugHttp(this + " retrieveComments serverAddress:" + serverAddress.substring(0, serverAddress.indexOf("api_key=") + 8) + "***");
		
		// A fresh manager makes callbacks from any earlier request fail the `gmanager == manager`
		// test.
		createManager();
		
		// When both local files restore, the listener hears at once with cached comments and the
		// server fetch then refreshes them; otherwise only the server fetch runs, with the extra
		// "retrieving" argument.
		if (restoreFromLocal()) {
			notifyListenerDidFinishRetrieveComments();
			
			manager.retrieveDataFrom(null, serverAddress.toString(), null, "GET", null);
						
		} else {
			manager.retrieveDataFrom(null, serverAddress.toString(), null, "GET", null, "retrieving"); //If there is no saved data tries to retrieve from the server

		}
	}

	/**
	 * Clears the previous manager and detaches this object as its listener before replacing it.
	 */
	public void createManager() {
		if (manager!=null)
		{
			manager.clearContents();
			manager.listener = null;
		}
		
		manager = new GeneralManager();
		manager.listener = this;
	}
	
	/**
	 * Same request as retrieveComments, but without reading the cache or notifying early; the
	 * 30-second repeater calls this one.
	 */
	public void retrieveCommentsIgnoreLocal() {
		StringBuilder serverAddress =  new StringBuilder(Globals.mainServerAddress);
		
		serverAddress.append(postsManager.postsEntriesName);
		
		serverAddress.append('/');
		
		serverAddress.append(String.valueOf(id));
		
		serverAddress.append(".json?api_key=");
 
		serverAddress.append(MainUserInfo.getInstance().api_key);
		
		// the api key is masked in the log
		Globals.debugHttp(this + " retrieveComments serverAddress:" + serverAddress.substring(0, serverAddress.indexOf("api_key=") + 8) + "***");
		
		createManager();
		
		manager.retrieveDataFrom(null, serverAddress.toString(), null, "GET", null);
	}
	
	/**
	 * Does nothing without a listener; the callback is posted to the UI thread, and info1 holds
	 * this entry because `this` inside the Runnable would be the Runnable.
	 */
	public void notifyListenerDidFinishRetrieveComments() {
		if (listener!=null)
		{
			final PostEntryInfo info1 = this;
			
			Globals.mainActivity.runOnUiThread(new Runnable() {
				   public void run() {
					   listener.postEntryInfoDidRetrieveComments(info1);
				   }
				}
			);
			
		}
	}

	/**
	 * Replaces extraData with each JSON object of the array, skipping elements that are not
	 * objects.
	 */
	public void fillExtraData(JSONArray jsonArray) {
		List<Object> extraInfos = new ArrayList<Object>();
		for (int i=0; i<jsonArray.length(); i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);
				extraInfos.add(obj);
			} catch (JSONException e) {
			}
		}
		extraData = extraInfos;
	}
	
	@Override
	public void didFindJsonResult(JSONObject json, GeneralManager gmanager) {
		// Comment fetch: parse and store comments, notify, then release the manager so later
		// callbacks from it match nothing.
		if (gmanager == manager) {
			updateFromRetrievedDict(json);
			
			notifyListenerDidFinishRetrieveComments();
			
			manager.listener = null;
			manager = null;
		} else if (gmanager==uploadManager) {
			// The response keys depend on infoType (social_comment/social_comments,
			// topic_answer/topic_answers, lab_answer/lab_answers); any other type leaves dict
			// null, so extraFirstID stays -1 and extraForgetCache false.
			if (action == CVInfoAction.CVInfoActionNew) {
				JSONObject dict=null;
				
				if (infoType == CVInfoType.CVInfoTypeSocialEntryInfo) {
					try {
						dict = json.getJSONObject("social_comment");
						updateIDFromDict(dict);
						fillExtraData(dict.getJSONArray("social_comments"));
					} catch (Exception e) {
					}
				} else if (infoType == CVInfoType.CVInfoTypeTopicEntryInfo) {
					try {
						dict = json.getJSONObject("topic_answer");
						updateIDFromDict(dict);
						fillExtraData(dict.getJSONArray("topic_answers"));
					} catch (Exception e) {
					}
				} else if (infoType == CVInfoType.CVInfoTypeBlogEntryInfo) {
					try {
						dict = json.getJSONObject("lab_answer");
						updateIDFromDict(dict);
						fillExtraData(dict.getJSONArray("lab_answers"));
					} catch (Exception e) {
					}
				}
				
				extraFirstID = -1;
				extraForgetCache = false;
				
				if (dict!=null) {
					try {
						String response = dict.getString("first");
						extraFirstID = (response!=null) ? Integer.valueOf(response) : 0;
					} catch (Exception e)	{}
					
					try {
						extraForgetCache = false;
						String forgetCache = dict.getString("forget_cache");
						if (forgetCache!=null) {
							if (forgetCache.compareTo("true")==0 || forgetCache.compareTo("1")==0)
								extraForgetCache = true;
						}
					} catch (Exception e) {
					}
				}
				
				
			} else if (action == CVInfoAction.CVInfoActionLike) {
				// Counts the like locally instead of reading the server's count.
				likes++;
				canLike = false;
			}
			
			// Saving finishes before the base file is rewritten with the new id, likes and
			// canLike, no longer as a new entry, so under the name it is later restored by. The
			// upload manager is released last.
			didFinishSaving();
			
			isNew = false;
			saveLocallyBase();
			
			destroyUploadManager();
		}
	}

	@Override
	public void didFindJsonArray(JSONArray arr, GeneralManager gmanager) {
		// An upload answer arriving as an array is reported with the ERROR_NOT_A_JSON text; state
		// returns to idle whichever manager called.
		if (gmanager == uploadManager) {
			if (saveListener!=null) {
				saveListener.infoDidFailWithMessage(Globals.mainActivity.getResources().getString(R.string.ERROR_NOT_A_JSON), this);
				
			}
			destroyUploadManager();
			state = CVInfoState.CVInfoStateIdle;
		}
		
		state = CVInfoState.CVInfoStateIdle;
	}

	@Override
	public void didFailWithError(Throwable exc, GeneralManager gmanager) {
		// A failed comment fetch still notifies the listener, with the comments left as they were.
		if (gmanager == uploadManager) {
			if (saveListener!=null) {
				saveListener.infoDidFailWithError(exc, this);
			}
			destroyUploadManager();
			state = CVInfoState.CVInfoStateIdle;
		} else if (gmanager==manager) {
			notifyListenerDidFinishRetrieveComments();
		}

		
	}

	@Override
	public void didFailWithMessage(String message, GeneralManager gmanager) {
		// The message is shown only for requests flagged as pull-down or with-message; unlike
		// didFailWithError, a comment-fetch failure here does not notify the listener.
		if ((gmanager.wasLastRequestFromPullDown) || (gmanager.wasLastRequestWithMessage)) {
			Globals.mainActivity.showMessage(message, false, null);
		}
		
		if (gmanager == uploadManager) {
			if (saveListener!=null) {
				saveListener.infoDidFailWithMessage(message, this);
			}
			destroyUploadManager();
			state = CVInfoState.CVInfoStateIdle;
		}
	}

	/**
	 * Reads the author from userMap when isFromLocal, otherwise from userDict; the other argument
	 * is not touched and may be null.
	 */
	public void checkToSetUserInfo(JSONObject userDict, Map<String, Object> userMap, Boolean isFromLocal) {
		int idToCheck = 0;
		Boolean isAdminToCheck = false;
		
		if (isFromLocal) {
			try {
				// A missing key gives "null", so Integer.valueOf throws and idToCheck stays 0.
				String response = String.valueOf(userMap.get("id"));
				idToCheck = (response!=null) ? Integer.valueOf(response) : 0;
			}
			catch (Exception e) {}
			
			try {
				String response = String.valueOf(userMap.get("isAdmin"));
				// The local record stores the admin flag as "YES", while the server JSON uses a
				// boolean "admin".
				if (response.compareTo("YES")==0)
					isAdminToCheck = true;
			}
			catch (Exception e) {}
		}
		else {
			try {
				String response = userDict.getString("id");
				idToCheck = (response!=null) ? Integer.valueOf(response) : 0;
			} catch (Exception e) {}
			
			try	{
				isAdminToCheck = userDict.getBoolean("admin");
			} catch (Exception e) {}
		}
		
		// Only a match on both id and admin flag picks the signed-in user; e.g. id 7 with admin
		// false against a cached id 7 with admin true finds no match and adds a second UserInfo
		// for id 7.
		if (idToCheck!=MainUserInfo.getInstance().id || isAdminToCheck!=MainUserInfo.getInstance().isAdmin) {
			int usersCount = users.size();
			
			Boolean found = false;
			
			for(int i=0; i<usersCount; i++) {
				UserInfo userInfo = users.get(i);
				
				if (userInfo.id == idToCheck)
					if (isAdminToCheck==userInfo.isAdmin) {
						found = true;
						postUser = userInfo;
						break;
					}
			}
			
			if (!found) {
				UserInfo userInfo = new UserInfo();
				if (isFromLocal)
					userInfo.restoreFromSaveLocalDict(userMap);
				else
					userInfo.updateFromDict(userDict);
				postUser = userInfo;
				users.add(postUser);
			}
		} else {
			postUser = MainUserInfo.getInstance();
		}
	}
	
	/**
	 * likes falls to 0 when "likes" is missing or not numeric, and canLike is set false in every
	 * case.
	 */
	public void updateFromLikeDict(JSONObject dict) {
		String response;
		
		likes = 0;
		
		try {
			response = dict.getString("likes");
			likes = (response!=null) ? Integer.valueOf(response) : 0;
		} catch(Exception e) {}
		
		canLike = false;
	}
	
	/**
	 * Comments are read from lab_answer.comments, each wrapped under "comment"; they are parsed
	 * into a temporary list first, so any JSONException leaves the current comments untouched and
	 * skips saving.
	 */
	public void updateFromRetrievedDict(JSONObject dict) {
		
		try {
			JSONArray commentDicts = dict.getJSONObject("lab_answer").getJSONArray("comments");
			
			List<PostCommentInfo> mutComments = new ArrayList<PostCommentInfo>(0);
			
			for(int i=0; i<commentDicts.length(); i++) {
				
				JSONObject dictComment = commentDicts.getJSONObject(i);
				PostCommentInfo comment = new PostCommentInfo();
				
				comment.updateFromDict(dictComment.getJSONObject("comment"));
				mutComments.add(comment);
				
			}
			
			comments.clear();
			comments.addAll(mutComments);
			
			// addAll has copied the references, so clearing the temporary list does not empty
			// `comments`.
			mutComments.clear();
			
			
			saveLocally();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * If the contents were dropped, restoreFromLocal reloads them (and the saved comment list)
	 * before the comment is appended and saved, and they are dropped again afterwards.
	 */
	public void commentSaved(PostCommentInfo comment) {
		Boolean clearContentsAfter = false;
		if (!hasEssentials)
			clearContentsAfter = true;
		
		restoreFromLocal();
		
		commentsCount++;
		
		if (comments==null)
			comments = new ArrayList<PostCommentInfo>();
		
		comments.add(comment);
		
		saveLocally();
		
		if (clearContentsAfter)
			clearContents();
	}
	
	
	/**
	 * Produces {"action":"like","controller":controller,"id":"<id>"} with the id as a string.
	 */
	public JSONObject getLikeJsonDict(String controller) {
		Map<String, Object> jsonDict = new HashMap<String, Object>(0);
		
		jsonDict.put("action", "like");
		jsonDict.put("controller", controller);
		jsonDict.put("id", String.valueOf(id));
		
		return new JSONObject(jsonDict);   
	}
	
	public JSONObject getLikeJson(String controller) {
		return getLikeJsonDict(controller);
	}

	/**
	 * Top-level keys carry the api key, action, controller, biggest and the fields from
	 * prepareAssetsJson; the entry's own fields sit in a nested object under entryName, after
	 * latLonManager may add location fields.
	 */
	public JSONObject getSaveJsonDict(String controller, String entryName) {
		Map<String, Object> jsonDict = new HashMap<String, Object>(0);
		
		jsonDict.put("api_key", MainUserInfo.getInstance().api_key);
		
		if (isNew)
			jsonDict.put("action", "create");
		else {
			jsonDict.put("action", "update");
			jsonDict.put("id", String.valueOf(id));
		}
		
		jsonDict.put("controller", controller);
		jsonDict.put("biggest", String.valueOf(biggest));
		
		prepareAssetsJson(jsonDict);
		
		//end of assets arrangement
		
		Map<String, Object> dictEntry = new HashMap<String, Object>(0);
		
		dictEntry.put("video_id", video_id);
		dictEntry.put("body", body);
		
		dictEntry.put("oembed", "");
		
        dictEntry = Globals.latLonManager.updateDictWithLocation(dictEntry);
		
		jsonDict.put(entryName, new JSONObject(dictEntry));
		
		return new JSONObject(jsonDict);
	}
	
	public JSONObject getSaveJson(String controller, String entryName) {
		return this.getSaveJsonDict(controller, entryName);
	}
	
	/**
	 * Empty hook, called after each server update and each restore from the base record.
	 */
	public void postInit() {
	}
	
	/**
	 * If contents were dropped but can be restored, they are reloaded first so the rewritten
	 * record does not store a null body or no assets, then dropped again; flags are written as
	 * "YES"/"NO" and numbers as strings.
	 */
	public Map<String, Object> getSaveLocalDictBase() {
		Map<String, Object> mutDict = super.getSaveLocalDictBase();
		
		Boolean clearContentsAfter = false;
		
		if ((!hasEssentials)&&(canRestoreEssentials)) {
			clearContentsAfter = true;
			restoreFromLocalEssential();
		}
		
		List<Map<String, Object>> mutAssetDicts = new ArrayList<Map<String, Object>>();
		for(AssetInfo asset : assets)
			mutAssetDicts.add(asset.getSaveLocalDict());
		
		Map<String, Object> dictPostUser = postUser.getSaveLocalDict();
		
		mutDict.put("isNew", (isNew) ? "YES" : "NO");
		mutDict.put("body", body);
		mutDict.put("postUser", dictPostUser);
		mutDict.put("postDate", Globals.fulltf.format(postDate));
		mutDict.put("postsID", String.valueOf(postsID));
		mutDict.put("parentPostsID", String.valueOf(parentPostsID));
		mutDict.put("likes", String.valueOf(likes));
		mutDict.put("commentsCount", String.valueOf(commentsCount));
		mutDict.put("video_id", video_id);
		mutDict.put("assets", mutAssetDicts);
		mutDict.put("canLike", (canLike) ? "YES" : "NO");
		mutDict.put("biggest", String.valueOf(biggest));
		
		if (clearContentsAfter)
			clearContents();
		
		return mutDict;
	}
	
	/**
	 * The full record adds only comment ids; each comment is restored from its own saved file.
	 */
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> mutDict = getSaveLocalDictBase();
		
		mutDict.put("comments", getSaveLocalArrayComments());
		
		return mutDict;
	}
	
	/**
	 * Reverses getSaveLocalDictBase; a stored number that is not numeric makes Integer.valueOf
	 * throw out of this method.
	 */
	public void restoreFromSaveLocalDictBase(Map<String, Object> dict) {
		super.restoreFromSaveLocalDictBase(dict);
		
		Object obj;
		
		obj = dict.get("isNew");
		isNew = false;
		if (String.valueOf(obj).equals("YES")) {
			isNew = true;
		}
		
		obj = dict.get("canLike");
		canLike = false;
		if (String.valueOf(obj).equals("YES")) {
			canLike = true;
		}
		
		// A missing body becomes "null" through String.valueOf, mapped back to "".
		body = String.valueOf(dict.get("body"));
		if (body==null)
			body = "";
		else if (body.equals("null"))
			body = "";

		obj = dict.get("postUser");
		if (obj instanceof Map) {
		    @SuppressWarnings("unchecked")
			Map<String, Object> objMap = (Map<String, Object>) obj; // checked by instanceof
			
			checkToSetUserInfo(null, objMap, true);
		}
		
		obj = dict.get("postDate");
		if (obj!=null) {
			try {
				postDate = Globals.fulltf.parse(String.valueOf(obj));
			} catch (ParseException e) {
				// An unparsable stored date falls back to the current time.
				postDate = new Date();
			}
		}
		
		obj = dict.get("postsID");
		if (obj!=null) {
			postsID = Integer.valueOf(String.valueOf(obj));
		}
		
		obj = dict.get("parentPostsID");
		if (obj!=null)
			parentPostsID = Integer.valueOf(String.valueOf(obj));
		
		video_id = String.valueOf(dict.get("video_id"));
		if (video_id==null)
			video_id = "";
		else if (video_id.equalsIgnoreCase("null"))
			video_id = "";
		
		obj = dict.get("likes");
		if (obj!=null)
			likes = Integer.valueOf(String.valueOf(obj));
		
		obj = dict.get("commentsCount");
		if (obj!=null)
			commentsCount = Integer.valueOf(String.valueOf(obj));
		
		obj = dict.get("biggest");
		if (obj!=null)
			biggest = Integer.valueOf(String.valueOf(obj));
		
		obj = dict.get("assets");
		if (obj instanceof List) {
		    @SuppressWarnings("unchecked")
			List<Map<String, Object>> objList = (List<Map<String, Object>>) obj; // checked by instanceof
			
			restoreSaveLocalAssets(objList);
		}

		hasEssentials = true;
		
		postInit();
		
		// With an upload pending, body and assets stay in memory; otherwise they are dropped now
		// that they are restorable.
		if (!needsUploadAction)
			clearContents();
	}

	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		restoreFromSaveLocalDictBase(dict);
		
		Object obj = dict.get("comments");
		if (obj instanceof List)
		{
		    @SuppressWarnings("unchecked")
			List<Integer> objList = (List<Integer>) obj; // checked by instanceof
			
			restoreSaveLocalComments(objList);
		}
	}
	
	public List<Integer> getSaveLocalArrayComments() {
		List<Integer> intList = new ArrayList<Integer>(0);
		
		for(PostCommentInfo comment : comments)
		{
			intList.add(comment.id);
		}
		
		return intList;
	}
	
	/**
	 * Each comment is created from commentType, which must produce a PostCommentInfo; ids whose
	 * local file does not restore are dropped.
	 */
	public void restoreSaveLocalComments(List<Integer> dicts) {
		List<PostCommentInfo> mutComments = new ArrayList<PostCommentInfo>();
		
		for (Integer dictComment : dicts) {
			
			PostCommentInfo comment = (PostCommentInfo)CVInfo.getNewInstanceFromInfoType(commentType);
			comment.updateIDFromDict(dictComment);
			
			if (comment.restoreFromLocal()) {
				comment.parentPostsID = postsManager.parentPostsID;
				mutComments.add(comment);
			}
			
		}
		
		comments = mutComments;
	}
	
	/**
	 * Replaces the asset list with one asset per saved map, in saved order.
	 */
	public void restoreSaveLocalAssets(List<Map<String, Object>> dicts) {
		List<AssetInfo> mutAssets = new ArrayList<AssetInfo>();
		
		for (Map<String, Object> dictAsset : dicts) {
			
			AssetInfo asset = new AssetInfo();
			asset.restoreFromSaveLocalDict(dictAsset);
			
			mutAssets.add(asset);
			
		}
		
		assets = mutAssets;
	}
	
	/**
	 * Marks the contents as restorable before writing, so clearContents may drop them from now on.
	 */
	public void saveLocallyBase() {
		canRestoreEssentials = true;
		super.saveLocallyBase();
	}
	
	/**
	 * Calls the superclass base save directly, so canRestoreEssentials is not set on this path.
	 */
	public void saveLocally() {
		super.saveLocallyBase();
		
		super.saveLocally();
	}

	/**
	 * Both restores always run, with no short-circuit, and success requires both.
	 */
	public boolean restoreFromLocal()  {
		Boolean notBase = super.restoreFromLocal();
		Boolean base = super.restoreFromLocalBase();
		
		return base && notBase;
	}
	
	/**
	 * Reloads only body, postDate and assets from the base file at appSaveRoot +
	 * getSavePath("base"); returns false while an upload is pending, when the file is absent or on
	 * any exception.
	 */
	public Boolean restoreFromLocalEssential() {
		try {
			if (needsUploadAction)
				return false;
	        
	        String fileSavePath = getSavePath("base");
	        
	        File file = new File(Globals.appSaveRoot + fileSavePath);
	        if (!file.exists())
	        	return false;

	        Map<String, Object> dict = FileManager.readFromFile(fileSavePath); 
			Object obj;
			
			body = String.valueOf(dict.get("body"));
			if (body==null)
				body = "";
			else if (body.equals("null"))
				body = "";
			
			obj = dict.get("postDate");
			if (obj!=null) {
				try {
					postDate = Globals.fulltf.parse(String.valueOf(obj));
				} catch (ParseException e) {
					postDate = new Date();
				}
			}
			
			obj = dict.get("assets");
			if (obj instanceof List) {
			    @SuppressWarnings("unchecked")
				List<Map<String, Object>> objList = (List<Map<String, Object>>) obj; // checked by instanceof
				
				restoreSaveLocalAssets(objList);
			}
			
			
			hasEssentials = true;
			return true;
		
		}
		catch(Exception e) {}
		return false;
	}
	
	/**
	 * Drops body and assets only when they are restorable and no upload is pending; otherwise it
	 * does nothing.
	 */
	public void clearContents() {
		if (canRestoreEssentials) {
			if (!needsUploadAction) {
				body = null;
				assets.clear();
				
				hasEssentials = false;
			}
		}
	}
	
	/**
	 * Counts the assets flagged hasInfoFromViddler.
	 */
	public int getNumberOfVideosInGroup() {
		int numberOfVideos = 0;
		
		for(AssetInfo asset : assets)
		{
			if (asset.hasInfoFromViddler)
				numberOfVideos++;
		}
		
		return numberOfVideos;
	}
	
	/**
	 * Rebuilds the list and saves only when at least one asset is marked deleted; any exception is
	 * swallowed.
	 */
	public void checkForDeletedAssets() {
		try {
			Boolean found = false;
			
			for(AssetInfo asset : assets)
			{
				if (asset.isDeleted)
				{
					found = true;
					break;
				}
			}
			
			if (found) {
				List<AssetInfo> mutAssets = new ArrayList<AssetInfo>();
				
				for	(Integer i = 0; i<assets.size(); i++) {
					
					AssetInfo asset = assets.get(i);
					if (!asset.isDeleted)
						mutAssets.add(asset);
				}
				
				assets = mutAssets;
				
				saveLocally();
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Sends the upload matching the pending action; other actions do nothing here beyond the
	 * superclass step.
	 */
	@Override
	public void timeToStartSaving() {
		super.timeToStartSaving();
		
		if (action==CVInfoAction.CVInfoActionLike) {
			likeEntry();
		}
		else if (action == CVInfoAction.CVInfoActionNew)
		{	
			saveEntry();
		}
	}
	
	
	public void likeEntry() {
		// overridden in subclasses
	}
	
	public void saveEntry() {
		// overridden in subclasses
	}
	
    /**
     * Equal only to another PostEntryInfo with the same positive id, so an entry with id 0 is not
     * equal even to itself.
     */
    public boolean equals(Object o)
    {
        if (o instanceof PostEntryInfo)
        {
        	PostEntryInfo entry = (PostEntryInfo)o;
            if (entry.id == id && id>0)
                return true;
            return false;
        }
        else
            return false;
    }
    
    /**
     * Types other than social, blog and topic entries map to CVInfoTypeSaveInfo.
     */
    public static CVInfoType getCommentInfoTypeFromEntryInfoType(CVInfoType entryInfoType) {
    	
    	if (entryInfoType == CVInfoType.CVInfoTypeSocialEntryInfo)
			return CVInfoType.CVInfoTypeSocialCommentInfo;
    	
		else if (entryInfoType == CVInfoType.CVInfoTypeBlogEntryInfo)
			return CVInfoType.CVInfoTypeBlogCommentInfo;
		
		else if (entryInfoType == CVInfoType.CVInfoTypeTopicEntryInfo)
			return CVInfoType.CVInfoTypeTopicCommentInfo;
    	
		return CVInfoType.CVInfoTypeSaveInfo;
    }
	
	/**
	 * The running repeater, replaced on each startScheduledRequests.
	 */
	private TaskRepeater requestScheduler;
	
	// Refreshes the comments every 30 seconds until interrupted
	private class TaskRepeater extends Thread {
		TaskRepeater() {}

		/**
		 * Sleeps before each fetch, so the first refresh comes 30 seconds after start; an
		 * interrupt during sleep restores the flag and ends the loop, and each fetch runs on the
		 * UI thread.
		 */
		public void run() {
			while (true)
			{
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {	
					Thread.currentThread().interrupt();
					break;
				}
				
				Globals.mainActivity.runOnUiThread(new Runnable() {
					   public void run() {
						   
						   retrieveCommentsIgnoreLocal();
						   
					   }
					}
				);
				
				
			}
		}
	}
	
	/**
	 * Registers this entry in schedulersSet while its repeater runs.
	 */
	public void startScheduledRequests() {
		
		requestScheduler = new TaskRepeater();
		
		requestScheduler.start();
		
		Globals.schedulersSet.add(this);
	}

	/**
	 * Cancelling first stops the current repeater before a new one starts.
	 */
	public void restartScheduledSaving() {
		
		cancelScheduledSaving();
		
		startScheduledRequests();
		
	}
	
	/**
	 * Interrupting wakes the repeater from its sleep and ends it; a fetch already posted to the UI
	 * thread still runs.
	 */
	public void cancelScheduledSaving() {
		
		if (requestScheduler!=null) {
			requestScheduler.interrupt();
			Globals.schedulersSet.remove(this);
			
		}
		
	}

}
