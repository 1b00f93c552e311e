package gr.dorrafen.home;

import static gr.dorrafen.ui.generic.GeneralInfo.InfoType.*;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVInfo.CVInfoType;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.GeneralInfo.AcceptanceType;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.RefreshManager;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds the home menu rows (tasks, news, profile, social), loads the notifications
 * feed, splits it into tasks, news and one page item, and keeps a local copy for offline use.
 */
public class HomeManager extends GeneralManager {
	
	/**
	 * Set only by getInstance, so every caller shares one manager.
	 */
	public static HomeManager INSTANCE = null;
	
	/**
	 * Cleared in every success and failure callback, so the next pull-down request builds a new
	 * client.
	 */
	public static AsyncHttpClient hClient = null;
	
	public List<NotificationInfo> homeContents = new ArrayList<NotificationInfo>(0);
	public Integer tasksCount;
	public Integer newsCount;
	public String socialBody;
	public boolean hasSocialComments;
	public String emptyTasksTitle;
	public String emptyNewsTitle;
	
	// the page notification, kept apart from tasks and news
	public NotificationInfo missionInfo;
	
	private NotificationInfo socialInfo;
	
	/**
	 * The api key is appended on each request, so a key that changes after construction is still
	 * used.
	 */
	private final String notificationsUrl = Globals.mainServerAddress + "notifications.json?api_key=";
	
	public List<GeneralInfo> tasks = new ArrayList<GeneralInfo>(0);
	public List<GeneralInfo> news = new ArrayList<GeneralInfo>(0);
	
	/**
	 * Scratch lists for the merge in didFindJsonArray; both are empty between calls.
	 */
	private List<GeneralInfo> freshContents = new ArrayList<GeneralInfo>(0);
	private List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
	
	// the following are used internally to sort the contents into tasks and news
	private List<GeneralInfo> mtasks = new ArrayList<GeneralInfo>(1);
	private List<GeneralInfo> mnews = new ArrayList<GeneralInfo>(1);
	
	public HomeManagerListener listener;
	
	/**
	 * Constructor
	 * 
	 * @param listener
	 */
	private HomeManager(HomeManagerListener listener) {
		this.listener = listener;
		createHomeListView();
	}
	
	/**
	 * Get the Home Manager instance. Notice that the listener argument is the instance of
	 * the delegate object which will be then used for notifications.
	 * 
	 * @param listener - the delegate object implementing the necessary methods
	 * @return - an instance of HomeManager, never null
	 */
	public static HomeManager getInstance(HomeManagerListener listener) {
		if(INSTANCE == null) {
			INSTANCE = new HomeManager(listener);
		} else {
			// Only one listener is kept; a later caller replaces the earlier one, which stops
			// receiving callbacks.
			INSTANCE.listener = listener;
		}
		return INSTANCE;
	}
	
	// Private methods
	
	/**
	 * Create the home list view (note the use of string resources)
	 */
	private void createHomeListView() {
		
		// Row order is tasks, news, profile, social. The social row is kept in socialInfo so
		// checkToAddOrRemoveSocialInfo can remove and re-add that same object.
		homeContents = new ArrayList<NotificationInfo>(1);
		
		NotificationInfo pinfo = new NotificationInfo();
		pinfo.type = InfoTypeHomeTasks;
		pinfo.title = Globals.context.getString(R.string.TASKS);
		pinfo.shortDescr = Globals.context.getString(R.string.TASKS_SUB);
		homeContents.add(pinfo);
		
		pinfo = new NotificationInfo();
		pinfo.type = InfoTypeHomeNews;
		pinfo.title = Globals.context.getString(R.string.NEWS);
		pinfo.shortDescr = Globals.context.getString(R.string.NEWS_SUB);
		homeContents.add(pinfo);
		
		pinfo = new NotificationInfo();
		pinfo.type = InfoTypeHomeProfile;
		pinfo.title = Globals.context.getString(R.string.PROFILE);
		pinfo.shortDescr = Globals.context.getString(R.string.PROFILE_SUB);
		homeContents.add(pinfo);
		
		pinfo = new NotificationInfo();
		pinfo.type = InfoTypeHomeSocial;
		pinfo.title = Globals.context.getString(R.string.SOCIAL);
		pinfo.shortDescr = Globals.context.getString(R.string.SOCIAL_SUB);
		socialInfo = pinfo;
		
		homeContents.add(pinfo);
		
		restoreFromLocal();
		// restoreFromLocal already fills the arrays when a save file exists; this call covers a
		// missing file and does nothing while contents is null.
		fillArrays();
	}
	
