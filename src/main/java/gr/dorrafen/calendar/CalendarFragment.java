/*
 * Shows one diary as a month grid plus a list of the entries on the selected day, and lets the
 * user open an entry or start a new one for that day. onCreateView inflates the layout once and
 * reuses it, then updateContents merges the diary's entries with locally saved ones
 * (checkToAddEntriesFromSaveManager) and creates or refreshes the grid adapter and the day list.
 * Grid clicks change selectedDate and refilter the list; list clicks and the add button pass an
 * entry to mainFragment. State is shared through StateVars.diaryInfo,
 * Globals.diaryWithExtraQuestion and the static title and gridview, which CellView reads.
 */
package gr.dorrafen.calendar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesMainFragment;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarFragment extends ClearViewFragment implements AdapterView.OnItemClickListener, View.OnClickListener{
	
	public CalendarArrayAdapter calendarArrayAdapter;
	public static SimpleDateFormat sdf = new  SimpleDateFormat("MMMM yyyy", Globals.locale);
	/**
	 * Static so CellView can pass the grid as the parent to onItemClick, which checks parent ==
	 * gridview to tell grid clicks from list clicks.
	 */
	public static TextView title;
	public static GridView gridview;
    private static RelativeLayout previous, next;
	public CalendarAdapter adapter;
	public Handler handler;
	public List<DiaryEntryInfo> entries;
	/**
	 * The entries dated on selectedDate; the same instance is handed to the list adapter, so it is
	 * cleared and refilled rather than replaced.
	 */
	private List<DiaryEntryInfo> listEntries = new ArrayList<DiaryEntryInfo>(0);
	public ListView entriesListView;
	public TouchableButton butAddNew;
	public DiaryInfo diaryInfo;
	public ArrayList<String> items = new ArrayList<String>(0);
	/**
	 * False means the next onCreateView, when this fragment is the page adapter's target, asks
	 * diaryInfo to update from the server instead of only redrawing.
	 */
	public Boolean hasUpdatedFromServer = false;
	private Date selectedDate;
	/**
	 * Reused buffer for the merged entries; after a merge, entries points at this same list.
	 */
	private ArrayList<DiaryEntryInfo> mutAllEntries = new ArrayList<DiaryEntryInfo>(0);
	public DiariesMainFragment mainFragment;
	private ImageButton infoButton; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated only once, and selectedDate is set only then: the entry held in
		// StateVars gives its date, otherwise today. A reused view is detached from its old parent
		// first, because a view can have only one parent.
		if(fragmentsView == null){
			if(StateVars.diaryEntryInfo != null)
				selectedDate = StateVars.diaryEntryInfo.date;
			else
				selectedDate = new Date();
			fragmentsView = inflater.inflate(R.layout.calendar, container,false);
		}else if(fragmentsView.getParent() != null)
			((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
		
		// Needs selectedDate, so it must stay after the block above.
		setupMonthAndDayTitles();
		
		if(diaryInfo != null){
			// A newly assigned diary becomes the current one; if it is already current, it is
			// marked for a server refresh only when it is the one held in
			// Globals.diaryWithExtraQuestion.
			if(StateVars.diaryInfo != diaryInfo){
				StateVars.diaryInfo=diaryInfo;
			}else{
				diaryInfo = StateVars.diaryInfo;
				if(Globals.diaryWithExtraQuestion != null && Globals.diaryWithExtraQuestion.equals(diaryInfo)){
					hasUpdatedFromServer = false;
				}else{
					hasUpdatedFromServer = true;
				}
			}
			
			entriesListView = (ListView)fragmentsView.findViewById(R.id.diary_entries_listview);
			TextView topTitle = (TextView)fragmentsView.findViewById(R.id.top_title);
			topTitle.setText(diaryInfo.title);
			topTitle.setSelected(true);
			
			butAddNew = (TouchableButton)fragmentsView.findViewById(R.id.home_settings);
			ApiHandler.setBackground(butAddNew,getResources().getDrawable(R.drawable.add_button2));
			butAddNew.setOnClickListener(this);
			gridview = (GridView)fragmentsView.findViewById(R.id.gridview);
			previous = (RelativeLayout) fragmentsView.findViewById(R.id.previous);
			next = (RelativeLayout) fragmentsView.findViewById(R.id.next);
			backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
			items.clear();
			myInstance=this;
			Log.d("clear", "calenarfragment onCreateView: "+fragmentsView+"this:"+this);
			
			
			// Only the fragment that the page adapter targets loads data: a server update the
			// first time, a local redraw after that.
			if(pageAdapter != null){
				backbutton.setOnClickListener(pageAdapter);
				if(pageAdapter.targetFragment == this && !hasUpdatedFromServer){
					hasUpdatedFromServer=true;
					diaryInfo.updateFromServer();
				}else if(pageAdapter.targetFragment == this){
					updateContents();
				}
			}
			
		}
		
		// The info button is created once and moved into each header; it is removed from any
		// earlier parent before being added at index 1.
		if(infoButton == null){
			infoButton = new ImageButton(Globals.context);
		}
		infoButton.setImageResource(R.drawable.header_but_info2);
		infoButton.setBackgroundResource(android.R.color.transparent);
		RelativeLayout rl = (RelativeLayout)fragmentsView.findViewById(R.id.home_settings_container);
		if(infoButton.getParent() != null)((ViewGroup)infoButton.getParent()).removeView(infoButton);
		rl.addView(infoButton,1);
		((ViewGroup.MarginLayoutParams) infoButton.getLayoutParams()).setMargins(0, 0, 60, 0);
		infoButton.setOnClickListener(this);
		
		return fragmentsView;
	}

	
	
	private void setupMonthAndDayTitles() {
		// setup month title
		title = (TextView) fragmentsView.findViewById(R.id.title);
		// The title names selectedDate's month, the one the grid is built from, in the member's language.
		sdf = new SimpleDateFormat("MMMM yyyy", Globals.locale);
		title.setText(sdf.format(selectedDate));
		
		// setup day titles, dropping any trailing abbreviation dot
		DateFormatSymbols dfs = new DateFormatSymbols(Globals.locale);
		// This array is indexed by the Calendar day constants (1 is Sunday, 7 is Saturday), so the
		// Monday-first header reads indices 2 to 7 and then 1.
		String[] weekdays = dfs.getShortWeekdays();
		((TextView) fragmentsView.findViewById(R.id.monday_txt)).setText(!weekdays[2].contains(".") ? weekdays[2] : weekdays[2].substring(0, weekdays[2].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.tuesday_txt)).setText(!weekdays[3].contains(".") ? weekdays[3] : weekdays[3].substring(0, weekdays[3].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.wednesday_txt)).setText(!weekdays[4].contains(".") ? weekdays[4] : weekdays[4].substring(0, weekdays[4].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.thursday_txt)).setText(!weekdays[5].contains(".") ? weekdays[5] : weekdays[5].substring(0, weekdays[5].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.friday_txt)).setText(!weekdays[6].contains(".") ? weekdays[6] : weekdays[6].substring(0, weekdays[6].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.saturday_txt)).setText(!weekdays[7].contains(".") ? weekdays[7] : weekdays[7].substring(0, weekdays[7].lastIndexOf('.')));
		((TextView) fragmentsView.findViewById(R.id.sunday_txt)).setText(!weekdays[1].contains(".") ? weekdays[1] : weekdays[1].substring(0, weekdays[1].lastIndexOf('.')));

		
	}

	
	/**
	 * Builds the list adapter and its click listener on the first call; later calls only swap in
	 * the filtered list and notify. It needs entries, which updateContents sets, and
	 * entriesListView.
	 */
	public void updateEntriesList(){
		prepareFilteredEntries();
		if(calendarArrayAdapter == null){
			calendarArrayAdapter = new CalendarArrayAdapter(Globals.context, listEntries,this);
			entriesListView.setAdapter(calendarArrayAdapter);
			entriesListView.setOnItemClickListener(this);
		}else{
			calendarArrayAdapter.objects=listEntries;
			calendarArrayAdapter.notifyDataSetChanged();
		}
		
		
	}

	/**
	 * Days are compared by formatting both dates with Globals.datef, so the time of day is
	 * ignored; a null selectedDate counts as today.
	 */
	public void prepareFilteredEntries() {
		listEntries.clear();
		for(DiaryEntryInfo ent:entries){
			if(Globals.datef.format(ent.date).equalsIgnoreCase(Globals.datef.format((selectedDate != null ? selectedDate:new Date()))))listEntries.add(ent);
		}
	}

	/**
	 * Runs on the main activity's UI thread because it touches views. The grid adapter is built
	 * once from selectedDate and also handles the previous and next buttons; later calls only hand
	 * it the new entries.
	 */
	public void updateContents() {
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				checkToAddEntriesFromSaveManager(diaryInfo.entries);
				if(adapter == null){
					GregorianCalendar calendar = new GregorianCalendar(Globals.locale);
					calendar.setTime(selectedDate);
					adapter = new CalendarAdapter(Globals.context,calendar ,diaryInfo, entries,CalendarFragment.this);
					gridview.setAdapter(adapter);
					gridview.setOnItemClickListener(CalendarFragment.this);
					previous.setOnClickListener(adapter);
					next.setOnClickListener(adapter);
				}else{
					adapter.entries = entries;
					adapter.notifyDataSetChanged();
				}
				updateEntriesList();
			}
		});
		
	}

	
	
	/**
	 * Starts from the given entries. A locally saved entry marked new is appended; any other
	 * replaces the entry with the same id in place, so the order stays the same. Example: entries
	 * [5, 8], local [8 edited, new] gives [5, 8 edited, new]. Every match is replaced, so
	 * duplicate ids are all swapped.
	 */
	public void checkToAddEntriesFromSaveManager(List<DiaryEntryInfo> entries) {
		List<DiaryEntryInfo> saveManagerEntries = CVSaveManager.INSTANCE.getDiaryEntryInfosWithDiaryID(diaryInfo.id);
		mutAllEntries.clear();
		mutAllEntries.addAll(entries);
		for(DiaryEntryInfo entrySaveInfo:saveManagerEntries){
			if(entrySaveInfo.isNew){
				mutAllEntries.add(entrySaveInfo);
			}else{
				for(int i=0;i<mutAllEntries.size();i++){
					DiaryEntryInfo entry = mutAllEntries.get(i);
					if(entry.id==entrySaveInfo.id){
						mutAllEntries.remove(i);
						mutAllEntries.add(i, entrySaveInfo);
					}
				}
			}
			
		}
		
		// entries now shares mutAllEntries, which the next call clears and refills, so adapters
		// holding it see the refilled contents.
		this.entries = mutAllEntries;
		
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes CalendarAdapter.daysString and the adapter's calendarDates and
		// dates in parallel. A failure while selecting is ignored, so the day list is still
		// refreshed.
		if(parent == gridview){ // a day of the month grid was clicked
	        String selectedGridDate = CalendarAdapter.daysString.get(position);
	        try {
	        	adapter.selectedCalendarDate = adapter.calendarDates.get(position);
	        	selectedDate = adapter.dates.get(position);
				adapter.setSelected(v,Globals.datef.parse(selectedGridDate));
			} catch (Exception e) {}
	        try {
	        	updateEntriesList();
			} catch (Exception e) {
				Log.d("clear",e.getMessage());
			}
		}else if(mainFragment != null){
			// Otherwise the click came from the day list, whose positions match listEntries, the
			// list its adapter shows.
			DiaryEntryInfo entry = listEntries.get(position);
			mainFragment.calendarFragmentRequestToShowEntry(entry);
		}
        
              
	}
	
	
	@Override
	public void onDestroyView() {
		Globals.debug("CalendarFragment onDestroyView:"+this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}

	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
		// StateVars.diaryInfo is cleared only when the user leaves; the diary's listener,
		// diaryInfo and the extra-question diary are always dropped.
		if(isFromUserAction)StateVars.diaryInfo=null;
		if(adapter != null){
			adapter.infoToShow=null;
		}
		diaryInfo.listener=null;
		diaryInfo=null;
		Globals.diaryWithExtraQuestion =null;
		super.preDestroyMe(isFromUserAction);
	}

	@Override
	public void onClick(View v) {
		if(butAddNew.equals(v)){
			// Acts only when the tag is explicitly true. The tag is set only by
			// toggleButtonAddNew, so until that runs the button does nothing. The new entry gets a
			// copy of the questions and the day selected in the grid adapter.
			if(butAddNew.getTag(Globals.buttonEnabled) != null && (Boolean) butAddNew.getTag(Globals.buttonEnabled)){
				DiaryEntryInfo diaryEntryInfo = new DiaryEntryInfo();
				diaryEntryInfo.questions = diaryInfo.getACopyOfQuestions();
				diaryEntryInfo.date = adapter.selectedDate;
				diaryEntryInfo.isNew = true;
				diaryEntryInfo.diaryID = diaryInfo.id;
				if(mainFragment != null)mainFragment.calendarFragmentRequestToShowEntry(diaryEntryInfo);
			}
		}else if(infoButton.equals(v)){
			showInfo(diaryInfo);
		}
	}
	
	public void toggleButtonAddNew(boolean enabled){
		// Disabling also removes the listener; calls that reach onClick directly, such as a double
		// tap on a cell, are still stopped by the tag check in onClick.
		butAddNew.setOnClickListener(enabled?this:null);
		ApiHandler.setBackground(butAddNew, getResources().getDrawable(enabled?R.drawable.add_button2:R.drawable.add_button_disabled));
		butAddNew.setTag(Globals.buttonEnabled, new Boolean(enabled));
	}

	
}
