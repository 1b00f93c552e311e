/*
 * Holds one blog and its posts, and relays a PostsManager's results to a PostsInfoListener.
 * updateFromServer creates a manager bound to the labs/lab_answers endpoints, with this object as
 * its listener, and then starts the first fetch. Each finish callback takes the manager's entry
 * list as entries and posts the matching listener call to the UI thread. Local persistence stores
 * the base fields plus one base map per entry; restoring rebuilds BlogEntryInfo objects that share
 * the manager's users.
 */
package gr.dorrafen.blogs;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.posts.PostsManager;
import gr.dorrafen.posts.PostsManagerListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BlogInfo extends PostsInfo implements PostsManagerListener {

	private static final long serialVersionUID = 3408738257250500278L;

	public PostsInfoListener listener;

	public BlogInfo(PostsInfoListener listener) {
		super();
		entries = new ArrayList<PostEntryInfo>(0);

		type = GeneralInfo.InfoType.InfoTypeBlog;
		
		// Stays null until createPostsManager runs, which updateFromServer does.
		postsManager = null;
		
		infoType = CVInfo.CVInfoType.CVInfoTypeBlogInfo;
		this.listener = listener;
	}

	public void createPostsManager(){
		// Each call replaces any earlier manager, and this object becomes its listener, so its
		// callbacks arrive in the methods below.
		postsManager = new PostsManager("labs", "lab", "lab_answers", "lab_answer", CVInfo.CVInfoType.CVInfoTypeBlogEntryInfo, CVInfo.CVInfoType.CVInfoTypeBlogCommentInfo, this, null);
		postsManager.postsID = this.id;
		postsManager.isBlogPostsManager = true;
	}
	
	@Override
	public void updateFromServer() {
		createPostsManager();
		if(postsManager != null)
			postsManager.middleAddressPart = "labs/" + this.id +"li";
		postsManager.updateFromServerFirstTime(this.id);
		
	}
	
	public boolean updateFromDict(JSONObject jsonObj) {
		super.updateFromDict(jsonObj, this);
		saveLocallyBase();
		// This only updates a manager that already exists. Before updateFromServer there is none,
		// and the value is set there instead.
		if(postsManager != null)
			postsManager.middleAddressPart = "labs/" + this.id;
		return true;
	}
	// PostsManagerListener
	@Override
	public void postsManagerDidFinishUpdate(final PostsManager manager) {
		if (postsManager != null) {
			hasRetrievedInfo = true;
			// entries now refers to the manager's own list, so later changes the manager makes to
			// that list also show here.
			entries =  postsManager.entries;
			if (listener != null) {
				// The listener is called on the main activity's UI thread, not on the thread that
				// delivered this callback.
				Globals.mainActivity.runOnUiThread(new Runnable() {
				    public void run() {
				    	listener.postsInfoDidFinishUpdate(BlogInfo.this);
				    }
				});
			}
		}
	}
	
	@Override
	public void postsManagerDidFinishShowMoreUpdate(PostsManager manager) {
		if (postsManager != null) {
			hasRetrievedInfo = true;
			entries =  postsManager.entries;
			if (listener != null) {
				Globals.mainActivity.runOnUiThread(new Runnable() {
				    public void run() {
				    	listener.postsInfoDidFinishShowMoreUpdate(BlogInfo.this);
				    }
				});
			}
		}
	}
	
	@Override
	public void postsManagerDidFinishShowRecentUpdate(PostsManager manager) {
		if (postsManager != null) {
			hasRetrievedInfo = true;
			entries =  postsManager.entries;
			if (listener != null) {
				Globals.mainActivity.runOnUiThread(new Runnable() {
				    public void run() {
				    	listener.postsInfoDidFinishShowRecentUpdate(BlogInfo.this);
				    }
				});
			}
		}
	}
	
	/**
	 * Forwards a retrieved blog post to the listener on the UI thread; the PostsManager-typed
	 * override below does nothing.
	 */
	public void postsManagerDidRetrieveEntry(final BlogEntryInfo entry) {
		notifyListenerDidRetrieveEntry(entry);	
	}
	
	private void notifyListenerDidRetrieveEntry(final BlogEntryInfo entry) {
		if (listener != null) {
			final BlogInfo info = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					listener.postsInfoDidRetrieveEntry(info, entry);
				}
			});
		}
	}
	
	public void postsManagerDidSaveComment(BlogCommentInfo comment) {
		notifyListenerDidSaveComment(comment);
	}
	public void notifyListenerDidSaveComment(final BlogCommentInfo comment) {
		if (listener != null) {
			final BlogInfo info = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					listener.postsInfoDidSaveComment(info, comment);
				}
			});
		}
	}


	// Map
	@Override
	public Map<String, Object> getSaveLocalDictBase() {
		return super.getSaveLocalDict();
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> superMap = getSaveLocalDictBase();
		// Adds the entries as a list of each entry's base map, which restoreFromSaveLocalDict
		// reads back under the same key.
		superMap.put("entries", getSaveLocalArrayEntries());
		return superMap;
	}
	
	
	private Object  getSaveLocalArrayEntries() {
		List<Map<String, Object>> entriesList = new ArrayList<Map<String, Object>>(1); 
		
		for(PostEntryInfo entryInfo: entries){
			entriesList.add(entryInfo.getSaveLocalDictBase());
		}
		return entriesList;
	}
	
	@Override
	public void restoreFromSaveLocalDictBase(Map<String, Object> map) {
		 super.restoreFromSaveLocalDict(map);
	}
	@Override
	@SuppressWarnings("unchecked")
	public void restoreFromSaveLocalDict(Map<String, Object> map) {
		restoreFromSaveLocalDictBase(map);
		final Object obj = map.get("entries");
		// Entries are restored only when the saved map contains them.
		if(obj != null)
			restoreSaveLocalEntries((List<Map<String, Object>>) obj);
	}
	private void restoreSaveLocalEntries(List<Map<String, Object>> list) {
		List<PostEntryInfo> newEntries = new ArrayList<PostEntryInfo>(1);
		
		Iterator<Map<String, Object>> it = list.iterator();
			
			while (it.hasNext()) {
				BlogEntryInfo infoEntry = new BlogEntryInfo();
				// postsManager must already exist here, because each restored entry takes its
				// users from it.
				infoEntry.users = postsManager.users;
				Map<String, Object> entry = it.next();
				infoEntry.restoreFromSaveLocalDictBase(entry);
				newEntries.add(infoEntry);
			}
			// Restored entries are appended to whatever entries already holds rather than
			// replacing it.
			entries.addAll(newEntries);
			newEntries.clear();
		
	}
	
	
	
	@Override
	public String getSavePath(String base) {
		String s = base == null ? "" : base;
		// Unlike the post and comment paths, there is no ".plist." part: for base "x" and id 5 the
		// path is the BLOGS_INFO string, then "x", then 5.
		return Globals.context.getString(R.string.BLOGS_INFO)+s+this.id;
	}
	
	@Override
	public void dealloc() {
		this.entries = null;
		postsManager = null;
		
		super.dealloc();
	}

	/**
	 * Left empty; retrieved entries reach the listener through the BlogEntryInfo overload above.
	 */
	@Override
	public void postsManagerDidRetrieveEntry(PostsManager manager,
			PostEntryInfo entry) {
		
	}

	@Override
	public void postsManagerDidLikeEntry(PostsManager manager,
			PostEntryInfo entry) {
		
	}

}
