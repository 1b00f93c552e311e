/*
 * Hosts the home view pager and routes events between HomeManager, the pager adapter's child
 * fragments and the posts, profile and save listeners. The HomeManager listener is set to this
 * fragment on create and resume, and cleared with cancel() on pause. The pager adapter is built in
 * onResume only while Globals.notificationRequestFromActivity is set, so several handlers check it
 * for null. Each update callback refreshes whichever fragment is the adapter's targetFragment,
 * using manager news or tasks or posts entries. refreshFromPullDownAction is set by a reload
 * request and cleared by the finish and fail handlers.
 */
package gr.dorrafen.home;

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
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.profile.UserInfoFollowGridItem;
import gr.dorrafen.social.SocialCommentInfo;
import gr.dorrafen.social.SocialEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewMainFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfileQuestionsHandler;
import gr.dorrafen.user.MainUserInfo;

//========================================================================================================
//Class HomeMainFragment
//========================================================================================================
public class HomeMainFragment extends ClearViewMainFragment implements HomeManagerListener, PostsInfoListener, PostsEntryInfoListener, View.OnClickListener, ProfileQuestionsHandler {

	/**
	 * Null until onResume builds it; once built it is not rebuilt on later resumes.
	 */
	public HomeViewPagerAdapter pageAdapter;
	/**
	 * Kept across view recreation; an existing manager only has its listener pointed back here,
	 * otherwise getInstance(this) supplies one.
	 */
	public HomeManager homeManager;
	private View fragmentView;

	//	======================================================================================================
	//	Fragment Life Cycle
	//	======================================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if(homeManager!=null) homeManager.listener = this;
		else homeManager = HomeManager.getInstance(this);
		
		fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
		// Removes any touch listener from the home view.
		fragmentView.findViewById(R.id.home).setOnTouchListener(null);

