/*
 * Builds and keeps the stack of pages that a rooms screen shows in its pager: the rooms list, then
 * a room's topics, a topic's posts and a post's comments, plus side pages for descriptions,
 * check-later lists and profiles. Each put… method drops any existing page of its kind and calls
 * the matching prepare… method. That method creates the page, wires it to this adapter and the
 * main fragment, appends it to fragmentsList and makes it targetFragment; the put… method then
 * refreshes the pager and moves to the last page. onClick goes back one level by removing the top
 * page and scrolling to the page beneath it.
 */
package gr.dorrafen.rooms;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.posts.PostsTopicFragment;
import gr.dorrafen.profile.ProfileExtraMainFragment;
import gr.dorrafen.profile.ProfileOptionsFragment;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CheckLaterFragment;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.IndexFragment;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.StateVars;

import java.util.ArrayList;

public class RoomsViewPagerAdapter extends ClearViewPagerAdapter {

	/**
	 * Room whose topics or single topic are shown. It is set by prepareNewTopicsFragment and by
	 * the two-argument prepareNewPostsFragment, and read when a posts page copies the white board
	 * flag.
	 */
	private RoomInfo roomInfo;

	public PostsTopicFragment postsFragment;
	public CommentsFragment commentsFragment;
	public ProfileOptionsFragment profileOptionsFragment;
	public ProfileExtraMainFragment profileExtraFragment;
	public RoomsFragment roomsFragment;
	public TopicsFragment topicsFragment; 
	public DescriptionFragment descrFragment; 
	public RoomsMainFragment roomsMainFragment;
	/**
	 * Page that onClick will scroll to. It is a field rather than a local because the posted
	 * Runnable reads it after onClick returns, and the Runnable clears it.
	 */
	public ClearViewFragment newTargetFragment;

	public RoomsViewPagerAdapter(FragmentManager fragm, ClearViewPager pager,
			RoomsMainFragment fragment, RoomInfo info) {
		
		super(fragm);
		
		roomsMainFragment = fragment;

		// The order of fragmentsList is the page order, so the rooms page added first sits beneath
		// every later page.
		fragmentsList = new ArrayList<>();

		roomsFragment = new RoomsFragment();
		roomsFragment.titleId = R.string.title_rooms;
		roomsFragment.pageAdapter = this;
		roomsFragment.mainFragment = roomsMainFragment;
		fragmentsList.add(roomsFragment);
		targetFragment = roomsFragment;

		this.pager = pager;
		
		// The starting stack depends on info and on saved state. For example, a room with no
		// acceptance type, no single topic, a saved topic and a saved comment gives [rooms,
		// topics, posts, comments], with comments as the target; a null info leaves only [rooms].
		// The constructor itself neither notifies the pager nor scrolls.
		if (info != null) {
			if (info.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone) {
				
				if (info.singleTopic == null) {
					prepareNewTopicsFragment(info, false);
					if( StateVars.topicInfo != null ) {
						// Saved state from StateVars is pointed at the new main fragment before
						// its pages are rebuilt.
						StateVars.topicInfo.listener = roomsMainFragment;
				        prepareNewPostsFragment(StateVars.topicInfo);
				        if( StateVars.postCommentInfo != null ) {
				        	StateVars.postCommentInfo.listener = roomsMainFragment;
				            prepareNewCommentsFragment(StateVars.postCommentInfo);
				        }
				    }
				} else {
					// A single-topic room skips the topics page, giving [rooms, posts], plus
					// comments if a comment was saved.
					info.singleTopic.listener = roomsMainFragment;
					prepareNewPostsFragment(info.singleTopic, info);
					if( StateVars.postCommentInfo != null ) {
						StateVars.postCommentInfo.listener = roomsMainFragment;
						prepareNewCommentsFragment(StateVars.postCommentInfo);
					}
				}
			}  else { 
				// Any other acceptance type shows only the description page above the rooms list:
				// [rooms, description].
				descrFragment = new DescriptionFragment();
				descrFragment.info = info;
				descrFragment.mainFragment = roomsMainFragment;
				descrFragment.pageAdapter = this;
				targetFragment = descrFragment;
				fragmentsList.add(descrFragment);
			}
		} 
	}

