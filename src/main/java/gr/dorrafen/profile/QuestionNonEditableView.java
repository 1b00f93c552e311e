package gr.dorrafen.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;

public class QuestionNonEditableView extends LinearLayout {

	/**
	 * Field initializers run after super(context) returns, so getContext() is already set here.
	 */
	LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	QuestionsArrayAdapter arrayAdapter;


	/**
	 * Read-only row for one question. An empty answer shows the no_selection string instead; a
	 * null answerTitle would throw.
	 */
	public QuestionNonEditableView(QuestionsArrayAdapter attachedArrayAdapter, Context context, ProfileQuestion question) {

		super(context);
		layoutInflater.inflate(R.layout.profile_noneditable_question, this, true);
		((TextView)findViewById(R.id.question_title)).setText(question.title);
		// A pick question keeps its answer in its selected options, not in answerTitle.
		String answer = question.answerTitle;
		for (GeneralQuestion option : question.options)
			if (option.selected) answer += (answer.isEmpty() ? "" : ", ") + option.title;
		((TextView)findViewById(R.id.question_answer)).setText(!answer.isEmpty() ? answer : getResources().getString(R.string.no_selection));
		arrayAdapter = attachedArrayAdapter;
		
	}

}
