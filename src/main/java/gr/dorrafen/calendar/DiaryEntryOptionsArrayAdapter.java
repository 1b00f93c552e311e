/*
 * Shows the options of one question in a ListView as GeneralOptionCellView rows and keeps each
 * option's temporary answer (selectedTemp, answerTitleTemp) in step with taps. The constructor
 * registers the adapter as the list's item click and selection listener. onItemClick toggles the
 * tapped option and, for a pick-one group, clears the other options and the free-text fields of
 * visible rows. Section indexing reads three optional parallel lists, and resetAdapterAndListView
 * detaches the adapter from the list and its cells.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.GeneralOptionCellView;

import java.util.List;

public class DiaryEntryOptionsArrayAdapter extends
		ClearViewArrayAdapter<GeneralQuestion> implements SectionIndexer,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	/**
	 * Titles returned by getSections; null or empty gives an empty array.
	 */
	public List<String> sectionIndexTitles = null;
	/**
	 * First row position of each section; null makes every section start at 0.
	 */
	public List<Integer> sectionIndexNumbers = null;
	/**
	 * Number of rows in each section, summed in getSectionForPosition.
	 */
	public List<Integer> sectionCounts = null;

	public List<GeneralQuestion> allOptions;
	public GeneralQuestion question;
	public ListView listView;

	public DiaryEntryOptionsArrayAdapter(Context context, int resource,
			List<GeneralQuestion> objects, ListView lView, GeneralQuestion q) {
		super(context, resource, R.id.option_title, objects);
		listView = lView;
		listView.setOnItemSelectedListener(this);
		listView.setOnItemClickListener(this);
		question = q;
		layout = resource;
	}

	/**
	 * A recycled cell is reused only when its shape fits the option: an "other" option needs a
	 * cell with an editText, and a plain option needs one without, so a mismatch builds a new
	 * cell. Either way the cell is rebound to the list, this adapter, the position and the
	 * question.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GeneralQuestion option = getItem(position);

		if (convertView != null && convertView instanceof GeneralOptionCellView) {
			GeneralOptionCellView cView = (GeneralOptionCellView) convertView;
			if ((cView.editText == null && option.isOther)
					|| (cView.editText != null && !option.isOther))
				convertView = new GeneralOptionCellView(getContext(), option);
			else
				cView.updateWithInfo(option);
		} else {
			convertView = new GeneralOptionCellView(getContext(), option);
		}
		GeneralOptionCellView cView = (GeneralOptionCellView) convertView;
		cView.listView = listView;
		cView.adapter = this;
		cView.pos = position;
		cView.question = question;
		return convertView;
	}
	
	/**
	 * Only for pick-one groups: clears the temp answer and selection of every other option in the
	 * data, then blanks the editText of other visible rows. getChildAt counts visible children,
	 * and indexes past the child count give null, which the check skips.
	 */
	public void updateOtherTextsFromSelectedOption(GeneralQuestion optionSelected) {
		if (question.type == GeneralQuestion.QuestionType.QuestionTypeGroupPickOne) {
			for (GeneralQuestion option : objects) {
				if (optionSelected != option) {
					option.answerTitleTemp = "";
					option.selectedTemp = false;
				}
			}
			for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
				GeneralOptionCellView optionCellView = (GeneralOptionCellView) listView
						.getChildAt(i);
				if (optionCellView != null
						&& optionCellView instanceof GeneralOptionCellView) {
					if (optionCellView.option != optionSelected
							&& optionCellView.editText != null) {
						optionCellView.editText.setText("");
						optionCellView.editText.setFocusable(true);
					}
				}
			}
		}
	}

	@Override
	public GeneralQuestion getItem(int position) {
		return objects.get(position);
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public int getPositionForSection(int section) {
		return sectionIndexNumbers != null ? sectionIndexNumbers.get(section)
				.intValue() : 0;
	}

	/**
	 * Walks a running sum of counts. With counts [3, 2], position 4 gives section 1 because 4 < 5,
	 * and position 5 falls past the sum and returns 2, the list size.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (sectionCounts != null) {
			int count = 0;
			for (int i = 0; i < sectionCounts.size(); i++) {
				count += sectionCounts.get(i);
				if (position < count)
					return i;
			}
			return sectionCounts.size();
		} else
			return 0;
	}

	/**
	 * Drops the selection listener and the back-references of visible cells; the item click
	 * listener stays set.
	 */
	public void resetAdapterAndListView() {
		allOptions = null;
		listView.setOnItemSelectedListener(null);

		for (int i = 0; i <= listView.getLastVisiblePosition(); i++) {
			if (listView.getChildAt(i) != null
					&& listView.getChildAt(i) instanceof GeneralOptionCellView) {
				GeneralOptionCellView currentCellView = (GeneralOptionCellView) listView
						.getChildAt(i);
				currentCellView.adapter = null;
				currentCellView.listView = null;
			}
		}
	}

	@Override
	public Object[] getSections() {
		String[] sections = {};
		if (sectionIndexTitles != null && sectionIndexTitles.size() > 0) {
			sections = new String[sectionIndexTitles.size()];
			for (int i = 0; i < sectionIndexTitles.size(); i++) {
				sections[i] = sectionIndexTitles.get(i);
			}
		}
		return sections;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Other options are cleared first for a pick-one group, then the tapped option toggles. An
	 * "other" option being turned off loses its text and its checked row. One turned on stays
	 * unchecked while its text is empty.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (view instanceof GeneralOptionCellView) {
			GeneralOptionCellView optionView = (GeneralOptionCellView) view;
			updateOtherTextsFromSelectedOption(optionView.option);
			if (optionView.option.isOther) {
				if (optionView.option.selectedTemp) {
					optionView.option.selectedTemp = false;
					optionView.option.answerTitleTemp = "";
					if (optionView.editText != null)
						optionView.editText.setText("");
					listView.setItemChecked(optionView.pos, false);

				} else {
					optionView.option.selectedTemp = true;
					if ("".equals(optionView.option.answerTitleTemp))
						listView.setItemChecked(optionView.pos, false);
				}
			} else {
				// A plain option just flips selectedTemp.
				if (optionView.option.selectedTemp) {
					optionView.option.selectedTemp = false;
				} else {
					if (optionView.option.selectedTemp == false) {
						optionView.option.selectedTemp = true;
					}
				}
			}
		}
	}
}