	// NEW CHECK LATER FRAGMENT
	public void putNewCheckLaterFragmentToList(GeneralInfo info) {

		// The check-later page takes the rooms page's place, and roomsFragment is nulled so that
		// onClick falls back to checkLaterFragment as the target.
		if( roomsFragment != null) {
			removeFragment(roomsFragment, null, true);
			roomsFragment = null;
		} 

		checkLaterFragment = new CheckLaterFragment(info, Globals.context.getString(R.string.title_rooms));
		checkLaterFragment.pageAdapter = this;
		checkLaterFragment.mainFragment = roomsMainFragment;

		targetFragment = checkLaterFragment;
		fragmentsList.add(checkLaterFragment);

		notifyDataSetChanged();
		goToLastFragment();

	} 

	// NEW TOPICS FRAGMENT
	public IndexFragment putNewTopicsFragmentToList(RoomInfo info, Boolean calledFromRoomsFragment) {

		// Only one topics page is kept: an old one is removed from the list before the new one is
		// appended at the end.
		if( topicsFragment != null) {
			removeFragment(topicsFragment, null, true);
			topicsFragment = null;
		} 

		if( topicsFragment == null) {
			prepareNewTopicsFragment(info, calledFromRoomsFragment);
			notifyDataSetChanged();
			goToLastFragment();
		}

		return topicsFragment;
	} 

	private void prepareNewTopicsFragment(RoomInfo info, Boolean calledFromRoomsFragment) {
		// Stored here so that posts pages opened from this room copy its white board flag.
		this.roomInfo = info;
		topicsFragment = new TopicsFragment(info, calledFromRoomsFragment );
		topicsFragment.pageAdapter = this;
		topicsFragment.mainFragment = roomsMainFragment;

		Globals.debug("RoomsViewPagerAdapter prepareNewTopicsFragment new topicsFragment:" + topicsFragment);

		targetFragment = topicsFragment;
		fragmentsList.add(topicsFragment);
	}

	// NEW POSTS FRAGMENT
	public PostsTopicFragment putNewPostsFragmentToList(PostsInfo info) {

		// Same replace-then-append pattern as the topics page, so a topic reopened from topics
		// replaces the earlier posts page.
		if( postsFragment != null) {
			removeFragment(postsFragment, null, true);
			postsFragment = null;
		} 

		if( postsFragment == null) {
			prepareNewPostsFragment(info);
			notifyDataSetChanged();
			goToLastFragment();
		}

		return postsFragment;
	}

	// NEW POSTS FRAGMENT
	// REQUIRED FOR THE CASE OF SINGLE POSTS
	PostsTopicFragment putNewPostsFragmentToList(PostsInfo info, RoomInfo infoRoomInfo) {

		// Package-private variant used for single-topic rooms; it goes through the two-argument
		// prepareNewPostsFragment.
		if( postsFragment != null) {
			removeFragment(postsFragment, null, true);
			postsFragment = null;
		} 

		if( postsFragment == null) {
			prepareNewPostsFragment(info, infoRoomInfo);
			notifyDataSetChanged();
			goToLastFragment();
		}

		return postsFragment;
	}

    // PREPARE POSTS FRAGMENT
    // the posts info takes over the white board flag of the current room
    public PostsTopicFragment prepareNewPostsFragment(PostsInfo info) {

        if (roomInfo != null) info.hasWhiteBoard = roomInfo.hasWhiteBoard;
        // info must be a TopicInfo, since the cast fails otherwise.
        postsFragment = new PostsTopicFragment((TopicInfo)info);

        postsFragment.pageAdapter = this;
        postsFragment.mainFragment = roomsMainFragment;

        Globals.debug("RoomsViewPagerAdapter prepareNewPostsFragment new postsFragment:" + postsFragment);

        targetFragment = postsFragment;
        fragmentsList.add(postsFragment);

        return postsFragment;

    }

	public void prepareNewPostsFragment(PostsInfo info, RoomInfo infoRoomInfo) {

		// Single-topic case: the page is flagged and the room is stored in StateVars.roomInfo,
		// since no topics page holds it. The topic takes this room's white board flag.
		this.roomInfo = infoRoomInfo;
		// roomInfo is set before this call so that the one-argument version copies the white board
		// flag from infoRoomInfo.
		postsFragment = prepareNewPostsFragment(info);
        postsFragment.caseOfSingleTopic = true;

		StateVars.roomInfo = infoRoomInfo;
	}

