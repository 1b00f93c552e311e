/*
 * Shows the options of one question as a checkable list, single-choice or multi-choice depending
 * on the question type, with a search box and alphabetical fast-scroll sections for long lists.
 * onCreateView copies question.options into allContents, sorted by title when sections are on.
 * initializeContents then picks the visible subset into contents, and updateList hands that subset
 * to a DiaryEntryOptionsArrayAdapter. Typing in the search box rebuilds contents through the two
 * fill methods and calls updateList again, which recomputes the section titles. The question field
 * must be set before the view is created, and preDestroyMe clears it.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiaryEntryOptionsFragment extends ClearViewFragment implements SearchView.OnQueryTextListener{

	public SearchView mainSearchView;

	public DiaryEntryOptionsArrayAdapter optionsAdapter;
	
	/**
	 * Rows currently shown. initializeContents or a search replaces this list, and every
	 * updateList passes it to the adapter.
	 */
	public List<GeneralQuestion> contents;
	/**
	 * Every option of the question in display order; searches and the change check walk this list.
	 */
	public List<GeneralQuestion> allContents;
	public boolean hasMadeChanges = false;	
	
	public GeneralQuestion question;
	/**
	 * Three parallel lists filled by findIndexTitles: the n-th entries give a section's label, the
	 * index in contents of its first row, and its row count.
	 */
	private List<String> sectionIndexTitles = null;
	private List<Integer> sectionIndexNumbers = null;
	private List<Integer> sectionCounts = null;
	private Boolean hasSections = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		fragmentsView = inflater.inflate(R.layout.fragment_diary_entry_options, container, false);
		
		// Single-choice questions get the single-choice list layout; every other type falls back
		// to the multi-choice layout.
		switch (question.type) {
		case QuestionTypeGroupPickOne:
			listView = (ListView) inflater.inflate(R.layout.fragment_diary_entry_options_listview_single, container, false);
			break;
		case QuestionTypeGroupPickMany:
			listView = (ListView) inflater.inflate(R.layout.fragment_diary_entry_options_listview_multi, container, false);
			break;
		default:
			listView = (ListView) inflater.inflate(R.layout.fragment_diary_entry_options_listview_multi, container, false);

			break;
		}
		// Lets focusable widgets inside rows take focus while the rows stay clickable.
		listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		listView.setItemsCanFocus(true);
		
		// 15 max elements without needing sort and scroller
		if (!question.randomize && question.options.size() > 15) {
			hasSections = true;
		} 
		
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		mainSearchView = (SearchView) fragmentsView.findViewById(R.id.main_search_view);
				
		// if no scrollers added, less elements shown and less characters we also dont need a search box there
		if (question.showList && question.options.size() < 15) {
			mainSearchView.setVisibility(View.GONE);
		}
		else {
			mainSearchView.setOnQueryTextListener(this);
		}
		
		//add to ui
		RelativeLayout tableContainer = (RelativeLayout) ((ViewGroup)fragmentsView.findViewById(R.id.ll_entry_options).getParent()).findViewById(R.id.table_container);
		tableContainer.addView(listView);
		
		TouchableButton rightButton = (TouchableButton) fragmentsView.findViewById(R.id.home_settings);
		rightButton.setVisibility(View.GONE);
		backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
		
		// Contents are built only when the page adapter targets this fragment; the back button is
		// wired to the page adapter in either case.
		if (pageAdapter != null) {
			if (pageAdapter.targetFragment == this) {
				this.allContents = new ArrayList<GeneralQuestion>();
				allContents.addAll(question.options);
				if (hasSections) {
					// Case-insensitive title order keeps rows that share first letters together,
					// which findIndexTitles relies on to build one section per prefix.
					Collections.sort(allContents, new Comparator<GeneralQuestion>() {

						@Override
						public int compare(GeneralQuestion o1, GeneralQuestion o2) {
							return (o1.title.compareToIgnoreCase(o2.title));
						}
					});
				}
				initializeContents();
				updateList();
			}
			backbutton.setOnClickListener(pageAdapter);
		}
		
		myInstance = this;
		Globals.debug("DiaryEntryOptionsFragment onCreateView:" + this);
		return fragmentsView;
	}
	
	/**
	 * With showList every option is shown. Otherwise only options picked in this edit
	 * (selectedTemp) or the "other" option are shown, e.g. A, B (selected) and Other give [B,
	 * Other].
	 */
	public void initializeContents() {
		contents = new ArrayList<GeneralQuestion>();
		if (question.showList) {
			contents.addAll(allContents);
		} else {
			for (GeneralQuestion question : allContents) {
				if (question.selectedTemp || question.isOther) {
					contents.add(question);
				}
			}
		}
	}


	public void updateList() {
		// The first call builds and attaches the adapter; later calls swap in the new contents on
		// the same adapter instance and notify it.
		if (optionsAdapter == null) {
			optionsAdapter = new DiaryEntryOptionsArrayAdapter(Globals.context,
					R.layout.listview_diary_entry_options, contents, listView, question);
			optionsAdapter.allOptions = allContents;
			if (hasSections) {
				findIndexTitles();
			}
			if (hasSections) {
				listView.setFastScrollEnabled(true);
				listView.setFastScrollAlwaysVisible(true);
			}
			listView.setAdapter(optionsAdapter);
		} else {
			optionsAdapter.objects = contents;

			if (hasSections) {
				findIndexTitles();
			}

			if (hasSections) {
				listView.setFastScrollEnabled(true);
				listView.setFastScrollAlwaysVisible(true);
			}
			
			optionsAdapter.notifyDataSetChanged();
		}
		
		// The checked state is rebuilt from each option's selectedTemp after every refresh, since
		// filtering changes which row index holds which option.
		for (int i = 0; i < listView.getCount(); i++) {
			GeneralQuestion option = contents.get(i);
			if (option.selectedTemp) {
				listView.setItemChecked(i, true);
			} else {
				listView.setItemChecked(i, false);
			}
		}
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		contents = new ArrayList<GeneralQuestion>();
		// One typed character restores the unfiltered contents, and two or more run the search.
		// Prefix matches come first, then substring matches, so "an" over [Andes, Banana] lists
		// Andes before Banana.
		if (newText.length() > 1) {
			fillResultsWithBeginingSearchText(contents, newText);

			fillResultsWithNotBeginingSearchText(contents, newText);

			updateList();
		}else {
			initializeContents();
			updateList();
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reports whether any option's in-progress pick (selectedTemp) differs from its saved pick
	 * (selected).
	 */
	public Boolean updateOptionsQuestionFromUI() {
		Boolean hasMadeChanges = false;
		for (int i = 0; i<allContents.size();i++) {
			GeneralQuestion option = allContents.get(i);
			if (option.selectedTemp != option.selected) {
				hasMadeChanges = true;
			}
		}	
		return hasMadeChanges;
	}
	
	
	/*
	 * START SEARCH FUNCTIONS
	 */
	public void fillResultsWithNotBeginingSearchText(List<GeneralQuestion> results
			, String searchText) {
		Boolean hasResultsOfEntryID = false;
		searchText = searchText.toLowerCase();
		// "Other" and already selected options join the results whatever the text, so a search
		// keeps the current picks in view.
		for (GeneralQuestion info : allContents) {
			Boolean shouldAdd = false;
			if (info.isOther) {
				shouldAdd = true;
			} else if (info.selectedTemp) {
				shouldAdd = true;
			}else if (info.title.toLowerCase().contains(searchText)) {
				shouldAdd = true;
			} 
			if (shouldAdd) {
				Boolean foundInResults = false;
				// Duplicates are detected by id, so an option already added by the prefix pass is
				// not added twice.
				for (GeneralQuestion resultContentInfo : results) {
					if (resultContentInfo.id == info.id) {
						foundInResults = true;
						break;
					}
				}
				if (!foundInResults) {
					results.add(info);
				}
			}
		}
	}
	
	public void fillResultsWithBeginingSearchText(List<GeneralQuestion> results
			, String searchText) {
		Boolean hasResultsOfEntryID = false;
		searchText = searchText.toLowerCase();
		for (GeneralQuestion info : allContents) {
			Boolean shouldAdd = false;
		
			if (info.title.toLowerCase().startsWith(searchText)) {
				shouldAdd = true;
			} 
			if (shouldAdd) {
				Boolean foundInResults = false;
				for (GeneralQuestion resultContentInfo : results) {
					if (resultContentInfo.id == info.id) {
						foundInResults = true;
						break;
					}
				}
				if (!foundInResults) {
					results.add(info);
				}
			}
		}	
	}
	
	/**
	 * Walks contents in order and starts a new section whenever a title stops starting with the
	 * current label. With one-letter labels, [Apple, Avocado, Banana] gives titles [A, B], first
	 * rows [0, 2] and counts [2, 1].
	 */
	public void findIndexTitles() {
		this.sectionIndexTitles = new ArrayList<String>();
		this.sectionIndexNumbers = new ArrayList<Integer>();
		this.sectionCounts = new ArrayList<Integer>();
		
		String indexTitle = "";
		String titleUpperCase;
		Integer count = 0;
		GeneralQuestion info;
		Integer countLetters = 1;
		String indexSearchTitle = "";
		// The label length is one plus the query length, but 2 becomes 1 and anything above 3
		// becomes 3. So labels are one or three letters: an empty query gives 1 and "ap" gives 3.
		if (mainSearchView.getVisibility() != View.GONE) {
			countLetters += mainSearchView.getQuery().length();
			if (countLetters == 2) countLetters = 1;
			if (countLetters > 3) countLetters = 3;
		}
		for (int i = 0; i < contents.size();i++) {
			count++;
			info = contents.get(i);
			
			titleUpperCase = info.title.toUpperCase(); 
			// Also true on the first row, where indexTitle is still empty.
			if (indexTitle.length() == 0 || !titleUpperCase.startsWith(indexTitle)) {
				if (indexTitle.length() > 0) {
					this.sectionCounts.add(count-1);
					count = 1;
					if (countLetters > 1) {
						// Once a title no longer starts with the first row's two-letter prefix,
						// the remaining rows fall back to one-letter labels; these are the
						// substring matches.
						if (!titleUpperCase.startsWith(indexSearchTitle)) {
							countLetters = 1;
						}
					}
				} else if(countLetters > 1) {
					// On the first row with three-letter labels, its first two letters are kept as
					// the prefix checked above.
					indexSearchTitle = titleUpperCase.substring(0,  countLetters -1);
				}
				
				if (countLetters < titleUpperCase.length()) {
					indexTitle= titleUpperCase.substring(0,  countLetters).toUpperCase();
				} else {
					indexTitle= info.title;
				}
				
				this.sectionIndexTitles.add(indexTitle);
				this.sectionIndexNumbers.add(i);
			}
		}
		// Closes the last section before the three lists are handed to the adapter.
		this.sectionCounts.add(count);
		optionsAdapter.sectionCounts = this.sectionCounts;
		optionsAdapter.sectionIndexNumbers = this.sectionIndexNumbers;
		optionsAdapter.sectionIndexTitles = this.sectionIndexTitles;
	}
	
	/* 
	 * ENDSEARCH FUNCTIONS
	 */

	
	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
		
		// The soft keyboard is hidden only when the search box is visible, since only then can it
		// hold focus.
		if (mainSearchView.getVisibility() == View.VISIBLE) {
			InputMethodManager imm = (InputMethodManager) Globals.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainSearchView.getWindowToken(), 0);
		}

		if (optionsAdapter != null) {
			optionsAdapter.resetAdapterAndListView();
		}
		
		// onCreateView reads question, so a new one must be assigned before the view is created
		// again.
		question = null;
		
		super.preDestroyMe(isFromUserAction);
	}

}
