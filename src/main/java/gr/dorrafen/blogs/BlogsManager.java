/*
 * Keeps the list of labs shown as blogs. It is a singleton that fetches "labs.json" with the
 * user's API key, merges the reply into the inherited contents list and mirrors that list to a
 * local file. updateFromServer reads the saved file first, so cached blogs can appear before the
 * network reply arrives; the JSON callbacks then rebuild contents, save them and notify the
 * listener. Saved posts and comments are routed to the BlogInfo with the matching id. Every
 * listener callback is posted to the main activity's UI thread.
 */
package gr.dorrafen.blogs;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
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

public class BlogsManager extends GeneralManager {
	
	/**
	 * The only instance; it is created on the first getInstance call and reused after that.
	 */
	public static BlogsManager INSTANCE;
	public BlogsManagerListener blogsListener;
	public static AsyncHttpClient bClient;
	/**
	 * Set once a restore from the saved file succeeds, so later updateFromServer calls skip the
	 * disk read.
	 */
	private boolean hasBeenRestoredFromLocal = false;
	private final String labsUrlPrefix = Globals.mainServerAddress + "labs.json?api_key=";
	private List<BlogInfo> freshBlogInfosList = new ArrayList<BlogInfo>(0);
	
	private BlogsManager(BlogsManagerListener listener) {
		this.blogsListener = listener;
	}
	
	/**
	 * Each call gives the shared instance to the newest listener, so earlier listeners stop
	 * receiving callbacks.
	 */
	public static BlogsManager getInstance(BlogsManagerListener listener) {
		if(INSTANCE == null) {
			INSTANCE = new BlogsManager(listener);
		}
		else {
			INSTANCE.blogsListener = listener;
		}
		return INSTANCE;
	}
	
