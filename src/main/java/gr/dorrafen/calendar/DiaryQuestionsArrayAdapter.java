/*
 * Supplies the rows of a diary entry form: position 0 is a time button, the last position is the
 * asset input view, and each position in between shows one question from list, offset by one.
 * requireView picks or recycles a row view by question type, and getView then calls that view's
 * setup. notifyDataSetChanged first refills list from the entry's questions and entry questions,
 * so callers change the entry and then notify.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryQuestion;
import gr.dorrafen.generic.QuestionConditionChangesListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiaryQuestionsArrayAdapter extends QuestionsArrayAdapter implements View.OnFocusChangeListener, View.OnClickListener {

	/**
	 * Refers to the list passed to the constructor, so updateList clears and refills the caller's
	 * list too.
	 */
	public List<DiaryQuestion> list = new ArrayList<DiaryQuestion>(0);
	List<QuestionButtonView> unusedButtons = new ArrayList<QuestionButtonView>(0);
	List<QuestionEditView> unusedEdits = new ArrayList<QuestionEditView>(0);
	private DiaryEntryInfo info;

	public TextView timeTextView;
	private LinearLayout timePicker;
	
	public View.OnClickListener clickListener;
	public QuestionConditionChangesListener conditionListener;

	public int focusPos;
	public int focusSelectionStart;
	public int focusSelectionEnd;
	public DiaryAssetInputView assetInputView;
	
	public DiaryQuestionsArrayAdapter(Context context, int layout, ArrayList<DiaryQuestion> objects, DiaryEntryInfo info,
			View.OnClickListener clickListener, QuestionConditionChangesListener conditionListener) {
		super(context, layout, R.id.question_phrase, objects);
		this.info = info;
		Globals.debug("DiaryQuestionsArrayAdapter constructor self");
		this.assetInputView = new DiaryAssetInputView(this, info);
		
		this.layout = layout;
		list = objects;
		this.clickListener = clickListener;
		this.conditionListener = conditionListener;

		// A new adapter starts with no pending edits, save not yet pressed, and no recorded
		// focus-loss time.
		hasUserMadeChanges = false;
		saveButtonClicked = false;
		mTextLostFocusTimestamp = -1;
	}

	public void updateList() {
		list.clear();
		list.addAll(this.info.questions);
		list.addAll(this.info.entryQuestions);
	}


	/**
	 * With 3 questions getCount is 5: positions 0 and 4 return null, and positions 1 to 3 map to
	 * list indexes 0 to 2.
	 */
	@Override
	public DiaryQuestion getItem(int position) {
		if (position == 0 || position == getCount()-1) {
			return null;
		} else {
			return list.get(position-1);
		}
	}

	@Override
	public int getCount() {
		return list.size() + 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiaryQuestion question = null;
		
		if (position > 0 && position < getCount()-1) {
			question = list.get(position-1);
		}
		
		View questView = requireView(convertView, question, position);
		
		if (position != 0) {
			if (position > 0 && position < getCount()-1) {
				if (questView instanceof QuestionButtonView) {
					((QuestionButtonView)questView).setup(question);
				} else if (questView instanceof QuestionEditView) {
					((QuestionEditView)questView).setup(question);
				} else if (questView instanceof QuestionView) {
					((QuestionView)questView).setup(question);
				}
			} else if (position == getCount()-1) {
				//spare empty space for the asset input control
			}

		}
		
		return questView;
	}

	private View requireView(View convertView, DiaryQuestion question, final int position) {
		View mView = convertView;
		 
		// The time row is inflated once and cached in timePicker; later calls return the cached
		// view and ignore convertView.
		if (position == 0) {
			if (mView == null) {
				// Create a new view into the list.
				mView = ((LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
				
				if (title == null) {
					title = (TextView) mView.findViewById(R.id.question_title);
				}
				
				TouchableButton content = null;
				if (content == null) {
					content = (TouchableButton) mView.findViewById(R.id.question_phrase);
				}
				
				title.setVisibility(View.GONE);
				
				content.setOnClickListener(clickListener);
				//tag with id so we can get if later
				content.setTag(R.id.question_button, 0);

				// The button doubles as the time label that updateTime refreshes.
				timeTextView = content;
				updateTime();
				content.setTag(0);
				
				timePicker = (LinearLayout) mView;
			} else {
				mView = timePicker;
			}

		} else if (position == this.getCount()-1) {
			// The asset input view is created once in the constructor and reused for the last row.
			mView = this.assetInputView;
		} else {
			if (question.type != null) {
				switch (question.type) {
				case QuestionTypeGroupPickOne:
				case QuestionTypeGroupPickMany:
					// A recycled view is reused only if it has the class this type needs;
					// otherwise a new row view is built.
					if (mView == null || !(mView instanceof QuestionButtonView) ) {
						mView = new QuestionButtonView(this, clickListener, conditionListener);
					}
					mView.setVisibility(question.isVisible ? View.VISIBLE : View.GONE);
					break;
				case QuestionTypeEntryQuestion:
				case QuestionTypeTextArea:
				case QuestionTypeNumeric:
				case QuestionTypeTextField:
					if (mView == null || !(mView instanceof QuestionEditView) ) {
						mView = new QuestionEditView(this, clickListener, conditionListener);
					}
					mView.setVisibility(question.isVisible ? View.VISIBLE : View.GONE);
					break;
				case QuestionTypeDescr:
					// Descriptions need the simple QuestionView, the constructor that inflates a
					// layout, not the bare base view.
					if (mView == null || !(mView instanceof QuestionView) || !((QuestionView)mView).isSimple) {
						mView = new QuestionView(this, Globals.context, true);
					}
					mView.setVisibility(question.isVisible ? View.VISIBLE : View.GONE);
					break;
				// Returns the recycled view unchanged, without setting visibility.
				case QuestionTypeOption:
					break;
				default:
					// The default and null-type cases build a fresh view every time, using the
					// constructor that inflates no layout and leaves title null.
					mView = new QuestionView(this, Globals.context);
					break;
			}
			} 
			else {
				mView = new QuestionView(this, Globals.context);
			}
		}

		return mView;
	}
	
	public void updateTime() {
		if (this.timeTextView != null) {
			// When the entry has no time yet, it is set to now, so the row always shows a time.
			if (info.timeTemp == null) {
				info.timeTemp = new Date();
			}
			this.timeTextView.setText(Globals.hourf.format(info.timeTemp));
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list is refilled before super notifies, so the list view reads the new count.
		updateList();
		super.notifyDataSetChanged();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onClick(View v) {
		// The caller class is set before the request is made, so it is in place when the activity
		// handles the request.
		Globals.mainActivity.assetInputCallerClass = DiaryEntryFragment.class;
		Globals.mainActivity.requestAsset(null);
	}
}
