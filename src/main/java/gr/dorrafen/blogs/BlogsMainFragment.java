/*
 * Hosts the blog screens in a ClearViewPager and routes data between the managers and the page on
 * view. onResume obtains the BlogsManager with this fragment as its listener and, when a
 * notification request is pending, builds the pager adapter for the stored blog. Callbacks from
 * the blogs manager, the selected BlogInfo and the save manager redraw a page only when that page
 * is the adapter's targetFragment. refreshFromPullDownAction is set when a reload starts and
 * cleared by the finish and fail callbacks, which lets them tell a pull-down refresh apart.
 */
package gr.dorrafen.blogs;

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

public class BlogsMainFragment extends ClearViewMainFragment implements BlogsManagerListener, PostsInfoListener, PostsEntryInfoListener, FollowActionListener, View.OnClickListener, ProfileQuestionsHandler{
	
	
	public BlogsManager blogsManager;
	public BlogInfo blogInfo;
	public BlogsViewPagerAdapter blogsPageAdapter;
	
	private View fragmentView;
	
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		fragmentView = inflater.inflate(R.layout.fragment_main_rooms, container, false);
		// The pager is kept for the adapter, which is only created later in onResume.
		pager = (ClearViewPager) fragmentView.findViewById(R.id.viewpager);
		return fragmentView;

	}
	
	@Override
	public void onResume() {
		super.onResume();

		blogsManager = BlogsManager.getInstance(this);
		
		if(blogsManager!=null){
			Globals.BlogsFragmentResumed = true; 
			// The adapter is built only for a pending notification request. The flag is reset at
			// once so the next resume does not repeat this, and an existing adapter is kept.
			if(Globals.notificationRequestFromActivity){
				Globals.notificationRequestFromActivity=false; 
				if(blogsPageAdapter==null){
					if(blogInfo==null){
						// Falls back to the blog kept in StateVars when none was selected here;
						// the adapter is still built even if both are null.
						blogInfo = StateVars.blogInfo;
					}
					if(blogInfo!=null)
						blogInfo.listener = this;
					blogsPageAdapter = new BlogsViewPagerAdapter(getChildFragmentManager(), pager, this, blogInfo);
					pager.setAdapter(blogsPageAdapter);
					// When the restored target is not the blog list, the pager moves to the last
					// page.
					if(blogsPageAdapter.targetFragment!=blogsPageAdapter.blogsFragment){
                        blogsPageAdapter.goToLastFragment();
					}
				}
			}
		}
		
	}
	
	@Override
    public void onPause() {
        Globals.BlogsFragmentResumed = false;
        // Detaching the listener and cancelling the manager keeps its results from reaching this
        // fragment while it is paused; blogsManager must have been set by onResume.
        blogsManager.blogsListener = null;
        blogsManager.cancel();
        super.onPause();
    }
	
	@Override
	public void fragmentDidCreateView(ClearViewFragment fragment) {
		super.fragmentDidCreateView(fragment);
		// Only the blog list page needs data when it is created. It is refetched if the manager's
		// contents were cleared; otherwise the cached contents are shown when that page is the
		// target.
		if(fragment==blogsPageAdapter.blogsFragment){
			if(blogsManager.hasClearedContents){
				blogsManager.updateFromServer(false);
			}else{
				if(blogsPageAdapter.blogsFragment==blogsPageAdapter.targetFragment){
					blogsPageAdapter.blogsFragment.updateContents(blogsManager.contents);
				}
			}
		}
	}
	
	@Override
	public void indexMainFragmentDidRequestReload(ClearViewFragment fragment) {
			// Set before the request so the finish or fail callback knows the update came from a
			// pull-down.
			refreshFromPullDownAction = true;
			if(blogsPageAdapter!=null){
                if(blogsPageAdapter.targetFragment==blogsPageAdapter.blogsFragment){
                        blogsManager.updateFromServerFromPullDown();
                }else if(blogsPageAdapter.targetFragment==blogsPageAdapter.postsFragment&&blogInfo!=null){
                        // On the posts page, a reload fetches earlier posts, and only while the
                        // manager reports more entries.
                        if (blogInfo.postsManager.hasMoreEntries) blogInfo.postsManager.updateFromServerGetPrevious();
                }
			}
	}
	
		@Override
	public void indexMainFragmentDidSelectInfo(ClearViewFragment fragment,
			CVInfo info) {
		if(blogsPageAdapter!=null){
            if (info instanceof BlogInfo) {
                    blogInfo = (BlogInfo) info;
                    // A blog that needs acceptance opens its description page first.
                    if (blogInfo.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone) {
                            blogsPageAdapter.putNewPostsFragmentToList(blogInfo);
                    } else {
                            blogsPageAdapter.putNewDescriptionFragment(blogInfo);
                    }
            }else {
                    // Any other info opens a description page for the blog selected last, which
                    // may still be null.
                    blogsPageAdapter.putNewDescriptionFragment(blogInfo);
            }
		}
	}
		
		@Override
		public void saveManagerWillSaveInfo(CVSaveManager manager, CVInfo info) {
			if(info instanceof PostEntryInfo){
				PostEntryInfo entry = (PostEntryInfo)info;
				if(blogsPageAdapter != null && blogsPageAdapter.postsFragment == blogsPageAdapter.targetFragment){
					// Redraws from the start only when the saved post belongs to the same parent
					// as the blog on view; comments are matched the same way against the open
					// post.
					if(entry.parentPostsID == blogsPageAdapter.postsFragment.blogInfo.parentPostsID){
						blogsPageAdapter.postsFragment.updatePosts(blogsPageAdapter.postsFragment.blogInfo.postsManager.entries , 0);
					}
				}
			}else if(info instanceof PostCommentInfo){
				PostCommentInfo entry = (PostCommentInfo)info;

				if(blogsPageAdapter != null && blogsPageAdapter.commentsFragment == blogsPageAdapter.targetFragment){
					if(entry.parentPostsID == blogsPageAdapter.commentsFragment.topicEntryInfo.parentPostsID){
						blogsPageAdapter.commentsFragment.updateComments(blogsPageAdapter.commentsFragment.topicEntryInfo.comments, false);
					}
				}
			}
		}
	
	
	/**
	 * Saved blog posts and comments reach their blog through the manager; the page on view is then
	 * redrawn.
	 */
	@Override
	public void saveManagerDidSaveInfo(CVSaveManager manager, CVInfo info) {
		if (info instanceof BlogEntryInfo) {
			// Any other kind of info returns early and triggers no redraw.
			blogsManager.entrySaved((PostEntryInfo) info);
		} else if (info instanceof BlogCommentInfo) {
			blogsManager.commentSaved((PostCommentInfo) info);
		} else {
			return;
		}
		if (blogsPageAdapter != null) {
			// The posts page needs a manager before it can redraw; otherwise the comments page is
			// tried when it is the target.
			if (blogsPageAdapter.postsFragment != null && blogsPageAdapter.postsFragment == blogsPageAdapter.targetFragment && blogsPageAdapter.postsFragment.blogInfo.postsManager != null) {
				blogsPageAdapter.postsFragment.updatePosts(blogsPageAdapter.postsFragment.blogInfo.postsManager.entries, 0);
			} else if (blogsPageAdapter.commentsFragment != null && blogsPageAdapter.commentsFragment == blogsPageAdapter.targetFragment) {
				blogsPageAdapter.commentsFragment.updateComments(blogsPageAdapter.commentsFragment.topicEntryInfo.comments, false);
			}
		}
	}
	
	@Override
	public void descriptionFragmentEnterForInfo(DescriptionFragment fragment,
			GeneralInfo info) {
		if(blogsPageAdapter!=null){
			blogInfo = (BlogInfo) info;
			// Becoming the blog's listener makes its update callbacks arrive in this fragment.
			blogInfo.listener = this;
			blogsPageAdapter.putNewPostsFragmentToList(blogInfo);
		}
	}
	
	@Override
	public void postEntryInfoDidRetrieveComments(PostEntryInfo entryInfo) {
		if(blogsPageAdapter!=null){
				if(blogsPageAdapter.commentsFragment==blogsPageAdapter.targetFragment){
				// Comments are redrawn only when the comments page is the target and shows this
				// same entry.
				if(entryInfo.equals(blogsPageAdapter.commentsFragment.topicEntryInfo)){
					blogsPageAdapter.commentsFragment.updateComments( blogsPageAdapter.commentsFragment.topicEntryInfo.comments , false);
				}
			}
		}
	}
	
	@Override
	public void blogsManagerDidRestoredFromLocal(BlogsManager manager) {
		if(blogsPageAdapter!=null){
			if(blogsPageAdapter.blogsFragment==blogsPageAdapter.targetFragment){
				blogsPageAdapter.blogsFragment.updateContents(blogsManager.contents);
			}
		}

		refreshFromPullDownAction = false;
	}
	
	@Override
	public void blogsManagerDidFinishUpdate(BlogsManager manager) {
		if(blogsPageAdapter!=null){
			if(blogsPageAdapter.blogsFragment==blogsPageAdapter.targetFragment){
				if(blogsManager.shouldShowEmpty()){
					// An empty result swaps in a check-later page built from the manager's empty
					// info instead of showing an empty list.
					blogsPageAdapter.putNewCheckLaterFragmentToList(blogsManager.getTheEmptyInfo());
				}else{
					blogsPageAdapter.blogsFragment.updateContents(blogsManager.contents);
				}
			}
		}
		refreshFromPullDownAction = false;
	}
	
	@Override
	public void blogsManagerDidFailUpdate(BlogsManager manager) {
		if(blogsPageAdapter!=null){
			if(blogsPageAdapter.targetFragment==blogsPageAdapter.blogsFragment){
                // Passing the flag lets the list finish its refresh state according to whether a
                // pull-down started it.
                blogsPageAdapter.blogsFragment.listViewRefreshable.completeRefreshing(refreshFromPullDownAction);
			}
		}
		refreshFromPullDownAction = false;
	}
	@Override
	public void postsInfoDidFinishUpdate(PostsInfo info) {

		if(blogsPageAdapter!=null&&blogsPageAdapter.postsFragment!=null){
			if(blogsPageAdapter.targetFragment==blogsPageAdapter.postsFragment){
                blogsPageAdapter.postsFragment.updatePosts(info.postsManager.entries , 0);
			}
		}
		refreshFromPullDownAction = false;
	}
	
	@Override
	public void postsInfoDidFinishShowMoreUpdate(PostsInfo info) {

		if(blogsPageAdapter!=null&&blogsPageAdapter.postsFragment!=null){
			if(blogsPageAdapter.targetFragment==blogsPageAdapter.postsFragment)
                blogsPageAdapter.postsFragment.updatePosts(info.postsManager.entries ,  info.postsManager.previousEntriesLength);
		}
	
	}
	@Override
	public void postsInfoDidFinishShowRecentUpdate(PostsInfo info) {
		// Showing recent posts is handled the same way as showing more.
		postsInfoDidFinishShowMoreUpdate(info);
	}
	
	/**
	 * Saved comments, likes, retrieved entries and follow changes need no action in this fragment.
	 */
	@Override
	public void postsInfoDidSaveComment(PostsInfo info,
			PostCommentInfo entry) {
			}
	
	
	@Override
	public void postsInfoDidLikeEntry(PostsInfo info, PostEntryInfo entry) {
		
	}
	
	@Override
	public void postsInfoDidRetrieveEntry(PostsInfo info,
			PostEntryInfo entry) {
		
	}

	@Override
	public void notifyFollowActionListenerDidFinishFollowUnfollow(
			UserProfile profile) {
		
	}
	
//============================ Profile Fragments Methods ===========================	
	public void putExtraProfileFragmentToList(UserInfo user, ClearViewFragment parentFragment) {
		// Requires the adapter to exist.
		blogsPageAdapter.putExtraProfileFragmentToList(user, parentFragment);
	}
	@Override
	public void profileQuestionsFragmentRequestForOptions(
			ProfileQuestion question) {
		// Options are only pushed while a profile page is open in the adapter.
		if(blogsPageAdapter == null || blogsPageAdapter.profileExtraFragment == null ){
			return;
		}
		blogsPageAdapter.putProfileOptionsFragmentToList(question);
	}
	
	@Override
	public void onClick(View v) {
		
		// A member tapped in a profile's following grid opens that member's profile.
		if (v instanceof UserInfoFollowGridItem && ((UserInfoFollowGridItem)v).user!=null && blogsPageAdapter!=null) {
			// The new profile page gets the same parent fragment as the profile page already open.
			blogsPageAdapter.putExtraProfileFragmentToList(((UserInfoFollowGridItem)v).user, blogsPageAdapter.profileExtraFragment.parentFragment);
		}
	}

}
