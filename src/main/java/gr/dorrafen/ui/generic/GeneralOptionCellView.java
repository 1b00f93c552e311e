/*
 * Shows one option of a question as a list row. For an "other" option, the row adds an EditText
 * that never takes typed input directly. Focusing or clicking it opens a dialog instead. Pressing
 * OK writes the text back, stores it in answerTitleTemp, checks or unchecks the row at pos in
 * listView, and updates adapter. question, listView, pos and adapter are public and are never
 * assigned in this class, so they must be set before the dialog paths run.
 */
package gr.dorrafen.ui.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gr.dorrafen.calendar.DiaryEntryOptionsArrayAdapter;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.GeneralQuestion;

public class GeneralOptionCellView extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener { 
	
	public GeneralQuestion option;
	TextView title;
	/**
	 * Field initializers run after the superclass constructor, so getContext is already available
	 * here.
	 */
	LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	public GeneralQuestion question;
	public EditText editText;
	public ListView listView;
	public int pos;
	public DiaryEntryOptionsArrayAdapter adapter;

	public GeneralOptionCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GeneralOptionCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor inflates a layout and sets title, and it sets editText only for
	 * "other" options.
	 */
	public GeneralOptionCellView(Context context, GeneralQuestion info) {
		super(context);
		option = info;
		if (option.isOther) {
			layoutInflater.inflate(R.layout.listview_diary_entry_options_other, this, true);
			editText = (EditText)findViewById(R.id.option_edit);
			editText.setOnFocusChangeListener(GeneralOptionCellView.this);
			editText.setText(info.answerTitleTemp);
			editText.setOnClickListener(GeneralOptionCellView.this);
		}
		else {
			layoutInflater.inflate(R.layout.listview_diary_entry_options, this, true);
		}
		title = (TextView)findViewById(R.id.option_title);
		title.setText(info.title);
	}
	
	public void updateWithInfo(GeneralQuestion info) {
		option = info;
		title.setText(option.title);
		// editText exists only for "other" options, which is why it is touched only in that case.
		if (option.isOther) {
			editText.setText(info.answerTitleTemp);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Clearing focus at once lets the field raise the dialog again the next time it gains
		// focus, and the dialog takes the place of keyboard entry.
		if ((v == editText) && hasFocus) {
			editText.clearFocus();			
			showAlert();
		}
	}
	
	public void showAlert() {
		// Needs question and option set; the input is prefilled with the row's current text.
		AlertDialog.Builder alert = new AlertDialog.Builder(Globals.mainActivity);

		alert.setTitle(question.title);
		alert.setMessage(option.title);

		// Set an EditText view to get user input 
		final EditText input = new EditText(Globals.mainActivity);
		// Load current input
		input.setText(editText.getText());
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// OK option 
				editText.setText(value);
				timeToCheckEditTextAndSelect();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled (do nothing...)
			}
		});

		alert.show();		

	}
	
	/**
	 * Example: text "abc" marks the option selected, checks the row, updates the adapter and makes
	 * the field unfocusable, so later taps go through onClick. Empty text unselects the option,
	 * unchecks the row and makes the field focusable again.
	 */
	public void timeToCheckEditTextAndSelect() {
		// Takes care of updating the text and checking or unchecking the option.
		option.answerTitleTemp = editText.getText().toString();
		if (option.answerTitleTemp.length() > 0) {
			option.selectedTemp = true;
			listView.setItemChecked(pos, true);
			adapter.updateOtherTextsFromSelectedOption(option);
			editText.setFocusable(false);
		}
		else {
			option.selectedTemp = false;
			listView.setItemChecked(pos, false);
			editText.setFocusable(true);
		}
	}
	

	/**
	 * Opens the dialog on a tap, which is the way back in once the field is no longer focusable.
	 */
	public void onClick(View v) {
		showAlert();
	}
}
