/*
 * Fetches the topic list of one room through GeneralManager and merges each JSON topic into a
 * TopicInfo, reusing objects that already have the same id; the result is kept in contents. After
 * each merge only the ordered topic ids are saved locally, and restoreFromLocal rebuilds the list
 * from those ids so cached topics can be shown before a fetch or instead of one. Results reach the
 * TopicsManagerListener on the main activity's UI thread, and the same listener is given to every
 * topic as its PostsInfoListener.
 */
package gr.dorrafen.rooms;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.ui.generic.Globals;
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

public class TopicsManager extends GeneralManager {
	
	public int roomID; // parent room id
	public String middleAddressPart;
	public List<TopicInfo> contents = new ArrayList<TopicInfo>(0); //the content user views/controls
	public boolean hasWhiteBoard; // value passed on to each topic
	public AsyncHttpClient dClient; // client used to retrieve data
	public TopicsManagerListener listener;
	
	private List<TopicInfo> mutContents = new ArrayList<TopicInfo>(0); //working copy of contents while processing a response
	private List<TopicInfo> freshTopicsList = new ArrayList<TopicInfo>(0); // topics processed in the current request
	
	private String url = Globals.mainServerAddress;
	
	private boolean isUpdating;
	private boolean hasBeenRestoredFromLocal;
	
	public TopicsManager(int roomID_, TopicsManagerListener listener_)
	{
		super();
		
		url += "groups/topics/%?api_key=";
		// For roomID 5 this yields the server address + "groups/topics/5?api_key=" + the user's
		// key. replaceFirst swaps the first "%" in the whole string, so the server address must
		// contain none; the key is read only here.
		url = url.replaceFirst("%", String.valueOf(roomID_));
		url += MainUserInfo.getInstance().api_key;
		
		roomID = roomID_;
		listener = listener_;
	}
	
	/**
	 * When ignoreRefresh is false, the list is restored from the local file and the listener
	 * notified without any request, falling back to a fetch when no file exists. When it is true,
	 * a fetch always happens: silently once a local restore has been done, after first showing a
	 * list restored now, or with the retrieving-data status message when nothing is cached.
	 */
	public void updateFromServer(boolean ignoreRefresh)
	{
		if(!isUpdating)
		{				
			if(!ignoreRefresh)
			{
				if(restoreFromLocal())
					notifyListenerDidFinishUpdate();
				else
					updateFromServer(true);
			}
			else
			{
				if(hasBeenRestoredFromLocal)
					retrieveDataFrom(dClient, url, null, "GET", this);				
				else if(restoreFromLocal())
				{
					notifyListenerDidFinishUpdate();
					retrieveDataFrom(dClient, url, null, "GET", this);
				}
				else
				{
					retrieveDataFrom(dClient, url, null, "GET", this, Globals.context.getResources().getString(R.string.STATUS_RETRIEVEING_DATA));
				}
			}
		}
	}
	
	public void didFailWithError(Throwable error)
	{
		this.notifyListenerDidFailUpdate();
	}
	
	public void didFailWithMessage(String message)
	{
		super.didFailWithMessage(message);
		// The message is shown only for pull-down or message-bearing requests. The listener is
		// then called directly on the current thread, not through runOnUiThread.
		if(wasLastRequestFromPullDown || wasLastRequestWithMessage)
		{
			Globals.mainActivity.showMessage(message, false, Globals.mainActivity);
		}
		if(listener != null)
			listener.topicsManagerDidFailUpdate(this);
	}
	
