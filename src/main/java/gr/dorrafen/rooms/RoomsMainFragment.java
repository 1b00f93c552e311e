/*
 * Hosts a pager of nested pages for the rooms flow (rooms list, topics, posts, comments,
 * description, profile) through RoomsViewPagerAdapter. It also serves as the listener for the
 * rooms manager, topics managers, posts info, save manager and profile callbacks. Each callback
 * checks which page is the adapter's targetFragment and pushes fresh data only to that page.
 * roomInfo and topicInfo hold the current selection, and refreshFromPullDownAction marks a
 * pull-down reload until a finish callback clears it. onResume gets the RoomsManager through
 * getInstance, and onPause detaches and cancels it.
 */
package gr.dorrafen.rooms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsEntryInfoListener;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.posts.PostsInfoListener;
import gr.dorrafen.profile.FollowActionListener;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.profile.UserInfoFollowGridItem;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewMainFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfileQuestionsHandler;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.user.UserProfile;
import gr.dorrafen.utils.StateVars;

/*
 * Main fragment for showing a list of rooms
 */

public class RoomsMainFragment extends ClearViewMainFragment implements RoomsManagerListener, TopicsManagerListener, PostsInfoListener, PostsEntryInfoListener,
	FollowActionListener, View.OnClickListener, ProfileQuestionsHandler {
	
	/**
	 * Fetched again on each resume; onPause clears its listener and cancels it.
	 */
	public RoomsManager roomsManager;
	
	/**
	 * Kept across view recreation; onCreateView attaches a surviving adapter to the newly inflated
	 * pager.
	 */
	public RoomsViewPagerAdapter roomsPageAdapter;
	/**
	 * Last topic picked from a topic list, cleared when a room is picked. Pull-down reload on the
	 * posts page tries it before roomInfo.singleTopic.
	 */
	private TopicInfo topicInfo;
	
	/**
	 * The room being browsed. It is set on selection, when leaving a description page, or from
	 * StateVars when resuming for a notification.
	 */
	public RoomInfo roomInfo;

	private View fragmentView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    super.onCreateView(inflater, container, savedInstanceState);
		fragmentView = inflater.inflate(R.layout.fragment_main_rooms,
			container, false);
		
		// Assigned to the inherited pager field, which the adapter is built against in onResume.
		pager = (ClearViewPager) fragmentView.findViewById(R.id.viewpager);
		// An adapter kept from an earlier view is handed to the new pager.
		if (roomsPageAdapter != null) {
			roomsPageAdapter.pager = pager;
			pager.setAdapter(roomsPageAdapter);
		}
		
		Globals.debug("RoomsMainFragment onCreateView:" + this);
		
		return fragmentView;
    }
	
	public void onResume() {
		super.onResume();
		
		roomsManager = RoomsManager.getInstance(this);
		// A null manager ends the resume early and leaves the resumed flag unchanged.
		if (roomsManager == null) {return;}
		
		Globals.RoomsFragmentResumed = true;
		
		if (Globals.notificationRequestFromActivity) {
			// Cleared before use, so the notification path runs once per request.
			Globals.notificationRequestFromActivity = false;
			
			if (this.roomsPageAdapter == null) {
				
				if (this.roomInfo == null) {
					// A room already held takes priority over the one stored in StateVars.
					this.roomInfo = StateVars.roomInfo;
				}
				
				if (this.roomInfo != null) {
					// Points the room's callbacks at this fragment so topic updates land here.
					this.roomInfo.listener = this;
				}
				
				roomsPageAdapter = new RoomsViewPagerAdapter(getChildFragmentManager(), pager, this, this.roomInfo);
				pager.setAdapter(roomsPageAdapter);
				
				// When the adapter's target is not the rooms list, the pager jumps to the last
				// page instead of staying on the first.
				if (roomsPageAdapter.targetFragment != roomsPageAdapter.roomsFragment) {
					roomsPageAdapter.goToLastFragment();
				}
			}
		}
	}
	
	public void onPause() {
		Globals.RoomsFragmentResumed = false;
		
		// Detaches this fragment from the manager before cancelling its work.
		roomsManager.listener = null;
		roomsManager.cancel();
		super.onPause();
	}

	/*
	 * If the request reload is done from the main pull down, then handle it. Here we check which fragment is the current on view, and if its for example, the topics list, 
	 * then reload the topics... or which posts... if its for the posts.
	 */
	@Override
    public void indexMainFragmentDidRequestReload(ClearViewFragment fragment) {

		// Set before dispatch so the fail callback can pass it to completeRefreshing, and every
		// finish callback resets it.
		refreshFromPullDownAction = true;
		
		if (roomsPageAdapter.targetFragment == roomsPageAdapter.roomsFragment) {
			roomsManager.updateFromServerFromPullDown();
		}
		else if (roomsPageAdapter.targetFragment == roomsPageAdapter.topicsFragment) {
	    	// The topics page refreshes the room it was opened with, which can differ from
	    	// this.roomInfo.
	    	roomsPageAdapter.topicsFragment.roomInfo.updateFromServerFromPullDown();
		}
		else if (roomsPageAdapter.targetFragment == roomsPageAdapter.postsFragment) {
			
			// On the posts page, a pull-down loads earlier entries, and only while the manager
			// reports more entries.
			if (this.topicInfo!=null && topicInfo.postsManager.hasMoreEntries) {
				topicInfo.postsManager.updateFromServerGetPrevious();
			}
			else if (this.roomInfo!=null && this.roomInfo.singleTopic!=null && this.roomInfo.singleTopic.postsManager.hasMoreEntries) {
				this.roomInfo.singleTopic.postsManager.updateFromServerGetPrevious();
			}
			
		}
			
    }
	
	public void indexMainFragmentDidSelectInfo(ClearViewFragment fragment, CVInfo info) {
		if (roomsPageAdapter!=null && info instanceof RoomInfo) {
			this.roomInfo = (RoomInfo) info;
			// A topic picked in an earlier room no longer applies.
			this.topicInfo = null;
			// Builds a fresh topics manager for the picked room. It keeps the room's own listener
			// when set and otherwise uses this fragment.
			roomInfo.createTopicsManager(roomInfo.id, roomInfo.listener!=null? roomInfo.listener : this);
			
			// Rooms with AcceptanceTypeNone open directly, either on the topics list or on the
			// posts of their single topic. Any other acceptance type shows a description page
			// first.
			if (roomInfo.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone) {
				if (roomInfo.singleTopic == null) {
					roomsPageAdapter.putNewTopicsFragmentToList(roomInfo, false);
				}
				else {
					roomsPageAdapter.putNewPostsFragmentToList(roomInfo.singleTopic, roomInfo);
				}
			}
			else {
				roomsPageAdapter.putNewDescriptionFragment(this.roomInfo);
			}
		}
		else if (roomsPageAdapter!=null && info instanceof TopicInfo) {
			this.topicInfo = (TopicInfo) info;
			roomsPageAdapter.putNewPostsFragmentToList(this.topicInfo);
		}
	}
	
	public void fragmentDidCreateView(ClearViewFragment fragment) {
		super.fragmentDidCreateView(fragment);
		
		// When the rooms page view is rebuilt, a manager with cleared contents reloads from the
		// server. Otherwise its cached contents are shown if the rooms page is the target.
		if (fragment == roomsPageAdapter.roomsFragment) {
			if (roomsManager.hasClearedContents) {
				roomsManager.updateFromServer(false);
			}
			else if (this.roomsPageAdapter.roomsFragment == this.roomsPageAdapter.targetFragment) {
				this.roomsPageAdapter.roomsFragment.updateContents( roomsManager.contents );
			}
		}
	}
	
	public void roomsManagerDidRestoredFromLocal(RoomsManager manager) {
		if (roomsPageAdapter!=null && roomsPageAdapter.roomsFragment == roomsPageAdapter.targetFragment)
			roomsPageAdapter.roomsFragment.updateContents( roomsManager.contents );
		refreshFromPullDownAction = false;
	}

	public void roomsManagerDidFinishUpdate(RoomsManager manager) {
		if (roomsPageAdapter!=null && roomsPageAdapter.roomsFragment == roomsPageAdapter.targetFragment) {
			// An empty result replaces the list with a check-later page built from the manager's
			// empty info.
			if (manager.shouldShowEmpty()) {
				roomsPageAdapter.putNewCheckLaterFragmentToList(manager.getTheEmptyInfo());
			}
			else {
				roomsPageAdapter.roomsFragment.updateContents( roomsManager.contents );
			}
		}
		refreshFromPullDownAction = false;
	}
	
	public void roomsManagerDidFailUpdate(RoomsManager manager) {
		
		if (roomsPageAdapter!=null && roomsPageAdapter.targetFragment == roomsPageAdapter.roomsFragment) {
			// Passes the pull-down flag so the list can end its refresh animation before the flag
			// is reset.
			roomsPageAdapter.roomsFragment.listViewRefreshable.completeRefreshing(this.refreshFromPullDownAction);
		}

		refreshFromPullDownAction = false;
	}
	
	public void saveManagerDidSaveInfo(CVSaveManager manager, CVInfo info) {
		if (info instanceof TopicEntryInfo || info instanceof PostCommentInfo) {
						
			// Forwards topic entries and post comments to the rooms manager before any page is
			// redrawn.
			roomsManager.didSaveInfo(info);
			
			if (roomsPageAdapter != null) {
				if (roomsPageAdapter.commentsFragment == roomsPageAdapter.targetFragment) {
					
					switch (info.infoType) {
						case CVInfoTypeTopicCommentInfo: {
							// The comments page is redrawn only when the saved comment shares a
							// parent with the entry on show.
							if ( ((TopicCommentInfo) info).parentPostsID == roomsPageAdapter.commentsFragment.topicEntryInfo.parentPostsID ) {	
								roomsPageAdapter.commentsFragment.updateComments(roomsPageAdapter.commentsFragment.topicEntryInfo.comments, false);
							}
							break;
						}
						default:
							break;
					}
				}
				else if (roomsPageAdapter.postsFragment == roomsPageAdapter.targetFragment) {
					
					switch (info.infoType) {
						case CVInfoTypeTopicEntryInfo: {
							if ( ((TopicEntryInfo) info).parentPostsID == roomsPageAdapter.postsFragment.topicInfo.parentPostsID ) {
								// Redraws from the shown topic's entries with offset 0 when the
								// saved entry's parent matches the shown topic's parent.
								roomsPageAdapter.postsFragment.updatePosts( roomsPageAdapter.postsFragment.topicInfo.entries, 0 );
							}
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	public void saveManagerDidFailSaveInfo(CVSaveManager manager, CVInfo info) {
		if (info instanceof TopicEntryInfo || info instanceof PostCommentInfo) {
			
			// Failed saves are forwarded to the rooms manager the same way as successful ones.
			roomsManager.didSaveInfo(info);

			if (roomsPageAdapter != null) {
				if (roomsPageAdapter.postsFragment == roomsPageAdapter.targetFragment) {
					
					switch (info.infoType) {
						case CVInfoTypeTopicEntryInfo: {
							// Here the entry's parentPostsID is compared with the shown topic's
							// id, while the success handler compares it with the topic's
							// parentPostsID.
							if ( ((TopicEntryInfo) info).parentPostsID == roomsPageAdapter.postsFragment.topicInfo.id ) {
								roomsPageAdapter.postsFragment.updatePosts( roomsPageAdapter.postsFragment.topicInfo.entries, 0 );
							}
						}
						default:
							break;
					}
				}
			}
		}
	}

	public void topicsManagerDidFinishUpdate(TopicsManager manager) {
		
		if (manager instanceof TopicsManager && roomsPageAdapter!=null && roomsPageAdapter.topicsFragment!=null) {
			// Every element of roomsManager.contents is cast to RoomInfo, so that list must hold
			// only rooms. Each room owning this manager takes its contents as topics.
			for (GeneralInfo _info: roomsManager.contents) {
				if (((RoomInfo)_info).topicsManager == manager) {
					((RoomInfo)_info).topicsManagerDidFinishUpdate(manager);
				}
			}
			// The topics page shows the manager's contents whichever room the manager belongs to.
			roomsPageAdapter.topicsFragment.updateContents(manager.contents);
		}
		
		refreshFromPullDownAction = false;
	}

	public void topicsManagerDidFailUpdate(TopicsManager manager) {
		
		if (roomsPageAdapter!=null && roomsPageAdapter.topicsFragment!=null) {
		
			// On failure, rooms owning this manager still take its current contents. The page is
			// not redrawn and the pull-down flag is not reset.
			for (GeneralInfo _info: roomsManager.contents) {
				
				if (((RoomInfo)_info).topicsManager == manager) {
					((RoomInfo)_info).topicsManagerDidFinishUpdate(manager);
				}
				
			};
		}
	}

	public void postsInfoDidFinishUpdate(PostsInfo info) {
		
		if (roomsPageAdapter!=null && roomsPageAdapter.postsFragment!=null && roomsPageAdapter.targetFragment == roomsPageAdapter.postsFragment) {
			// A finished update redraws every entry from offset 0.
			roomsPageAdapter.postsFragment.updatePosts(info.postsManager.entries, 0);
		}
		
		refreshFromPullDownAction = false;
	}

	public void postsInfoDidFinishShowMoreUpdate(PostsInfo info) {
		
		if (roomsPageAdapter!=null && roomsPageAdapter.postsFragment!=null && roomsPageAdapter.targetFragment == roomsPageAdapter.postsFragment) {
			// Passes the manager's previousEntriesLength where the finish handler passes 0. The
			// pull-down flag is left as it is.
			roomsPageAdapter.postsFragment.updatePosts(info.postsManager.entries, info.postsManager.previousEntriesLength);
		}
		
	}

	public void postsInfoDidFinishShowRecentUpdate(PostsInfo info) {
		// A show-recent update is handled the same way as show-more.
		postsInfoDidFinishShowMoreUpdate(info);
	}

	public void saveManagerWillSaveInfo(CVSaveManager manager, CVInfo info) {
		
		/*
		 * Here we check if the posts fragment is the one of the topic of the new entry, and update if accordingly
		 */
		
		
		if (info instanceof PostEntryInfo) {
			PostEntryInfo entryInfo = (PostEntryInfo)info;
			// Redraws before the save completes, using the postsManager's entries, when the new
			// entry's parent matches the shown topic's parent.
			if (roomsPageAdapter != null && roomsPageAdapter.postsFragment == roomsPageAdapter.targetFragment && entryInfo.parentPostsID == roomsPageAdapter.postsFragment.topicInfo.parentPostsID ) {
				roomsPageAdapter.postsFragment.updatePosts( roomsPageAdapter.postsFragment.topicInfo.postsManager.entries, 0 );
			}
		}
		else if (info instanceof PostCommentInfo) {
			PostCommentInfo commentInfo = (PostCommentInfo)info;
			if (roomsPageAdapter != null && roomsPageAdapter.commentsFragment == roomsPageAdapter.targetFragment && commentInfo.parentPostsID == roomsPageAdapter.commentsFragment.topicEntryInfo.parentPostsID ) {
				
				// The comments page is redrawn with true, where the post-save handlers pass false.
				roomsPageAdapter.commentsFragment.updateComments(roomsPageAdapter.commentsFragment.topicEntryInfo.comments, true);
			}
		}
		
	}

	public void descriptionFragmentEnterForInfo(DescriptionFragment descriptionFragment, GeneralInfo info) {

		if (roomsPageAdapter!=null) {
			// The description page hands back the room to enter; it becomes current with this
			// fragment as its listener, and its topics list opens next.
			this.roomInfo = (RoomInfo) info;
			this.roomInfo.listener = this;
			roomsPageAdapter.putNewTopicsFragmentToList(this.roomInfo, false);
		}
	}

	@Override
	public void postEntryInfoDidRetrieveComments(PostEntryInfo postEntryInfo) {
		
		if (roomsPageAdapter != null && roomsPageAdapter.commentsFragment == roomsPageAdapter.targetFragment) {
			// Only the comments page showing this very entry is refreshed.
			if ( postEntryInfo.equals( roomsPageAdapter.commentsFragment.topicEntryInfo ) ) {	
				roomsPageAdapter.commentsFragment.updateComments(roomsPageAdapter.commentsFragment.topicEntryInfo.comments, false);
			}
		}
	}

	/*
	 * These are from the PostsInfoListener. Not used here.
	 */
	
	public void postsInfoDidRetrieveEntry(PostsInfo info,
		PostEntryInfo receivedEntry) {
		//not used
	}

	public void postsInfoDidSaveComment(PostsInfo info,
		PostCommentInfo receivedEntry) {
		//not used
	}

	public void postsInfoDidLikeEntry(PostsInfo info, PostEntryInfo receivedEntry) {
		//not used
	}
	
	public void putExtraProfileFragmentToList(UserInfo user, ClearViewFragment parentFragment) {
		this.roomsPageAdapter.putExtraProfileFragmentToList(user, parentFragment);
	}
	
	/*
	 * From FollowActionListener
	 */
	
	public void notifyFollowActionListenerDidFinishFollowUnfollow(UserProfile userProfile) {
		//not used here
	}
	
	/*
	 * Opens the profile of a clicked user item
	 */
	
	public void onClick(View v) {
		
		if (v instanceof UserInfoFollowGridItem && ((UserInfoFollowGridItem)v).user!=null) {
			if (roomsPageAdapter!=null) {
				// Opens the clicked user's profile under the same parent as the current extra
				// profile page.
				roomsPageAdapter.putExtraProfileFragmentToList(((UserInfoFollowGridItem)v).user, roomsPageAdapter.profileExtraFragment.parentFragment);
			}
		}
		
	}

	@Override
	public void profileQuestionsFragmentRequestForOptions(ProfileQuestion question) {
		
		// Options open only when a profile page exists in the adapter.
		if (roomsPageAdapter!=null && roomsPageAdapter.profileExtraFragment!=null) {
			roomsPageAdapter.putProfileOptionsFragmentToList(question);
		}
		
	}
	
}
