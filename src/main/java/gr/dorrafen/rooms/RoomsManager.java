/*
 * Keeps the list of rooms (groups) for the current api key, loading it from a local id file or
 * from the server's groups endpoint and reporting the outcome to one listener on the UI thread.
 * Server responses are merged into contents by id, so existing RoomInfo objects are reused, and
 * the resulting id list is then saved to disk. One instance is kept through getInstance, which
 * installs the newest listener on each call.
 */
package gr.dorrafen.rooms;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.RefreshManager;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.StateVars;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsManager extends GeneralManager {

    /**
     * Single instance, created on the first getInstance call.
     */
    public static RoomsManager INSTANCE = null;

	public AsyncHttpClient dClient;
	
	/**
	 * Set once the id file has been loaded; after that updateFromServer goes straight to the
	 * network without reading the disk again.
	 */
	private boolean hasBeenRestoredFromLocal = false;
	
	private final String groupsUrlPrefix = Globals.mainServerAddress + "groups.json?api_key=";
	
	/**
	 * Scratch lists used only during a merge and emptied at its end: freshContents collects rooms
	 * in server order, and mutContents holds stored rooms not yet matched.
	 */
	private List<GeneralInfo> freshContents = new ArrayList<GeneralInfo>(0);
	private List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
	
	public RoomsManagerListener listener;

	private RoomsManager(RoomsManagerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns the single instance and replaces its listener each time, so only the most recent
	 * caller receives callbacks.
	 */
	public static RoomsManager getInstance(RoomsManagerListener listener) {
		if (INSTANCE == null)
			INSTANCE = new RoomsManager(listener);
		else {
			INSTANCE.listener = listener;
		}
		return INSTANCE;
	}
	
	/**
	 * Chooses between disk and network. With a refresh due or ignoreRefresh set, the first call
	 * restores from disk (notifying the listener) and then downloads; the status message is shown
	 * only when nothing could be restored. Without a refresh due it only restores from disk, and
	 * if no file exists it calls itself with ignoreRefresh true, which takes the download path.
	 */
	public void updateFromServer(boolean ignoreRefresh) {
		StringBuilder url = new StringBuilder(groupsUrlPrefix);
		url.append(MainUserInfo.getInstance().api_key);
		
		if (StateVars.roomInfo != null) {
			// when the roomsManager needs to  download roomsinfo but there is a StateVars.roomInfo then show the contents of roominfo from the local data, no download needed
			RefreshManager.roomsManagerNeedsRefresh = false;
		}
		
		if (RefreshManager.roomsManagerNeedsRefresh || ignoreRefresh) {
			if (hasBeenRestoredFromLocal) {
				retrieveDataFrom(dClient, url.toString(), null, "GET", this);
			} else {
				if (restoreFromLocal()) {
					notifyListenerDidRestoredFromLocal();
					retrieveDataFrom(dClient, url.toString(), null, "GET", this);
				} else {
					retrieveDataFrom(dClient, url.toString(), null, "GET", this, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
				}
				
			}
		} else {
			if (restoreFromLocal()) {
				notifyListenerDidRestoredFromLocal();
			} else {
				// there are no groups to work with :(
				updateFromServer(true);
			}
		}
		
	}
	
	/**
	 * Always downloads, creating the HTTP client if needed, and marks the request as a pull-down
	 * one, which didFailWithMessage uses to show the error text rather than report a failed
	 * update.
	 */
	public void updateFromServerFromPullDown() {
		StringBuilder url = new StringBuilder(groupsUrlPrefix);
		url.append(MainUserInfo.getInstance().api_key);
		
		if (dClient == null) {
			dClient = new AsyncHttpClient();
		}
		retrieveDataFrom(dClient, url.toString(), null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
		
		wasLastRequestFromPullDown = true;
	}

	@Override
	public void didFindJsonResult(JSONObject json) {
		
		JSONArray jsonArray = null;
		// A missing "groups" or "empty_task_title" key only prints the stack trace and leaves that
		// value null.
		try {
			jsonArray = json.getJSONArray("groups");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String emptyTitle = null;
		try {
			emptyTitle = json.getString("empty_task_title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A non-empty title replaces contents with a single empty-type placeholder; it stays only
		// when there is no groups array, because the merge rebuilds contents from the groups.
		if (emptyTitle != null && !emptyTitle.isEmpty()) {
			GeneralInfo info = new GeneralInfo();
			info.title = emptyTitle;
			info.type = GeneralInfo.InfoType.InfoTypeEmpty;
			contents.clear();
			contents.add(info);
		}
		if (jsonArray != null) {
			didFindJsonArray(jsonArray);
		} else {
			notifyListenerDidFinishUpdate();
		}
	}
	
	@Override
	public void didFindJsonArray(JSONArray json) {
		mutContents.clear();
		freshContents.clear();
		mutContents.addAll(contents);
		try {
			GeneralInfo storedRoomInfo = null;
			RoomInfo freshRoomInfo;
			JSONObject jsonObj;
			int j, jsonInfoId, index;
			for (int i=0; i<json.length(); i++) {
				if (json.getJSONObject(i) != null) {
					jsonObj = (JSONObject) json.getJSONObject(i).get("group");
					
					if (jsonObj != null) {
						jsonInfoId = Integer.valueOf(jsonObj.getString("id"));
						
						index = -1;
						for (j=0; j<mutContents.size(); j++) {
							storedRoomInfo = mutContents.get(j);
							if (storedRoomInfo.id == jsonInfoId) {
								index = j;
								break;
							}
						}
						
						if (index >= 0) {
							// Removing the matched room means a duplicate id later in the array
							// creates a new RoomInfo instead of reusing the same object.
							mutContents.remove(index);
							freshRoomInfo = (RoomInfo) storedRoomInfo;
						} else {
							// The listener must also implement TopicsManagerListener, or this cast
							// throws.
							freshRoomInfo = new RoomInfo((TopicsManagerListener)listener);
						}
						
						// find Info and update or create new and add to new contents while removing from "to be deleted" contents
						freshRoomInfo.updateFromDict(jsonObj);
						freshContents.add(freshRoomInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// replace ui contents with new contents
		hasClearedContents = false;
		contents.clear();
		contents.addAll(freshContents);
		freshContents.clear();
		mutContents.clear();
		// save locally
		saveLocally();
		notifyListenerDidFinishUpdate();
	}

	@Override
	public void didFailWithError(Throwable e) {
		notifyListenerDidFailUpdate();
	}

	@Override
	public void didFailWithMessage(String errorMsg) {
		super.didFailWithMessage(errorMsg);
		
		if (errorMsg.contains(Globals.context.getString(R.string.SOON))) {
			notifyListenerDidFinishUpdate();
		} else {
			if (!wasLastRequestFromPullDown && !wasLastRequestWithMessage
				) {
				notifyListenerDidFailUpdate();
			} else {
				Globals.mainActivity.showMessage(errorMsg, false, Globals.mainActivity);
			}
		}
	}

	@Override
	public void saveLocally() {
		String fileSavePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		FileManager.saveReplaceFile(fileSavePath, saveDict);
	}

	@Override
	public boolean restoreFromLocal() {
		boolean res = true;
		String filePath = getSavePath();
		File file = new File(Globals.appSaveRoot + filePath);
		if (file.exists()) {
			Map<String, Object> map = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			hasBeenRestoredFromLocal = true;
			hasClearedContents = false;
		}else {
			res = false;
		}
		return res;
	}
	
	public void restoreFromLocalFinished () {
	}

	@Override
	public Map<String, Object> getSaveLocalDict() {
		// Saved shape is {"rooms": {"ids": [id, ...]}}, holding only the room ids in contents
		// order.
		Map<String, Object> dict = new HashMap<String, Object>(1);
		dict.put("rooms", getSaveLocalRooms());
		return dict;
	}
	
	public Map<String, Object> getSaveLocalRooms()
	{
		Map<String, Object> dict = new HashMap<String, Object>(1);
		List<Integer> iDlist = new ArrayList<Integer>(1);
		for (GeneralInfo room: contents) {
			iDlist.add(Integer.valueOf(room.id));
		}
		
		dict.put("ids", iDlist);
		return dict;
	}
	
	private void restoreFromSaveLocalDict(Map<String, Object> data) {
		restoreSaveLocalRooms(data);
	}
	
	@SuppressWarnings("unchecked")
	private void restoreSaveLocalRooms(Map<String, Object> data) {
		if (data != null && data.get("rooms") != null) {
			Object obj = data.get("rooms");
			List<Integer> idsList = (List<Integer>)((Map<String, Object>)obj).get("ids");
			List<GeneralInfo> newContents = new ArrayList<GeneralInfo>(0);
			RoomInfo room;
			for (Integer id: idsList) {
				room = new RoomInfo((TopicsManagerListener)listener);
				room.restoreFromIDDict(id);
				newContents.add(room);
			}
			// replace ui contents with new contents
			contents = newContents;
		}
	}
	
 	/**
 	 * Each notifier posts to the UI thread and reads the listener field only when the runnable
 	 * runs, so the callback reaches whichever listener is set at that moment.
 	 */
 	private void notifyListenerDidFinishUpdate() {
		if (listener != null) {
			final RoomsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable()  {
				@Override
				public void run() {
					listener.roomsManagerDidFinishUpdate(manager);
				}
			});
		}
	}
	
	private void notifyListenerDidFailUpdate() {
		if (listener != null) {
			final RoomsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.roomsManagerDidFailUpdate(manager);
				}
			});
		}
	}
	
	private void notifyListenerDidRestoredFromLocal() {
		if (listener != null) {
			final RoomsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.roomsManagerDidRestoredFromLocal(manager);
				}
			});
		}
	}
	
	/**
	 * Passes a saved post or comment to the room whose id equals its parentPostsID and returns
	 * whether such a room was found; any other info type searches for id -1. Example: a comment
	 * with parentPostsID 12 and room 12 in contents calls that room's didSaveInfo and returns
	 * true. If contents had been cleared, it reloads them from disk for the search and clears them
	 * again afterwards.
	 */
	public boolean didSaveInfo(CVInfo _info) {
		boolean res = false;
		boolean restoreClear = false;
		// if we already clear contents restore from local and after that reclear
		if (hasClearedContents) {
			restoreFromLocal();
			restoreClear = true;
		}
		
		RoomInfo _roomInfo;
		int idToCheck = -1;
		if (_info instanceof PostCommentInfo) {
			PostCommentInfo comment = (PostCommentInfo) _info;
			idToCheck = comment.parentPostsID;
		}
		else if (_info instanceof PostEntryInfo) {
			PostEntryInfo entry = (PostEntryInfo) _info;
			idToCheck = entry.parentPostsID;
		}
		for (GeneralInfo roomInfo: contents) {
			if (roomInfo.id == idToCheck) {
				res = true;
				_roomInfo = (RoomInfo) roomInfo;
				_roomInfo.didSaveInfo(_info);
				break;
			}
		}
		
		if (restoreClear) {
			clearContents();
		}
		
		return res;
	}
	
	/**
	 * The file name comes from a string resource, so saveLocally and restoreFromLocal share the
	 * same path.
	 */
	public String getSavePath() {
		return Globals.context.getString(R.string.ROOMS_MANAGER_LIST);
	}
	
}