	// NEW COMMENTS FRAGMENT
	public CommentsFragment putNewCommentsFragmentToList(PostEntryInfo info ) {

		if( commentsFragment != null) {
			removeFragment(commentsFragment, null, true);
			commentsFragment = null;
		} 

		if( commentsFragment == null) {
			prepareNewCommentsFragment(info);
			notifyDataSetChanged();
			goToLastFragment();
		}

		return commentsFragment;
	}

	private void prepareNewCommentsFragment(PostEntryInfo info) {
		commentsFragment = new CommentsFragment(info);
		commentsFragment.pageAdapter = this;
		commentsFragment.mainFragment = roomsMainFragment;

		targetFragment = commentsFragment;
		fragmentsList.add(commentsFragment);

		// to force release on the postsFragment manually
		if( postsFragment != null) {
			// The posts page stays in fragmentsList beneath the comments page, so its assets are
			// released and its white board hidden while it is covered.
			postsFragment.clearUnusedAssets();
			if( postsFragment.whiteBoard != null ) postsFragment.whiteBoard.setVisibility(View.GONE);
		}
	}

	// EXTRA PROFILE FRAGMENT
	public void putExtraProfileFragmentToList(UserInfo userInfo, ClearViewFragment parentFragment) {

		// The old extra profile page is removed from the list; the field keeps pointing at it
		// until the new page overwrites it.
		if( profileExtraFragment != null) {
			removeFragment(profileExtraFragment, null, true);
		} 

		prepareExtraProfileFragment(userInfo, parentFragment);
		notifyDataSetChanged();
		goToLastFragment();
	}

	public void prepareExtraProfileFragment(UserInfo userInfo, ClearViewFragment parentFragment) {
		// parentFragment is the page that onClick scrolls back to when this page is closed.
		profileExtraFragment = new ProfileExtraMainFragment(userInfo, roomsMainFragment, parentFragment);
		profileExtraFragment.mainFragment = roomsMainFragment;
		profileExtraFragment.titleId = R.string.title_social;
		profileExtraFragment.pageAdapter = this;

		targetFragment = profileExtraFragment;
		fragmentsList.add(profileExtraFragment);
	}

	// PROFILE OPTIONS FRAGMENT
	public void putProfileOptionsFragmentToList(ProfileQuestion question) {

		if( profileOptionsFragment != null) {
			removeFragment(profileOptionsFragment, null, true);
		} 

		prepareProfileOptionsFragment(question);
		notifyDataSetChanged();
		goToLastFragment();
	}

	public void prepareProfileOptionsFragment(ProfileQuestion question) {
		profileOptionsFragment = new ProfileOptionsFragment(question);
		profileOptionsFragment.mainFragment = roomsMainFragment;
		profileOptionsFragment.pageAdapter = this;
		targetFragment = profileOptionsFragment;
		fragmentsList.add(profileOptionsFragment);
	}

	// NEW DESCRIPTION FRAGMENT
	public DescriptionFragment putNewDescriptionFragment(RoomInfo info) {

		// Same replace-then-append pattern as the other pages, but built inline rather than
		// through a prepare method.
		if( descrFragment != null) {
			removeFragment(descrFragment, null, true);
			descrFragment = null;
		} 

		if( descrFragment == null) {
			descrFragment = new DescriptionFragment(); 
			descrFragment.info = info;
			descrFragment.mainFragment = roomsMainFragment;
			descrFragment.pageAdapter = this;
			targetFragment = descrFragment;

			Globals.debug("RoomsViewPagerAdapter putNewDescriptionFragment new DescriptionFragment:" + descrFragment);

			fragmentsList.add(descrFragment);
			notifyDataSetChanged();
			goToLastFragment();
		}

		return descrFragment;
	}

