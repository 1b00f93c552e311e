/*
 * Shows the options of one profile question as a single- or multi-choice list that can be filtered
 * by a search box. onCreateView builds the view and, only when the page adapter targets this
 * fragment, copies the options into allContents, then calls initializeContents and updateList.
 * Typing in the search box rebuilds contents from allContents and calls updateList again. Long,
 * non-randomized option lists are sorted by title and given a fast-scroll section index computed
 * by findIndexTitles, which updateList passes to the adapter.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import gr.dorrafen.calendar.DiaryEntryOptionsArrayAdapter;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.UserProfile;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileOptionsFragment extends ClearViewFragment implements SearchView.OnQueryTextListener  {
	
	public DiaryEntryOptionsArrayAdapter optionsAdapter;
	public GeneralQuestion question;
	public boolean hasMadeChanges = false;
	public List<GeneralQuestion> contents;
	public SearchView mainSearchView;
	public List<GeneralQuestion> allContents;
	/**
	 * Section index data handed to the adapter; sectionIndexNumbers holds the first row of each
	 * section and sectionCounts the rows in it.
	 */
	private List<String>  sectionIndexTitles = null;
	private List<Integer> sectionIndexNumbers = null;
	private List<Integer> sectionCounts = null;
	private Boolean hasSections = false;

	@SuppressLint("ValidFragment")
	public ProfileOptionsFragment(ProfileQuestion question) {
		super();
		this.question = question;
	} 
	
	public ProfileOptionsFragment() {
		super();
	}
	
	// *************** FRAGMENTS
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);	    
		fragmentsView = inflater.inflate(R.layout.fragment_diary_entry_options, container, false);
		
		TextView topLabel = (TextView) fragmentsView.findViewById(R.id.top_title);
		topLabel.setText(this.question.title);
		// PickOne gets the single-choice list layout; PickMany and every other type get the
		// multi-choice one.
		switch (this.question.type) {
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
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
 	    listView.setItemsCanFocus(true);
  	    // Sections need a stable alphabetical order, so randomized questions never get them;
  	    // exactly 15 options gets the search box but no sections.
  	    if (!this.question.randomize && this.question.options.size() > 15)
		      hasSections = true;

  	    listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    mainSearchView = (SearchView) fragmentsView.findViewById(R.id.main_search_view);
	    if (this.question.showList && this.question.options.size() < 15) {
	    	mainSearchView.setVisibility(View.GONE);
	    }
	    else
	    	mainSearchView.setOnQueryTextListener(ProfileOptionsFragment.this);
		ViewGroup contentPanel = (ViewGroup) fragmentsView.findViewById(R.id.ll_entry_options).getParent();
		RelativeLayout tableContainer = (RelativeLayout)contentPanel.findViewById(R.id.table_container);
		tableContainer.addView(listView);
	    TouchableButton rightButton = (TouchableButton) fragmentsView.findViewById(R.id.home_settings);
	    rightButton.setVisibility(View.GONE);
	    backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
	    
		// Contents are loaded only for the fragment the adapter is currently showing; otherwise
		// the list stays empty until another call fills it.
		if (pageAdapter != null) {
			if (pageAdapter.targetFragment == this) {
				allContents = new ArrayList<GeneralQuestion>();
				allContents.addAll(this.question.options);
			    if (hasSections) {
			    	// sort contents alphabetically
			        Collections.sort(allContents, new Comparator<GeneralQuestion>() {
			            public int compare(GeneralQuestion o1, GeneralQuestion o2) {
			                return o1.title.compareToIgnoreCase(o2.title);
			            }
			        });
			    }
				initializeContents();
				updateList();
			} 
			
			// BACK BUTTON
			backbutton.setOnClickListener(pageAdapter);
		}
		    
		myInstance = this;
		Globals.debug("ProfileOptionsFragment onCreateView:"+this);
	    return fragmentsView;
	}

	/**
	 * With showList every option is shown; otherwise only options ticked in this session
	 * (selectedTemp) or marked isOther.
	 */
	public void initializeContents() {
		contents = new ArrayList<GeneralQuestion>();
		if (this.question.showList)
			contents.addAll(allContents);
		else
			for (GeneralQuestion question: allContents)
				if (question.selectedTemp || question.isOther)
					contents.add(question);
	}
	/**
	 * The first call creates the adapter; later calls swap its rows and notify it. findIndexTitles
	 * writes into the adapter, so it runs only once the adapter exists. The final loop restores
	 * each row's checked state from selectedTemp, matching row i to contents.get(i).
	 */
	public void updateList() {
		if (optionsAdapter == null) {
			optionsAdapter = new DiaryEntryOptionsArrayAdapter(Globals.context, R.layout.listview_diary_entry_options, contents,
					listView,this.question);
			optionsAdapter.allOptions = allContents;
		    if (hasSections)
		    	findIndexTitles();		
		    if (hasSections) {
		    	listView.setFastScrollEnabled(true);
		    	listView.setFastScrollAlwaysVisible(true);
		    }
			listView.setAdapter(optionsAdapter);
		} else {
			optionsAdapter.objects = contents;
		    if (hasSections)
		    	findIndexTitles();		
		    if (hasSections) {
		    	listView.setFastScrollEnabled(true);
		    	listView.setFastScrollAlwaysVisible(true);
		    }
			optionsAdapter.notifyDataSetChanged();
		} 
		for (int i=0; i<listView.getCount(); i++) {
			GeneralQuestion option = contents.get(i);
			if (option.selectedTemp) {
				listView.setItemChecked(i, true);
			} else 
				listView.setItemChecked(i, false);
		}
	}

	// ************* SEARCH VIEW ***********
	@Override
	public boolean onQueryTextSubmit(String s) {
		// Filtering already happens on every keystroke in onQueryTextChange, so submit only
		// consumes the event.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// here we change actual list
		contents = new ArrayList<GeneralQuestion>();
		// One character is too little to filter on, so it shows the unfiltered list. Prefix
		// matches are gathered first so they head the result, then substring matches are appended
		// without duplicates.
		if (newText.length() > 1) {
			fillResultsWithBeginingSearchText(contents,newText);
			fillResultsWithNotBeginingSearchText(contents,newText);
			updateList();
		} else {
			initializeContents();
			updateList();
		}
		return true;
	}
	// ************* ON RETURN FROM BACKGROUND ***********
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reports whether any option's session choice (selectedTemp) differs from its stored value
	 * (selected); the field hasMadeChanges is not touched.
	 */
	public Boolean updateOptionsQuestionFromUI() {
		Boolean hasMadeChanges = false;
		for (int i=0; i < allContents.size(); i++) {
			GeneralQuestion option = allContents.get(i);
			if (option.selectedTemp != option.selected) {
				hasMadeChanges = true;
			}
		}
		return hasMadeChanges;
	}
	
	public void fillResultsWithNotBeginingSearchText(List<GeneralQuestion> results, String searchText) {
		Boolean foundInResults = false;
		Boolean shouldAdd = false;

		searchText = searchText.toLowerCase();
		// go through all sections
		for (GeneralQuestion info: allContents) {
			shouldAdd = false;
			// Options marked isOther and ones already ticked stay visible whatever the search
			// text, so a filter never hides a current choice.
			if (info.isOther || info.selectedTemp ||  info.title.toLowerCase().contains(searchText))
				shouldAdd = true;
			if (shouldAdd) {
				foundInResults = false;				
				// Duplicates are detected by id, so an option already added by the prefix pass is
				// not added again.
				for (GeneralQuestion resultContentInfo: results) {
					if (resultContentInfo.id == info.id) {
						foundInResults = true;
						break;
					}
				}
				if (!foundInResults)
					results.add(info);
			}
		}
	}
	public void fillResultsWithBeginingSearchText(List<GeneralQuestion> results, String searchText) {
		Boolean foundInResults = false;
		Boolean shouldAdd = false;

		searchText = searchText.toLowerCase();
		// go through all sections
		for (GeneralQuestion info: allContents) {
			shouldAdd = false;
			if (info.title.toLowerCase().startsWith(searchText))
				shouldAdd = true;
			if (shouldAdd) {
				foundInResults = false;				
				for (GeneralQuestion resultContentInfo: results) {
					if (resultContentInfo.id == info.id) {
						foundInResults = true;
						break;
					}
				}
				if (!foundInResults)
					results.add(info);
			}
		}
	}

	public void findIndexTitles() {
		sectionIndexTitles = new ArrayList<String>();
		sectionIndexNumbers = new ArrayList<Integer>();
		sectionCounts = new ArrayList<Integer>();
		String indexTitle = "";
		String indexSearchTitle = "";
	    int sectionFoundCount = 0;
	    // Key length: no visible search box gives 1; a query of length 1 gives 2, which drops back
	    // to 1; length 2 gives 3; longer queries are capped at 3.
	    int countLetters = 1;
		if (mainSearchView.getVisibility() != View.GONE) {
			countLetters += mainSearchView.getQuery().length();
			if (countLetters == 2)
				countLetters = 1;
			if (countLetters>3)
				countLetters = 3;
		}

	    
	    for (int i=0; i < contents.size(); i++) {
	    	sectionFoundCount += 1;
	        GeneralQuestion section = contents.get(i);
	        String title = section.title.toUpperCase();
	        // A new section starts at the first row and whenever a title no longer starts with the
	        // current key.
	        if (!(indexTitle.length() > 0 && title.startsWith(indexTitle))) {
		    	//finish this section and add it to the sectionsNumbers
		    	if (indexTitle.length() > 0) {
		    		// The counter already includes the row that opens the next section, hence
		    		// minus one and the reset to 1.
		    		sectionCounts.add(sectionFoundCount-1);
		    		sectionFoundCount = 1;
		    		// Three-letter keys are kept only while titles share the first row's
		    		// two-letter prefix. With "ap", rows Apple, Apricot, Grape give keys APP and
		    		// APR; Grape fails "AP", so it gets the one-letter key G.
		    		if (countLetters > 1) {
		    			if (!title.startsWith(indexSearchTitle))
		    				countLetters = 1;
		    		}
		    	}
		    	else {
		    		if (countLetters>1) {
		    			indexSearchTitle = title.substring(0, countLetters-1);
		    		} 
		    	}
		        if (countLetters < title.length())
		        	indexTitle = title.substring(0,countLetters).toUpperCase();
		        else
		        	indexTitle = section.title;
		        sectionIndexTitles.add(indexTitle);
		        sectionIndexNumbers.add(i);
	        }
		    
	    }
    	// The last section is closed here. Apple, Avocado, Banana with one-letter keys give titles
    	// A, B, start rows 0, 2 and counts 2, 1.
    	sectionCounts.add(sectionFoundCount);
		optionsAdapter.sectionCounts = sectionCounts;
		optionsAdapter.sectionIndexNumbers = sectionIndexNumbers;
		optionsAdapter.sectionIndexTitles = sectionIndexTitles;
	}
	
	/**
	 * Takes the profile's question with the same id in place of the current one; the change
	 * check's result is not used here.
	 */
	public void updateQuestion(UserProfile profile) {
		for (ProfileQuestion prof_q : profile.questions) {
			if (prof_q.id == question.id) {
				question = prof_q;
				updateOptionsQuestionFromUI();				
				break;
			}
		}		
	}
	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
		if (optionsAdapter != null)	optionsAdapter.resetAdapterAndListView();
		question = null;
		super.preDestroyMe(isFromUserAction);
	}

}
