/*
 * Hosts the diaries section as a pager whose adapter switches among a diaries list, calendar,
 * entry, options, description and check-later pages. It listens to DiariesManager for list
 * updates, to the selected DiaryInfo for calendar and entry updates, and to save-manager callbacks
 * for entry saves. Most callbacks act only when the page they concern is the adapter's
 * targetFragment. Listener links are attached in onResume and dropped in onPause, and
 * onDestroyView clears the adapter's back references before the view is destroyed.
 */
package gr.dorrafen.diaries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewMainFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

public class DiariesMainFragment extends ClearViewMainFragment implements DiariesManagerListener, DiaryInfoListener {
	
	public DiariesViewPagerAdapter pageAdapter;

	public DiariesManager diariesManager;
	public DiaryInfo diaryInfo;

	private View fragmentView;
	/**
	 * Handed to the adapter together with diaryInfo when onResume builds the pager.
	 */
	public DiaryEntryInfo diaryEntryInfo; // for notification request

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		 
        if (fragmentView != null) {
        }
        fragmentView = inflater.inflate(R.layout.fragment_main_diaries, container, false);

        // pager is inherited and is assigned here, before onResume can build the adapter on it.
        pager=(ClearViewPager)fragmentView.findViewById(R.id.viewpager);
        
        Globals.debug("DiariesMainFragment onCreateView:" + this);
        
