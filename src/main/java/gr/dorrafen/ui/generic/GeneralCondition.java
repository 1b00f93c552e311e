/*
 * Holds a rule stating that a question counts as answered when its answer matches one of several
 * values. The rule is read from JSON, saved to and restored from a map, and checked against a
 * GeneralQuestion. isConditionerFullFilled also records its result in fulfilled.
 */
package gr.dorrafen.ui.generic;

import gr.dorrafen.diaries.GeneralQuestion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeneralCondition {
	public Integer questionID;
	public boolean fulfilled = false;
	public String[] values = new String[0];

	public void updateFromDict(JSONObject dict) {
		try {
			// If parsing fails here, values keeps its previous array because the split below never
			// runs.
			questionID = Integer.valueOf(dict.getString("conditioner_id"));
			String valuesStr = dict.getString("conditioner_value");
			// Splits on commas without trimming, so "2,5" gives ["2","5"] but "2, 5" gives ["2","
			// 5"].
			values = valuesStr.split(",");
		}
		catch (Exception e) {}
	}
	
	public void restoreFromSaveLocalDict(Map<String, Object> map) {
		// Expects the types that getSaveLocalDict writes. A missing questionID turns into "null"
		// and makes Integer.valueOf throw.
		questionID = Integer.valueOf(String.valueOf(map.get("questionID")));
		values = (String[])map.get("values");
	}
	
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(2);


		if (values == null) {
			values = new String[0];
		}
		dict.put("questionID", questionID);
		dict.put("values", values);
		return dict;
	}

	/**
	 * questionID must already be set. A question with a different id returns false and leaves
	 * fulfilled unchanged. For an invisible question with a matching id, the method returns false
	 * and clears fulfilled. Example: values ["a","b"] with a selected option whose value is "b"
	 * gives true.
	 */
	public boolean isConditionerFullFilled (GeneralQuestion question) {
		boolean isFullyFilled = false; 

		if (questionID.intValue() == question.id) {
			if (question.isVisible) {
				if ((question.type == GeneralQuestion.QuestionType.QuestionTypeEntryQuestion)
						|| (question.type == GeneralQuestion.QuestionType.QuestionTypeNumeric)
						|| (question.type == GeneralQuestion.QuestionType.QuestionTypeTextArea) 
						|| (question.type == GeneralQuestion.QuestionType.QuestionTypeTextField)) {
					// Text-type questions need an exact, case-sensitive match between
					// answerTitleTemp and one of the values.
					if (question.answerTitleTemp != null) {
						for (String str : values) {
							if (str.equals(question.answerTitleTemp)) {
								//an prepei na matcharoume ta values me to answerTitleTemp.
								this.fulfilled = true;
								isFullyFilled = true;
								break;
							}
						}
					}
				}
				else {
					for (String str : values) {
						for (GeneralQuestion option : question.options) {
							if (option.selectedTemp && str.equals(option.value)) {
								this.fulfilled = true;
								isFullyFilled = true;
								break;
							}
						}
						if (isFullyFilled) {
							break;
						}
					}
				}
			}
			// The reset happens only for the matching question, so results for other questions
			// don't clear it.
			if (!isFullyFilled) {
				this.fulfilled = false;
			}
		}
		return isFullyFilled;
	}
	
}