	// BACK DISPLACEMENT WITHIN FRAGMENTS VIEW
	@Override
	public void onClick(View v ) {

		// Only the first matching branch runs, in this priority: profile options over an extra
		// profile, then the extra profile, comments, posts, topics and description. For comments,
		// posts and topics, v must be null or that page's own back button; any other view leaves
		// the stack unchanged.
		Globals.hideLoadingIndicator();
		Boolean shouldNotify = false;
		newTargetFragment = null;

		ClearViewFragment fragmentToDestroy = null;

		if( pager != null ) {

			// Trying to remove extra profile options fragment
			if( fragmentsList.contains(profileExtraFragment) && fragmentsList.contains(profileOptionsFragment) ) {

				// If updateOptionsQuestionFromUI returns true, the profile questions are marked as
				// changed before the options page is dropped.
				if( profileOptionsFragment.updateOptionsQuestionFromUI() ) {
					profileExtraFragment.profilePageAdapter.questionsFragment.userHasMadeChanges = true;
				}
				shouldNotify = true;
				fragmentToDestroy = profileOptionsFragment;
				newTargetFragment = profileExtraFragment;

				profileOptionsFragment = null;

			} else if( profileExtraFragment != null ) {

				shouldNotify = true;
				fragmentToDestroy = profileExtraFragment;

				profileExtraFragment.pageAdapter = null;

				// focus to the parent fragment!
				newTargetFragment = profileExtraFragment.parentFragment;

				profileExtraFragment = null;

			} else if( commentsFragment != null ) {

				Boolean shouldGoBack = 
						v == null ||
						v == commentsFragment.backbutton;

				if( shouldGoBack ) {
					shouldNotify = true;
					fragmentToDestroy = commentsFragment;
					newTargetFragment = postsFragment;

					commentsFragment.dealloc();
					commentsFragment = null;
				}

			} else if( postsFragment != null ) {

				Boolean shouldGoBack = 
						v == null ||
						v == postsFragment.backbutton;

				if( shouldGoBack ) {
					shouldNotify = true;
					fragmentToDestroy = postsFragment;

					if (topicsFragment != null) {
						newTargetFragment = topicsFragment;

						// Going back from posts asks the room to update from the server and
						// refreshes the topics page with the topics manager's current contents.
						topicsFragment.roomInfo.updateFromServer(true);
						topicsFragment.updateContents(topicsFragment.roomInfo.topicsManager.contents);

					} else if( roomsFragment != null ) {
						newTargetFragment = roomsFragment;
					} else {
						// The check-later page took the rooms page's place.
						newTargetFragment = checkLaterFragment;
					}

					postsFragment.dealloc();
					postsFragment = null;
				}

			} else if( topicsFragment != null ) {

				// Whenever this branch is reached, any description page is removed at once, even
				// when v is not the back button.
				if( descrFragment != null) {
					removeFragment(descrFragment, null, true);
					descrFragment = null;
				}

				Boolean shouldGoBack = 
						v == null ||
						v == topicsFragment.backbutton;

				if( shouldGoBack ) {
					shouldNotify = true;
					fragmentToDestroy = topicsFragment;
					newTargetFragment = roomsFragment != null ? roomsFragment : checkLaterFragment;

					topicsFragment = null;
				}
			} else if( descrFragment != null ) {
				
				shouldNotify = true;
				fragmentToDestroy = descrFragment;
				
				// The description page's references are cleared before it is dropped.
				descrFragment.info = null;
				descrFragment.parentClickListener = null;
				descrFragment.pageAdapter = null;

				newTargetFragment = roomsFragment != null ? roomsFragment : checkLaterFragment;

				descrFragment = null;
			}

			// Nothing is removed unless a target page exists. Where the check-later page replaced
			// the rooms page, it is the target instead.
			if( shouldNotify && fragmentToDestroy != null && newTargetFragment != null ) {
				// Clearing the removed page's back button listener stops late clicks on it from
				// reaching the handler it was given.
				if( fragmentToDestroy.backbutton != null ) {
					fragmentToDestroy.backbutton.setOnClickListener(null);
				}

				removeFragment(fragmentToDestroy, null, true);

				targetFragment = newTargetFragment;
				notifyDataSetChanged();

				// The scroll is posted to the current thread's looper, so it runs after this click
				// has finished. The index is looked up at that point from the now shorter list:
				// going back from posts in [rooms, topics, posts] leaves [rooms, topics] and
				// scrolls to 1.
				Handler h = new Handler();
				h.post(new Runnable(){
					@Override
					public void run() {
						int idx = fragmentsList.indexOf(newTargetFragment);
						pager.setCurrentItem(idx);
						// targetFragment is reset from getItem so that it matches the page
						// actually at idx.
						targetFragment = (ClearViewFragment)getItem(idx);
						newTargetFragment = null;
					}
				});

			}
		}
	}
}
