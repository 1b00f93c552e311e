/*
 * Builds the profile pager's pages for questions, badges, photos and follows, keeping each page in
 * its own field and in the inherited fragmentsList. The questions entry point creates all four
 * pages at once, with badges, photos and follows marked blank. The later put methods then only
 * clear the blank flag on the existing page. Each put method refreshes the adapter and moves the
 * pager to the page found by its class. emptyAdapter takes pages off the end of the list, and
 * removeFragment drops one page either inside a caller's transaction or in its own.
 */
package gr.dorrafen.profile;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.ProfileQuestionsHandler;

import java.util.ArrayList;

public class ProfileViewPagerAdapter extends ClearViewPagerAdapter {

	/**
	 * These fields are set when a page is created, and in every path that page is added to
	 * fragmentsList right after.
	 */
	public ProfileQuestionsFragment questionsFragment;
	public ProfileBadgesFragment badgesFragment;
	public ProfilePhotosFragment photosFragment;
	public ProfileFollowFragment followFragment;
	public ProfileMainFragment profileMainFragment;
	
	/**
	 * The pager is kept so the put methods can switch pages. The list starts empty and fills only
	 * through the put methods.
	 */
	public ProfileViewPagerAdapter(FragmentManager fm, ClearViewPager viewPager, ProfileMainFragment mainFragment, CVInfo targetInfo) {
		
		super(fm);
		pager = viewPager;
		profileMainFragment = mainFragment;
		fragmentsList = new ArrayList<>();
		
	}
	
	public void putNewProfileQuestionsFragmentToList(ProfileQuestionsHandler handler) {
		
		// Only the first call builds pages. Later calls just switch back to the questions page.
		// The order of the adds fixes the tab order: questions, badges, photos, follows.
		if (questionsFragment == null) {
			
			prepareNewProfileQuestionsFragment(handler);
			prepareNewBadgesFragment(true);
			prepareNewPhotosFragment(true);
			// The host's mainFragment must implement View.OnClickListener, or this cast throws
			// ClassCastException.
			prepareNewFollowFragment(true, (View.OnClickListener) profileMainFragment.mainFragment);
			fragmentsList.add(questionsFragment);
			fragmentsList.add(badgesFragment);
			fragmentsList.add(photosFragment);
			fragmentsList.add(followFragment);
			// The adapter is notified before setCurrentItem so the pager already knows the new
			// positions.
			notifyDataSetChanged();
			
		}
		
		// The position is looked up by class, so each page class is expected to appear at most
		// once in the list.
		pager.setCurrentItem(getFragmentsPosition(questionsFragment.getClass()));
		
	}
	
	private void prepareNewProfileQuestionsFragment(ProfileQuestionsHandler handler) {
		
		// Each prepare method also gives the new page a link back to this adapter and to the
		// profile main fragment.
		questionsFragment = new ProfileQuestionsFragment(profileMainFragment.profile, handler, profileMainFragment, profileMainFragment);
		questionsFragment.pageAdapter = this;
		questionsFragment.mainFragment = profileMainFragment;
		
	}
	
	public void putNewPhotosFragmentToList() {
		
		// When there is no page yet, one is created non-blank. A blank page left by the questions
		// path is turned into a real one by clearing its flag, not by recreating it.
		if (photosFragment == null) {
			
			prepareNewPhotosFragment(false);
			
			fragmentsList.add(photosFragment);
			
		}
		else if (photosFragment.isBlank) {
			
			photosFragment.isBlank = false;
			
		}
		
		// Notify runs in all three cases, so clearing only the flag still refreshes the pages.
		notifyDataSetChanged();
		pager.setCurrentItem(getFragmentsPosition(photosFragment.getClass()));
		
	}
	
	private void prepareNewPhotosFragment(Boolean isBlank) {
		
		photosFragment = new ProfilePhotosFragment(profileMainFragment.profile, profileMainFragment, isBlank);
		photosFragment.pageAdapter = this;
		photosFragment.mainFragment = profileMainFragment;
		
	}

