/*
 * Holds one room's state: its whiteboard flag, its topics and an optional single topic that stands
 * in for the topics list. Server JSON enters through updateFromDict, which rebuilds the topics
 * manager and restores the single topic, then saves locally. The save and restore methods form a
 * pair: the Base variants carry the flag and single topic, and the full variants add the topics
 * list. The topics manager is built lazily from the room's id and listener, and its finished
 * contents replace topics via topicsManagerDidFinishUpdate. didSaveInfo routes a newly saved post
 * or comment to the matching topic.
 */
package gr.dorrafen.rooms;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfo extends GeneralInfo {
		
	/**
	 * Starts empty and is later replaced wholesale, either by the manager's contents or by a list
	 * restored from a local save.
	 */
	public List<TopicInfo> topics;
	
	public boolean hasWhiteBoard; //if the topics in this room, have whiteboards or not

	public TopicInfo singleTopic; //if the topics in this room are presented as if there is only one single topic
	
	/**
	 * Rebuilt whenever updateFromDict runs with a listener, so any earlier manager and its state
	 * are dropped.
	 */
	public TopicsManager topicsManager;
	
	/**
	 * Passed to every topics manager built here and cast to PostsInfoListener for each TopicInfo,
	 * so it must implement both interfaces.
	 */
	public TopicsManagerListener listener;
	
	public RoomInfo(TopicsManagerListener listener) {
		super();
		// An empty list rather than null, so didSaveInfo does not reload topics from local storage
		// for a freshly built room.
		topics = new ArrayList<TopicInfo>(0);
		type = InfoType.InfoTypeRoom;
		infoType=CVInfoType.CVInfoTypeRoomInfo;
		
		this.listener = listener;
	}
	
	public void updateFromServer(boolean fromPullDownToRefresh) {

		// Lazily builds the manager on first use, then hands the server refresh to it.
		if (topicsManager == null && listener!=null) {
			createTopicsManager(id, listener);
		}
			
		topicsManager.updateFromServer(true);

	}
	
	public void updateFromServerFromPullDown() {

		if (topicsManager == null && listener!=null) {
			createTopicsManager(id, listener);
		}
			
		topicsManager.updateFromServerFromPullDown();
	}

	/**
	 * Builds a new manager that replaces any earlier one, using this room's own id and listener
	 * fields. hasWhiteBoard is copied only here, so a later change to the flag reaches the manager
	 * only when it is rebuilt.
	 */
	public void createTopicsManager(int id, TopicsManagerListener listener) {
		topicsManager = new TopicsManager(this.id, this.listener);
		topicsManager.hasWhiteBoard = this.hasWhiteBoard;
	}

	public boolean updateFromDict(JSONObject data) {

		try {
			hasWhiteBoard = false;
			// A missing "whiteboard" entry leaves the flag false.
			if (data.opt("whiteboard")!=null) {
				hasWhiteBoard = "true".equalsIgnoreCase( data.getString("whiteboard") );
			}
			
			// Runs after the whiteboard flag is read, so the manager created below copies the
			// fresh value.
			super.updateFromDict(data, this);
			
			/*
			 * Init the topics manager
			 */
			if (listener!=null) {
				createTopicsManager(id, listener);
			}
			
			/*
			 * Check if this is a single topic... Then restore that topic
			 */
			if (data.get("topics_count")!=null && data.getInt("topics_count")==1) {
				
				// org.json's get throws JSONException for a missing key rather than returning
				// null, so an absent key jumps to the catch below and skips the single-topic
				// restore.
				if (data.get("topics")!=null) {
					
					JSONArray array = (JSONArray) data.get("topics");
					// An empty array also throws here and lands in the catch.
					JSONObject first = (JSONObject) array.get(0);
					
					if (first.length()>0) {
						
						JSONObject topicD = (JSONObject) first.get("topic");
						
						int topicID = Integer.valueOf( topicD.getString("id") );
						TopicInfo topic = null;
						boolean hasSet = false;
						// The existing single topic is kept when the id matches, so its loaded
						// state survives the refresh. For example, a held topic 42 plus server
						// topic 42 reuses the object, while server topic 43 creates a new one that
						// replaces it.
						if (singleTopic!=null && topicID == singleTopic.id) {
							topic = singleTopic;
							hasSet = true;
						}
						if (!hasSet) {
							topic = new TopicInfo((PostsInfoListener)listener);
						}
						topic.parentPostsID = id;
						topic.hasWhiteBoard = this.hasWhiteBoard;
						topic.updateFromDict(topicD);
						
						singleTopic = topic;
					}
					
				}
				
			}
			
			
	
		} catch (JSONException e) { e.printStackTrace(); }
		
		
		// Runs even when a JSONException cut parsing short, and the method then returns true all
		// the same.
		this.saveLocallyBase();

		return true;
	}

	public void topicsManagerDidFinishUpdate(TopicsManager manager) {
	
		topics = manager.contents;
	}

	/**
	 * Starts from the superclass's full save map. It adds the flag as the string "true" or "false"
	 * and, when present, the single topic's base map nested under "singleTopic".
	 */
	@Override
	public Map<String, Object> getSaveLocalDictBase() {

		Map<String, Object> superDict = super.getSaveLocalDict();
		
		Map<String, Object> thisDict;
		
		if (singleTopic==null) {
			thisDict = new HashMap<String, Object>(1);
			thisDict.put("hasWhiteBoard", hasWhiteBoard? "true" : "false");
		}
		else {
			thisDict = new HashMap<String, Object>(2);
			thisDict.put("hasWhiteBoard", hasWhiteBoard? "true" : "false");
			thisDict.put("singleTopic", singleTopic.getSaveLocalDictBase());
		}
		
		superDict.putAll(thisDict);
		
		return superDict;
	}
	
	/**
	 * Adds to the base map a "topics" list holding each topic's base map; an empty topics list
	 * saves as an empty list.
	 */
	@Override
	public Map<String, Object> getSaveLocalDict() {

		Map<String, Object> localDict = getSaveLocalDictBase();
		
		localDict.put("topics", getSaveLocalArrayTopics());
		
		return localDict;
	}

	private Object getSaveLocalArrayTopics() {

		List<Map<String, Object>> arr = new ArrayList<Map<String,Object>>(1);
		
		Iterator<TopicInfo> it = topics.iterator();
		TopicInfo obj = null;
		while (it.hasNext()) {
			obj = it.next();
			arr.add(obj.getSaveLocalDictBase());
		}
		
		return arr;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromSaveLocalDictBase(Map<String, Object> savedInfo) {
		
		if (savedInfo!=null) {
			
			hasWhiteBoard=false;
			// The flag is compared as text, so it matches the "true" or "false" strings written by
			// getSaveLocalDictBase.
			if (savedInfo!=null && savedInfo.get("hasWhiteBoard")!=null && "true".equalsIgnoreCase(String.valueOf(savedInfo.get("hasWhiteBoard")))) {
				hasWhiteBoard = true;
			}
			
			super.restoreFromSaveLocalDict(savedInfo);

			// A fresh TopicInfo is built from the saved map. When the key is absent, any
			// singleTopic already held is left unchanged.
			if (savedInfo.get("singleTopic")!=null) {
				TopicInfo topic = new TopicInfo((PostsInfoListener)listener);
				topic.restoreFromSaveLocalDictBase((Map<String, Object>) savedInfo.get("singleTopic"));
				// Assigned after the superclass restore, so it takes this room's id as that
				// restore left it.
				topic.parentPostsID = id;
				singleTopic = topic;
			}
			
		}	

	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> savedInfo) {
		if (savedInfo!=null) {
			
			this.restoreFromSaveLocalDictBase(savedInfo);

			Object obj = savedInfo.get("topics");
			// A save with no "topics" entry leaves the current topics list untouched.
			if (obj!=null) {
				restoreSaveLocalTopics((List<Map<String, Object>>) obj);
			}

		}
	}
	
	@SuppressWarnings("unchecked")
	private void restoreSaveLocalTopics(List<Map<String, Object>> obj) {
	
		// Builds a new list and then swaps it in whole, so earlier TopicInfo objects are
		// discarded. Each new one gets this room's id as its parent.
		List<TopicInfo> list = new ArrayList<TopicInfo>(1);
		
		TopicInfo restored = null;
		
		Iterator<Map<String, Object>> it2 = obj.iterator();
		
		while (it2.hasNext()) {
			
			restored = new TopicInfo((PostsInfoListener)listener);
			restored.parentPostsID = this.id;
			
			Map<String, Object> entryObject = it2.next();
			
			restored.restoreFromSaveLocalDictBase(entryObject);
			
			list.add(restored);
		}
		
		this.topics = list;
	}

	@Override
	public String getSavePath(String identity) {
		if (identity == null) {
			identity = "";
		}

		// Joins the resource string, "_", the identity and the id with no separator. For example,
		// identity "u7" and id 12 give "…_u712", and a null identity gives "…_12".
		String filename = Globals.context.getString(R.string.TOPICS_INFO) + "_" + identity + id;

		return filename;
	}

	public boolean didSaveInfo(CVInfo postsEntryInfo) {

		boolean handled = false;

		if (topicsManager == null) {
			createTopicsManager(this.id, this.listener);
		}
		// Topics are reloaded from local storage only when the list is null.
		if (topics == null) {
			topicsManager.restoreFromLocal();
			topics = topicsManager.contents;
		}

		// Stays -1 for any info that is neither a comment nor an entry.
		int entryID = -1;
		int parentPostsID = -1;

		if (postsEntryInfo instanceof PostCommentInfo) {
			PostCommentInfo info = (PostCommentInfo) postsEntryInfo;
			entryID = info.postsID;
			parentPostsID = info.parentPostsID;

		} else if (postsEntryInfo instanceof PostEntryInfo) {
			PostEntryInfo info = (PostEntryInfo) postsEntryInfo;
			entryID = info.postsID;
			parentPostsID = info.parentPostsID;
		}

		if (this.id == parentPostsID) {
			
			// When the room has a single topic whose id differs, the event is not searched for in
			// the topics list and is left unhandled.
			if (singleTopic != null && singleTopic.id == entryID) {
				singleTopic.didSaveInfo(postsEntryInfo);
				handled = true;
			} else if (singleTopic == null) {
				Iterator<TopicInfo> it = topics.iterator();
				TopicInfo topic = null;
				while (it.hasNext()) {
					topic = it.next();
					// The first topic whose id equals the entry's postsID takes the event, and the
					// search stops there.
					if (topic.id == entryID) {
						topic.didSaveInfo(postsEntryInfo);
						handled = true;
						break;
					}
				}
			}
			
		}

		return handled;
	}
	
	@Override
	public void dealloc() {
		// Clears the manager's contents before the references are dropped, then lets the
		// superclass release its own state last.
		if (topicsManager!=null) {
			topicsManager.clearContents();
		}
		topics = null;
		topicsManager = null;
		singleTopic=null;
		super.dealloc();
	}

}