	/**
	 * Update the home manager contents from the server.
	 * 
	 * @param ignoreRefresh - if set to true, then it will try to refresh
	 * the data even if the flag for refresh is turned off  
	 */
	public void updateFromServer(boolean ignoreRefresh) {
		
		StringBuilder url = new StringBuilder(notificationsUrl);
		url.append(MainUserInfo.getInstance().api_key);
		
		// Only the local copy is reloaded here and shown to the listener; no request goes out.
		if(!RefreshManager.homeManagerNeedsRefresh && !ignoreRefresh) {
			if(restoreFromLocal()) notifyListenerDidFinishUpdate();
		} else  {
			// Data already on screen is reported to the listener first, then the request goes out
			// without a status message. The status message is passed only when nothing local can
			// be shown.
			if(hasBeenRestoredFromLocal) {
				// call the methods to notify the delegate
				notifyListenerDidFinishUpdate();
				// continue
				retrieveDataFrom(hClient, url.toString(), null, "GET", null);
			} else {
				if(restoreFromLocal()) {
					notifyListenerDidFinishUpdate();
					retrieveDataFrom(hClient, url.toString(), null, "GET", null);
				} else {
					retrieveDataFrom(hClient, url.toString(), null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
				}
			}
		}
	}
	
	/**
	 * Update the home manager contents from the server.
	 * 
	 * This method should be called from the pull down to refresh
	 * interface
	 */
	public void updateFromServerFromPullDown() {
		StringBuilder url = new StringBuilder(notificationsUrl);
		url.append(MainUserInfo.getInstance().api_key);
		
		if(hClient == null) {
			hClient = new AsyncHttpClient();
		}
		
		retrieveDataFrom(hClient, url.toString(), null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
		wasLastRequestFromPullDown = true;
		
	}
	
	// Overrides
	
	/* (non-Javadoc)
	 * @see gr.dorrafen.http.GeneralManager#didFindJsonResult(org.json.JSONObject)
	 */
	@Override
	public void didFindJsonResult(JSONObject jsonObj) {
		hClient = null;
		if(jsonObj != null) {
			JSONArray notifications = null;
			// A missing key falls back to a default: empty titles and body, zero counts, no social
			// comments. A missing notifications array leaves contents unchanged.
			try {
				emptyTasksTitle = jsonObj.getString("empty_task_title");
			} catch (JSONException e1) {
				emptyTasksTitle = "";
			}
			
			try {
				emptyNewsTitle = jsonObj.getString("empty_news_title");
			} catch (JSONException e1) {
				emptyNewsTitle = "";
			}
			
			try {
				notifications = jsonObj.getJSONArray("notifications");
			} catch (JSONException e) {}
			
			try {
				newsCount = jsonObj.getInt("news_count");
			} catch (JSONException e) {
				newsCount = 0;
			}
			
			try {
				tasksCount = jsonObj.getInt("tasks_count");
			} catch (JSONException e) {
				tasksCount = 0;
			}
			
			try {
				hasSocialComments = jsonObj.getBoolean("social");
			} catch (JSONException e) {
				hasSocialComments = false;
			}
			
			try {
				socialBody = jsonObj.getString("social_info");
			} catch (JSONException e) {
				socialBody = "";
			}
			
			// Now check the homeContents
			for(GeneralInfo info : homeContents) {
				if(info.type == InfoTypeHomeTasks) {
					info.count = tasksCount;
				} else if (info.type == InfoTypeHomeNews) {
					info.count = newsCount;
				} else if (info.type == InfoTypeHomeSocial) {
					info.body = socialBody;
					info.enabled = hasSocialComments;
					info.isVisible = hasSocialComments;
				}
			}
			// Runs after the row fields are set. A re-added social row goes to the end of the
			// list.
			checkToAddOrRemoveSocialInfo();
			
			if(notifications != null) {
				didFindJsonArray(notifications);
			}
		}
	}
	
	/**
	 * Keeps the social row in homeContents exactly when hasSocialComments is true.
	 */
	public void checkToAddOrRemoveSocialInfo() {
		int idx = homeContents.indexOf(socialInfo);
		if(idx > -1) {
			// there is social info
			if(!hasSocialComments) {
				// erase the object
				homeContents.remove(socialInfo);
			}
		} else {
			// there is not any info
			if(hasSocialComments) {
				homeContents.add(socialInfo);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see gr.dorrafen.http.GeneralManager#didFindJsonArray(org.json.JSONArray)
	 */
	@Override
	public void didFindJsonArray(JSONArray json) {
		// Merges the feed by id. Stored items whose id reappears are reused and updated, new ids
		// get new objects, and stored items missing from the feed are dropped. The order follows
		// the feed. For example, stored ids [3, 5] and feed ids [5, 7] give [the same object 5,
		// updated; new 7], and 3 is gone.
		hClient = null;
		freshContents.clear();
		mutContents.clear();
		// Important note:
		// search for existing contents too
		// those info that have not changed will be kept here
		//
		// The comparison is done based on the "id" member
		if(contents != null) {
			mutContents.addAll(contents);
		}
		try {
			for(int i=0;i<json.length();i++) {
				
				NotificationInfo storedNotInfo = null;
				
				if(json.getJSONObject(i) != null) {
					
					// get the json item which is under the "notification" key
					JSONObject jsonObj = (JSONObject) json.getJSONObject(i).get("notification");
					
					if(jsonObj != null) {
						// first check for existing objects
						int jsonInfoId = Integer.valueOf(jsonObj.getString("id"));
						int index = -1;
						for(int j=0;j<mutContents.size();j++) {
							// Assumes contents holds only NotificationInfo objects.
							storedNotInfo = (NotificationInfo) mutContents.get(j);
							if(storedNotInfo.id == jsonInfoId) {
								index = j;
								break;
							}
						}
						
						NotificationInfo freshInfo;
						if(index >= 0) {
							// save time
							mutContents.remove(index);
							// The loop broke on the match, so storedNotInfo is the matched item.
							// Reusing it means references held elsewhere see the update.
							freshInfo = storedNotInfo;
						} else {
							freshInfo = new NotificationInfo();
						}
						freshInfo.updateFromDict(jsonObj, freshInfo);
						freshContents.add(freshInfo);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		hasClearedContents = false;
		contents.clear();
		contents.addAll(freshContents);
		// release freshContents
		mutContents.clear();
		freshContents.clear();
		// The order is save, clear the refresh flag, rebuild the arrays, then notify, so the
		// listener sees the saved state.
		saveLocally();
		RefreshManager.homeManagerNeedsRefresh = false;
		
		fillArrays();
		
		notifyListenerDidFinishUpdate();
	}
	
	/* (non-Javadoc)
	 * @see gr.dorrafen.http.GeneralManager#didFailWithError(java.lang.Throwable)
	 */
	@Override
	public void didFailWithError(Throwable e) {
		hClient = null;
		notifyListenerDidFailUpdate();
	}
	
	/* (non-Javadoc)
	 * @see gr.dorrafen.http.GeneralManager#didFailWithMessage(java.lang.String)
	 */
	@Override
	public void didFailWithMessage(String errorMsg) {
		hClient = null;
		notifyListenerDidFailUpdate();
	}

	/**
	 * Fill the missions and news arrays with retrieved contents
	 */
	private void fillArrays() {
		
		// Rebuilds tasks, news and missionInfo from contents; types not listed here are left out.
		// tasks and news always end up with at least one item.
		if(contents != null) {
			
			// clear arrays
			news.clear();
			tasks.clear();
			missionInfo = null;
			mtasks.clear();
			mnews.clear();
			
			for(GeneralInfo info : contents) {
				if(info.type == InfoTypeEmail || info.type == InfoTypePM || info.type == InfoTypeNews) {
					mnews.add(info);
				} else if(info.type == InfoTypePage) {
					// With several page items, the last one wins.
					missionInfo = (NotificationInfo) info;
				} else if(info.type == InfoTypeDiary || info.type == InfoTypeExtraDiaryQuestion || info.type == InfoTypeRoom) {
					mtasks.add(info);
				} else if(info.type == InfoTypeTopic || info.type == InfoTypeBlog || info.type == InfoTypeBlogEntry || info.type == InfoTypePoll) {
					mtasks.add(info);
				} else if(info.type == InfoTypeTaskText) {
					mtasks.add(info);
				}
			}
			
			if(mtasks.isEmpty()) {
				// A placeholder carrying the server's empty title stands in for an empty list.
				NotificationInfo emptyInfo = new NotificationInfo();
				emptyInfo.title = emptyTasksTitle;
				emptyInfo.type = InfoTypeEmpty;
				tasks.add(emptyInfo);
			} else {
				tasks.addAll(mtasks);
				mtasks.clear();
			}
			
			if(mnews.isEmpty()) {
				NotificationInfo emptyInfo = new NotificationInfo();
				emptyInfo.title = emptyNewsTitle;
				emptyInfo.type = InfoTypeEmpty;
				news.add(emptyInfo);
			} else {
				news.addAll(mnews);
				mnews.clear();
			}
			
		}
	}

	@Override
	public Map<String, Object> getSaveLocalDict() {
		
		// Numbers and flags are stored as strings; restoreFromSaveLocalDict parses them back.
		if(socialBody == null) {
			socialBody = "";
		}
		
		Map<String,Object> dict = new HashMap<String, Object>(1);
		dict.put("socialBody", socialBody);
		dict.put("tasksCount", String.valueOf(tasksCount));
		dict.put("newsCount", String.valueOf(newsCount));
		dict.put("hasSocialComments", (hasSocialComments? "true" : "false"));
		
		// Add the notifications
		dict.put("notifications", getSaveLocalNotifications());
		
		dict.put("emptyTasksTitle", emptyTasksTitle);
		dict.put("emptyNewsTitle", emptyNewsTitle);
		
		return dict;
	}
	
	public Map<String, Object> getSaveLocalNotifications() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		List<Object> notificationsList = new ArrayList<Object>(1);
		for(GeneralInfo info : contents) {
			notificationsList.add(info.getSaveLocalDict());
		}
		
		dict.put("notifications", notificationsList);
		
		return dict;
	}
	
	/**
	 * Saves the home manager locally in order to be available for
	 * offline mode.
	 */
	@Override
	public void saveLocally() {
		
		String fileSavePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		FileManager.saveReplaceFile(fileSavePath, saveDict);
		
	}

	/**
	 * Retrieve a locally saved file of the HomeManager. Note that
	 * it will fail if the file does not exist.
	 * 
	 * @return - true if it finds a local save file and false otherwise
	 */
	@Override
	public boolean restoreFromLocal() {
		
		boolean restored = true;
		String filePath = getSavePath();
		
		// The existence check uses Globals.appSaveRoot plus the relative path, while readFromFile
		// receives only the relative path.
		File file = new File(Globals.appSaveRoot + filePath);
		if(file.exists()) {
			Map<String, Object> map = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			fillArrays();
			// This flag makes updateFromServer notify with local data before sending the request.
			hasBeenRestoredFromLocal = true;
			hasClearedContents = false;
		} else {
			restored = false;
		}
		
		return restored;
	}

	/**
	 * Restore from the save local dictionary
	 * 
	 * @param map
	 */
	@SuppressWarnings("unchecked")
	private void restoreFromSaveLocalDict(Map<String, Object> map) {
		Object obj;
		// get the empty titles
		obj = map.get("emptyTasksTitle");
		if(obj != null) {
			emptyTasksTitle = String.valueOf(obj);
		} else {
			emptyTasksTitle = "";
		}
		obj = map.get("emptyNewsTitle");
		if(obj != null) {
			emptyNewsTitle = String.valueOf(obj);
		} else {
			emptyNewsTitle = "";
		}
		// get the social body
		obj = map.get("socialBody");
		if(obj != null) {
			socialBody = String.valueOf(obj);
		}
		obj = map.get("tasksCount");
		if(obj != null) {
			tasksCount = Integer.valueOf(String.valueOf(obj));
		}
		obj = map.get("newsCount");
		if(obj != null) {
			newsCount = Integer.valueOf(String.valueOf(obj));
		}
		obj = map.get("hasSocialComments");
		if(obj != null) {
			hasSocialComments = "true".equalsIgnoreCase(String.valueOf(obj));
		}
		
		// The same socialInfo object is updated below whether or not it is in the list, so this
		// order does not matter.
		checkToAddOrRemoveSocialInfo();
		
		// Now check the homeContents
		for(GeneralInfo info : homeContents) {
			if(info.type == InfoTypeHomeTasks) {
				info.count = tasksCount;
			} else if (info.type == InfoTypeHomeNews) {
				info.count = newsCount;
			} else if (info.type == InfoTypeHomeSocial) {
				info.body = socialBody;
				info.enabled = hasSocialComments;
				info.isVisible = hasSocialComments;
			}
		}
		
		// Replaces contents with a new list instead of changing it in place.
		restoreSaveLocalNotifications((Map<String, Object>)map.get("notifications"));
	}
	
	/**
	 * Restore the save local notifications
	 */
	@SuppressWarnings("unchecked")
	public void restoreSaveLocalNotifications(Map<String, Object> map) {
		List<GeneralInfo> newEntries = new ArrayList<GeneralInfo>(1);
		
		List<Map<String, Object>> notifierList = (List<Map<String, Object>>) map.get("notifications");
		
		for(Map<String, Object> notifier : notifierList) {
			NotificationInfo notification = new NotificationInfo();
			notification.restoreFromSaveLocalDict(notifier);
			
			boolean shouldAdd = true;
			// Extra diary questions whose answer is still queued in the save manager are skipped,
			// so they do not show up again after a restore.
			if(notification.type == InfoTypeExtraDiaryQuestion) {
				DiaryEntryInfo diaryEntryInfo = (DiaryEntryInfo) notification.notifier;
				if(Globals.saveManager.isDiaryEntryInfoWithExtraQuestionInQue(diaryEntryInfo.id)) {
					shouldAdd = false;
				}
			}
			if(shouldAdd) {
				newEntries.add(notification);
			}
		}
		
		contents = newEntries;
		
	}

	// Returns the path for the save object that calls this method
	public String getSavePath() {
		// The save path comes from a string resource.
		return Globals.context.getString(R.string.HOME_MANAGER_LIST);
	}

	/**
	 * Check and remove rejected objects
	 * 
	 */
	@Override
	public boolean removeObsolete() {
		
		// Answered diary entries are dropped. Other items are dropped when they or their notifier
		// are rejected. The file is saved only when something was removed. tasks and news are not
		// rebuilt here.
		Boolean foundChanges = false;
		
		List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
		for(GeneralInfo generalInfo : contents) {
			NotificationInfo info = (NotificationInfo) generalInfo;
			Boolean shouldAdd = true;
			if(info.notifier instanceof DiaryEntryInfo) {
				// check for answered diary
				DiaryEntryInfo diaryEntryInfo = (DiaryEntryInfo) info.notifier;
				if(diaryEntryInfo.answered) {
					shouldAdd = false;
					foundChanges = true;
				}
			} else {
				if (info.notifier instanceof GeneralInfo) {
					GeneralInfo generalNotInfo = (GeneralInfo) info.notifier;
					if(generalNotInfo.acceptanceType == AcceptanceType.AcceptanceTypeRejected) {
						shouldAdd = false;
						foundChanges = true;
					}
				}
				// check for acceptanceType of the info
				if(info.acceptanceType == AcceptanceType.AcceptanceTypeRejected) {
					shouldAdd = false;
					foundChanges = true;
				}
			}
			if(shouldAdd) {
				mutContents.add(info);
			}
		}
		
		if(foundChanges) {
			// means that there are changes
			contents = mutContents;
			saveLocally();
		}
		
		return foundChanges;
	}

	public void notifyListenerDidFinishUpdate() {
		if(listener != null) {
			
			final HomeManager manager = this;
			
			// listener is read again when the runnable runs, so a listener set by getInstance in
			// between gets the callback.
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.homeManagerDidFinishUpdate(manager);
				}
			});
				
		}
	}

	public void notifyListenerDidFailUpdate() {
		if(listener != null) {
			
			final HomeManager manager = this;
			
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.homeManagerDidFailUpdate(manager);
				}
			});
			
		}
	}

	/**
	 * Social saves are passed on to Globals.socialInfo. A saved diary entry removes its matching
	 * extra-question notification. If contents had been cleared, they are restored from disk first
	 * and cleared again after saving. Returns true only when a notification was removed.
	 */
	public Boolean didSaveInfo(CVInfo savedInfo) {
		Boolean found = false;
		
		if(savedInfo.infoType == CVInfoType.CVInfoTypeSocialEntryInfo
				 || savedInfo.infoType == CVInfoType.CVInfoTypeSocialCommentInfo) {
			if(Globals.socialInfo != null) {
				Globals.socialInfo.didSaveInfo(savedInfo);
			}
		} else if(savedInfo.infoType == CVInfoType.CVInfoTypeDiaryEntryInfo) {
			Boolean shouldClearContentsAfter = false;
			if(hasClearedContents) {
				restoreFromLocal(); // attempt to restore it
				shouldClearContentsAfter = true;
			}
			// an extra diary question has been answered
			List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
			mutContents.addAll(contents);
			for(GeneralInfo info : contents) {
				if(info instanceof NotificationInfo) {
					NotificationInfo notInfo = (NotificationInfo) info;
					if(notInfo.type == InfoTypeExtraDiaryQuestion) {
						DiaryEntryInfo diaryEntryInfo = (DiaryEntryInfo) notInfo.notifier;
						if(diaryEntryInfo.id == savedInfo.id) {
							found = true;
							// Removal happens on the copy while the original is iterated. Only the
							// first match is removed.
							mutContents.remove(notInfo);
							break;
						}
					}
				}
			}
			
			if(found) {
				contents = mutContents;
			}
			
			// fill up the arrays
			fillArrays();
			
			// save locally
			saveLocally();
			
			if(shouldClearContentsAfter) {
				clearContents();
			}
			
		}
		
		return found;
	}
	
	/**
	 * Passes the saved entry to the first diary task with a matching diaryID. Only tasks is
	 * searched, not contents.
	 */
	public void didSaveDiaryEntry(DiaryEntryInfo savedEntry) {
		for(GeneralInfo info : tasks) {
			if(info instanceof NotificationInfo) {
				NotificationInfo notInfo = (NotificationInfo) info;
				if(notInfo.type == InfoTypeDiary) {
					DiaryInfo diaryInfo = (DiaryInfo) notInfo.notifier;
					if(diaryInfo.id == savedEntry.diaryID) {
						diaryInfo.entrySaved(savedEntry);
						break;
					}
				}
			}
		}
	}

}
