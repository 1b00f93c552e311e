/*
 * Keeps an ordered list of fragments for a ViewPager and serves pages by index from it. The
 * removal methods take a fragment out of the list and out of its fragment manager. The navigation
 * methods then move the pager to the last page left. emptyAdapter removes pages from the end
 * backwards inside one shared transaction and then calls notifyDataSetChanged. Because
 * getItemPosition always returns POSITION_NONE, the pager rebuilds its pages after that call.
 * gotoRootFragment keeps only index 0 and then calls goToLastFragment, which does nothing until
 * pager has been set.
 */
package gr.dorrafen.ui.generic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ClearViewPagerAdapter extends FragmentPagerAdapter implements View.OnClickListener {
	
	/**
	 * Page order follows list order, and the last entry is the page goToLastFragment shows. The
	 * list is public, so after changing it directly a caller must call notifyDataSetChanged.
	 */
	public List<Fragment> fragmentsList = new ArrayList<Fragment>(1);
	
	public CheckLaterFragment checkLaterFragment;
	public ClearViewFragment targetFragment;
	public ViewPager pager;

	public ClearViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	    
	public void onClick(View v) {}
	    
	@Override
	public Fragment getItem(int i) {
		return fragmentsList.get(i);
	}
	
	@Override
	public int getItemPosition(Object cvFragment) {
		// WARNING: the default returned value is POSITION_UNCHANGED, meaning that the ViewPager is not going to change the fragment. We do not want that, we want to perform a full refresh, so we have to return POSITION_NONE!!!
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * Matches the exact runtime class by its fully qualified name, ignoring case, so a subclass
	 * does not match. It returns the first match, or null when nothing matches or the list is
	 * empty.
	 */
	public Fragment getFragment(Class<? extends Fragment> fragmentClass) {
		for (int i = 0; i < fragmentsList.size(); i++) {
			if (fragmentClass.getName().equalsIgnoreCase(fragmentsList.get(i).getClass().getName())) {
				return fragmentsList.get(i);
			}
		}
		return null;
	}

	/**
	 * Uses the same matching as getFragment but returns the index, or -1 when there is no match.
	 */
	public int getFragmentsPosition(Class<? extends Fragment> fragmentClass) {
		for (int i = 0; i < fragmentsList.size(); i++) {
			if (fragmentClass.getName().equalsIgnoreCase(fragmentsList.get(i).getClass().getName())) {
				return i;
			}
		}
		return -1;
	}	

	/**
	 * With no transaction passed in, this method opens its own and commits it at the end. With a
	 * transaction passed in, the caller must commit it, as emptyAdapter does. If the fragment has
	 * no manager, it is still taken out of the list and preDestroyMe still runs.
	 */
	public void removeFragment(ClearViewFragment fragm, FragmentTransaction ftrans, Boolean isTriggeredByUserAction) {
		// removes a single fragment
		Boolean willCommitAfterLoop = false;
		if (ftrans == null) {
			FragmentManager man = fragm.getFragmentManager();
			if (man != null) {
				ftrans = man.beginTransaction();
				willCommitAfterLoop = true;
			}
		}
		if (ftrans != null) {
			ftrans.remove(fragm);
		}
		fragm.preDestroyMe(isTriggeredByUserAction);
		fragm.pageAdapter = null;
		
		fragmentsList.remove(fragm);
		if (willCommitAfterLoop) {
			ftrans.commitAllowingStateLoss();
		}
	}

	/**
	 * Unlike the ClearViewFragment overload, this one neither calls preDestroyMe nor clears
	 * pageAdapter.
	 */
	public void removeFragment(Fragment fragm, FragmentTransaction ftrans, Boolean isTriggeredByUserAction) {
		// removes a single fragment
		Boolean willCommitAfterLoop = false;
		if (ftrans == null) {
			FragmentManager man = fragm.getFragmentManager();
			if (man != null) {
				ftrans = man.beginTransaction();
				willCommitAfterLoop = true;
			}
		}
		if (ftrans != null) {
			ftrans.remove(fragm);
		}

		fragmentsList.remove(fragm);
		if (willCommitAfterLoop) {
			ftrans.commitAllowingStateLoss();
		}
	}

	public void gotoRootFragment() {
		// Moves to fragment with index 0 destroying all the middle ones (CAREFUL!!!)
		emptyAdapter(true, false);
		
		// This is empty only if the list was already empty, because emptyAdapter(true, false)
		// keeps index 0.
		if (!fragmentsList.isEmpty()) {
			targetFragment = (ClearViewFragment)fragmentsList.get(0);
			goToLastFragment();
		}
	}	
	
	public void emptyAdapter(Boolean isTriggeredByUserAction, Boolean removeRootAsWell) {
		// Empties the adapter from all fragments, keeping the root unless removeRootAsWell is set
		int fragmsListSize = fragmentsList.size();
		if (fragmsListSize > 0) {
			// One transaction comes from the last fragment's manager and is shared by every
			// removal below, so all of them commit together. If that manager is null, each
			// removeFragment call tries to open and commit a transaction of its own.
			ClearViewFragment lastFragm = (ClearViewFragment)fragmentsList.get(fragmsListSize-1);
			FragmentManager man = lastFragm.getFragmentManager();
			FragmentTransaction ftrans = null;
			if (man != null) {
				ftrans = man.beginTransaction();
			}
			// Example with 4 fragments: when the root is kept, indices 3, 2 and 1 are removed and
			// 1 fragment is left; when removeRootAsWell is true, all 4 go.
			while (fragmentsList.size() > (removeRootAsWell ? 0 : 1)) {
				int idx = (fragmentsList.size() - 1);
				ClearViewFragment fragmToRemove = (ClearViewFragment)fragmentsList.get(idx);
				removeFragment(fragmToRemove, ftrans, isTriggeredByUserAction);
			}
			if (ftrans != null) {
				ftrans.commitAllowingStateLoss();
			}
			// Needed so the pager drops the removed pages, since getItemPosition returns
			// POSITION_NONE.
			notifyDataSetChanged();
		}
	}	
	
	public void goToLastFragment() {
		// Moves the pager to the last fragment of fragmentsList and makes it the target
		if ((fragmentsList.size() > 0) && (pager != null)) {
			// The index is read when the runnable runs, so it reflects the list at that moment
			// rather than at the call. pager is checked again because it may have been cleared in
			// between.
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				public void run() {
					if (pager != null) {
						int idx = (fragmentsList.size() - 1);
						pager.setCurrentItem(idx);
						// Assumes the last entry is a ClearViewFragment; the cast throws
						// otherwise.
						targetFragment = (ClearViewFragment)getItem(idx);
					}
				}
			});
		}
	}
	
	public void onBackPressed() {
		onClick(null);
	}
	
}
