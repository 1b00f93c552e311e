/*
 * Runs the pages of the blogs tab as a stack kept in fragmentsList, with the blogs list at the
 * bottom and posts, comments, description, profile and check-later pages pushed on top. Each put
 * method removes any page of the same kind, builds and wires a new one and appends it. It then
 * makes that page targetFragment, refreshes the adapter and moves to the last page. onClick pops
 * the topmost page by a fixed priority and returns the pager to the page beneath it.
 */
package gr.dorrafen.blogs;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.profile.ProfileExtraMainFragment;
import gr.dorrafen.profile.ProfileOptionsFragment;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.rooms.CommentsFragment;
import gr.dorrafen.rooms.TopicsFragment;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CheckLaterFragment;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;

public class BlogsViewPagerAdapter extends ClearViewPagerAdapter {

	public BlogsMainFragment blogsMainFragment;
	
	public BlogsFragment blogsFragment = null;
	public PostsBlogFragment postsFragment = null;
	public CommentsFragment commentsFragment = null;
	public TopicsFragment topicsFragment = null;
	
	public ProfileExtraMainFragment profileExtraFragment = null;
	public ProfileOptionsFragment profileOptionsFragment = null;
	
	public DescriptionFragment descrFragment = null;
	
	/**
	 * The page to return to. onClick sets it, the runnable that onClick posts reads it again, and
	 * it is reset to null once the pager has moved.
	 */
	public ClearViewFragment newTargetFragment = null;
	
	/**
	 * A BlogInfo passed here preloads deeper pages. With no acceptance type, the posts page
	 * follows the blogs list, plus a comments page when StateVars holds a pending comment. Any
	 * other acceptance type opens the description page instead. The last page built becomes
	 * targetFragment.
	 */
	public BlogsViewPagerAdapter (FragmentManager fm, ClearViewPager pager, BlogsMainFragment blogsMainFrag, BlogInfo info) {
		super(fm);
		this.blogsMainFragment = blogsMainFrag;
		
		this.fragmentsList = new ArrayList<>();
		
		this.blogsFragment = new BlogsFragment();
		this.blogsFragment.titleId = R.string.title_blogs;
		this.blogsFragment.pageAdapter = this;
		this.blogsFragment.mainFragment = this.blogsMainFragment;
		this.fragmentsList.add(this.blogsFragment);
		this.targetFragment = this.blogsFragment;
		
		this.pager = pager;
		if(info != null) {
			if(info.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone) {
				this.prepareNewPostsFragment(info);
				if(StateVars.postCommentInfo != null) {
					// From here on, the pending comment reports to the main fragment.
					StateVars.postCommentInfo.listener = this.blogsMainFragment;
					this.prepareNewCommentsFragment(StateVars.postCommentInfo);
				}
			}
			else {
				this.descrFragment = new DescriptionFragment();
				this.descrFragment.info = info;
				this.descrFragment.mainFragment = this.blogsMainFragment;
				this.descrFragment.pageAdapter = this;
				this.targetFragment = this.descrFragment;
				this.fragmentsList.add(this.descrFragment);
			}
		}
	}
	
	/**
	 * The check-later page takes the blogs list's place and becomes the tab's root. After this,
	 * blogsFragment is null.
	 */
	public void putNewCheckLaterFragmentToList(GeneralInfo info) {
		if (this.blogsFragment != null) {
			this.removeFragment(this.blogsFragment, null, true);
			this.blogsFragment = null;
		}
		this.checkLaterFragment = new CheckLaterFragment(info, Globals.context.getString(R.string.title_blogs));
		this.checkLaterFragment.pageAdapter = this;
		this.checkLaterFragment.mainFragment = this.blogsMainFragment;
		this.targetFragment = this.checkLaterFragment;
		this.fragmentsList.add(this.checkLaterFragment);
		this.notifyDataSetChanged();
		this.goToLastFragment();
	}

	/**
	 * Keeps at most one posts page, because an existing one is removed before the new one is
	 * appended. Returns the new page.
	 */
	public PostsBlogFragment putNewPostsFragmentToList(BlogInfo blogInfo) {
		if (this.postsFragment != null) {
			this.removeFragment(this.postsFragment, null, true);
			this.postsFragment = null;
		}
		if (this.postsFragment == null) {
			this.prepareNewPostsFragment(blogInfo);
			this.notifyDataSetChanged();
			this.goToLastFragment();
		}
		return this.postsFragment;
	}
	
