/*
 * Shows one diary entry as a vertical stack of question views built by a question adapter, and
 * turns the user's edits into a queued save. onCreateView reuses the inflated view and syncs the
 * entry with StateVars. It then either asks the diary manager to retrieve a non-new entry once, or
 * calls updateContents directly. updateContents builds the question views on its first run and
 * later rebinds them in place and reapplies visibility. Time picks arrive through onTimeSet and
 * button taps through onClick. onSaveButtonPress checks required answers before handing the entry
 * to the save manager, and preDestroyMe clears the shared references.
 */
package gr.dorrafen.calendar;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesMainFragment;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.diaries.DiaryQuestion;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.generic.QuestionConditionChangesListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DiaryEntryFragment extends ClearViewFragment implements
		TimePickerDialog.OnTimeSetListener, View.OnClickListener, GalleryViewController,
		QuestionConditionChangesListener {

	public DiaryEntryInfo entry;
	public DiaryInfo diaryInfo;
	TimePickerFragment timePickerFrgm;
	public DiariesMainFragment mainFragment;
	public DiaryQuestionsArrayAdapter questionsArrayAdapter;
	private LinearLayout questionsContainer;
	public View bottomView;
	public TouchableButton saveButton;
	private List<AssetInfo> helplist = new ArrayList<AssetInfo>(0);
	/**
	 * Flag with the same name as the userHasMadeChanges() method; the method may set it but only
	 * save and the first content build reset it.
	 */
	public Boolean userHasMadeChanges = false;
	/**
	 * Set before retrieveEntry is called so a later onCreateView does not fetch the same entry
	 * again.
	 */
	public Boolean hasUpdatedFromServer = false;
	/**
	 * Overwritten by every constructor call and every onViewCreated, so instance() returns the
	 * most recent fragment.
	 */
	private static DiaryEntryFragment INSTANCE = null;
	/**
	 * Cache of rendered rows indexed like the adapter positions, used as convertViews in
	 * notifyQuestionViewsDataChanged.
	 */
	private List<View> questionViews;

	public DiaryEntryFragment() {
		super();
		INSTANCE = this;
	}

	public static DiaryEntryFragment instance() {
		return INSTANCE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is kept across view recreations; it is detached from its previous parent
		// because a View can belong to only one parent at a time.
		if (fragmentsView == null) {
			fragmentsView = inflater.inflate(R.layout.fragment_diary_entry,
					container, false);
		} else if (fragmentsView.getParent() != null) {
			((ViewGroup) fragmentsView.getParent()).removeView(fragmentsView);
		}
		if (entry != null) {
			Boolean shouldInitializeInfoToShow = false;
			// A different entry is new to this screen, so it is stored in StateVars and
			// initialised for display; the same entry means a restore, so the StateVars copies are
			// used and no server fetch is done.
			if (entry != StateVars.diaryEntryInfo) {
				shouldInitializeInfoToShow = true;
				StateVars.diaryEntryInfo = entry;
			} else {
				entry = StateVars.diaryEntryInfo;
				diaryInfo = StateVars.diaryInfo;
				hasUpdatedFromServer = true;
			}
			((TextView) fragmentsView.findViewById(R.id.top_title))
					.setText(entry.isNew ? R.string.new_diary_entry : R.string.edit_diary_entry);
			saveButton = (TouchableButton) fragmentsView
					.findViewById(R.id.home_settings);
			ApiHandler.setBackground(saveButton, Globals.context.getResources().getDrawable(R.drawable.form_but_save2));
			saveButton.setPadding(8,0,8,0);
			saveButton.setText(getResources().getString(R.string.TEXT_SAVE));
			backbutton = (TouchableButton) fragmentsView
					.findViewById(R.id.home_back_button);
			bottomView = fragmentsView.findViewById(R.id.bottom_view);
			myInstance = this;
			questionsContainer = (LinearLayout) fragmentsView
					.findViewById(R.id.questions_container);

			Globals.debug("DiaryEntryFragment onCreateView");
			if (pageAdapter != null) {
				saveButton.setOnClickListener(pageAdapter);
				backbutton.setOnClickListener(pageAdapter);

				// Content is only built when this fragment is the page adapter's target; a non-new
				// entry not yet fetched triggers retrieveEntry instead of updateContents here.
				if (pageAdapter.targetFragment == this) {
					if (!entry.isNew && !hasUpdatedFromServer) {
						hasUpdatedFromServer = true;
						diaryInfo.diaryManager.retrieveEntry(entry);
					} else
						updateContents(shouldInitializeInfoToShow, false);
				}
			}
		}
		return fragmentsView;
	}

	public void updateContents(Boolean shouldInitializeInfoToShow,
			Boolean isFromLocalRestore) {
		if (shouldInitializeInfoToShow)
			entry.initializeToShow(isFromLocalRestore);
		// Adapter positions follow this order: entry.questions first, then entry.entryQuestions.
		ArrayList<DiaryQuestion> allQuestions = new ArrayList<DiaryQuestion>(0);
		allQuestions.addAll(entry.questions);
		allQuestions.addAll(entry.entryQuestions);
		// First run builds every row and adds it to the container; rows whose question is null are
		// added with their visibility untouched.
		if (questionsArrayAdapter == null) {
			userHasMadeChanges = false;
			questionsArrayAdapter = new DiaryQuestionsArrayAdapter(
					Globals.context, R.layout.diary_question_button, allQuestions,
					entry, this, this);
			questionViews = new ArrayList<View>();
			int questionsViewCount = questionsArrayAdapter.getCount();
			for (int i = 0; i < questionsViewCount; i++) {
				View questionView = questionsArrayAdapter.getView(i, null, null);
				questionsContainer.addView(questionView);
				if (questionView instanceof QuestionView) {
					GeneralQuestion question = ((QuestionView) questionView).question;
					if (question != null)
						questionView.setVisibility(((QuestionView) questionView).question.isVisible ? View.VISIBLE
								: View.GONE);
					else {
						Globals.debug("DiaryEntryFragment updateContents null");
					}
				}
				questionViews.add(questionView);
			}
		} else {
			// Later runs swap in the rebuilt list, rebind the existing rows and refresh the asset
			// input before reapplying the conditions.
			questionsArrayAdapter.list = allQuestions;
			notifyQuestionViewsDataChanged();
			if (questionsArrayAdapter.assetInputView != null)
				questionsArrayAdapter.assetInputView.updateAssetInputView();
			updateQuestionViewsConditionally();
		}
	}

	/**
	 * Runs the entry's condition check first, then sets each row to VISIBLE or GONE from its
	 * question's isVisible and calls setup on it again.
	 */
	private void updateQuestionViewsConditionally() {
		entry.checkQuestionConditions();
		for (int i = 0; i < questionsContainer.getChildCount(); i++) {
			View view = questionsContainer.getChildAt(i);
			if (view instanceof QuestionView) {
				GeneralQuestion question = ((QuestionView) view).question;
				if (question != null) {
					view.setVisibility(question.isVisible ? View.VISIBLE
							: View.GONE);
					((QuestionView) view)
							.setup(((QuestionView) view).question);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		INSTANCE = this;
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
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns false while the adapter is not built; any unsaved asset in StateVars counts as a
	 * change, otherwise the entry's own hasMadeChanges decides.
	 */
	public boolean userHasMadeChanges() {
		boolean userHasMadeAnyChanges = false;
		if (questionsArrayAdapter != null) {
			if (StateVars.unsavedAssets != null
					&& StateVars.unsavedAssets.size() > 0) {
				userHasMadeAnyChanges = true;
				userHasMadeChanges = true;
			} else {
				userHasMadeAnyChanges = entry.hasMadeChanges();
			}
		}
		return userHasMadeAnyChanges;
	}

	/**
	 * Always marks the entry as changed and returns true, whatever the adapter's updateTime does.
	 */
	public boolean checkForTimeChangesAndUpdateUI() {
		questionsArrayAdapter.updateTime();
		userHasMadeChanges = true;
		return userHasMadeChanges;
	}

	/**
	 * True lets the default back handling proceed; it is false whenever userHasMadeChanges()
	 * reports a change.
	 */
	public Boolean onBackPressed() {
		Boolean superEnabled = userHasMadeChanges()
					? false : true;
		return superEnabled;
	}
	
	/**
	 * Keeps the date and seconds of entry.time and replaces only hour and minute, e.g. 09:15
	 * picked to 14:30 gives 14:30 on the same day. Results go to the temp fields. Any exception,
	 * such as from a null entry.time, ends the call silently.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(entry.time);
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			entry.timeTemp = cal.getTime();
			entry.titleTimeTemp = Globals.hourf.format(cal.getTime());
			if (entry.timeTemp.compareTo(entry.time) != 0) {
				userHasMadeChanges = true;
			}
			checkForTimeChangesAndUpdateUI();

		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Loops over both lists without stopping early so every question is marked with
	 * showAsRequired, even after the first unanswered one.
	 */
	private boolean questionsCompleted() {
		boolean completed = true;
		for (int i = 0; i < entry.questions.size(); i++) {
			DiaryQuestion question = entry.questions.get(i);
			question.showAsRequired(true);
			if (!question.requiredFullFilled)
				completed = false;
		}
		for (int i = 0; i < entry.entryQuestions.size(); i++) {
			DiaryQuestion question = entry.entryQuestions.get(i);
			question.showAsRequired(true);
			if (!question.requiredFullFilled)
				completed = false;
		}
		return completed;
	}

	/**
	 * Returns false only when required answers are missing; it also returns true when nothing
	 * changed and nothing was queued.
	 */
	public boolean onSaveButtonPress() {
		boolean addedToQue = true;
		if (questionsCompleted()) {
			if (userHasMadeChanges()) {
				entry.prepareToSave();
				entry.needsUploadAction = true;
				entry.state = CVInfo.CVInfoState.CVInfoStateIdle;
				// Unsaved assets are moved onto the entry before it is queued.
				if (questionsArrayAdapter.assetInputView != null) {
					entry.updateAssetsToSave(questionsArrayAdapter.assetInputView
							.getUnsavedAssets());
					questionsArrayAdapter.assetInputView.assetsAddedPriorSendButtonPushed
							.clear();
				}
				Globals.saveManager.addInfoToQue(entry);
				userHasMadeChanges = false;
				entry.restoredFromLocal = false;
			}
		} else {
			// Sets the adapter's saveButtonClicked flag and rebinds every row.
			questionsArrayAdapter.saveButtonClicked = true;
			notifyQuestionViewsDataChanged();
			addedToQue = false;
		}
		return addedToQue;
	}

	/**
	 * StateVars is cleared only for a user action, so a non-user destroy leaves the entry there
	 * for the restore path in onCreateView.
	 */
	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
		if (isFromUserAction) {
			StateVars.diaryEntryInfo = null;
			StateVars.unsavedAssets.clear();
		}
		diaryInfo = null;
		entry = null;
		if (questionsArrayAdapter != null) {
			questionsArrayAdapter.unusedButtons = null;
			questionsArrayAdapter.unusedEdits = null;
		}
		Globals.diaryEntryWithExtraQuestion = null;
		mainFragment.diaryEntryInfo = null;
		super.preDestroyMe(isFromUserAction);
	}

	private void showTimePicker() {
		timePickerFrgm = new TimePickerFragment();
		timePickerFrgm.diaryEntryFragment = this;
		timePickerFrgm.show(Globals.mainActivity.getSupportFragmentManager(),
				"timePicker");
	}

	/**
	 * Reacts only to ImageButton or TouchableButton views that carry a question_button tag. An
	 * Integer tag opens the time picker, and any other tag is cast to DiaryQuestion and passed to
	 * mainFragment.
	 */
	@Override
	public void onClick(View button) {
		if (button instanceof ImageButton
				&& button.getTag(R.id.question_button) != null) {
			if (button.getTag(R.id.question_button) instanceof Integer) {
				showTimePicker();
			} else {
				if (mainFragment != null)
					mainFragment
							.diaryEntryFragmentRequestForQuestion((DiaryQuestion) button
									.getTag(R.id.question_button));
			}
		} else if (button instanceof TouchableButton
				&& button.getTag(R.id.question_button) != null) {
			if (button.getTag(R.id.question_button) instanceof Integer) {
				showTimePicker();
			} else {
				if (mainFragment != null)
					mainFragment
							.diaryEntryFragmentRequestForQuestion((DiaryQuestion) button
									.getTag(R.id.question_button));
			}
		}
	}

	/**
	 * Collects saved, pending-upload and unsaved assets, drops content types containing "video",
	 * and opens the gallery at the tapped photo's index. For example, [photo A, video B, photo C]
	 * with C tapped gives [A, C] and index 1. Nothing opens if the asset is not among the photos.
	 */
	@Override
	public void prepareFullScreenGallery(AssetInfo asset) {
		if (entry != null) {
			helplist.clear();
			helplist.addAll(entry.assets);
			helplist.addAll(entry.assetsToUpload);
			questionsArrayAdapter.assetInputView
					.sanitizeUnsavedAssetList(helplist);
			helplist.addAll(questionsArrayAdapter.assetInputView.unsavedAssets);
			List<AssetInfo> fotos = new ArrayList<AssetInfo>(0);
			for (AssetInfo ast : helplist) {
				if (!ast.contentType.contains("video"))
					fotos.add(ast);
			}
			if (fotos.contains(asset)) {
				Globals.mainActivity.showFullScreenGallery(fotos.indexOf(asset), fotos);
			}
		}
	}

	public void updateAssets(AssetInfo info) {
		if (questionsArrayAdapter != null)
			questionsArrayAdapter.assetInputView.updateAssetInputView(info);

	}

	/**
	 * Offers each cached row as convertView. When the adapter returns a different view, it
	 * replaces the cache entry (or appends past the cache end) and is placed at the same container
	 * index. Removing it first prevents adding a view that already has a parent.
	 */
	public void notifyQuestionViewsDataChanged() {
		int questionsViewCount = questionsArrayAdapter.getCount();
		for (int i = 0; i < questionsViewCount; i++) {
			View questionView = null;
			if (i < questionViews.size()) {
				questionView = questionViews.get(i);
			}
			View newQuestionView = questionsArrayAdapter.getView(i,
					questionView, null);
			if (newQuestionView != questionView) {
				if (i < questionViews.size())
					questionViews.set(i, newQuestionView);
				else
					questionViews.add(newQuestionView);
				questionsContainer.removeView(newQuestionView);
				questionsContainer.addView(newQuestionView, i);
			}
		}
	}

	/**
	 * Callback for condition changes: reapplies visibility and setup to every row.
	 */
	@Override
	public void generalQuestionViewUpdateComponents() {
		updateQuestionViewsConditionally();
	}
}