	public void putNewFollowFragmentToList(View.OnClickListener clickListener) {
		
		if (followFragment == null) {
			
			prepareNewFollowFragment(false, clickListener);
			
			fragmentsList.add(followFragment);
		
		}
		else if (followFragment.isBlank) {
			
			followFragment.isBlank = false;
			
		}
		
		notifyDataSetChanged();
		pager.setCurrentItem(getFragmentsPosition(followFragment.getClass()));
		
	}
	
	private void prepareNewFollowFragment(Boolean isBlank, View.OnClickListener clickListener) {
		
		followFragment = new ProfileFollowFragment(profileMainFragment.profile, clickListener, profileMainFragment, isBlank);
		followFragment.pageAdapter = this;
		followFragment.mainFragment = profileMainFragment;
		
	}
	
	public void putNewBadgesFragmentToList() {
		
		if (badgesFragment == null) {
			
			prepareNewBadgesFragment(false);
			
			fragmentsList.add(badgesFragment);
		
		}
		else if (badgesFragment.isBlank) {
			
			badgesFragment.isBlank = false;
			
		}
		
		notifyDataSetChanged();
		pager.setCurrentItem(getFragmentsPosition(badgesFragment.getClass()));
		
	}
	
	private void prepareNewBadgesFragment(Boolean isBlank) {
		
		badgesFragment = new ProfileBadgesFragment(profileMainFragment.profile, profileMainFragment, isBlank, profileMainFragment);
		badgesFragment.pageAdapter = this;
		badgesFragment.mainFragment = profileMainFragment;
		
	}

	/**
	 * Removes pages from the end backwards, and completely false keeps the first one. For example,
	 * with four pages and completely false, pages four, three and two go and only the first stays.
	 * All removals share one transaction taken from the last page's manager, which is committed
	 * once. If that manager is null, removeFragment tries each page's own manager.
	 */
	@Override
	public void emptyAdapter(Boolean isFromUserAction, Boolean completely) {
		
		int fragmentListSize = fragmentsList.size();
		
		if (fragmentListSize > 0) {

			// Every list entry must be a GenericProfileFragment, or these casts throw.
			GenericProfileFragment lastFragment = (GenericProfileFragment)fragmentsList.get(fragmentListSize - 1);
			FragmentManager manager = lastFragment.getFragmentManager();
			FragmentTransaction trans = null;
			
			if (manager != null) {
				
				trans = manager.beginTransaction();
				
			}
			
			// The loop ends only because removeFragment takes the fragment out of fragmentsList on
			// each pass.
			while (fragmentsList.size() > (completely ? 0 : 1)) {
				
				int idx = fragmentsList.size() - 1;
				GenericProfileFragment fragment = (GenericProfileFragment)fragmentsList.get(idx);
				removeFragment(fragment, trans, isFromUserAction);
				
			}
			
			if (trans != null) {
				
				trans.commitAllowingStateLoss();
				
			}
		
			notifyDataSetChanged();
			
		}
		
	}
	
	/**
	 * Given a transaction, it only adds the remove step and leaves the commit to the caller. Given
	 * none, it opens one from the fragment's own manager and commits it here. A fragment with no
	 * manager is still pre-destroyed and dropped from the list, just without any transaction.
	 */
	public void removeFragment(GenericProfileFragment fragment, FragmentTransaction trans, Boolean isFromUserAction) {
		
		Boolean wasTransNull = false;
		
		if (trans == null) {
			
			FragmentManager manager = fragment.getFragmentManager();
			
			if (manager != null) {
				
				trans = manager.beginTransaction();
				wasTransNull = true;
				
			}
			
		}
		
		if (trans != null) {
			
			trans.remove(fragment);
			
		}
		
		// The page is pre-destroyed before it leaves the list, whether or not a transaction
		// exists.
		fragment.preDestroyMe(isFromUserAction);
		fragmentsList.remove(fragment);
		
		if (wasTransNull) {
			
			trans.commitAllowingStateLoss();
			
		}
		
	}

}
