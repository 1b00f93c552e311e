package gr.dorrafen.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.QuestionsArrayAdapter;

public class QuestionNonEditableView extends LinearLayout {

	/**
	 * Field initializers run after super(context) returns, so getContext() is already set here.
	 */
	LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	QuestionsArrayAdapter arrayAdapter;


	/**
	 * Read-only row for one question. An empty answerTitle shows the no_selection string instead;
	 * a null answerTitle would throw.
	 */
	public QuestionNonEditableView(QuestionsArrayAdapter attachedArrayAdapter, Context context, ProfileQuestion question) {

		super(context);
		layoutInflater.inflate(R.layout.profile_noneditable_question, this, true);
		((TextView)findViewById(R.id.question_title)).setText(question.title);
		((TextView)findViewById(R.id.question_answer)).setText(!question.answerTitle.isEmpty() ? question.answerTitle : getResources().getString(R.string.no_selection));
		arrayAdapter = attachedArrayAdapter;
		
	}

}
