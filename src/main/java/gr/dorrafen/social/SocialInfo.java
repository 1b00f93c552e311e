/*
 * Social posts section that loads its entries through a PostsManager configured for social entries
 * and comments. It relays the manager's completion events to a listener on the UI thread. Each
 * completion callback assigns the manager's entries list to this object, so both refer to the same
 * list. The local save dictionary nests each entry's base dictionary under "entries", and
 * restoring rebuilds SocialEntryInfo objects from it. postsManager is null until
 * createPostsManager runs and after dealloc, so callbacks arriving then do nothing.
 */
package gr.dorrafen.social;

import gr.dorrafen.blogs.BlogCommentInfo;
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

public class SocialInfo extends PostsInfo implements PostsManagerListener {

	
	private static final long	serialVersionUID	= 9034636494846435528L;

	/**
	 * Only title, body and shortDescr are copied from info, and the manager is created later by
	 * createPostsManager.
	 */
	public SocialInfo(GeneralInfo info ,PostsInfoListener listener){

		super();
		
		type = GeneralInfo.InfoType.InfoTypeHomeSocial;
		postsManager = null;
		
		infoType =  CVInfo.CVInfoType.CVInfoTypeSocialInfo;
		
		this.listener = listener;
		title		= info.title;
		body		= info.body;
		shortDescr	= info.shortDescr;
	}

	public void createPostsManager(){
		
		// The two type arguments make the manager build SocialEntryInfo entries and
		// SocialCommentInfo comments, and this object receives its callbacks.
		postsManager = new PostsManager("social_comments", "social_comment", "social_comments", "social_comment",
				CVInfo.CVInfoType.CVInfoTypeSocialEntryInfo, CVInfo.CVInfoType.CVInfoTypeSocialCommentInfo, this, null);
		
		// Ties the manager to this section's id, which must already be set when the manager is
		// created.
		postsManager.postsID = this.id;
		postsManager.isBlogPostsManager = true;
	}
	
	public void updateFromServer(){
		// Every call replaces any earlier manager with a new one, so later callbacks read the new
		// manager's entries.
		this.createPostsManager();
		postsManager.updateFromServerFirstTime(this.id);
	}
	public boolean updateFromDict(JSONObject jsonObj) {
		
		// Base fields are parsed first and the base part is then saved locally, and the result is
		// always true.
		super.updateFromDict(jsonObj, this);
		
		this.saveLocallyBase();
		return true;
	}

