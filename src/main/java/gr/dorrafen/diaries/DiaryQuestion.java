/*
 * Turns calendar question JSON into a diary question and turns its answers back into maps.
 * updateFromDict reads one question and unwraps a calendar_option or calendar_answer wrapper when
 * needed. It fills the single answer of text and numeric types, and it passes pick-one and
 * pick-many questions to updateOption. updateOption builds child options by calling updateFromDict
 * on each one, then marks as selected the options named in calendar_answers. getJsonDict and
 * getDict return the answers keyed by the question id, and getSavePath picks a resource directory
 * by type and by whether an answer id exists.
 */
package gr.dorrafen.diaries;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.GeneralCondition;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryQuestion extends GeneralQuestion {

	private static final long serialVersionUID = -5706725811324335789L;

	/**
	 * A question starts unanswered and unselected, and an answerID of 0 is what getSavePath treats
	 * as having no answer yet.
	 */
	public DiaryQuestion() {
		this.required = false;
		this.selected = false;
		this.answerID = 0;
		this.answerTitle = "";
		this.textHeight = 200;
		this.textWidth = 271;
		this.isOption = false;
		this.isExtraQuestion = false;
		this.requiredShow = false;
		this.infoType =  CVInfoType.CVInfoTypeDiaryQuestion;
		this.isVisible = true;
	}

	/**
	 * Returns false only when the object has no int id and contains neither a calendar_option nor
	 * a calendar_answer object. A wrapped call returns true whatever the inner call finds.
	 */
	public boolean updateFromDict(JSONObject dict) {

		boolean success = true;

		// Attributes

		try {
			this.id = dict.getInt("id");
		} catch (JSONException e1) {
			// The question may be wrapped in an option or answer object
			try {
				// An object without an id is treated as a wrapper: calendar_option is tried first,
				// then calendar_answer, and the recursive call does all of the reading.
				dict = dict.getJSONObject("calendar_option");
				updateFromDict(dict);
				return success;
			} catch (JSONException e2) {
				try {
					dict = dict.getJSONObject("calendar_answer");
					updateFromDict(dict);
					return success;
				} catch (JSONException e3) {
					success = false;
					return success;
				}
			}
		}

		try {
			// A missing title or value becomes an empty string instead of keeping the earlier
			// value.
			this.title = dict.getString("title");
		}catch (JSONException e) {
			this.title = "";
		}

		try {
			this.value = dict.getString("value");
		}catch (JSONException e) {
			this.value = "";
		}

		QuestionType oldType = this.type;
		this.calculateTextSize();

		try{
			// An unknown qtype number makes getTypeFromInt return null, so type becomes null. A
			// missing qtype leaves the previous type in place.
			this.type = QuestionType.getTypeFromInt(dict.getInt("qtype"));
		} catch (JSONException e) {
		}

		if(oldType != this.type)  {

		}

		// Relationships

		try {
			this.required = dict.getBoolean("required");
		}catch (JSONException e) {
		}
		
		// showList and randomize are reset to their defaults before being read, so a key left out
		// of this payload does not keep an earlier value, unlike required above.
		this.showList = true;
		try {
			this.showList = dict.getBoolean("show_list");
		}catch (JSONException e) {
		}
		
		
		this.randomize = false;
		try {
			this.randomize = dict.getBoolean("randomize");
		}catch (JSONException e) {
		}

		// dictAnswers stays null when the key is missing, and both the free-text branch and
		// updateOption check for that.
		JSONArray dictAnswers = null;
		try {
			dictAnswers = dict.getJSONArray("calendar_answers");
		}catch (JSONException e) {
		}

		JSONObject dictAnswer = null;

		// Free-text and numeric questions keep one answer, so only the first element of
		// calendar_answers is read.
		if ((this.type == QuestionType.QuestionTypeNumeric || this.type == QuestionType.QuestionTypeTextArea || this.type == QuestionType.QuestionTypeTextField) &&
				dictAnswers != null && dictAnswers.length() > 0) {
			try {
				dictAnswer = dictAnswers.getJSONObject(0);
			}catch (JSONException e) {
				dictAnswer = null;
			}
			if (dictAnswer != null) {
				// The element is unwrapped from calendar_answer when that key exists; otherwise it
				// is used as is.
				try {
					dictAnswer = dictAnswer.getJSONObject("calendar_answer");
				}catch (JSONException e) {
				}
				try {
					this.answerTitle = dictAnswer.getString("title");
				}catch (JSONException e) {
				}
				try{
					this.answerID = dictAnswer.getInt("id");
				}catch (JSONException e) {
				}	
			}
		}

		// Only group questions reach updateOption. With a null or empty calendar_options array it
		// leaves the current options list untouched.
		if(this.type != QuestionType.QuestionTypeTextField && this.type != QuestionType.QuestionTypeTextArea) {
			if(this.type == QuestionType.QuestionTypeGroupPickOne || this.type == QuestionType.QuestionTypeGroupPickMany) {
				JSONArray dictOps = null;
				try {
					dictOps = dict.getJSONArray("calendar_options");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				updateOption(dictOps, dictAnswers);
			}
		}

		try {
			// Conditions are cleared before reading, so a missing array leaves the list empty, and
			// an exception partway keeps the conditions read so far.
			this.conditions.clear();

			JSONArray arrCons = dict.getJSONArray("calendar_question_conditions");

			for(int i = 0; i < arrCons.length(); i++) {
				GeneralCondition condition = new GeneralCondition();
				JSONObject condDict = arrCons.getJSONObject(i);
				condDict = condDict.getJSONObject("calendar_question_condition");
				condition.updateFromDict(condDict);
				this.conditions.add(condition);
			}
		} catch (Exception e) {
		}
		// isOther is read only for objects that updateOption has flagged as options, so top-level
		// questions leave it untouched.
		if(this.isOption) {
			this.isOther = false;
			try {
				this.isOther = dict.getBoolean("other");
			} catch (JSONException e) {}
		}
		
		return success;
	}

	/**
	 * Reconciles options with calendar_options by id. An existing option with a matching id is
	 * reused, otherwise a new DiaryQuestion is made, and each one is parsed and appended in server
	 * order. Every calendar_answer whose calendar_option_id matches an option marks that option
	 * selected and copies the answer's title and id into it.
	 */
	private void updateOption(JSONArray dictOps, JSONArray dictAnswers) {

		List<GeneralQuestion> oldOps;
		List<GeneralQuestion> newOps = new ArrayList<GeneralQuestion>(1);

		DiaryQuestion newOption = null;
		DiaryQuestion oldOption = null;
		JSONObject mutDictOption = null;

		// oldOps is the same list object as the current options, so removing a matched entry
		// shrinks that list. Each old option can therefore match only once.
		oldOps = this.options;
		if(dictOps != null)
			for(int i = 0; i < dictOps.length(); i ++) {
				try {
					mutDictOption = dictOps.getJSONObject(i);
					
					// Any exception while handling this entry ends it at the outer catch, and the
					// loop moves on to the next option entry.
					int oID = mutDictOption.getJSONObject("calendar_option").getInt("id");
					boolean found = false;
					for(int k = 0; k < oldOps.size() ; k++) {
						newOption = (DiaryQuestion) oldOps.get(k);
						if(newOption.id == oID) {
							oldOption = (DiaryQuestion) oldOps.get(k);
							found = true;
							oldOps.remove(k);
							break;
						}
					}
					if(found == false) {
						newOption = new DiaryQuestion();
					} else {
						newOption = oldOption;
					}
					newOption.isOption = true;
					// updateFromDict gets the wrapper and unwraps calendar_option itself. isOption
					// is set first so the other flag gets read, and type is overwritten afterwards
					// so every option carries the parent's type.
					newOption.updateFromDict(mutDictOption);
					newOption.type = this.type;
					newOps.add(newOption);
					// Reassigned on each pass so that the answer matching below sees the options
					// parsed so far.
					this.options = newOps;
					
					

					if(dictAnswers == null) continue;

					JSONObject mutDictAnswer = null;
					int mutID = 0;

					for(int i1 = 0; i1 < dictAnswers.length(); i1 ++) {

						mutDictAnswer = dictAnswers.getJSONObject(i1);
						mutDictAnswer = mutDictAnswer.getJSONObject("calendar_answer");
						
						// For example, an answer with calendar_option_id 7 and id 9 selects option
						// 7, stores its title in that option, and sets answerID to 9 on both the
						// option and this question.
						mutID = mutDictAnswer.getInt("calendar_option_id");
						for(int i2 = 0; i2 < this.options.size(); i2 ++) {
							newOption = (DiaryQuestion) this.options.get(i2);
								
							if(newOption.id == mutID) {
								int aID = 0;
								newOption.answerTitle = mutDictAnswer.getString("title");
								if(	newOption.answerTitle == null) {
									newOption.answerTitle = "";
								}

								newOption.selected = true;
								if(mutDictAnswer.get("id") != null) {
									aID = mutDictAnswer.getInt("id");
									newOption.answerID = aID;
									this.answerID = aID;
								}
							}
						}
					}
	
				} catch (Exception e) {
				}
			}
	}

	/**
	 * Reads an entry question, which is always required, taking its title from body. The answer
	 * comes from the body and id of calendar_entry_answer, and if that object or its body is
	 * missing, the answer fields keep their previous values.
	 */
	public void updateEntryQuestionFromDict(JSONObject dict) {
		// Attributes
		this.type = QuestionType.QuestionTypeEntryQuestion;
		this.required = true;
		JSONObject dictAnswerEntry = null;

		try {
			this.title = dict.getString("body");
		}catch (JSONException e) {
		}

		try {
			this.id = dict.getInt("id");
		}catch (JSONException e) {
		}

		// Relationships

		try {
			dictAnswerEntry = dict.getJSONObject("calendar_entry_answer");
			this.answerTitle =  dictAnswerEntry.getString("body");
			this.answerID = dictAnswerEntry.getInt("id");
		}catch (JSONException e) {
			
		}

	}

	public void updateFromRetrievedDict(JSONObject updater) {

	}
	
	private void calculateTextSize() {
	}

	/**
	 * Joins a string-resource directory with a file name. Group questions use one directory
	 * whether answered or not, and the other types switch directory when answerID is nonzero.
	 */
	private String getSavePath() {
		String fileSavePath;

		if(this.type == QuestionType.QuestionTypeGroupPickMany || this.type == QuestionType.QuestionTypeGroupPickOne) {
			fileSavePath = Globals.context.getString(R.string.DIR_DIARY_QUESTION_OPTIONS_ANSWER_SAVE);
		} else if(this.type == QuestionType.QuestionTypeEntryQuestion) {
			if(this.answerID == 0) {
				fileSavePath = Globals.context.getString(R.string.DIR_DIARY_QUESTION_EXTRA_INFO_SAVE);
			} else {
				fileSavePath = Globals.context.getString(R.string.DIR_DIARY_QUESTION_EXTRA_ANSWER_SAVE);
			}
		} else if(this.answerID == 0) {
			fileSavePath = Globals.context.getString(R.string.DIR_DIARY_QUESTION_INFO_SAVE);
		} else {
			fileSavePath = Globals.context.getString(R.string.DIR_DIARY_QUESTION_ANSWER_SAVE);
		}

		// Unanswered questions are saved by question id, answered ones by answer id
		if(this.answerID == 0) {
			// The placeholder is replaced by the id, so id 42 gives 42.plist appended straight
			// after the directory string.
			fileSavePath = fileSavePath + "%.plist".replaceAll("%", String.valueOf(this.id));
		} else {
			fileSavePath = fileSavePath + "%.plist".replaceAll("%", String.valueOf(this.answerID));
		}

		return fileSavePath;
	}

	/**
	 * Group questions list the ids of selected options as a JSONArray. Each selected option
	 * flagged isOther also adds its own id as a key holding its text, e.g. options 3 and 5
	 * selected with 5 holding x give calendar_option_id ["3","5"] and "5": {"other":"x"}.
	 */
	public Map<String, Object> getJsonDict() {
		Map<String, Object> dict = new HashMap<String, Object>(0);
		String strID = String.valueOf(this.id);

		if(this.type == QuestionType.QuestionTypeGroupPickMany || this.type == QuestionType.QuestionTypeGroupPickOne) {

			List<String> mutSelected = new ArrayList<String>(0);
			JSONObject optionDict;
			GeneralQuestion option;
			for (int i = 0; i < this.options.size(); i ++) {
				option = this.options.get(i);
				if(option.selected == true) {
					String optionID = String.valueOf(option.id);
					mutSelected.add(optionID);
					if(option.isOther) {
						try {
							optionDict = new JSONObject();
							optionDict.put("other", option.answerTitle);
							dict.put(optionID, optionDict);
						} catch (Exception e) {	}
					}
				}
			}

			dict.put("calendar_question_id", strID);
			dict.put("calendar_option_id", new JSONArray(mutSelected));

		} else if(this.type == QuestionType.QuestionTypeEntryQuestion) {
			dict.put("calendar_entry_question_id", strID);
			dict.put("body", this.answerTitle);
		} else {
			dict.put("calendar_question_id", strID);
			dict.put("title", this.answerTitle);
		}

		return dict;
	}

	/**
	 * Builds the same map as getJsonDict but without the per-option other text.
	 */
	public Map<String, Object> getDict() {
		Map<String, Object> dict = new HashMap<String, Object>(0);
		String strID = String.valueOf(this.id);
		

		if(this.type == QuestionType.QuestionTypeGroupPickMany || this.type == QuestionType.QuestionTypeGroupPickOne) {

			List<String> mutSelected = new ArrayList<String>(0);
			GeneralQuestion option;
			for (int i = 0; i < this.options.size(); i ++) {
				option = this.options.get(i);
				if(option.selected == true) {
					String optionID = String.valueOf(option.id);
					mutSelected.add(optionID);
				}
			}
			
			dict.put("calendar_question_id", strID);
			dict.put("calendar_option_id", new JSONArray(mutSelected));
			
		} else if(this.type == QuestionType.QuestionTypeEntryQuestion) {
			dict.put("calendar_entry_question_id", strID);
			dict.put("body", this.answerTitle);
		} else {
			dict.put("calendar_question_id", strID);
			dict.put("title", this.answerTitle);
		}
		
		

		return dict;	
	}
}
