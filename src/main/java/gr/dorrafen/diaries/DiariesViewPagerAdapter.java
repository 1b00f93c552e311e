/*
 * Keeps a stack of diary pages in a ViewPager: the diary index, then either a diary description or
 * a calendar, then a diary entry, then an options page for one entry question. Each put method
 * removes any existing page of its kind, builds a new one linked to this adapter and the main
 * fragment, appends it to fragmentsList, makes it targetFragment, notifies the pager and jumps to
 * the last page. onClick(View) closes the topmost page and returns the pager to the page beneath
 * it. The dialog click handler finishes leaving an entry once the user confirms discarding
 * changes.
 */
package gr.dorrafen.diaries;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.calendar.CalendarFragment;
import gr.dorrafen.calendar.DiaryEntryFragment;
import gr.dorrafen.calendar.DiaryEntryOptionsFragment;
import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CheckLaterFragment;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.IndexFragment;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;

public class DiariesViewPagerAdapter extends ClearViewPagerAdapter implements DialogInterface.OnClickListener , DiariesManagerListener
{
	/**
	 * Holds the required-fields warning so the dialog click handler can tell it apart, by
	 * identity, from the discard-changes dialog.
	 */
	private Dialog dialogDiaryEntryNotComplete;
	public CalendarFragment calendarFragment;
	public DiaryEntryFragment diaryEntryFragment;
	public DiaryEntryOptionsFragment diaryEntryOptionsFragment;
	public DiariesMainFragment diariesMainFragment;
	public IndexFragment diariesFragment;
	public DescriptionFragment descrFragment;
	/**
	 * Page to return to after closing the top page; the runnable posted to the UI thread reads it,
	 * then clears it.
	 */
	private ClearViewFragment newTargetFragment;
	
