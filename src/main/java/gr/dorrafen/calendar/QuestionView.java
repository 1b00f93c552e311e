/*
 * Base row view for a question: holds the title, the adapter and the bound question, and colors
 * the title. The two-argument constructor inflates nothing and leaves layout to subclasses, while
 * the isSimple constructor inflates the simple layout. Subclasses call super.setup first, so
 * question and title color are set before they fill their own widgets.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;

public class QuestionView extends LinearLayout {

	public TextView title;

	public Boolean isSimple = false;
	QuestionsArrayAdapter arrayAdapter;
	/**
	 * Shared with QuestionEditView, which reads and updates it while the user types.
	 */
	boolean isBlue = true;
	GeneralQuestion question;
	
	LayoutInflater layoutInflater;

	View content;
	

	public QuestionView(QuestionsArrayAdapter arrayAdapter, Context context) {
		super(context);
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arrayAdapter = arrayAdapter;
		
	}

	public QuestionView(QuestionsArrayAdapter arrayAdapter, Context context, Boolean isSimple) {
		super(context);
		this.isSimple = isSimple;
		this.arrayAdapter = arrayAdapter;
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.diary_question_simple, this, true);

		title = (TextView) findViewById(R.id.question_title);
		
	}

	public void setup(GeneralQuestion question) {
		this.question = question;
		
		setupTitle(question);
	}




	private void setupTitle(GeneralQuestion info) {
		if (title != null) {
			isBlue = true;
			title.setText(info.title);
			title.setVisibility(VISIBLE);
			// The title turns red only when the question is required, save has been pressed and
			// checkIfFilled fails. Otherwise it is blue, so an empty required question stays blue
			// until save.
			if (info.required && arrayAdapter.saveButtonClicked) {
				if (!info.checkIfFilled()) {
					isBlue = false;
				} 
			}
			if (title != null) {
				if (isBlue) {
					title.setTextColor(Globals.context.getResources().getColor(R.color.blue));
				} else {
					title.setTextColor(Globals.context.getResources().getColor(R.color.red));
				}
			}
		}
	}
}
