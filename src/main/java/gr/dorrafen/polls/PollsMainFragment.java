/*
 * Hosts the polls screen, a ClearViewPager whose PollsViewPagerAdapter switches between the polls
 * list, a single poll, description and check-later fragments. The class listens to PollsManager
 * and to the selected PollInfo. onResume gets the manager and registers as its listener; when the
 * resume comes from a notification and no adapter exists yet, it builds one around pollInfo or
 * StateVars.pollInfo. onPause unregisters and cancels the manager. Callbacks act only on the
 * fragment that is the adapter's targetFragment, and refreshFromPullDownAction marks a pull-down
 * reload until a callback clears it.
 */
package gr.dorrafen.polls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewMainFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.StateVars;

// Class declaration
public class PollsMainFragment extends ClearViewMainFragment implements PollsManagerListener, PollInfoListener
{
	// Members
	private View fragmentView;
	public PollsManager pollsManager;
	public PollsViewPagerAdapter pollsPageAdapter;
	
	/**
	 * The poll most recently chosen from the list or entered from a description; this fragment
	 * registers as its listener, and it is passed to any new pager adapter.
	 */
	public PollInfo pollInfo;
	
	// Implementation
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		if (fragmentView != null)
		{
			
		}
		
		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.fragment_main_rooms, container, false);

		pager = (ClearViewPager) fragmentView.findViewById(R.id.viewpager);

		return fragmentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Prepare pollsManager
		pollsManager = PollsManager.getInstance(this);
		
		if (pollsManager != null)
		{
			// The listener binding and the resumed flag are set only when a manager is obtained.
			pollsManager.listener = this;
		
			// Update flag
			Globals.PollsFragmentResumed = true;
			
			// Handle the notification
			if (Globals.notificationRequestFromActivity)	// It's from Notification
			{
				// Turn off the flag
				Globals.notificationRequestFromActivity = false;
				
				// Check for the adapter
				if (pollsPageAdapter == null)
				{
					// Cover the case...
					if (pollInfo == null)
						pollInfo = StateVars.pollInfo;
					
					if (pollInfo != null)
						pollInfo.listener = this;
					
					pollsPageAdapter = new PollsViewPagerAdapter(getChildFragmentManager(), pager, this, pollInfo);
					pager.setAdapter(pollsPageAdapter);
					// When the adapter targets a fragment other than the list, the pager moves to
					// its last fragment.
					if (pollsPageAdapter.targetFragment != pollsPageAdapter.pollsFragment)
					{
						pollsPageAdapter.goToLastFragment();
					}
				}
			}	
		}
	}


	@Override
	public void onPause()
	{
		// Set the flag
		Globals.PollsFragmentResumed = false;
		
		// Free the pollsManager
		pollsManager.listener = null;
		// Detaches this fragment from the manager before cancelling it.
		pollsManager.pollsListener = null;
		pollsManager.cancel();
		
		super.onPause();
	}
	
	@Override
	public void fragmentDidCreateView(ClearViewFragment fragment)
	{
		super.fragmentDidCreateView(fragment);
	
		// Load the polls list once its fragment is created
		if (fragment == pollsPageAdapter.pollsFragment)
		{
			if (pollsManager.hasClearedContents)
			{
				pollsManager.updateFromServer(false);
			}
			else if (pollsPageAdapter.pollsFragment == pollsPageAdapter.targetFragment)
			{
				pollsPageAdapter.pollsFragment.updateContents(pollsManager.contents);
			}
		}
	}
	
	@Override
	public void indexMainFragmentDidRequestReload(ClearViewFragment caller)
	{
		// The flag is set even when no request is sent; the manager callbacks below clear it.
		refreshFromPullDownAction = true;
		
		// Request to update the data
		if (pollsPageAdapter != null && pollsPageAdapter.targetFragment == pollsPageAdapter.pollsFragment)
			pollsManager.updateFromServerPullDown();
	}

	@Override
	public void indexMainFragmentDidSelectInfo(ClearViewFragment caller, CVInfo selectedInfo)
	{
		if (pollsPageAdapter != null && selectedInfo instanceof PollInfo)
		{
			pollInfo = (PollInfo) selectedInfo;
			pollInfo.listener = this;
			
			// A PollInfo with AcceptanceTypeNone opens straight in a poll fragment, and other
			// acceptance types show a description first. Any other selection shows the description
			// of the poll already kept in pollInfo.
			if (pollInfo.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone)
			{
				pollsPageAdapter.putNewPollFragmentToList(pollInfo);	
			}
			else
			{
				pollsPageAdapter.putNewDescriptionFragment(pollInfo);
			}
		}
		else if (pollsPageAdapter != null)
		{
			pollsPageAdapter.putNewDescriptionFragment(pollInfo);
		}
	}

	@Override
	public void saveManagerWillSaveInfo(CVSaveManager caller, CVInfo info)
	{
		if (info instanceof PostEntryInfo)
		{
			if (pollsPageAdapter != null && pollsPageAdapter.pollFragment == pollsPageAdapter.targetFragment)
			{
			}	
		}
	}
	
	@Override
	public void descriptionFragmentEnterForInfo(DescriptionFragment descriptionFragment, GeneralInfo info)
	{
		if (pollsPageAdapter != null )
		{
			// info must be a PollInfo, or the cast throws.
			pollInfo = (PollInfo) info;
			pollInfo.listener = this;
			
			pollsPageAdapter.putNewPollFragmentToList((PollInfo) info);
		}
	}
	
	// Listener
	@Override
	public void pollsManagerDidFinishUpdate(PollsManager caller) 
	{	
		// Show the contents
		if (pollsPageAdapter != null && pollsPageAdapter.pollsFragment == pollsPageAdapter.targetFragment)
		{
			if (pollsManager.shouldShowEmpty())
			{
				// An empty result replaces the list with a check-later fragment built from the
				// manager's empty info.
				pollsPageAdapter.putNewCheckLaterFragmentToList(pollsManager.getTheEmptyInfo());
			}
			else
			{
				pollsPageAdapter.pollsFragment.updateContents(pollsManager.contents);
			}	
		}

		refreshFromPullDownAction = false;
	}

	@Override
	public void pollsManagerDidRestoredFromLocal(PollsManager caller) 
	{
		if (pollsPageAdapter != null && pollsPageAdapter.pollsFragment == pollsPageAdapter.targetFragment)
			pollsPageAdapter.pollsFragment.updateContents(pollsManager.contents);
		
		refreshFromPullDownAction = false;
	}

	@Override
	public void pollsManagerDidFailUpdate(PollsManager caller) 
	{
		if (pollsPageAdapter != null && pollsPageAdapter.targetFragment == pollsPageAdapter.pollsFragment)
		{
			// The pull-down flag is passed in before it is reset below.
			pollsPageAdapter.pollsFragment.listViewRefreshable.completeRefreshing(refreshFromPullDownAction);	
		}
		
		refreshFromPullDownAction = false;
	}
	
	// pollInfo delegates
	
	@Override
	public void pollInfoDidFinishUpdate()
	{
		// Refresh the poll view if it is the one shown
		if (pollsPageAdapter != null && pollsPageAdapter.pollFragment != null && pollsPageAdapter.targetFragment == pollsPageAdapter.pollFragment)
			pollsPageAdapter.pollFragment.updateView();
		
		refreshFromPullDownAction = false;	
	}

	/**
	 * A failed poll update leaves the view and the pull-down flag untouched.
	 */
	@Override
	public void pollInfoDidFailUpdate()
	{
	}

	@Override
	public void pollInfoDidFinishSaving(PollInfo caller)
	{
		// Acts only when the shown poll fragment displays a poll equal to the caller, and then
		// reloads that poll from the server.
		if (pollsPageAdapter != null && pollsPageAdapter.pollFragment != null 
				&& pollsPageAdapter.targetFragment == pollsPageAdapter.pollFragment
				&& (pollsPageAdapter.pollFragment.pollInfo != null)
				&& (pollsPageAdapter.pollFragment.pollInfo.equals(caller)))
		{
			pollsPageAdapter.pollFragment.pollInfo.updateFromServer();
		}
		
		refreshFromPullDownAction = false;
	}

	@Override
	public void pollInfoDidFailSaving(PollInfo caller)
	{
		if (pollsPageAdapter != null && pollsPageAdapter.pollFragment != null 
				&& pollsPageAdapter.targetFragment == pollsPageAdapter.pollFragment
				&& (pollsPageAdapter.pollFragment.pollInfo != null)
				&& (pollsPageAdapter.pollFragment.pollInfo.equals(caller)))
		{
			// Rotate back the vote
			pollsPageAdapter.pollFragment.pollInfo.answered = false;
			
			pollsPageAdapter.pollFragment.updateView();
		}
		
		refreshFromPullDownAction = false;	
	}	
}
