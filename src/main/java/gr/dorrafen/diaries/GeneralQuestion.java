/*
 * Holds the state shared by questions and their options: type, options, a saved answer, a
 * temporary answer edited on screen, and display conditions. initializeToShow copies the saved
 * answer and selection into the Temp fields, checkIfFilled and hasMadeChanges test those fields,
 * and prepareToSave copies them back or clears them. Each of these recurses into options. Local
 * saving writes maps with booleans as the strings true and false and options as nested maps, and
 * the restore methods read the same keys back. When a question changes, each question in
 * conditionerQuestions re-checks its conditions against it and cascades if its visibility flips.
 */
package gr.dorrafen.diaries;

import android.view.View;

import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeneralQuestion extends CVInfo {

	private static final long serialVersionUID = 8820420238012585429L;
	
	/**
	 * Each constant carries the number found in the qtype field. getTypeFromInt scans all
	 * constants and returns null for a number with no match, such as 7.
	 */
	public enum QuestionType {
		
		QuestionTypeTextField(1),
		QuestionTypeTextArea(2),
		QuestionTypeNumeric(3),
		QuestionTypeGroupPickOne(4),
		QuestionTypeGroupPickMany(5),
		QuestionTypeDescr(6),
		QuestionTypeOption(666),
		QuestionTypeEntryQuestion(667);
		
		private int num;
		
		private QuestionType(int number) {
			this.num = number;
		}
		
		public static QuestionType getTypeFromInt(int num) {
			QuestionType[] values = QuestionType.values();
			
			for (QuestionType val : values) {
				if(val.num == num) {
					return val;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * May be null before parsing or after an unknown qtype.
	 */
	public QuestionType type;
	
	public List<GeneralQuestion> options = new ArrayList<GeneralQuestion>(0);

	public boolean required = false;
	public boolean selected = false;
	/**
	 * Working copy of selected while the question is shown: initializeToShow fills it and
	 * prepareToSave commits it.
	 */
	public boolean selectedTemp;
	public String title;
	public String value;
	public int answerID;
	public String answerTitle = "";
	/**
	 * Working copy of answerTitle, filled and committed the same way as selectedTemp.
	 */
	public String answerTitleTemp = "";
	
	public double textHeight;
	public double textWidth;
	
	public View uiContent;
	
	public boolean isOption = false;
	public boolean isExtraQuestion = false;
	public boolean requiredShow = false;
	
	
	public boolean isAttribute = false;
	public String attrName;
	
	public boolean isPassword = false;
	public boolean isEmail = false;
	
	/**
	 * Set by checkIfFilled, and false only for a visible, required question with no answer.
	 */
	public boolean requiredFullFilled = false;
	
	public List<GeneralCondition> conditions = new ArrayList<GeneralCondition>(0);
	/**
	 * Rebuilt on each getSaveLocalDict call and put into the map itself, so the saved map holds
	 * this same list object.
	 */
	public List<Map<String, Object>> mutconditions = new ArrayList<Map<String, Object>>(0);
	/**
	 * Questions whose visibility depends on this one, walked by
	 * thisChangedCheckVisibilityForConditionerQuestions.
	 */
	public List<GeneralQuestion> conditionerQuestions = new ArrayList<GeneralQuestion>(0);
	public boolean isVisible = true;
	
	public boolean showList = true;
	public boolean randomize = false;
	
	public boolean isOther = false;

	
	public GeneralQuestion() {
		this.isVisible = true;
		this.infoType = CVInfoType.CVInfoTypeGeneralQuestion;
	}
	
	//SAVING
	@Override
	public Map<String, Object> getSaveLocalDictBase() {
		Map<String, Object> dict = super.getSaveLocalDictBase();

	    dict.put("answerID", this.answerID);
	    // The enum is stored as an object, and restoring uses valueOf on its string form, which
	    // matches the constant name rather than its number.
	    dict.put("type", this.type);
		
		return dict;
	}

	@Override
	public Map<String, Object> getSaveLocalDict() {
		
		Map<String, Object> dict = this.getSaveLocalDictBase();
		
	    // A null answerTitle is normalised on the object itself, not only in the map.
	    if( this.answerTitle == null )
	    	this.answerTitle = "";
	    
	    dict.put("title", this.title);
	    dict.put("required", this.required ? "true" : "false");
	    dict.put("selected", this.selected ? "true" : "false");
	    dict.put("options", this.getSaveLocalArrayOptions());
	    dict.put("answerTitle", this.answerTitle);
	    dict.put("isAttribute", this.isAttribute ? "true" : "false");
	    dict.put("attrName", this.attrName);
	    dict.put("isPassword", this.isPassword ? "true" : "false");
	    dict.put("isEmail", this.isEmail ? "true" : "false");
	    dict.put("showList", this.showList ? "true" : "false");
	    dict.put("randomize", this.randomize ? "true" : "false");
	    
	    this.mutconditions.clear();
	    for(GeneralCondition condition : this.conditions) {
	    	this.mutconditions.add(condition.getSaveLocalDict());
	    }
	    dict.put("conditions", this.mutconditions);
	    return dict;
	}

	public void restoreFromSaveLocalDictBase(Map<String, Object> dict) {
		super.restoreFromSaveLocalDictBase(dict);
		
		// A missing answerID key gives the string null, which makes Integer.valueOf throw
		// NumberFormatException.
		this.answerID = Integer.valueOf(String.valueOf(dict.get("answerID")));
		// type is restored only when the key is present; otherwise the previous type is kept.
		if( dict.get("type") != null ) {
			this.type = QuestionType.valueOf(String.valueOf(dict.get("type")));
		}
		
	    if( this.answerID != 0 && dict.get("type") == null ) {
	    }
	}

	/**
	 * The map must hold options and conditions lists, because a null list throws
	 * NullPointerException in the for-each loops.
	 */
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		this.restoreFromSaveLocalDictBase(dict);
		this.title = String.valueOf(dict.get("title"));
		// Flags are compared case-insensitively with true, so a missing key, read as the string
		// null, gives false.
		this.required = String.valueOf(dict.get("required")).equalsIgnoreCase("true") ? true : false;
		this.isOption = (String.valueOf(dict.get("isOption")).equalsIgnoreCase("true")) ? true : false;
		this.isExtraQuestion = (String.valueOf(dict.get("isExtraQuestion")).equalsIgnoreCase("true")) ? true : false;
		this.selected = String.valueOf(dict.get("selected")).equalsIgnoreCase("true") ? true : false;
		this.showList = String.valueOf(dict.get("showList")).equalsIgnoreCase("true") ? true : false;
		this.randomize = String.valueOf(dict.get("randomize")).equalsIgnoreCase("true") ? true : false;
		
		
		this.restoreSaveLocalArrayOptions((List<Map<String, Object>>) dict.get("options"));
		this.answerTitle =  String.valueOf(dict.get("answerTitle")) ==  null ?  "" :  String.valueOf(dict.get("answerTitle"));
		this.isAttribute = false;
		// attrName is restored only for attributes and is reset to an empty string otherwise.
		if(String.valueOf(dict.get("isAttribute")).equalsIgnoreCase("true")) {
			this.isAttribute = true;
			this.attrName = String.valueOf(dict.get("attrName"));
		} else {
			this.attrName = "";
		}
		this.isPassword = String.valueOf(dict.get("isPassword")).equalsIgnoreCase("true") ? true : false;
		this.isEmail = String.valueOf(dict.get("isEmail")).equalsIgnoreCase("true") ? true : false;
		
		this.restoreSaveLocalConditions((List<Map<String, Object>>) dict.get(("conditions")));
	}
	
	/**
	 * Replaces all conditions with new GeneralCondition objects, one for each saved map.
	 */
	public void restoreSaveLocalConditions(List<Map<String, Object>> cons) {
		
		this.conditions.clear();
		for(Map<String, Object> dict : cons) {
			GeneralCondition condition = new GeneralCondition();
			condition.restoreFromSaveLocalDict(dict);
			this.conditions.add(condition);
		}
	}
	
	/**
	 * Passes the changed question to every condition, and shouldShowQuestionFromConditions later
	 * reads each condition's fulfilled flag.
	 */
	public void checkQuestionAgainstConditions(GeneralQuestion question) {
		for(GeneralCondition condition : conditions) {
			condition.isConditionerFullFilled(question);
		}
		
	}
	
	/**
	 * Every condition must be fulfilled, and a question with no conditions returns true.
	 */
	public boolean shouldShowQuestionFromConditions() {
		boolean toRet = true;
		
		for( GeneralCondition condition : conditions) {
			if( condition.fulfilled == false ) {
				toRet = false;
			}
		}
		
		return toRet;
	}
	
	/**
	 * True when any condition refers to the given question's id.
	 */
	public boolean isConditioner(GeneralQuestion question) {
		boolean result = false;
		for( GeneralCondition cond : this.conditions) {
			if( cond.questionID == question.id ) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void updateVisibilityFromConditions() {
		this.isVisible = this.shouldShowQuestionFromConditions();
	}
	
	/**
	 * A lighter map used for options; it writes value and isOther, which the full question map
	 * does not.
	 */
	public Map<String, Object> getSaveLocalOptionDict() {
		Map<String, Object> dict = this.getSaveLocalDictBase();
		
		
	    dict.put("answerID", this.answerID);
	    dict.put("title", 	this.title);
	    dict.put("selected", this.selected == true ? "true": "false");
	    dict.put("type", this.type);
	    dict.put("value", this.value);
	    dict.put("answerTitle", this.answerTitle);
	    dict.put("isOther", this.isOther == true ? "true": "false");
	    return dict;
	}
	
	public void restoreFromSaveLocalOptionDict(Map<String, Object> dict) {
		super.restoreFromSaveLocalDictBase(dict);
		this.answerID = Integer.valueOf(String.valueOf(dict.get("answerID")));
		// The type key must be present, because valueOf on the string null throws
		// IllegalArgumentException.
		this.type =  QuestionType.valueOf(String.valueOf(dict.get("type")));
		this.title =  String.valueOf(dict.get("title"));
		this.selected = String.valueOf(dict.get("selected")).equalsIgnoreCase("true") ? true : false;
		this.isOther = String.valueOf(dict.get("isOther")).equalsIgnoreCase("true") ? true : false;
		this.value = String.valueOf(dict.get("value"));
		this.answerTitle = String.valueOf(dict.get("answerTitle"));

	}

	/**
	 * Uses CVInfo.getNewInstanceFromInfoType to choose the class when the map has an infoType
	 * entry, and falls back to GeneralQuestion when it does not.
	 */
	public void restoreSaveLocalArrayOptions(List<Map<String, Object>> mutOptions) {
		List<GeneralQuestion> list = new ArrayList<GeneralQuestion>();
		for(Map<String, Object> dict : mutOptions) {
			GeneralQuestion option;
			
			if(dict.get("infoType") != null) {
				CVInfoType infoType = CVInfoType.valueOf(String.valueOf(dict.get("infoType")));
				option = (GeneralQuestion) CVInfo.getNewInstanceFromInfoType(infoType);
				if( !(option instanceof GeneralQuestion) ) {
					option = new GeneralQuestion();
				}
			} else {
				option = new GeneralQuestion();
			}
			
			option.isOption = true;
			option.restoreFromSaveLocalOptionDict(dict);
			list.add(option);
		}
		this.options = list;
	}
	
	public List<Map<String, Object>> getSaveLocalArrayOptions() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(0);
		for(GeneralQuestion option : this.options) {
			list.add(option.getSaveLocalOptionDict());
		}
		return list;
	}
	
	
	/**
	 * Hidden questions count as fulfilled and return true. Group questions are filled when any
	 * option's selectedTemp is set, other types when answerTitleTemp is non-empty. For example, an
	 * empty required text answer returns false with requiredFullFilled false, while an optional
	 * one returns false with requiredFullFilled true.
	 */
	public boolean checkIfFilled() {
		boolean result = true;
		boolean isFilled = false;
		
		if(isVisible == false) {
			requiredFullFilled = true;
			return result;
		}
		
		if (this.type == QuestionType.QuestionTypeGroupPickMany || this.type  == QuestionType.QuestionTypeGroupPickOne ) {
			for(int i =0; i < this.options.size() && !isFilled; i ++) {
				GeneralQuestion option = this.options.get(i);
				if(option.selectedTemp == true) {
					isFilled = true;
					break;
				}
			}
		} else {
			if(this.answerTitleTemp != null && (! this.answerTitleTemp.isEmpty())) {
				isFilled = true;
			}
		}
		
		if( isFilled == false && this.required )
			requiredFullFilled = false;
		else
			requiredFullFilled = true;
		result = isFilled;
		return result;
	}
	
	/**
	 * Calling checkIfFilled refreshes requiredFullFilled.
	 */
	public void showAsRequired(boolean requiredShow) {
		this.requiredShow = requiredShow;
		if(this.checkIfFilled() ==  false && this.required == false) {

		}
	}
	
	/**
	 * True when any option's selection differs from its working copy, or when an other option's
	 * text differs. With no options it returns false.
	 */
	public boolean hasOptionChanges() {
		boolean result = true;
		
		for(GeneralQuestion option : options) {
			if( (option.selectedTemp != option.selected) || (  option.isOther == true && option.answerTitle != null && option.answerTitleTemp != null && option.answerTitle.compareTo(option.answerTitleTemp) != 0)) {
				return result;
			}
		}
		
		result = false;
		return result;
	}
	
	/**
	 * Must run before editing, so that the Temp fields start from the saved values.
	 */
	public void initializeToShow() {
		this.answerTitleTemp = answerTitle;
		this.selectedTemp = this.selected;
		
		if(options != null) {
			for(GeneralQuestion option : options) {
				option.initializeToShow();
			}
		}
	}
	
	/**
	 * A hidden question clears its answer and selection, and those of its options, so answers on
	 * hidden questions are dropped at save time.
	 */
	public void prepareToSave(Boolean isThisVisible) {
		if(isThisVisible) {
			this.answerTitle = answerTitleTemp;
			this.selected =  this.selectedTemp;
		} else {
			this.answerTitle = "";
			this.selected = false;
		}
		
		if(options != null) {
			for(GeneralQuestion option : options) {
				option.prepareToSave(isThisVisible);
			}
		}
	}
	
	/**
	 * Options compare selection and, when flagged other, text; other questions compare text only.
	 * A null text on either side counts as unchanged, and after that any changed option makes the
	 * result true.
	 */
	public Boolean hasMadeChanges() {
		if(this.isOption) {
			if(this.selected != this.selectedTemp) {
				return true;
			}
			if(this.isOther == true && this.answerTitle != null && this.answerTitleTemp != null   &&  this.answerTitle.compareTo(this.answerTitleTemp) != 0) {
				return true;
			}
		} else {
			if(this.answerTitle != null && this.answerTitleTemp != null && (this.answerTitle.compareTo(this.answerTitleTemp) != 0)) {
				return true;
			}
		}
		
		if(options != null) {
			Iterator<GeneralQuestion> it = options.iterator();
			while(it.hasNext()) {
				if(it.next().hasMadeChanges()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Recurses only when a dependent question's visibility flips, so chains of dependent questions
	 * update in turn. Returns true if any direct dependent flipped.
	 */
	public boolean thisChangedCheckVisibilityForConditionerQuestions() {
		boolean shouldUpdateComponents = false;
		for(GeneralQuestion questionToCheckVisibility : conditionerQuestions) {
			boolean prevVisible = questionToCheckVisibility.isVisible == true;
			
			//visibility
			questionToCheckVisibility.checkQuestionAgainstConditions(this);
			questionToCheckVisibility.updateVisibilityFromConditions();
			
			if( questionToCheckVisibility.isVisible != prevVisible ) {
				//ui
				questionToCheckVisibility.thisChangedCheckVisibilityForConditionerQuestions();
				shouldUpdateComponents = true;
			}

		}
		
		return shouldUpdateComponents;
	}
}
