/*
 * Shows a profile's questions as views stacked in a scroll view's container rather than in a list,
 * using the adapter only to create and refresh each view. updateContents builds the stack on its
 * first call and later refreshes it through notifyQuestionViewsDataChanged. Both work on fakeList,
 * the one list shared with the adapter. Taps on option buttons go to the questions handler. A save
 * first checks the required answers, then sends the profile only when something changed.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gr.dorrafen.calendar.QuestionButtonView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfileQuestionsHandler;
import gr.dorrafen.user.UserProfile;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.List;

public class ProfileQuestionsFragment extends GenericProfileFragment implements View.OnClickListener, AbsListView.OnScrollListener {
    
	public ProfileQuestionsFragment(){
	}
	
	@SuppressLint("ValidFragment")
	public ProfileQuestionsFragment(UserProfile profile, ProfileQuestionsHandler questionsHandler, ProfileMainFragment profileMainFragment, GridViewScrollDirectionListener scrollListener){
		super();
		this.scrollDirectionListener = scrollListener;
		this.questionsHandler = questionsHandler;
		this.profile = profile;
	}
	
	/**
	 * Also set to true by userHasMadeChanges when unsaved assets exist, and cleared after a save.
	 */
	public Boolean userHasMadeChanges = false;
    private ProfileQuestionsHandler questionsHandler;
	public ProfileQuestionsArrayAdapter questionsArrayAdapter;
    public ProfileViewPagerAdapter pageAdapter;
    private LinearLayout questionsContainer;
    
    private List<View> questionViews;
	public UserProfile profile;

	/**
	 * The list object handed to the adapter; it is refilled, never replaced, so both keep seeing
	 * the same contents.
	 */
	private ArrayList<ProfileQuestion> fakeList = new ArrayList<ProfileQuestion>(0);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    // The inflated view is kept across view recreation, so the questions are built only once
	    // and later calls only detach it.
	    if (fragmentsView == null) {
	    	fragmentsView = inflater.inflate(R.layout.fragment_profile_questions, container, false);
	    	scrollView = (ScrollView) fragmentsView;
	    	scrollView.setOnTouchListener(this);
		    questionsContainer = (LinearLayout) fragmentsView.findViewById(R.id.questions_container);
		    questionsContainer.setOnTouchListener(this);
		    if (!this.profile.questions.isEmpty())
		    	updateContents(false);
		    
	    }
	    // A view that has a parent cannot be added to another, so the kept view is detached from
	    // its previous container before it is returned.
	    if (fragmentsView.getParent() != null)
	        ((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
	    
	    return fragmentsView;
	}
	
	/**
	 * profile.initializeToShow runs on the first build and whenever initializeToShow is true. The
	 * first build needs questionsContainer, so onCreateView must have run.
	 */
	public void updateContents(Boolean initializeToShow){
		fakeList.clear();
		fakeList.addAll(this.profile.questions);
		if (questionsArrayAdapter == null || initializeToShow)
			this.profile.initializeToShow();
		
		if (questionsArrayAdapter == null){
	    	questionsArrayAdapter = new ProfileQuestionsArrayAdapter(Globals.context, R.layout.diary_question_button, fakeList, profile, this);
	    	questionViews = new ArrayList<View>();
	    	int questionsViewCount = questionsArrayAdapter.getCount();
		    // Each view is built with nothing to reuse and appended in list order; questionViews
		    // keeps the same order for later refreshes.
		    for (int i = 0; i < questionsViewCount; i++) {
		    	View questionView = questionsArrayAdapter.getView(i, null, null);
				questionsContainer.addView(questionView);
				questionViews.add(questionView);
		    }
	    }
		else{
			// This is the same object as before, since fakeList is only refilled.
			questionsArrayAdapter.list = fakeList;
			this.notifyQuestionViewsDataChanged();
		}
		mainFragment.updateOptionsFragmentContents();
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	/**
	 * Asks the adapter for each position's view, passing the current one for reuse. A returned
	 * view that differs replaces the old one at the same index, and a position beyond the old
	 * count is appended. Example: with three views and four questions, positions 0 to 2 are reused
	 * or swapped and position 3 is added at index 3. For read-only profiles the adapter never
	 * reuses a view, so each refresh swaps every view.
	 */
	public void notifyQuestionViewsDataChanged(){
		int questionsViewCount = questionsArrayAdapter.getCount();
	    for (int i = 0; i < questionsViewCount; i++) {
	    	View prevQuestionView = null;
	    	if (i < questionViews.size()){
	    		prevQuestionView = questionViews.get(i);
	    	}
	    	View questionView = questionsArrayAdapter.getView(i, prevQuestionView, null);
	    	// Replace the old view in place, or append when there was none at this position
	    	if (questionView != prevQuestionView){
	    		if (prevQuestionView != null){
	    			questionViews.set(i, questionView);
	    			questionsContainer.removeView(prevQuestionView);
	    		}
	    		else
	    			questionViews.add(questionView);
	    		questionsContainer.addView(questionView, i);
	    	}
	    }
	}
	
	@Override
	public void preDestroyMe(Boolean isFromUserAction){
		
	}
	
	@Override
	public void onClick(View button){
		if (button instanceof TouchableButton){
			if(questionsHandler != null)
				this.questionsHandler.profileQuestionsFragmentRequestForOptions((ProfileQuestion)button.getTag());
		}
	}

	/**
	 * Returns false only when a required question is unanswered, and the views are then refreshed
	 * with saveButtonClicked set. A complete profile without changes returns true without sending
	 * anything.
	 */
	protected boolean onSaveButtonPress() {
		Boolean saved = true;
		if (this.questionsCompleted()){
			if (this.userHasMadeChanges()){
				profile.prepareToSave();
				profile.updateUserProfile();
				this.userHasMadeChanges = false;
				profile.restoredFromLocal = false;
			}
		}
		else{
			questionsArrayAdapter.saveButtonClicked = true;
			notifyQuestionViewsDataChanged();
			saved = false;
		}
		return saved;
	}
	
	/**
	 * Every question is marked to show as required before its requiredFullFilled is read, and the
	 * loop does not stop early, so all unanswered questions get marked.
	 */
	private boolean questionsCompleted() {
		boolean completed = true;
		ProfileQuestion question;
		
		for (int i = 0; i < profile.questions.size(); i++){
			question = profile.questions.get(i);
			question.showAsRequired(true);
			if (!question.requiredFullFilled)
				completed = false;
		}
		return completed;
	}
	
	/**
	 * Reports no changes before the adapter exists, that is before any question views were built.
	 * Pending unsaved assets count as a change before any question is checked.
	 */
	public boolean userHasMadeChanges(){
		boolean hasChanges = false;
		if (questionsArrayAdapter != null){
		
			if (StateVars.unsavedAssets != null && StateVars.unsavedAssets.size() > 0){
					userHasMadeChanges = true;
					hasChanges = true;
			}
			else if (this.hasMadeChanges())
				hasChanges = true;
		}
		
		return hasChanges;
	}
	
	/**
	 * Stops at the first question that reports a change.
	 */
	public Boolean hasMadeChanges(){
		Boolean madeChanges = false;
		for (ProfileQuestion question : profile.questions){
			if (question.hasMadeChanges()){
            	madeChanges = true;
                break;
			}
		}
		return madeChanges;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Matching is by id, and the matched question's uiContent must be a QuestionButtonView.
	 */
	public void updateQuestionUIFromOption(GeneralQuestion question){
		for (GeneralQuestion q : profile.questions){
			if (q.id == question.id)
				if (q.uiContent != null)
					((QuestionButtonView)q.uiContent).setup(question);
		}
	}
}