	/**
	 * Only builds and appends the page; callers refresh the adapter and move the pager themselves.
	 * The page takes its title from titleStr, set to the blog's title, while titleId is set to 0.
	 */
	private void prepareNewPostsFragment(BlogInfo info) {
		this.postsFragment = new PostsBlogFragment(info);
		this.postsFragment.pageAdapter = this;
		this.postsFragment.mainFragment = this.blogsMainFragment;
		this.postsFragment.titleId = 0;
		this.postsFragment.titleStr = info.title;
		Globals.debug("BlogsViewPagerAdapter prepareNewPostsFragment new postsFragment:"+this.postsFragment);
		this.targetFragment = this.postsFragment;
		this.fragmentsList.add(this.postsFragment);
	}
	
	public CommentsFragment putNewCommentsFragmentToList(PostEntryInfo info) {
		if(this.commentsFragment != null) {
			this.removeFragment(this.commentsFragment, null, true);
			this.commentsFragment = null;
		}
		if(this.commentsFragment==null) {
			this.prepareNewCommentsFragment(info);
			this.notifyDataSetChanged();
			goToLastFragment();
		}
		return this.commentsFragment;
	}
	
	private void prepareNewCommentsFragment(PostEntryInfo info) {
		this.commentsFragment = new CommentsFragment(info);
    	this.commentsFragment.pageAdapter = this;
    	this.commentsFragment.mainFragment = this.blogsMainFragment;
    	this.targetFragment = this.commentsFragment;
    	this.fragmentsList.add(this.commentsFragment);
    	// When comments open above a posts page, that posts page is asked to clear its unused
    	// assets.
    	if(this.postsFragment != null) {
    		this.postsFragment.clearUnusedAssets();
    	}
	}
	
	/**
	 * The old page is removed from the list, and the page built by prepareExtraProfileFragment
	 * takes over the field.
	 */
	public void putExtraProfileFragmentToList(UserInfo userInfo, ClearViewFragment parentFragment) {
		if (this.profileExtraFragment != null) {
			this.removeFragment(this.profileExtraFragment, null, true);
		}
		this.prepareExtraProfileFragment(userInfo, parentFragment);
		this.notifyDataSetChanged();
		this.goToLastFragment();
	}
	
	/**
	 * parentFragment is the page onClick returns to when this profile page is popped.
	 */
	public void prepareExtraProfileFragment(UserInfo userInfo, ClearViewFragment parentFragment) {
		this.profileExtraFragment = new ProfileExtraMainFragment(userInfo, this.blogsMainFragment, parentFragment);
		this.profileExtraFragment.mainFragment = this.blogsMainFragment;
		this.profileExtraFragment.titleId = R.string.title_social;
		this.profileExtraFragment.pageAdapter = this;
		this.targetFragment = this.profileExtraFragment;
		this.fragmentsList.add(this.profileExtraFragment);
	}
	
	public void putProfileOptionsFragmentToList(ProfileQuestion question) {
		if(this.profileOptionsFragment != null) {
			this.removeFragment(this.profileOptionsFragment, null, true);
		}
		this.prepareProfileOptionsFragment(question);
		this.notifyDataSetChanged();
		this.goToLastFragment();
	}
	
	public void prepareProfileOptionsFragment(ProfileQuestion question) {
		this.profileOptionsFragment = new ProfileOptionsFragment(question);
		this.profileOptionsFragment.mainFragment = this.blogsMainFragment;
		this.profileOptionsFragment.pageAdapter = this;
		this.targetFragment = this.profileOptionsFragment;
		this.fragmentsList.add(this.profileOptionsFragment);
	}
	
	public DescriptionFragment putNewDescriptionFragment(BlogInfo info) {
		if (this.descrFragment != null) {
			this.removeFragment(this.descrFragment, null, true);
			this.descrFragment = null;
		}
		if (this.descrFragment == null) {
			this.descrFragment = new DescriptionFragment();
			this.descrFragment.info = info;
			this.descrFragment.mainFragment = this.blogsMainFragment;
			this.descrFragment.pageAdapter = this;
			this.targetFragment = this.descrFragment;
			Globals.debug("BlogsViewPagerAdapter putNewDescriptionFragment new DescriptionFragment:"+this.descrFragment);
			this.fragmentsList.add(this.descrFragment);
			this.notifyDataSetChanged();
			this.goToLastFragment();
		}
		return this.descrFragment;
	}	
	