	public void updateFromServerFromPullDown()
	{
		if(dClient == null)
			dClient = new AsyncHttpClient();
		if(dClient != null)
		{
			retrieveDataFrom(dClient, url, null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
			this.wasLastRequestFromPullDown = true;
		}
	}
	
	public void notifyListenerDidFinishUpdate()
	{
		if(listener != null)
		{
			final TopicsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.topicsManagerDidFinishUpdate(manager);}});
		}
	}
	
	public void notifyListenerDidFailUpdate()
	{
		if(listener != null)
		{
			final TopicsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.topicsManagerDidFailUpdate(manager);}});
		}
	}
	
	public void didFindJsonArray(JSONArray arr)
	{
		// clear mutables -- add current topics to mutContents
		mutContents.clear();
		// Topics matched by id are moved out of mutContents into freshTopicsList. Stored topics
		// absent from the array are therefore dropped, and a repeated id in the array gets a new
		// TopicInfo. Example: contents ids [3,5] and array ids [5,8] give contents [5 (same
		// object), 8 (new)].
		freshTopicsList.clear();
		mutContents.addAll(contents);
				
					
		try
		{	
			for(int i=0; i<arr.length(); i++) 
			{ 
				if(arr.getJSONObject(i) == null)
					continue;
				
				JSONObject jsonObj = (JSONObject) arr.getJSONObject(i).get("topic");
				if(jsonObj == null)
					continue;
				// The id arrives as a string; a non-numeric one throws NumberFormatException,
				// which the JSONException handler below does not catch.
				int jsonInfoId = Integer.valueOf(jsonObj.getString("id"));
				
				TopicInfo storedTopicInfo = null;				
				TopicInfo freshTopicInfo;
				
				// go find and remove old topic, if any				
				int index = -1;				
				// find index
				for(int j=0; j<mutContents.size(); j++)
				{
					storedTopicInfo = mutContents.get(j);
					if(storedTopicInfo.id == jsonInfoId){
						index = j;
						break;
					}
				}
								
				// create fresh info appropriately
				if(index >=0)
				{
					// old info will be used to update fresh info
					freshTopicInfo = storedTopicInfo;
					
					// remove entry from mutContents
					mutContents.remove(index);
				}
				else
				{
					// a completely new topic
					freshTopicInfo = new TopicInfo((PostsInfoListener)listener);					
				}
				// These are set before updateFromDict, which also writes each topic's base file.
				freshTopicInfo.hasWhiteBoard = this.hasWhiteBoard;
				freshTopicInfo.parentPostsID = roomID;
				
				// update fresh info
				freshTopicInfo.updateFromDict(jsonObj);
				
				// add fresh info
				freshTopicsList.add(freshTopicInfo);
			} 
		}
		catch (JSONException e)
		{ 
			// A JSONException stops the loop, yet the topics merged so far still replace contents
			// below, so the list may hold only the leading part of the array.
			e.printStackTrace();
		}
		
		// replace contents with results of collection
		hasClearedContents = false;
		// contents is refilled in place, so callers holding this list object see the new topics.
		contents.clear();
		contents.addAll(freshTopicsList);
		
		// cleanup memory
		freshTopicsList.clear();
		mutContents.clear();
		
		// finish		
		this.saveLocally();
		this.notifyListenerDidFinishUpdate();
	}
	
	public void didFindJsonResult(JSONObject jsonObj)
	{
		try
		{
			// Expects {"group":{"topics":[...]}}. A parse failure is only logged, and the listener
			// is not notified.
			JSONArray arr = jsonObj.getJSONObject("group").getJSONArray("topics");
			didFindJsonArray(arr);	
		}
		catch(JSONException e)
		{
			Globals.debug(e.getMessage());
		}
	}
	
	/*
	 * persistence methods
	 */
	
	public Map<String, Object> getSaveLocalDict()
	{
		Map<String, Object> dict = new HashMap<String, Object>(1);		
		dict.put("topics", getSaveLocalTopics());				
		return dict;
	}
	
	public Map<String, Object> getSaveLocalTopics()
	{
		// Only ids are stored, for example {"topics":{"ids":[5,8]}}; each topic's details live in
		// its own files.
		Map<String, Object> dict = new HashMap<String, Object>(1);
		List<Integer> iDlist = new ArrayList<Integer>(1);
		for(TopicInfo topic:this.contents)
		{
			iDlist.add(topic.id);
		}
		
		dict.put("ids", iDlist);
		return dict;
	}
	
	public boolean restoreFromLocal()
	{
		String filePath = getSavePath();
		File file = new File(Globals.appSaveRoot+filePath);
		if (file.exists())
		{
			Map<String,Object> map = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			// Returns true whenever the file exists, even if it lacks the topics key and contents
			// stay unchanged.
			hasBeenRestoredFromLocal = true;
			this.hasClearedContents = false;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void restoreFromSaveLocalDict(Map<String,Object> data)
	{
		restoreSaveLocalTopics(data);
	}
	
	private void restoreSaveLocalTopics(Map<String,Object> data)
	{
		if(data != null && data.get("topics") != null)
		{
			@SuppressWarnings("unchecked")
			Map<String,Object> room = (Map<String,Object>) data.get("topics");		
					
			@SuppressWarnings("unchecked")
			List<Integer>idsList = (List<Integer>) room.get("ids");
			List<TopicInfo> newContents = new ArrayList<TopicInfo>(0);
			for(Integer id:idsList)
			{
				// A non-null listener must also implement PostsInfoListener, or this cast throws.
				// Here contents is replaced by a new list rather than refilled.
				TopicInfo topic = new TopicInfo((PostsInfoListener)listener);
				topic.parentPostsID = roomID;
				topic.restoreFromIDDict(id);
				newContents.add(topic);
			}
			contents = newContents;
		}
	}
	
	/*
	 * saves to a new or existing file
	 */
	public void saveLocally()
	{
		String fileSavePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		FileManager.saveReplaceFile(fileSavePath, saveDict);		
	}
	
	private String getSavePath()
	{
		// For roomID 5 the path is the TOPICS_MANAGER_LIST string followed by "_5", and
		// saveLocally overwrites that file each time.
		String savePath = Globals.context.getString(R.string.TOPICS_MANAGER_LIST) + "_" +roomID;
		return savePath;
	}

	@Override
	public void clearContents() {
		
	}
	
}
