/*
 * Holds one posts feed and routes saved items to it. didSaveInfo accepts a saved comment or entry
 * whose postsID equals this feed's id. New entries go to the PostsManager, and comments go to the
 * entry whose id equals the comment's entryID. The manager and the entries list are created on
 * demand and dropped by dealloc.
 */
package gr.dorrafen.posts;

import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;

import java.util.List;

public class PostsInfo extends GeneralInfo {
	
	public int parentPostsID;

	public PostsManager postsManager;
	public PostsInfoListener listener;
	public List<PostEntryInfo> entries;
	public boolean hasWhiteBoard;

	public void createPostsManager(){
		
	}
	
	
	public void updateFromServer() {
		
	}
	
	/**
	 * Distribute the new info to the corresponding PostEntryInfo
	 */
	public Boolean didSaveInfo(CVInfo savedInfo){
		Boolean found = false;
		
		// Stays -1 for any other info type, so such items match only a feed whose id is -1.
		int idToCheck = -1;
		
		if (savedInfo instanceof PostCommentInfo){
			PostCommentInfo comment = (PostCommentInfo) savedInfo;
			idToCheck = comment.postsID;
		}else if (savedInfo instanceof PostEntryInfo) {
			PostEntryInfo entry = (PostEntryInfo) savedInfo; 
			idToCheck = entry.postsID;
		}
		
		
		if (idToCheck == this.id){
			found = true;
			if (savedInfo instanceof PostEntryInfo){
				// A matching entry with any action other than new or like returns true but changes
				// nothing.
				if (savedInfo.action == CVInfo.CVInfoAction.CVInfoActionNew){
					this.entrySaved((PostEntryInfo) savedInfo);
				}else if (savedInfo.action == CVInfo.CVInfoAction.CVInfoActionLike){
					this.entryLiked((PostEntryInfo) savedInfo);
				}
			}else if (savedInfo instanceof PostCommentInfo){
				this.commentSaved((PostCommentInfo) savedInfo);
			}
			
			
		}

		return found;
	}
	
	public void entrySaved(PostEntryInfo savedEntry){
		// This relies on createPostsManager setting postsManager, which the no-op here does not
		// do.
		if (this.postsManager == null){
			this.createPostsManager();
			this.postsManager.restoreFromLocal();
		}
		this.postsManager.entrySaved(savedEntry);
		// Entries are taken from the manager after the merge, then the feed is saved.
		this.entries = this.postsManager.entries;
		this.saveLocally();
	}
	
	public void entryLiked(PostEntryInfo entryLiked){
		
	}
	
	public void commentSaved(PostCommentInfo comment){
		if (this.postsManager == null){
			this.createPostsManager();
		}
		if (this.entries == null) {
			this.postsManager.restoreFromLocal();
			this.entries = this.postsManager.entries;
		}

		// Stops at the first entry with a matching id; with no match the comment is dropped
		// silently.
		for (PostEntryInfo entry : this.entries){
			if (entry.id == comment.entryID){
				entry.commentSaved(comment);
				break;
			}
		}
	}
	
	@Override
	public void dealloc() {
		if (this.postsManager != null){
			// The listener is cleared so the manager no longer calls back into this released feed.
			this.postsManager.listener = null;
		}
		this.postsManager = null;
		this.entries = null;
	}
}