		return fragmentView;
	}


	@Override
	public void onResume() {
		super.onResume();

		Globals.debug("DiariesMainFragment onResume:" + this);

		// The pager is built on resume only when a manager is attached, the activity has flagged a
		// notification request and no adapter exists yet. The flag is cleared first, so a later
		// resume does not rebuild the pager.
		if(diariesManager != null){
			diariesManager.listener = this;

			Globals.DiariesFragmentResumed = true;

			if(Globals.notificationRequestFromActivity == true){
				Globals.notificationRequestFromActivity = false;

				if(pageAdapter == null){
					// setup viewpager
					if(diaryInfo != null){
						diaryInfo.listener = this;
					}
					pageAdapter = new DiariesViewPagerAdapter(this.getChildFragmentManager(),pager,this,diaryInfo,diaryEntryInfo);
					pager.setAdapter(pageAdapter);
					
					// When the adapter opened on a page other than the diaries list, the adapter
					// is asked to go to its last fragment.
					if(pageAdapter.targetFragment != pageAdapter.diariesFragment){
						pageAdapter.goToLastFragment();
					}
				}
			}
		}		
	}


	@Override
	public void onPause() {
		// The manager loses its listener and its requests are cancelled, so its notify methods
		// find no listener while this fragment is paused.
		Globals.DiariesFragmentResumed = false;
		if(diariesManager != null){
			diariesManager.listener = null;
			diariesManager.cancel();
		}
		super.onPause();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Globals.DiariesFragmentResumed = false;
		Globals.existsUpdateNotifHomeManager = false;
	}


	@Override
	public void indexMainFragmentDidRequestReload(ClearViewFragment fragment) {
		// requested via pullRefresh
		refreshFromPullDownAction = true;
		// The flag marks the reload as user-started. Both update callbacks reset it to false, and
		// the failure callback first passes it to completeRefreshing.
		diariesManager.updateFromServerFromPullDown();
	}

	@Override
	public void fragmentDidCreateView(ClearViewFragment fragment) {
		super.fragmentDidCreateView(fragment);
		
		// A newly created diaries list refetches when the manager has cleared its contents, and
		// updateFromServer(false) may show cached data first. Otherwise the list is filled from
		// the manager's current contents, but only if it is the target page.
		if(fragment == pageAdapter.diariesFragment){
			
			if(diariesManager.hasClearedContents == true){
				diariesManager.updateFromServer(false);
			}else {
				if(pageAdapter.diariesFragment == pageAdapter.targetFragment){
					pageAdapter.diariesFragment.updateContents(diariesManager.contents);
				}
			}
		}
	}

	@Override
	public void indexMainFragmentDidSelectInfo(ClearViewFragment fragment,CVInfo info) {
		if(info instanceof DiaryInfo && pageAdapter != null){

			diaryInfo = (DiaryInfo)info;
			
			// Diaries with no acceptance requirement open straight into the calendar and start
			// reporting to this fragment. Others first show a description page, whose enter action
			// comes back through descriptionFragmentEnterForInfo.
			if(diaryInfo.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone){
				diaryInfo.listener = this;
				pageAdapter.putNewCalendarFragmentToList(diaryInfo);
			}else{
				pageAdapter.putNewDescriptionFragment(diaryInfo);
			}			
		}
	}

	@Override
	public void descriptionFragmentEnterForInfo(DescriptionFragment fragment,GeneralInfo info) {
		if(pageAdapter != null){
			// The cast expects the description page to have been opened for a DiaryInfo, as
			// indexMainFragmentDidSelectInfo does.
			diaryInfo = (DiaryInfo)info;
			diaryInfo.listener = this;
			pageAdapter.putNewCalendarFragmentToList(diaryInfo);
		}
	}

	public void dealloc() {
	}


	@Override
	public void onDestroyView() {
		
		diaryInfo = null;
		
		if(pageAdapter != null){
			pageAdapter.diariesMainFragment = null;
			pageAdapter.pager = null;
			pageAdapter = null;			
		}
		
		super.onDestroyView();
		
		destroyMyView();
	}


	@Override
	public void diariesManagerDidFinishUpdate(DiariesManager manager) {
		
		if(pageAdapter != null){
			if(pageAdapter.diariesFragment == pageAdapter.targetFragment){
				
				// After a successful update the list page shows the manager's contents, or is
				// replaced by a check-later page when the manager reports it should show empty.
				// Updates that arrive while another page is targeted change nothing here.
				if(diariesManager.shouldShowEmpty() == true){
					pageAdapter.putNewCheckLaterFragmentToList(diariesManager.getTheEmptyInfo());
				}else {
					pageAdapter.diariesFragment.updateContents(diariesManager.contents);
				}
			}				
		}
		
		refreshFromPullDownAction = false;
	}

	@Override
	public void diariesManagerDidFailUpdate(DiariesManager manager) {

		if(pageAdapter != null){
			if(pageAdapter.targetFragment == pageAdapter.diariesFragment){
								
				// The list's refresh is completed, passing whether it came from a pull-down. An
				// empty state still switches to the check-later page.
				pageAdapter.diariesFragment.listViewRefreshable.completeRefreshing(refreshFromPullDownAction);

				if(manager.shouldShowEmpty() == true){
					pageAdapter.putNewCheckLaterFragmentToList(manager.getTheEmptyInfo());
				}	
			}			
		}

		refreshFromPullDownAction = false;
	}

	@Override
	public void diaryInfoDidFinishUpdate(DiaryInfo info) {
		if(pageAdapter != null){
			if(pageAdapter.targetFragment == pageAdapter.calendarFragment){
				pageAdapter.calendarFragment.updateContents();
			}
		}
	}

	@Override
	public void diaryInfoDidRetrieveEntry(DiaryInfo info, DiaryEntryInfo entry) {
		if(pageAdapter != null){
			if(pageAdapter.targetFragment == pageAdapter.diaryEntryFragment){
				pageAdapter.diaryEntryFragment.updateContents(true,false);
			}
		}		
	}

	@Override
	public void diaryInfoDidRestoredEntryLocally(DiaryInfo info,DiaryEntryInfo entry) {
		if(pageAdapter != null){
			if(pageAdapter.targetFragment == pageAdapter.diaryEntryFragment){
				pageAdapter.diaryEntryFragment.updateContents(true,true);
			}
		}		
	}

	
	public void calendarFragmentRequestToShowEntry(DiaryEntryInfo entry){
		
		if(pageAdapter != null){
			// An entry opens only from the calendar page, and only while its state is idle or
			// saved; requests for entries in any other state are ignored.
			if(pageAdapter.targetFragment == pageAdapter.calendarFragment && 
					(entry.state == CVInfo.CVInfoState.CVInfoStateIdle || entry.state == CVInfo.CVInfoState.CVInfoStateSaved)){
				pageAdapter.putNewDiaryEntryFragmentToList(entry, diaryInfo);
			}
		}		
	}
	
	
	public void diaryEntryFragmentRequestForQuestion(DiaryQuestion question){
		// Options open only on top of the entry page.
		if(pageAdapter.targetFragment == pageAdapter.diaryEntryFragment){
			pageAdapter.putNewDiaryEntryOptionsFragment(question);
		}
	}

	@Override
	public void saveManagerDidSaveInfo(CVSaveManager manager, CVInfo info) {
		if(info instanceof DiaryEntryInfo){
			final DiaryEntryInfo entry = (DiaryEntryInfo)info;
			// Success here and failure below both go through entrySaved, so the manager's diary
			// receives the entry either way. The calendar is redrawn only when it is the target
			// page and shows the entry's diary.
			diariesManager.entrySaved(entry);
			
			if(pageAdapter != null){
				if(pageAdapter.calendarFragment == pageAdapter.targetFragment && entry.diaryID == pageAdapter.calendarFragment.diaryInfo.id){
					pageAdapter.calendarFragment.updateContents();
				}
			}
		}
	}

	@Override
	public void saveManagerDidFailSaveInfo(CVSaveManager manager, CVInfo info) {
		if(info instanceof DiaryEntryInfo){
			final DiaryEntryInfo entry = (DiaryEntryInfo)info;
			diariesManager.entrySaved(entry);
			
			if(pageAdapter != null){
				if(pageAdapter.calendarFragment == pageAdapter.targetFragment && entry.diaryID == pageAdapter.calendarFragment.diaryInfo.id){
					pageAdapter.calendarFragment.updateContents();
				}
			}
		}
	}

	@Override
	public void saveManagerWillSaveInfo(CVSaveManager manager, CVInfo info) {
		// Before the save starts, the calendar is redrawn but the manager is not told; entrySaved
		// runs only once the save succeeds or fails.
		if(info instanceof DiaryEntryInfo){
			final DiaryEntryInfo entry = (DiaryEntryInfo)info;
			
			if(pageAdapter != null){
				if(pageAdapter.calendarFragment == pageAdapter.targetFragment && entry.diaryID == pageAdapter.calendarFragment.diaryInfo.id){
					pageAdapter.calendarFragment.updateContents();
				}
			}
		}		
	}

	
}
