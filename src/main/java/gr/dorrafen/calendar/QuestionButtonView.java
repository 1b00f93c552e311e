/*
 * Row view for choice questions: a title plus a button whose text sums up the current picks. setup
 * writes that summary from each option's selectedTemp. It tags the button with the question so the
 * shared click listener can tell which question was tapped, and question.uiContent points back at
 * this view.
 */
package gr.dorrafen.calendar;

import android.view.View;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.generic.QuestionConditionChangesListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;
import gr.dorrafen.utils.TouchableButton;

public class QuestionButtonView extends QuestionView {

	private TouchableButton button;

	private QuestionConditionChangesListener conditionListener;
	
	public QuestionButtonView(QuestionsArrayAdapter arrayAdapter, View.OnClickListener clickListener, QuestionConditionChangesListener conditionListener) {
		super(arrayAdapter, Globals.context);
		
		layoutInflater.inflate(R.layout.diary_question_button, this, true);

		title = (TextView) findViewById(R.id.question_title);
		
		button = (TouchableButton) findViewById(R.id.question_phrase);
		
		this.conditionListener = conditionListener;
		button.setOnClickListener(clickListener);
		
	}
	
	@Override
	public void setup(GeneralQuestion question) {
		super.setup(question);
		
		switch (question.type) {
		// Single-choice shows the first selected option, or the typed answer for an "other"
		// option. When nothing is picked it shows the select-one prompt.
		case QuestionTypeGroupPickOne:
			boolean found = false;
			for (GeneralQuestion option : question.options) {
				if (option.selectedTemp) {
					button.setText(option.title);
					if (option.isOther) {
						button.setText(option.answerTitleTemp);
					}
					found = true;
					break;
				}
			}
			if (!found) {
				button.setText(R.string.select_one);
	    	}
			break;
		case QuestionTypeGroupPickMany:
			// One pick shows its own text. Two or more show the count followed by the selected
			// string, e.g. 3 picks give "3 " plus that string. None shows the select-as-many
			// prompt.
			int count = 0;
			for (GeneralQuestion option : question.options) {
				if (option.selectedTemp) {
					button.setText(option.title);
					if (option.isOther) {
						button.setText(option.answerTitleTemp);
					} 
					count++;
				}
			}
			if (count > 1) {
				button.setText(count + " " + Globals.context.getResources().getString(R.string.selected));
			} else if (count == 0) {
				button.setText(R.string.select_as_many);
			}
			break;
		default:
			break;
		}
			
		
		button.setTag(R.id.question_button, question);
		question.uiContent = this;
		button.setTag(question);
	
	}

}