	/**
	 * Back handling is checked in this order: profile options over a profile page, a profile page
	 * alone, comments, posts, then description. The comments and posts pages close only when
	 * button is null or is their own back button; a tap from anywhere else leaves them open.
	 */
	@Override
	public void onClick(View button) {
    	Globals.hideLoadingIndicator();
    	
    	// Handle last fragment tap of back button
    	Boolean shouldNotify = false;
    	this.newTargetFragment = null;
    	ClearViewFragment fragmentToDestroy = null;
    	if(this.pager != null) {
	    	if(this.fragmentsList.contains(this.profileExtraFragment) && this.fragmentsList.contains(this.profileOptionsFragment) ) {
	    		// Answers written on the options page mark the profile questions as changed.
	    		if(this.profileOptionsFragment.updateOptionsQuestionFromUI()) {
	    			this.profileExtraFragment.profilePageAdapter.questionsFragment.userHasMadeChanges = true;
	    		}
	    		shouldNotify = true;
	    		fragmentToDestroy = this.profileOptionsFragment;
	    		this.newTargetFragment = this.profileExtraFragment;
	    		this.profileOptionsFragment = null;
	    	}
    		else if(this.profileExtraFragment != null) {
	    		shouldNotify = true;
	    		fragmentToDestroy = this.profileExtraFragment;
	    		this.profileExtraFragment.pageAdapter = null;
	    		this.newTargetFragment = this.profileExtraFragment.parentFragment;
	    		this.profileExtraFragment = null;
	    	}
	    	else if(this.commentsFragment != null) {
				Boolean shouldGoBack = false;
				if(button == null ||
						button == this.commentsFragment.backbutton) {
					shouldGoBack = true;
				}
				if(shouldGoBack) {
					shouldNotify = true;
	    			fragmentToDestroy = this.commentsFragment;
		    		this.newTargetFragment = this.postsFragment;
					this.commentsFragment.dealloc();
					this.commentsFragment = null;
				}
			}
	    	else if(this.postsFragment != null) {
	    		// A description page still in the list is dropped as soon as posts are on top,
	    		// whether or not the posts page then closes.
	    		if(this.descrFragment != null) {
	    			this.removeFragment(this.descrFragment, null, true);
	    			this.descrFragment = null;
	    		}
	    		Boolean shouldGoBack = false;
				if(button == null ||
						button == this.postsFragment.backbutton) {
					shouldGoBack = true;
				}
				if(shouldGoBack) {
					shouldNotify = true;
	    			fragmentToDestroy = this.postsFragment;
		    		this.newTargetFragment = this.blogsFragment;
					this.postsFragment = null;
				}
	    	}
	    	else if(this.descrFragment != null) {
	    		shouldNotify = true;
	    		fragmentToDestroy = this.descrFragment;
	    		this.descrFragment.info = null;
	    		this.descrFragment.parentClickListener = null;
	    		this.descrFragment.pageAdapter = null;
	    		this.newTargetFragment = this.blogsFragment;
	    		this.descrFragment = null;
	    	}
	    	if(shouldNotify) {
	    		// Removal and navigation happen only when there is also a page to return to.
	    		if(fragmentToDestroy != null && this.newTargetFragment != null) {
	    			TouchableButton backbuttonToRemove = fragmentToDestroy.backbutton;
	    			if(backbuttonToRemove != null) {
	    				// The back button's listener is detached before removal, so the button no
	    				// longer calls into this adapter.
	    				backbuttonToRemove.setOnClickListener(null);
	    			}
	    			this.removeFragment(fragmentToDestroy, null, true);
	    			this.targetFragment = this.newTargetFragment;
	    			this.notifyDataSetChanged();
	    			
					// The Handler binds to this thread's looper. Its runnable runs after the
					// current message, once notifyDataSetChanged has returned, and finds the
					// target's index in the now shorter list.
					Handler handle = new Handler();
					handle.post(new Runnable(){
			            @Override
			            public void run() {
			            	int idx = BlogsViewPagerAdapter.this.fragmentsList.indexOf(BlogsViewPagerAdapter.this.newTargetFragment);
			            	BlogsViewPagerAdapter.this.pager.setCurrentItem(idx);
			            	// targetFragment is read back from the adapter at that index.
			            	BlogsViewPagerAdapter.this.targetFragment = (ClearViewFragment) BlogsViewPagerAdapter.this.getItem(idx);
			            	BlogsViewPagerAdapter.this.newTargetFragment = null;
			            }
			        });
	    		}
	    	}
    	}
	}
}
