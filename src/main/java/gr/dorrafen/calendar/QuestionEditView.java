/*
 * Row view for free-text and numeric questions: a title and an EditText whose input type and line
 * count setup picks from the question type. A single TextWatcher, attached at most once per view,
 * copies what the user types into question.answerTitleTemp. It also asks the condition listener to
 * refresh when dependent questions change visibility. A focus listener gates the copy, so text
 * placed by setup is not written back as an answer.
 */
package gr.dorrafen.calendar;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.generic.QuestionConditionChangesListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;

public class QuestionEditView extends QuestionView {

	private EditText editTxt;
	private Boolean hasAddedWatcher;
	public QuestionConditionChangesListener conditionListener;
	
	public View.OnFocusChangeListener onFocusChangeListener; 
	private Boolean hasEditTextFocus;
	private TextWatcher txtWatcher;
	
	
	/**
	 * Counter shared by all instances; each setup of a text type gives the EditText the next id,
	 * starting at 100.
	 */
	public static int textId = 100;
	public QuestionEditView(QuestionsArrayAdapter arrayAdapter, View.OnClickListener clickListener, QuestionConditionChangesListener conditionListener) {
		super(arrayAdapter, Globals.context);
		this.conditionListener = conditionListener;
		layoutInflater.inflate(R.layout.diary_question_edittext, this, true);

		title = (TextView) findViewById(R.id.question_title);
		this.content = findViewById(R.id.question_textarea);
		
		editTxt = (EditText)content;

		
		hasAddedWatcher = false;
		hasEditTextFocus = false;
		// Tracks focus of the EditText only; afterTextChanged reads the result.
		onFocusChangeListener = new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == editTxt) {
					hasEditTextFocus = hasFocus;
				}
			}
		};
		
		editTxt.setOnFocusChangeListener(onFocusChangeListener);
		
		
		txtWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only typing counts: setup's setText runs while the field is unfocused, so it is
				// skipped here.
				if (question != null && hasEditTextFocus) {
					question.answerTitleTemp = String.valueOf(editTxt.getText());
					if (question.answerTitleTemp.length() > 0) {
						// Turns a title that setupTitle left red back to blue once text is
						// entered; isBlue avoids repeated color changes.
						if (!isBlue) {
							title.setTextColor(Globals.context.getResources().getColor(R.color.blue));
							isBlue = true;
						}
					}
				}
				// Runs on every text change regardless of focus, so conditions are rechecked even
				// when setup fills the field.
				if (question.thisChangedCheckVisibilityForConditionerQuestions() && QuestionEditView.this.conditionListener != null) {
					QuestionEditView.this.conditionListener.generalQuestionViewUpdateComponents();
	            }
			}
		};
		
		
	}
	
	@Override
	public void setup(GeneralQuestion question) {
		super.setup(question);
		String optText = "";

		// A null answer and the literal text "null" both show as an empty field.
		if (question.answerTitleTemp != null && !question.answerTitleTemp.equalsIgnoreCase("null")) {
			optText = question.answerTitleTemp;
		} else {
			optText = "";
		}
		switch (question.type) {
		// Entry questions get three lines of multi-line text and text areas three lines of plain
		// text. Numeric and text fields get a single line.
		case QuestionTypeEntryQuestion:
			editTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editTxt.setLines(3);
			editTxt.setText(optText);
			editTxt.setId(textId++);
			
			if (arrayAdapter != null) {
			}
			
			checkToAddWatcher();

			break;
		case QuestionTypeTextArea:
			editTxt.setInputType(InputType.TYPE_CLASS_TEXT);
			editTxt.setLines(3);
			editTxt.setText(optText);
			editTxt.setId(textId++);
			checkToAddWatcher();

			break;
		case QuestionTypeNumeric:
			editTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTxt.setSingleLine(true);
			editTxt.setText(optText);
			editTxt.setId(textId++);
			checkToAddWatcher();

			break;
		case QuestionTypeTextField:
			editTxt.setInputType(InputType.TYPE_CLASS_TEXT);
			editTxt.setSingleLine(true);
			editTxt.setText(optText);
			editTxt.setId(textId++);
			checkToAddWatcher();

			break;
		default:
			break;
		}
		
		
		// Unlike QuestionButtonView, this view does not register itself as the question's
		// uiContent.
		question.uiContent = null;
		
		content.setTag(question);
	}
	
	private void checkToAddWatcher() {
		// The flag stops a recycled view from stacking the same watcher on each setup;
		// removeWatcher clears it, so the next setup adds the watcher again.
		if (!hasAddedWatcher) {
			hasAddedWatcher = true;
			editTxt.addTextChangedListener(txtWatcher);
		}
		
	}
	
	public void removeWatcher() {
		editTxt.removeTextChangedListener(txtWatcher);
		hasAddedWatcher = false;
	}
	
	
}