	/**
	 * There are three paths. After an earlier restore, the fetch runs without a status text. On
	 * the first call that finds a saved file, the listener hears of the restore before the fetch.
	 * With nothing on disk, the fetch carries the retrieving-data status text.
	 */
	public void updateFromServer(boolean refresh) {
		StringBuilder urlBuilder = new StringBuilder(labsUrlPrefix);
		urlBuilder.append(MainUserInfo.getInstance().api_key);
		if(bClient == null) {
			bClient = new AsyncHttpClient();
		}
    	if (hasBeenRestoredFromLocal) {
    		retrieveDataFrom(bClient, urlBuilder.toString(), null, "GET", null);
    	}
    	else if (restoreFromLocal()) {
    		notifyListenerDidRestoredFromLocal();
    		retrieveDataFrom(bClient, urlBuilder.toString(), null, "GET", null);
    	}
    	else {
    		retrieveDataFrom(bClient, urlBuilder.toString(), null, "GET", null,
        			Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
    	}
    }
	
	/**
	 * Skips the saved file. The pull-down flag it sets is read in didFailWithMessage to decide
	 * whether a failure message is shown.
	 */
	public void updateFromServerFromPullDown() {
		StringBuilder urlBuilder = new StringBuilder(labsUrlPrefix);
		urlBuilder.append(MainUserInfo.getInstance().api_key);
		if(bClient == null) {
			bClient = new AsyncHttpClient();
		}
		retrieveDataFrom(bClient, urlBuilder.toString(), null, "GET", null,
    			Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
		this.wasLastRequestFromPullDown = true;
    }

	@Override
	public void didFindJsonResult(JSONObject json) {
		// Both keys are optional; a missing one is only logged and leaves its local variable null.
		String title = null;
		JSONArray jsonArray = null;
		try {
			jsonArray = json.getJSONArray("labs");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			title = json.getString("empty_task_title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When "labs" is also present, the merge below rebuilds contents, so this single
		// empty-type entry is shown only when "labs" is absent.
		if(title != null && !title.isEmpty()) {
			GeneralInfo info = new GeneralInfo();
			info.title = title;
			info.type = GeneralInfo.InfoType.InfoTypeEmpty;
			contents.clear();
			contents.add(info);
		}
		if(jsonArray != null) {
			didFindJsonArray(jsonArray);
		}
		else {
			// Without a labs array nothing is saved, but the listener is still told the update
			// finished.
			this.notifyListenerDidFinishUpdate();
		}
	}
	
	/**
	 * Rebuilds contents in server order, reusing any stored BlogInfo with the same id so it is
	 * updated in place. For example, contents with ids [3, 5] and a reply with ids [5, 7] keep the
	 * object for 5, build a new one for 7, drop 3, and end as [5, 7].
	 */
	@Override
	public void didFindJsonArray(JSONArray json) {
		this.freshBlogInfosList.clear();
		try {
			for (int i = 0; i < json.length(); i++) {
				BlogInfo storedBlogInfo = null, freshBlogInfo;
				int indexToRemove = -1;
				JSONObject jsonObj;
				// A non-object element or a missing "lab" key throws. The catch then ends the
				// loop, but the blogs merged so far are still committed below.
				if (json.getJSONObject(i) != null) {
					jsonObj = (JSONObject) json.getJSONObject(i).get("lab");
					if (jsonObj != null) {
						int jsonInfoId = Integer.valueOf(jsonObj.getString("id"));
						for (int j = 0; j < this.contents.size(); j++) {
							// The "nothing yet" placeholder is no blog and is dropped below.
							if (!(this.contents.get(j) instanceof BlogInfo)) continue;
							storedBlogInfo = (BlogInfo) this.contents.get(j);
							if (storedBlogInfo.id == jsonInfoId) {
								indexToRemove = j;
								break;
							}
						}
						// Removing the match means a repeated id later in the reply finds nothing
						// and gets a new BlogInfo.
						if (indexToRemove >= 0) {
							this.contents.remove(indexToRemove);
							freshBlogInfo = storedBlogInfo;
						}
						else {
							freshBlogInfo = new BlogInfo((PostsInfoListener)this.blogsListener);
						}
						freshBlogInfo.updateFromDict(jsonObj);
						this.freshBlogInfosList.add(freshBlogInfo);	
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Contents now hold fresh data, so commentSaved and entrySaved no longer reload from disk.
		this.hasClearedContents = false;
		this.contents.clear();
		this.contents.addAll(this.freshBlogInfosList);
		this.freshBlogInfosList.clear();
		saveLocally();
		this.notifyListenerDidFinishUpdate();
	}
	
	@Override
	public void didFailWithError(Throwable error) {
		this.notifyListenerDidFailUpdate();
	}
	
	/**
	 * A message containing the SOON string counts as a finished update. Any other message is shown
	 * only for pull-down or message-carrying requests, and the listener is told of the failure
	 * either way.
	 */
	@Override
	public void didFailWithMessage(String string) {
		super.didFailWithMessage(string);
		if(string.contains(Globals.context.getString(R.string.SOON))) {
			this.notifyListenerDidFinishUpdate();
		}
		else {
			if(this.wasLastRequestFromPullDown || this.wasLastRequestWithMessage) {
				Globals.mainActivity.showMessage(string, false, Globals.mainActivity);
			}
			this.notifyListenerDidFailUpdate();
		}
	}
	
	/**
	 * Writes only the id list, as {"blogs": {"ids": [...]}}.
	 */
	@Override
	public void saveLocally() {
		String fileSavePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		FileManager.saveReplaceFile(fileSavePath, saveDict);
	}
	
	/**
	 * When no saved file exists, returns false and leaves contents untouched.
	 */
	@Override
	public boolean restoreFromLocal() {
		boolean restored = true;
		String filePath = getSavePath();
		File file = new File(Globals.appSaveRoot + filePath);
		if( file.exists()) {
			Map<String, Object> map = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			hasBeenRestoredFromLocal = true;
			this.hasClearedContents = false;
		}
		else {
			restored = false;
		}
		return restored;
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		Map<String, Object> blogs = getSaveLocalBlogs();
		dict.put("blogs", blogs);
		return dict;
	}
	
	public Map<String, Object> getSaveLocalBlogs() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		List<Integer> idList = new ArrayList<Integer>(1);
		
		for(GeneralInfo blogInfo: this.contents) {
			idList.add(blogInfo.id);
		}
		
		dict.put("ids", idList);
		
		return dict;
	}
	
	private void restoreFromSaveLocalDict(Map<String, Object> data) {
		restoreSaveLocalBlogs(data);
	}
	
	/**
	 * Without a "blogs" entry, contents stay as they are. Otherwise they are replaced by one new
	 * BlogInfo per saved id, in saved order.
	 */
	private void restoreSaveLocalBlogs(Map<String, Object> data) {
		if (data != null && data.get("blogs")!= null) {
			Object obj = data.get("blogs");
			@SuppressWarnings("unchecked")
			List<Integer> idsList = (List<Integer>) ((Map<String, Object>)obj).get("ids");
			
			List<GeneralInfo> newContents = new ArrayList<GeneralInfo>(0);
			
			for(Integer id: idsList) {
				BlogInfo blog = new BlogInfo((PostsInfoListener)this.blogsListener);
				blog.restoreFromIDDict(id);
				
				newContents.add(blog);
			}
			
			this.contents = newContents;
		}
	}
	
	/**
	 * If contents were cleared, the blogs are reloaded from disk only long enough to forward the
	 * comment, then cleared again. Every blog whose id matches is told, not just the first.
	 */
	public void commentSaved(PostCommentInfo savedComment) {
		boolean shouldClearContentsAfter = false;
		if (this.hasClearedContents) {
			this.restoreFromLocal();
			shouldClearContentsAfter = true;
		}
		for(GeneralInfo blogInfo: this.contents) {
			if(blogInfo.id == savedComment.postsID) {
				((BlogInfo)blogInfo).commentSaved(savedComment);
			}
		}
		if (shouldClearContentsAfter) {
			this.clearContents();
		}
	}
	
	public void entrySaved(PostEntryInfo savedPost) {
		boolean shouldClearContentsAfter = false;
		if (this.hasClearedContents) {
			this.restoreFromLocal();
			shouldClearContentsAfter = true;
		}
		for(GeneralInfo info: this.contents) {
			if(info.id == savedPost.postsID) {
				((BlogInfo)info).entrySaved(savedPost);
			}
		}
		if (shouldClearContentsAfter) {
			this.clearContents();
		}
	}
	
	/**
	 * Forwards to the first blog whose id matches and reports whether one was found. Any other
	 * CVInfo type leaves the id at -1. Unlike commentSaved, this method does not reload cleared
	 * contents.
	 */
	public boolean didSaveInfo(CVInfo cvInfo) {
		boolean found = false;
		int idToCheck = -1;
		if(cvInfo instanceof PostCommentInfo) {
			PostCommentInfo commentInfo = (PostCommentInfo)cvInfo;
			idToCheck = commentInfo.postsID;
		}
		else if(cvInfo instanceof PostEntryInfo) {
			PostEntryInfo postsInfo = (PostEntryInfo)cvInfo;
			idToCheck = postsInfo.postsID;
		}
		for(GeneralInfo info: this.contents) {
			if(info.id == idToCheck) {
				found = true;
				((BlogInfo)info).didSaveInfo(cvInfo);
				break;
			}
		}
		return found;
	}
	
	public String getSavePath() {
		return Globals.context.getString(R.string.BLOGS_MANAGER_LIST);
	}
	
	/**
	 * The listener is checked when the task is posted but read again when it runs, so a listener
	 * swapped in meanwhile receives the call.
	 */
	private void notifyListenerDidFinishUpdate() {
		if(this.blogsListener != null) {
			final BlogsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BlogsManager.this.blogsListener.blogsManagerDidFinishUpdate(manager);
				}
			});
		}
	}
	
	public void notifyListenerDidFailUpdate() {
		if(this.blogsListener != null) {
			final BlogsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BlogsManager.this.blogsListener.blogsManagerDidFailUpdate(manager);
				}
			});
		}
	}
	
	private void notifyListenerDidRestoredFromLocal() {
		if(this.blogsListener != null) {
			final BlogsManager manager = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BlogsManager.this.blogsListener.blogsManagerDidRestoredFromLocal(manager);
				}
			});
		}
	}
}
