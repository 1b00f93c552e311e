package gr.dorrafen.ui.generic;

import android.content.Context;

import gr.dorrafen.diaries.GeneralQuestion;

import java.util.List;

/**
 * Adapter of question rows, shared by diary entries and profiles. saveButtonClicked makes the
 * rows mark required questions that have no answer.
 */
public class QuestionsArrayAdapter<T extends GeneralQuestion> extends ClearViewArrayAdapter<T> {
	public boolean hasUserMadeChanges;
	public long mTextLostFocusTimestamp;

	public QuestionsArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		saveButtonClicked = false;
		mTextLostFocusTimestamp = -1;
	}
}