		// pager is an inherited field; its adapter is attached only later, in onResume.
		pager = (ClearViewPager)fragmentView.findViewById(R.id.viewpager);
		return fragmentView;
	}

	@Override
	public void onResume(){
		super.onResume();

		// Cleared again in both onPause and onDestroy, so it is true only between resume and
		// pause.
		Globals.HomeFragmentResumed = true;
		homeManager.listener = this;

		// The flag is reset before building, so later resumes skip this block unless it is set
		// again.
		if(Globals.notificationRequestFromActivity){
			Globals.notificationRequestFromActivity=false;

			if(pageAdapter == null){
				pageAdapter = new HomeViewPagerAdapter(getChildFragmentManager(), pager, this);
				pager.setAdapter(pageAdapter);

				// When the adapter's first target is not the welcome page, the pager jumps
				// straight to its last fragment.
				if(pageAdapter.targetFragment!=pageAdapter.welcomeFragment){// message from notifications
					pageAdapter.goToLastFragment();
				}
			}	
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Globals.HomeFragmentResumed = false;
		Globals.existsUpdateNotifHomeManager = false;
	}

	@Override
	public void onPause() {
		Globals.HomeFragmentResumed = false;
		// Clears the listener and cancels pending work before super.onPause; onResume sets the
		// listener again.
		homeManager.listener = null;
		homeManager.cancel();
		super.onPause();
	}

	//	======================================================================================================
	//	ClearViewFragmentListener 
	//	======================================================================================================
	@Override
	public void fragmentDidCreateView(ClearViewFragment fragment) {

		// Assumes pageAdapter exists, since its fields are read without a null check.
		refreshFromPullDownAction=false;

		// The welcome page triggers a server update, while news and tasks pages are filled at once
		// from the manager's current data.
		if (fragment==pageAdapter.welcomeFragment) {
			homeManager.updateFromServer(false);
		}
		else if (fragment==pageAdapter.homeNewsFragment) {
			pageAdapter.homeNewsFragment.updateContents(homeManager.news);
		}
		else if (fragment==pageAdapter.homeTasksFragment) {
			pageAdapter.homeTasksFragment.updateContents(homeManager.tasks);
		}
		else if (fragment==pageAdapter.profilePrincipalFragment){
		}

	}

	//	======================================================================================================
	//	HomeWelcomeFragment Listener 
	//	======================================================================================================
	public void welcomeFragmentDidSelectInfo (GeneralInfo info) {

		// Maps the selected home item's type to a new fragment pushed onto the adapter; the
		// profile entry uses the MainUserInfo instance, and other types are ignored.
		switch (info.type) {
		case InfoTypeHomeTasks:
			pageAdapter.putNewHomeTasksFragmentToList();
			break;
		case InfoTypeHomeNews:
			pageAdapter.putNewHomeNewsFragmentToList();
			break;

		case InfoTypePage:
			pageAdapter.putNewDescriptionFragmentToList(info);
			break;

		case InfoTypeHomeSocial:
			pageAdapter.putNewSocialFragmentToList(info);
			break;

		case InfoTypeHomeProfile:
			pageAdapter.putNewProfileFragmentToList(MainUserInfo.getInstance());
			break;

		default:
			break;
		}

	}

	//	======================================================================================================
	//	ClearViewMainFragment Listener 
	//	======================================================================================================
	@Override
	public void indexMainFragmentDidSelectInfo(ClearViewFragment fragment, CVInfo cvInfo) {
		// Infos that are not GeneralInfo are ignored. Text-like types open a description page
		// inside the pager; room, diary, blog and poll go to the main activity's showInfo; extra
		// diary questions pass the original cvInfo to showExtraInfo.
		if (cvInfo instanceof GeneralInfo) {
			GeneralInfo info = (GeneralInfo)cvInfo;
			switch (info.type) {
			case InfoTypePage:
			case InfoTypeNews:
			case InfoTypeEmail:
			case InfoTypePM:
			case InfoTypeTaskText:
				pageAdapter.putNewDescriptionFragmentToList(info);
				break;

			case InfoTypeRoom:
			case InfoTypeDiary:
			case InfoTypeBlog:
			case InfoTypePoll:

				Globals.mainActivity.showInfo(info, null);
				break;

			case InfoTypeExtraDiaryQuestion:
				Globals.mainActivity.showExtraInfo(cvInfo, null);
				break;

			default:
				break;
			}
		}
	}

	//	======================================================================================================
	//	HomeManager Listener 
	//	======================================================================================================
	@Override
	public void homeManagerDidFinishUpdate(HomeManager manager) {

		// Data is applied only when the target is the welcome, news or tasks page; the pull-down
		// flag is cleared whatever the target.
		if (pageAdapter!=null) {
			if (pageAdapter.targetFragment==pageAdapter.welcomeFragment) {
				pageAdapter.welcomeFragment.updateContents();
			}
			else if (pageAdapter.targetFragment==pageAdapter.homeNewsFragment) {
				pageAdapter.homeNewsFragment.updateContents(homeManager.news);
			}
			else if (pageAdapter.targetFragment==pageAdapter.homeTasksFragment) {
				pageAdapter.homeTasksFragment.updateContents(homeManager.tasks);
			}
		}

		refreshFromPullDownAction = false;
	}

	@Override
	public void homeManagerDidFailUpdate(HomeManager manager) {
		
		// On failure the target's refreshable list is told to finish, with the flag saying whether
		// a pull-down started it; targetFragment must be non-null whenever the adapter exists.
		if (pageAdapter!=null && pageAdapter.targetFragment.listViewRefreshable!=null) {
			pageAdapter.targetFragment.listViewRefreshable.completeRefreshing(refreshFromPullDownAction);
		}
		refreshFromPullDownAction = false;
		
	}

	//	======================================================================================================
	//	Action Bar Listener 
	//	======================================================================================================
	@Override
	public void indexMainFragmentDidRequestReload(ClearViewFragment fragment) {

		// Set before the request so the finish and fail handlers can tell a pull-down reload from
		// other updates.
		refreshFromPullDownAction = true;

		// Welcome, tasks and news share the same manager reload, and social asks its posts manager
		// for previous entries. For any other target only the flag is set, and it stays true until
		// a later callback clears it.
		if (pageAdapter.targetFragment==pageAdapter.welcomeFragment) {
			homeManager.updateFromServerFromPullDown();
		}
		else if (pageAdapter.targetFragment==pageAdapter.homeTasksFragment) {
			homeManager.updateFromServerFromPullDown();
		}
		else if (pageAdapter.targetFragment==pageAdapter.homeNewsFragment) {
			homeManager.updateFromServerFromPullDown();
		}
		else if (pageAdapter.targetFragment==pageAdapter.socialFragment) {
			pageAdapter.socialFragment.socialInfo.postsManager.updateFromServerGetPrevious();
		}
	}


	//	======================================================================================================
	//	SocialFragment Listener 
	//	======================================================================================================
	@Override
	public void postEntryInfoDidRetrieveComments(PostEntryInfo entryInfo) {

		// Comments refresh only when the comments page is showing and the entry equals its topic
		// entry.
		if (pageAdapter!=null && pageAdapter.commentsFragment==pageAdapter.targetFragment) {

			if (entryInfo.equals(pageAdapter.commentsFragment.topicEntryInfo)) {
				pageAdapter.commentsFragment.updateComments(pageAdapter.commentsFragment.topicEntryInfo.comments,false);
			}
		}

	}

	//	======================================================================================================
	//	PostsInfo Listener 
	//	======================================================================================================
	@Override
	public void postsInfoDidFinishUpdate(PostsInfo info) {

		if (pageAdapter!=null && pageAdapter.socialFragment!=null) {
			if (pageAdapter.targetFragment==pageAdapter.socialFragment) {
				// A full update passes 0 as the second argument, where the show-more handler
				// passes previousEntriesLength.
				pageAdapter.socialFragment.updatePosts(info.postsManager.entries, 0);
			}
		}

		refreshFromPullDownAction = false;
	}

	@Override
	public void postsInfoDidFinishShowMoreUpdate(PostsInfo info) {

		if (pageAdapter!=null && pageAdapter.socialFragment!=null) {
			if (pageAdapter.targetFragment==pageAdapter.socialFragment) {
				pageAdapter.socialFragment.updatePosts(info.postsManager.entries, info.postsManager.previousEntriesLength);
			}
		}

	}

	@Override
	public void postsInfoDidFinishShowRecentUpdate(PostsInfo info) {
		// Recent updates take the same path as show-more, so they also pass previousEntriesLength.
		postsInfoDidFinishShowMoreUpdate(info);
	}

	/**
	 * This and the next two callbacks do nothing here.
	 */
	@Override
	public void postsInfoDidRetrieveEntry(PostsInfo info, PostEntryInfo entry) {
	}

	@Override
	public void postsInfoDidSaveComment(PostsInfo info, PostCommentInfo entry) {
	}

	@Override
	public void postsInfoDidLikeEntry(PostsInfo info, PostEntryInfo entry) {
	}

	//	======================================================================================================
	//	OnClickListener 
	//	======================================================================================================
	@Override
	public void onClick(View v) {

		// Only follow-grid items that carry a user react to clicks.
		if ((v instanceof UserInfoFollowGridItem) && ((UserInfoFollowGridItem)v).user != null){

			if(pageAdapter != null) {

				// Example: a profile page showing user 5 and a click on user 7 pushes an extra
				// profile with null as the second argument. A click on user 5 falls through to the
				// social branch, and does nothing if no social fragment exists.
				if(pageAdapter.profilePrincipalFragment != null && pageAdapter.profilePrincipalFragment.profile.id != ((UserInfoFollowGridItem)v).user.id) {
					
					pageAdapter.putExtraProfileFragmentToList(((UserInfoFollowGridItem)v).user,null);
				}
				else if (pageAdapter.socialFragment != null) {

					pageAdapter.putExtraProfileFragmentToList(((UserInfoFollowGridItem)v).user,pageAdapter.socialFragment);
				}
			}
		}
	}
	
	/* ProfileQuestionsHandler */

	@Override
	public void profileQuestionsFragmentRequestForOptions(ProfileQuestion question) {

		//TODO: HANDLE IN THE CORRECT CONTEXTS
		if (pageAdapter!=null  && (pageAdapter.profilePrincipalFragment!=null || pageAdapter.socialFragment!=null)) {
				// Options open whenever a profile or social fragment exists, whichever page is
				// current.
				pageAdapter.putProfileOptionsFragmentToList(question);
		}
	}

	//	======================================================================================================
	//	CVSaveManagerListener 
	//	======================================================================================================
	@Override
	public void saveManagerDidSaveInfo(CVSaveManager manager, CVInfo info) {

		// Only social entries and comments are handled, and homeManager receives every such save
		// before the adapter is checked.
		if (info instanceof SocialEntryInfo || info instanceof SocialCommentInfo) {

			homeManager.didSaveInfo(info);

			if (pageAdapter!=null) {
				if (pageAdapter.commentsFragment==pageAdapter.targetFragment){

					switch (info.infoType) {
					case CVInfoTypeSocialCommentInfo:

						// Refreshes only when the saved comment's parentPostsID matches the topic
						// entry's.
						if (((SocialCommentInfo)info).parentPostsID==pageAdapter.commentsFragment.topicEntryInfo.parentPostsID) {
							pageAdapter.commentsFragment.updateComments(pageAdapter.commentsFragment.topicEntryInfo.comments,false);
						}
						break;

					default:
						break;
					}
				}
				else if (pageAdapter.socialFragment==pageAdapter.targetFragment){

					switch (info.infoType) {
					case CVInfoTypeSocialEntryInfo:

						// Refreshes from the first post only when the saved entry's parentPostsID
						// matches the social page's.
						if (((SocialEntryInfo)info).parentPostsID==pageAdapter.socialFragment.socialInfo.parentPostsID) {
							pageAdapter.socialFragment.updatePosts(pageAdapter.socialFragment.socialInfo.entries, 0);
						}
						break;

					default:
						break;
					}
				}
			}
			
		}
	}

}
