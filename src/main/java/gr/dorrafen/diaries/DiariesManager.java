/*
 * Keeps one shared list of diaries fetched from the server's calendars endpoint, and caches only
 * their ids in a local file so the list can be rebuilt before the network answers.
 * updateFromServer chooses between cached data, a quiet fetch and a fetch with a status string.
 * The JSON callbacks merge the server list into contents, reusing matching DiaryInfo objects, then
 * save it and notify the listener on the UI thread. entrySaved routes a saved entry to its diary,
 * restoring the cache first if contents had been cleared.
 */
package gr.dorrafen.diaries;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.GeneralInfo;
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

public class DiariesManager extends GeneralManager {
	
	/**
	 * Created lazily by getInstance; the constructor is private, so code outside this class goes
	 * through getInstance.
	 */
	public static DiariesManager INSTANCE;
	/**
	 * One HTTP client serves all requests and is created on first use by either update method.
	 */
	public static AsyncHttpClient dClient;
	
	/**
	 * The user's api key is appended for each request, so the stored URL ends at the key
	 * parameter.
	 */
	private final String listUrl = Globals.mainServerAddress + "calendars.json?api_key=";
	
	// fields declaration ----------------------------------------------		
	public DiariesManagerListener listener;

	/**
	 * Scratch lists reused across parses: both are cleared at the start of didFindJsonArray, and
	 * mutContents again at its end.
	 */
	private List<GeneralInfo> freshDiaryInfosList = new ArrayList<GeneralInfo>(0);
	private List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);

	private DiariesManager() {
	}

	public static DiariesManager getInstance(){
		if(INSTANCE == null){
			INSTANCE = new DiariesManager();
		}
		return INSTANCE;
	}

	public void updateFromServer(boolean ignoreRefresh){
		StringBuilder url = new StringBuilder(listUrl);
		url.append(MainUserInfo.getInstance().api_key);
		
		if(dClient == null){
			dClient = new AsyncHttpClient();
		}

		// A fetch after an earlier restore skips the cache. The first fetch with a cache file
		// notifies with the cached list and then fetches quietly. With no cache, the fetch passes
		// a retrieving-data status string.
		if(ignoreRefresh || RefreshManager.diariesManagerNeedsRefresh == true){
			if(hasBeenRestoredFromLocal == true){
				retrieveDataFrom(dClient, url.toString(), null, "GET", this);
			}else {
				if(restoreFromLocal() == true){
					notifyListenerDidFinishUpdate();	
					retrieveDataFrom(dClient, url.toString(), null, "GET", this);
				}else {
					retrieveDataFrom(dClient, url.toString(), null, "GET", this,
                            Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
				}
			}
		}else {
			if(restoreFromLocal() == true){
				notifyListenerDidFinishUpdate();
			}else {
				// Recurses at most once, because true takes the fetching branch.
				updateFromServer(true);
			}
		}
	}

	public void updateFromServerFromPullDown(){
		StringBuilder url = new StringBuilder(listUrl);
		url.append(MainUserInfo.getInstance().api_key);
		
		if(dClient == null){
			dClient = new AsyncHttpClient();
		}
		retrieveDataFrom(dClient, url.toString(), null, "GET", null,
                Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
		// This flag makes didFailWithMessage show the error text to the user.
		wasLastRequestFromPullDown = true;
	}
	
	@Override
	public void didFindJsonResult(JSONObject json) {
		
		JSONArray jsonArray = null;
		try {
			// A missing key only prints a stack trace. A response without calendars still reports
			// success, and one without empty_task_title adds no empty marker.
			jsonArray = json.getJSONArray("calendars");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		/**
		 * check for "empty" title
		 */
		String emptyTitle = null;
		try {
			emptyTitle = json.getString("empty_task_title");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// A non-empty title puts a single InfoTypeEmpty item in contents; didFindJsonArray then
		// rebuilds contents from the parsed calendars.
		if(emptyTitle != null && emptyTitle.isEmpty() == false){
			GeneralInfo info = new GeneralInfo();
			info.title = emptyTitle;
			info.type = GeneralInfo.InfoType.InfoTypeEmpty;
			
			contents.clear();
			contents.add(info);
		}
		
		
		if(jsonArray != null){
			this.didFindJsonArray(jsonArray);
		}else {
			this.notifyListenerDidFinishUpdate();
		}		
		
		super.didFindJsonResult(json);
	}
	
	@Override
	public void didFindJsonArray(JSONArray json) {

		mutContents.clear();
		freshDiaryInfosList.clear();
		
		DiaryInfo diaryWithExtraQuestion = Globals.diaryWithExtraQuestion;
		
		if(contents != null){
			// Merge example: if contents hold diaries 3 and 7 and the server sends 7 and 9, the
			// existing object for 7 is updated and kept, and 9 is new (or
			// Globals.diaryWithExtraQuestion if its id is 9). Diary 3 stays in mutContents and is
			// dropped, and the result follows the server's order.
			mutContents.addAll(contents);			
		}
		try {
			for (int i = 0; i < json.length(); i++) {
				GeneralInfo storedDiaryInfo = null;
				
				if(json.getJSONObject(i)	!= null ){
					
					// A malformed item throws JSONException, which ends the loop; the diaries
					// parsed up to that point still replace contents and are saved and reported.
					JSONObject jsonObj = (JSONObject)json.getJSONObject(i).get("calendar");					
					
					if(jsonObj != null){
						int jsonInfoId = Integer.valueOf(jsonObj.getString("id"));

						DiaryInfo freshDiaryInfo;
						int index = -1;

						for (int j = 0; j < mutContents.size(); j++
                                ) {
							storedDiaryInfo = mutContents.get(j);

							if(storedDiaryInfo.id == jsonInfoId){
								index = j;
								break;
							}
						}

						if(index >= 0){
							freshDiaryInfo = (DiaryInfo)storedDiaryInfo;
							
							// Removing the match means a duplicate id later in the response gets a
							// new DiaryInfo rather than the same object again.
							mutContents.remove(index);
						}else {
							if(diaryWithExtraQuestion != null && diaryWithExtraQuestion.id == jsonInfoId){
								freshDiaryInfo = diaryWithExtraQuestion;
							}else {
								freshDiaryInfo = new DiaryInfo();														
							}
						}						
						
						freshDiaryInfo.updateFromDict(jsonObj);
						
						freshDiaryInfosList.add(freshDiaryInfo);
					}
				}
			}// for loop
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.hasClearedContents = false;

		contents.clear();
		contents.addAll(freshDiaryInfosList);
		mutContents.clear();

		this.saveLocally();

		this.notifyListenerDidFinishUpdate();


	}

	@Override
	public void didFailWithError(Throwable e) {
		this.notifyListenerDidFailUpdate();
	}

	@Override
	public void didFailWithMessage(String errorMsg) {
		super.didFailWithMessage(errorMsg);

		// A message containing the SOON string counts as success with contents unchanged. Other
		// errors are shown only for pull-down or message-bearing requests, then reported as a
		// failure.
		if(errorMsg.contains(Globals.context.getString(R.string.SOON))){
			notifyListenerDidFinishUpdate();
		}else {

			if(wasLastRequestFromPullDown == true || wasLastRequestWithMessage == true){
				Globals.mainActivity.showMessage(errorMsg, false, Globals.mainActivity);
			}

			notifyListenerDidFailUpdate();	
		}		
	}

	@Override
	public void saveLocally(){	
		String fileSavePath = getSavePath();
		
		Map<String, Object> saveDict  = getSaveLocalDict();


		FileManager.saveReplaceFile(fileSavePath, saveDict);
	}

	@Override
	public boolean restoreFromLocal(){
		boolean result = true;

		String filePath = getSavePath();
		File file = new File(Globals.appSaveRoot + filePath);


		// Returns true whenever the file exists, even when the map read from it holds no diaries
		// and contents stay unchanged.
		if(file.exists() == true){
			Map<String, Object> map = FileManager.readFromFile(filePath);

			restoreFromSaveLocalDict(map);

			hasBeenRestoredFromLocal = true;
			hasClearedContents = false;

		}else {
			result = false;
		}

		return result;
	}

	@Override
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		// data
		Map<String, Object> diaries = getSaveLocalDiaries();

		// add data
		dict.put("diaries", diaries);

		return dict;
	}

	public Map<String, Object> getSaveLocalDiaries() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		// collect data for saving;
		List<Integer> idList = new ArrayList<Integer>(1);

		// Only ids are written, e.g. {"diaries": {"ids": [3, 7]}}; no other diary fields are saved
		// here.
		for (GeneralInfo diaryInfo : contents) {
			idList.add(diaryInfo.id);
		}

		dict.put("ids", idList);

		return dict;
	}

	private void restoreFromSaveLocalDict(Map<String, Object> data){
		restoreSaveLocalDiaries(data);
	}

	private void restoreSaveLocalDiaries(Map<String, Object> data){		
		if(data != null && data.get("diaries") != null){
			Object obj = data.get("diaries");
			List<Integer> idsList = (List<Integer>)((Map<String, Object>)obj).get("ids");
			List<GeneralInfo> newContents = new ArrayList<GeneralInfo>(0);

			// Each id becomes a new DiaryInfo filled by restoreFromIDDict, and the new list
			// replaces contents rather than merging into them.
			for (Integer id : idsList) {				
				DiaryInfo info = new DiaryInfo();
				info.restoreFromIDDict(id);
				newContents.add(info);
			}

			this.contents = newContents;
		}
	}
	
	public String getSavePath() {
		return Globals.context.getString(R.string.DIARIES_MANAGER_LIST);
	}

	public void entrySaved(DiaryEntryInfo savedEntry) {
		// if user hasn't seen this object then restore needed objects localy to
		// support animation on returning in fragment
		boolean clearContentsAfter = false;

		// If contents were cleared, the cache is restored so the entry's diary can be found. The
		// early return below skips the final step, so contents are cleared again only when no
		// diary matches.
		if (hasClearedContents == true) {
			clearContentsAfter = true;
			this.restoreFromLocal();
		}

		for (GeneralInfo info : contents) {
			if (info.id == savedEntry.diaryID) {
				if (info instanceof DiaryInfo) {
					((DiaryInfo) info).entrySaved(savedEntry);
				}
				return;
			}
		}

		// check if we need to clear contents again
		if (clearContentsAfter == true) {
			this.clearContents();
		}
	}
	
	public void notifyListenerDidFinishUpdate(){
		if(listener != null){
			final DiariesManager manager = this;
			
			// Callbacks run on the main activity's UI thread, and nothing is posted while no
			// listener is attached, as between DiariesMainFragment's onPause and onResume.
			Globals.mainActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					listener.diariesManagerDidFinishUpdate(manager);					
				}
			});		
		}	
	}

	public void notifyListenerDidFailUpdate(){
		if(listener != null){
			final DiariesManager manager = this;
			
			Globals.mainActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					listener.diariesManagerDidFailUpdate(manager);					
				}
			});		
		}
	}

	public DiaryInfo getDiaryWithID(Integer diaryID) {
		for (GeneralInfo candidate : contents){
			// Returns the first diary with this id, or null when none matches; the cast expects
			// that match to be a DiaryInfo.
			if(candidate.id == diaryID){
				return (DiaryInfo) candidate;
			}
		}
		return null;
	}

	
}