	/**
	 * Builds the starting stack without notifying or moving the pager. For example, a diary with
	 * AcceptanceTypeNone plus an entry gives [index, calendar, entry] with targetFragment set to
	 * the entry; any other acceptance type gives [index, description].
	 */
	public DiariesViewPagerAdapter(FragmentManager fm, ViewPager _pager, final DiariesMainFragment _diariesMainFragment, DiaryInfo diary, DiaryEntryInfo entry)
	{
		super(fm);
		
		diariesMainFragment = _diariesMainFragment;
		
		fragmentsList = new ArrayList<>();
		diariesFragment = new IndexFragment();
		diariesFragment.titleId = R.string.title_diaries;
		diariesFragment.pageAdapter = this;
		diariesFragment.mainFragment = diariesMainFragment;
		fragmentsList.add(diariesFragment);
		targetFragment = diariesFragment;
		pager = _pager;
		if(diary!= null)
		{
			if(diary.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone)
			{
				prepareNewCalendarFragment(diary);
				// The entry is only opened under a calendar; with any other acceptance type it is
				// ignored.
				if(entry != null)
					prepareNewDiaryEntryFragment(entry, diary);
			}
			else
			{
				descrFragment = new DescriptionFragment();
				descrFragment.info = diary;
				descrFragment.mainFragment = diariesMainFragment;
				descrFragment.pageAdapter = this;
				targetFragment = descrFragment;
				Globals.debug("DiariesViewPagerAdapter putNewDescriptionFragment new DescriptionFragment:"+descrFragment);
				fragmentsList.add(descrFragment);
			}
		}
	}
	/**
	 * Removes the index page and sets diariesFragment to null, then appends a check-later page and
	 * shows it.
	 */
	public void putNewCheckLaterFragmentToList(GeneralInfo answer)
	{
		if(diariesFragment!=null)
		{
			removeFragment(diariesFragment,null,true);
			diariesFragment = null;
		}
		checkLaterFragment = new CheckLaterFragment(answer,Globals.context.getString(R.string.title_diaries));
		checkLaterFragment.pageAdapter = this;
		checkLaterFragment.mainFragment = this.diariesMainFragment;
		this.targetFragment = checkLaterFragment;
		this.fragmentsList.add(checkLaterFragment);
		this.notifyDataSetChanged();
		goToLastFragment();
	}
	/**
	 * Only builds and appends the calendar page; it does not notify the pager or move to it, so
	 * the constructor can call it before any page is shown.
	 */
	public void prepareNewCalendarFragment(DiaryInfo diaryInfo)
	{
		calendarFragment = new CalendarFragment();
		calendarFragment.diaryInfo = diaryInfo;
		calendarFragment.pageAdapter = this;
		calendarFragment.mainFragment = diariesMainFragment;
		targetFragment = calendarFragment;
		Globals.debug("DiariesViewPagerAdapter putNewCalendarFragmentToList new CalendarFragment:"+calendarFragment);
		fragmentsList.add(calendarFragment);
	}
	public CalendarFragment putNewCalendarFragmentToList(DiaryInfo diaryInfo)
	{
		// Any earlier calendar page is removed first, so this path leaves at most one calendar
		// page in the list.
		if(calendarFragment!=null)
		{
			removeFragment(calendarFragment,null,true);
			calendarFragment = null;
		}
		if(calendarFragment == null)
		{
			prepareNewCalendarFragment(diaryInfo);
			notifyDataSetChanged();
			goToLastFragment();
		}
		return calendarFragment;
	}
	public void prepareNewDiaryEntryFragment(DiaryEntryInfo entry,DiaryInfo info)
	{
		diaryEntryFragment = new DiaryEntryFragment();
		diaryEntryFragment.entry = entry;
		diaryEntryFragment.diaryInfo = info;
		diaryEntryFragment.pageAdapter = this;
		diaryEntryFragment.mainFragment = diariesMainFragment;
		Globals.debug("DiariesViewPagerAdapter putNewDiaryEntryFragmentToList new DiaryEntryFragment:"+calendarFragment);
		targetFragment = diaryEntryFragment;
		fragmentsList.add(diaryEntryFragment);
	}
	/**
	 * Like prepareNewDiaryEntryFragment, but it also removes an old entry page, calls
	 * initializeToShow(false) on the entry and shows the new page; the constructor path skips that
	 * call.
	 */
	public DiaryEntryFragment putNewDiaryEntryFragmentToList(final DiaryEntryInfo entry,DiaryInfo info)
	{
		if(diaryEntryFragment!=null)
		{
			removeFragment(diaryEntryFragment,null,true);
			diaryEntryFragment = null;
		}
		if(diaryEntryFragment == null)
		{
			prepareNewDiaryEntryFragment(entry, info);
			entry.initializeToShow(false);
			this.notifyDataSetChanged();
			goToLastFragment();
		}
		return diaryEntryFragment;
	}
	/**
	 * The options page is closed by onClick(View), which copies its UI state back into the
	 * question and returns to the entry page.
	 */
	public DiaryEntryOptionsFragment putNewDiaryEntryOptionsFragment(DiaryQuestion _question)
	{
		if(diaryEntryOptionsFragment!=null)
		{
			removeFragment(diaryEntryOptionsFragment,null,true);
			diaryEntryOptionsFragment = null;
		}
		if(diaryEntryOptionsFragment == null)
		{
			diaryEntryOptionsFragment = new DiaryEntryOptionsFragment();
			diaryEntryOptionsFragment.question = _question;
			diaryEntryOptionsFragment.pageAdapter = this;
			diaryEntryOptionsFragment.mainFragment = this.diariesMainFragment;
			Globals.debug("DiariesViewPagerAdapter putNewDiaryEntryOptionsFragment new DiaryEntryOptionsFragment:"+diaryEntryOptionsFragment);
			this.targetFragment = diaryEntryOptionsFragment;
			this.fragmentsList.add(diaryEntryOptionsFragment);
			this.notifyDataSetChanged();
			goToLastFragment();
		}
		return diaryEntryOptionsFragment;
	}
	public DescriptionFragment putNewDescriptionFragment(DiaryInfo info)
	{
		if(descrFragment!=null)
		{
			removeFragment(descrFragment,null,true);
			descrFragment = null;
		}
		if(descrFragment==null)
		{
			descrFragment = new DescriptionFragment();
			descrFragment.info = info;
			descrFragment.mainFragment = this.diariesMainFragment;
			descrFragment.pageAdapter = this;
			targetFragment = descrFragment;
			Globals.debug("DiariesViewPagerAdapter putNewDescriptionFragment new DescriptionFragment:"+descrFragment);
			fragmentsList.add(descrFragment);
			notifyDataSetChanged();
			goToLastFragment();
		}
		return descrFragment;
	}
	/**
	 * Drops the entry page and moves to the calendar page; it is called after the user confirms
	 * discarding changes.
	 */
	public void gotoCalendarFragment()
	{
		removeFragment(diaryEntryFragment,null,true);
		diaryEntryFragment = null;
		notifyDataSetChanged();
		// The index is looked up after the removal and after notifyDataSetChanged, so it matches
		// the shortened list.
		Globals.mainActivity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				int idx = fragmentsList.indexOf(calendarFragment);
				pager.setCurrentItem(idx);
				targetFragment = (ClearViewFragment)getItem(idx);
				newTargetFragment = null;
			}
		});
	}
	/**
	 * Closes one page per click, checking in the order options, entry, calendar, description; the
	 * first non-null page is the one handled.
	 */
	public void onClick(View _v)
	{
		Globals.hideLoadingIndicator();
		
		Boolean notifyChange = false;
		newTargetFragment = null;
		ClearViewFragment fragmentToDestroy = null;
		
		if(pager!=null)
		{
			if(diaryEntryOptionsFragment != null)
			{
				notifyChange = true;
				// The entry is only marked as changed when updateOptionsQuestionFromUI reports a
				// change; its question list is refreshed either way.
				if(diaryEntryOptionsFragment.updateOptionsQuestionFromUI())
				{
					diaryEntryFragment.userHasMadeChanges = true;
				}
				fragmentToDestroy = diaryEntryOptionsFragment;
				diaryEntryFragment.questionsArrayAdapter.notifyDataSetChanged();
				diaryEntryFragment.updateContents(false,false);
				this.newTargetFragment = diaryEntryFragment;
				diaryEntryOptionsFragment = null;
			}
			else if(diaryEntryFragment != null)
			{
				Boolean gotoCalendarFragment = false;
				// A missing view is handled like the back button
				if(_v==null || _v == diaryEntryFragment.backbutton)	
				{
					gotoCalendarFragment = true;
					// A false return means there are unsaved changes, so the page stays open and a
					// confirmation is shown with this adapter as its listener; leaving then
					// happens in onClick(DialogInterface, int).
					if(!diaryEntryFragment.onBackPressed())
					{
						gotoCalendarFragment = false;
						Globals.mainActivity.showMessage(Globals.context.getResources().getString(R.string.discard_changes), true, this);
					}
					else if(diaryEntryFragment.questionsArrayAdapter != null && diaryEntryFragment.questionsArrayAdapter.assetInputView != null)	
					{
						diaryEntryFragment.questionsArrayAdapter.assetInputView.deletePostAssetsNotSentToSaveManager();
					}
				}
				else if(_v == diaryEntryFragment.saveButton)
				{
					if(!diaryEntryFragment.onSaveButtonPress())
					{
						// On a failed save the page stays open; pressing the positive button on
						// this warning does nothing.
						dialogDiaryEntryNotComplete = Globals.mainActivity.showMessage(Globals.context.getResources().getString(R.string.warning_required_fields), false, this);
					}
					else
					{
						gotoCalendarFragment = true;
						// The save button's listener is removed so that further taps cannot save
						// again while the page is being removed.
						_v.setOnClickListener(null);
					}
				}
				if(gotoCalendarFragment)
				{
					notifyChange = true;
					fragmentToDestroy = diaryEntryFragment;
					newTargetFragment = calendarFragment;
					diaryEntryFragment = null;
				}
			}
			else if(calendarFragment != null)
			{
				// Closing the calendar also removes any description page still in the list, so the
				// pager lands on the index.
				if(descrFragment!=null)
				{
					removeFragment(descrFragment,null,true);
					descrFragment = null;
				}
				notifyChange = true;
				fragmentToDestroy = calendarFragment;
				newTargetFragment = diariesFragment;
				calendarFragment = null;
			}
			else if(descrFragment != null)
			{
				notifyChange = true;
				fragmentToDestroy = descrFragment;
				// The description's links to the diary, click listener and adapter are cleared
				// before the page is removed.
				descrFragment.info = null;
				descrFragment.parentClickListener = null;
				descrFragment.pageAdapter = null;
				newTargetFragment = diariesFragment;
				descrFragment = null;
			}
			// A page is only removed when a branch chose both the page to close and a destination;
			// for a blocked back or a failed save, fragmentToDestroy stays null and nothing
			// changes.
			if( notifyChange && fragmentToDestroy!=null && newTargetFragment!=null )
			{
				TouchableButton backbutton = fragmentToDestroy.backbutton;
				if(backbutton!=null)
				{
					// Detaching the back button keeps a late tap on the removed page from calling
					// onClick again.
					backbutton.setOnClickListener(null);
				}
				
				removeFragment(fragmentToDestroy,null,true);
				targetFragment = newTargetFragment;
				notifyDataSetChanged();
				// The pager move runs on the UI thread. For example, [index, calendar, entry]
				// minus the entry gives [index, calendar], so idx is 1 and the calendar becomes
				// targetFragment.
				Globals.mainActivity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						int idx = fragmentsList.indexOf(newTargetFragment);
						pager.setCurrentItem(idx);
						targetFragment = (ClearViewFragment)getItem(idx);
						newTargetFragment = null;
					}
				});
			}
		}
	}
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE: 
			{		
				// Only the discard-changes dialog leads back to the calendar; the required-fields
				// warning is skipped by identity, and neutral or negative buttons do nothing.
				if(dialogDiaryEntryNotComplete != dialog)
				{
					if(diaryEntryFragment.questionsArrayAdapter != null && diaryEntryFragment.questionsArrayAdapter.assetInputView != null)
						diaryEntryFragment.questionsArrayAdapter.assetInputView.deletePostAssetsNotSentToSaveManager();
					gotoCalendarFragment();
				}
				break;
			}    
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_NEGATIVE:
			default: 
				break;
		}
	}
	/**
	 * Only defers to the superclass; no extra cleanup happens when a page is destroyed.
	 */
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
	}
	/**
	 * Diaries manager update results are accepted but not acted on here.
	 */
	@Override
	public void diariesManagerDidFinishUpdate(DiariesManager _diariesManager)
	{
	}
	@Override
	public void diariesManagerDidFailUpdate(DiariesManager _diariesManager)
	{
	}
}
