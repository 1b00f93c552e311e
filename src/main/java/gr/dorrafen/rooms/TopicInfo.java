/*
 * Holds one room topic and its posts. updateFromDict fills it from a server JSON object and writes
 * a base file, while retrieveFromServer lazily builds a PostsManager that fetches the topic's
 * entries. The manager calls back into the PostsManagerListener methods, which take over its
 * entries list and forward each event to the PostsInfoListener on the main activity's UI thread.
 * Persistence keeps two files per topic: a base file with the PostsInfo fields, and a full file
 * that adds the entries. Restoring a full file with saved entries needs the PostsManager to exist
 * already, since each restored entry takes its users.
 */
package gr.dorrafen.rooms;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.posts.PostsManager;
import gr.dorrafen.posts.PostsManagerListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostsFragment;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TopicInfo extends PostsInfo implements PostsManagerListener{

	private static final long serialVersionUID = -8780923797129223883L;

	private PostsFragment postsFragment;
	public PostsInfoListener listener;
	
	public TopicInfo(PostsInfoListener listener_)
	{
		super();
		id = 0;
		type=GeneralInfo.InfoType.InfoTypeTopic;
		postsManager = null;
		hasWhiteBoard = true;
		parentPostsID=0;
		infoType = CVInfo.CVInfoType.CVInfoTypeTopicInfo;
		listener = listener_;
	}
	
	public boolean updateFromDict(JSONObject dict)
	{
		// enabled defaults to true, so a missing or unreadable show_topic key leaves the topic
		// shown, because the exception is swallowed. Otherwise only "true" or "1", in any letter
		// case, enable it; "0" or "no" disable it.
		this.enabled = true;
		try
		{
			String statStr = dict.getString("show_topic");
			this.enabled = (statStr.equalsIgnoreCase("true") || statStr.equalsIgnoreCase("1"));				 
		}
		catch(Throwable e)
		{
			
		}
		
		super.updateFromDict(dict,this);
		
		// Only the base file is written here, so a previously saved full file with entries is left
		// as it was.
		saveLocallyBase();
		
		// Reports success every time, even when show_topic could not be read.
		return true;
	}
	
	public void retrieveFromServer(PostsFragment postsFragment_)
	{
		// Must be stored before updateFromServer, because createPostsManager hands postsFragment
		// to a new PostsManager; a manager that already exists keeps the fragment it was first
		// given.
		postsFragment = postsFragment_;
		updateFromServer();
	}
	
	public void updateFromServer()
	{
		createPostsManager();
		postsManager.updateFromServerFirstTime(this.id);
	}
	
	public void createPostsManager()
	{
		// Built once only. id, parentPostsID and the address part are copied at creation, so later
		// changes to this topic do not reach the manager; with parentPostsID 12 the address part
		// is "groups/12".
		if(postsManager == null)
		{			
			postsManager = new PostsManager("topic_answers", "topic_answer", "topic_answers", "topic_answer", 
					CVInfo.CVInfoType.CVInfoTypeTopicEntryInfo, CVInfo.CVInfoType.CVInfoTypeTopicCommentInfo, this, postsFragment);			
			postsManager.postsID = this.id;
			postsManager.parentPostsID = this.parentPostsID;						
			postsManager.middleAddressPart = "groups/"+String.valueOf(parentPostsID);
			postsManager.isTopicManager = true;
		}				
	}
	
	/**
	 * The manager argument is ignored and this topic's own postsManager must exist. entries
	 * becomes the manager's list object itself rather than a copy, and the listener is called on
	 * the UI thread.
	 */
	public void postsManagerDidFinishUpdate(PostsManager manager)
	{
		if(postsManager != null)
		{
			this.hasRetrievedInfo = true;
			this.entries = postsManager.entries;
			if(listener != null)
				Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidFinishUpdate(TopicInfo.this);}});			
		}		
	}
	
	/**
	 * Same handling as a full update, but the listener gets the show-more callback.
	 */
	public void postsManagerDidFinishShowMoreUpdate(PostsManager manager)
	{
		if(postsManager != null)
		{
			this.hasRetrievedInfo = true;
			this.entries = postsManager.entries;
			if(listener != null)
				Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidFinishShowMoreUpdate(TopicInfo.this);}});
		}
	}
	
	/**
	 * Same handling again, reported through the show-recent callback.
	 */
	public void postsManagerDidFinishShowRecentUpdate(PostsManager manager)
	{
		if(postsManager != null)
		{
			this.hasRetrievedInfo = true;
			this.entries = postsManager.entries;
			if(listener != null)
				Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidFinishShowRecentUpdate(TopicInfo.this);}});		
		}
	}
	
	public void postsManagerDidLikeEntry(PostEntryInfo entry)
	{
		notifyListenerDidLikeEntry(entry);
	}
	
	private void notifyListenerDidLikeEntry(PostEntryInfo entry)
	{
		// Final copies let the anonymous Runnable capture the entry and this topic.
		final PostEntryInfo post = entry;
		if(listener != null)
		{
			final TopicInfo info = this;
			Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidLikeEntry(info, post);}});
		}
	}
	
	public void postsManagerDidRetrieveEntry(TopicEntryInfo entry)
	{
		notifyListenerDidRetrieveEntry(entry);
	}
	
	private void notifyListenerDidRetrieveEntry(TopicEntryInfo entry)
	{
		final TopicEntryInfo ent = entry;
		if(listener != null)
		{
			final TopicInfo info = this;
			Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidRetrieveEntry(info, ent);}});
		}
	}
	
	public void postsManagerDidSaveComment(PostCommentInfo comment)
	{
		notifyListenerDidSaveComment(comment);
	}
	
	public void notifyListenerDidSaveComment(PostCommentInfo comment)
	{
		final PostCommentInfo commt = comment;
		if(listener != null)
		{
			final TopicInfo info = this;
			Globals.mainActivity.runOnUiThread(new Runnable(){public void run(){listener.postsInfoDidSaveComment(info, commt);}});
		}
	}
	
	public void resetForNewRequest()
	{
		
	}
	
	/*
	 * Persistence Methods
	 */ 
	
	public Map<String, Object> getSaveLocalDictBase()
	{
		// create the dictionary to return
		Map<String, Object> mutDict = super.getSaveLocalDict();
		
		return mutDict;
	}
	
	/**
	 * The full dictionary holds the base keys plus "entries": a list with one base dictionary per
	 * entry, in list order.
	 */
	public Map<String, Object> getSaveLocalDict()
	{
		// create the dictionary to return
		Map<String, Object> mutDict = getSaveLocalDictBase();
	    	    
	    // save entries
	    mutDict.put("entries", getSaveLocalArrayEntries());
	    
	    return mutDict;
	}
	
	public void restoreFromSaveLocalDictBase(Map<String,Object> info)
	{
		super.restoreFromSaveLocalDict(info);
	}
	
	/**
	 * Expects an "entries" key holding a list of maps. The unchecked cast is not verified, and a
	 * missing key passes null on to restoreSaveLocalEntries.
	 */
	public void restoreFromSaveLocalDict(Map<String,Object> info)
	{
		// superclass
		restoreFromSaveLocalDictBase(info);
				
		//entries
		Object dict = info.get("entries");
		List<Map<String,Object>> list = (List<Map<String,Object>>)dict;
		restoreSaveLocalEntries(list);
	}
	
	List<Map<String,Object>> getSaveLocalArrayEntries()
	{
		List<Map<String,Object>> entArray = new ArrayList<Map<String,Object>>(0);
		for(PostEntryInfo entInfo:entries)
		{
			// Every entry must be a TopicEntryInfo, or the cast throws ClassCastException; only
			// each entry's base dictionary is saved.
			TopicEntryInfo eInfo = (TopicEntryInfo)entInfo;
			entArray.add(eInfo.getSaveLocalDictBase());
		}
		return entArray;
	}
	
	/**
	 * postsManager must already exist, because each restored entry takes its users list. Entries
	 * come back in their saved order and replace the current list entirely.
	 */
	public void restoreSaveLocalEntries(List<Map<String,Object>> entriesList)
	{
		List<PostEntryInfo> savedEntries = new ArrayList<PostEntryInfo>(0);		
		Iterator<Map<String,Object>> itEntry = entriesList.iterator();
		while(itEntry.hasNext())
		{
			Map<String,Object> mentry = itEntry.next();
			TopicEntryInfo entry = new TopicEntryInfo();
			entry.parentPostsID = this.parentPostsID;
			// All restored entries share the manager's users object rather than getting their own.
			entry.users = this.postsManager.users;
			entry.restoreFromSaveLocalDictBase(mentry);
			savedEntries.add(entry);
		}
		entries = savedEntries;
	}
	
	public void saveLocally()
	{
		// A null type names the full file, which includes the entries.
		String fileSavePath = this.getSavePath(null);
		if(fileSavePath.length() > 0)
		{
			Map<String, Object> dict = getSaveLocalDict();
			FileManager.saveReplaceFile(fileSavePath, dict);
		}
	}
	
	public void saveLocallyBase()
	{
		String fileSavePath = this.getSavePath("base");
		if(fileSavePath.length() > 0)
		{
			Map<String, Object> dict = getSaveLocalDictBase();
			FileManager.saveReplaceFile(fileSavePath, dict);
		}
	}
	
	public boolean restoreFromLocal()
	{				
		String fileSavePath = this.getSavePath(null);
        // Existence is checked under Globals.appSaveRoot, while FileManager.readFromFile receives
        // the bare relative path. Without the file nothing changes and false is returned.
        File file = new File(Globals.appSaveRoot+fileSavePath);
	    if (file.exists())
	    {            
			Map<String,Object> svdData = FileManager.readFromFile(fileSavePath);
            this.restoreFromSaveLocalDict(svdData);            
            return true;
        }
        else
        {
            return false;
        }
	}
	
	public boolean restoreFromLocalBase()
	{				
		String fileSavePath = this.getSavePath("base");
        File file = new File(Globals.appSaveRoot+fileSavePath);
	    if (file.exists())
	    {            
			Map<String,Object> svdData = FileManager.readFromFile(fileSavePath);
            // A base-only restore touches no entries, so it works before any PostsManager exists.
            this.restoreFromSaveLocalDictBase(svdData);
            return true;
        }
        else
        {
            return false;
        }
	}
	
	
	public String getSavePath(String type_)
	{
		String type = type_;
		if(type == null) type = "";
		
		// With id 7, type "base" gives the ROOM_TOPIC_INFO string followed by "_base7", and null
		// gives it followed by "_7". This keeps the base and full files apart.
		String savePath = Globals.context.getString(R.string.ROOM_TOPIC_INFO) + "_" + type + id;
		return savePath;
	}

	/**
	 * These two-argument PostsManagerListener callbacks do nothing here, unlike the one-argument
	 * methods above, which forward to the listener.
	 */
	@Override
	public void postsManagerDidRetrieveEntry(PostsManager manager, PostEntryInfo entry)
	{
		
	}

	@Override
	public void postsManagerDidLikeEntry(PostsManager manager, PostEntryInfo entry)
	{
		
	}

}