	/**
	 * @see gr.dorrafen.posts.PostsManagerListener#postsManagerDidFinishUpdate(gr.dorrafen.posts.PostsManager)
	 */
	@Override
	public void postsManagerDidFinishUpdate(final PostsManager manager) {
		
		// The manager argument is not consulted, only whether postsManager is currently set.
		if(postsManager != null){

			this.hasRetrievedInfo =  true;
			this.entries = postsManager.entries;
			
			if(listener != null){
				
				// The listener is always called through runOnUiThread, so it can update views
				// whatever thread this callback runs on.
				Globals.mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.postsInfoDidFinishUpdate(SocialInfo.this);
						
					}
				});
			}//end if listener != null
		}//end if postsManager != null
	}
	/**
	 * @see gr.dorrafen.posts.PostsManagerListener#postsManagerDidFinishShowMoreUpdate(gr.dorrafen.posts.PostsManager)
	 */
	@Override
	public void postsManagerDidFinishShowMoreUpdate(PostsManager manager) {
		
		if(postsManager != null){
			this.hasRetrievedInfo = true;
			// Handled like a first update: only the listener method differs, and entries again
			// points at the manager's list.
			this.entries = postsManager.entries;
			
			if(listener != null){
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.postsInfoDidFinishShowMoreUpdate(SocialInfo.this);
					}
				});
			}//end if listener != null
		}//end if postsManager != null
	}
	/**
	 * @see gr.dorrafen.posts.PostsManagerListener#postsManagerDidFinishShowRecentUpdate(gr.dorrafen.posts.PostsManager)
	 */
	@Override
	public void postsManagerDidFinishShowRecentUpdate(PostsManager manager) {
		
		
		if(postsManager != null){
			
			this.hasRetrievedInfo =  true;
			this.entries = postsManager.entries;
			
			if(listener != null){
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.postsInfoDidFinishShowRecentUpdate(SocialInfo.this);
					}
				});
				 
			}//end if listener
		}//end if postsManager != null 
	}

	/**
	 * Forwards to the UI-thread notifier, and postsManagerDidSaveComment follows the same pattern
	 * for saved comments.
	 */
	public void postsManagerDidRetrieveEntry(SocialEntryInfo entry) {
		this.notifyListenerDidRetrieveEntry(entry);
	}
	/**
	 * Notify listener (UI) that an entry was retrieved
	 * @param entry, the entry object that was retrieved
	 */
	private void notifyListenerDidRetrieveEntry(final SocialEntryInfo entry){
		
		if(this.listener != null){
			
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.postsInfoDidRetrieveEntry(SocialInfo.this, entry);
					
				}
			});
		}
	}
	public void postsManagerDidSaveComment(BlogCommentInfo comment) {
		this.notifyListenerDidSaveComment(comment);
	}
	public void notifyListenerDidSaveComment(final BlogCommentInfo comment){
		
		if(this.listener != null){
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.postsInfoDidSaveComment(SocialInfo.this, comment);
				}
			});
		}
	}
	@Override
	public void postsManagerDidRetrieveEntry(PostsManager manager,
			PostEntryInfo entry) {
		
	}
	@Override
	public void postsManagerDidLikeEntry(PostsManager manager,PostEntryInfo entry) {
		
	}

	/**
	 * All inherited methods MUST call this method instead of
	 * their super getSaveLocalDict method in order to avoid
	 * Ambiguities for this (base) class during runtime
	 * @return
	 */
	public Map<String, Object> getSaveLocalDictBase(){
		return super.getSaveLocalDict();
	}

	/** 
	 * @see gr.dorrafen.posts.PostsInfo#getSaveLocalDict()
	 */
	public Map<String, Object> getSaveLocalDict(){
		Map<String, Object> superMap = getSaveLocalDictBase();
		// Entries are stored as a list of each entry's base dictionary, so an empty entries list
		// gives an empty list, while a null one throws.
		superMap.put("entries", getSaveLocalArrayEntries()); 
		return superMap;
	}
	
	/**
	 * Represents the entries as dictionaries of
	 * their save local dictionary as specified 
	 * in the PostEntryInfo class
	 * @return the entries array
	 */
	private Object getSaveLocalArrayEntries(){
		
		List<Map<String, Object>> entries = new ArrayList<Map<String,Object>>(1);
		
		for(PostEntryInfo entryInfo : this.entries){
			// The base dictionary is used so that restoreSaveLocalEntries can read it back with
			// restoreFromSaveLocalDictBase.
			entries.add(entryInfo.getSaveLocalDictBase());
		}
		
		return entries;
	}
	
	/**
	 *All inherited methods MUST call this method instead of
	 * their super restoreFromSaveLocalDictBase method in order to avoid
	 * Ambiguities for this (base) class during runtime
	 * @param map the base map that PostsInfo uses in order to restore
	 */
	public void restoreFromSaveLocalDictBase(Map<String, Object> map){
		super.restoreFromSaveLocalDict(map);
	}
	/**
	 * @see gr.dorrafen.posts.PostsInfo#restoreFromSaveLocalDict(java.util.Map)
	 */
	public void restoreFromSaveLocalDict(Map<String, Object> map){
		
		this.restoreFromSaveLocalDictBase(map);
		
		// If "entries" is absent, the entries stay as the base restore left them.
		Object obj = map.get("entries");
		
		if( obj != null ){
			this.restoreSaveLocalEntries((List<Map<String, Object>>)obj);
		}
		
	}
	
	/**
	 * This method will get the save local dictionary of each entry
	 * from the passed list and restore an infoEntry as in PostsInfo
	 * 
	 * @param list
	 */
	private void restoreSaveLocalEntries(List<Map<String, Object>> list){
		
		// Restored entries are collected here and then appended to the current entries rather than
		// replacing them, and entries must be non-null.
		List<PostEntryInfo>	newEntries = new ArrayList<PostEntryInfo>(1);
		
		Iterator<Map<String, Object>> it = list.iterator();
		SocialEntryInfo infoEntry;
		
		Map<String, Object> entry;
		
		while( it.hasNext() ){
			
			infoEntry = new SocialEntryInfo();
			// postsManager must exist before restoring, since each entry copies its users from it,
			// and a null manager throws a NullPointerException here.
			infoEntry.users = this.postsManager.users;
			
			entry			= it.next();
			
			//CAUTION !!!
			//DO NOT CALL infoEntry.restoreFromSaveLocalDict
			//We cannot call that cause we destroy the
			// inheritance mechanism.
			infoEntry.restoreFromSaveLocalDictBase(entry);
			
			newEntries.add( infoEntry );
		}
		
		//add them and empty locals
		this.entries.addAll(newEntries);
		newEntries.clear();
	}
	
	
	/**
	 * @see gr.dorrafen.ui.generic.GeneralInfo#getSavePath(java.lang.String)
	 */
	public String getSavePath(String str){
		String s =  (str == null) ? "" : str;
		// Unlike the entry and comment paths, the section path has no ".plist." part and no id, so
		// a null str gives only the resource string.
		return Globals.context.getString(R.string.SOCIAL_INFO)+s;
	}
	/**
	 * @see gr.dorrafen.posts.PostsInfo#dealloc()
	 */
	public void dealloc(){
		
		// Clearing postsManager before the base dealloc makes any later manager callbacks no-ops.
		this.entries = null;
		this.postsManager = null;
		super.dealloc();
	}
}//end of class
