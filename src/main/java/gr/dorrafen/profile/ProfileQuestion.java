/*
 * Holds one profile question and converts it between server JSON and the map sent back on save.
 * updateFromDict fills a question from a profile question object, and for pick-one or pick-many
 * types calls updateOption, which builds child ProfileQuestion options and marks those matched by
 * the stored answers. updateFromAttributeDict fills a free-text attribute instead. getDict reads
 * the resulting selection or answer text back out. Parsing is lenient: a missing or mistyped key
 * is caught, and the fields read after it in the same try keep their earlier values.
 */
package gr.dorrafen.profile;

import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.ui.generic.CVInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileQuestion extends GeneralQuestion{
	
    /**
     * A fresh instance is unanswered and unselected with an empty answer text, so getDict on a
     * non-group question yields an empty title.
     */
    public ProfileQuestion(){
    	this.required = false;
    	this.selected = false;
    	this.answerID = 0;
    	this.answerTitle = "";
    	this.isAttribute = false;
    	this.isOption = false;
    	this.isExtraQuestion = false;
    	this.requiredShow = false;
    	this.infoType = CVInfo.CVInfoType.CVInfoTypeProfileQuestion;
    }
    
    private static final long serialVersionUID = 8713546097966438790L;

	/**
	 * Builds the request payload: group types send the ids of selected options as strings, and
	 * other types send the answer text as title. Example: question 12 with options 5 and 7
	 * selected, 7 being an other option answered "red", gives profile_attribute_id "12",
	 * profile_option_id ["5","7"] and key "7" mapped to {"other":"red"}.
	 */
	public Map<String, Object> getDict(){
    	Map<String, Object> dict = new HashMap<String, Object>(0);

    	String strID = String.valueOf(this.id);
    	if ((type == GeneralQuestion.QuestionType.QuestionTypeGroupPickMany) || (type == GeneralQuestion.QuestionType.QuestionTypeGroupPickOne)){
    	    JSONArray mutSelected = new JSONArray();
    	    GeneralQuestion question;
    	    String optionID;
    	    for (int i = 0; i < this.options.size(); i++){
    	    	question = this.options.get(i);
    	        if (question.selected){
    	            optionID = String.valueOf(question.id);
    	            mutSelected.put(optionID);
    	            // An other option also carries its free text, keyed by its own id so several
    	            // other options stay apart.
    	            if (question.isOther){
    	            	try {JSONObject otherOption = new JSONObject();
    	            	otherOption.put("other", question.answerTitle);
    	            	dict.put(optionID, otherOption);}
    	            	catch(Exception e){}
    	            }
    	        }
    	    }
    	    
    	    dict.put("profile_option_id", mutSelected);
    	    dict.put("profile_attribute_id", strID);
    	}
    	else{
    		dict.put("profile_attribute_id", strID);
    		dict.put("title", this.answerTitle);
    	}
    	return dict;
    }
    
    /**
     * field_type picks the input: number gives a numeric field, password and email give a text
     * field with the matching flag, and any other value or a missing key gives a plain text field.
     * A missing answer leaves answerTitle null rather than empty, and the question is always
     * marked as an attribute and saved locally.
     */
    public void updateFromAttributeDict(JSONObject dict){
    	title = "";
		try{title = dict.getString("title");}
		catch(JSONException e){}

    	String fieldType = null;
		try{fieldType = dict.getString("field_type");}
		catch(JSONException e){}
		
    	if (fieldType != null){
    		if (fieldType.equalsIgnoreCase("number"))
    			type = QuestionType.QuestionTypeNumeric;
    		else if (fieldType.equalsIgnoreCase("password")){
    			type = QuestionType.QuestionTypeTextField;
    			isPassword = true;
    		}
    		else if (fieldType.equalsIgnoreCase("text"))
    			type = QuestionType.QuestionTypeTextField;
    		else if (fieldType.equalsIgnoreCase("email")){
    			type = QuestionType.QuestionTypeTextField;
    			isEmail = true;
    		}
    		else
    			type = QuestionType.QuestionTypeTextField;
    	}
    	else
    		type = QuestionType.QuestionTypeTextField;
    	
    	answerTitle = null;
		try{answerTitle = dict.getString("answer");}
		catch(JSONException e){}
    	
		attrName = "";
		try{attrName = dict.getString("name");}
		catch(JSONException e){}
    	
    	isAttribute = true;
    	this.saveLocally();
    }
    
    /**
     * A missing id or ptype keeps the current value, while title and required are reset first.
     * Text and numeric types take the answer text and id from the first profile_answers entry, and
     * group types rebuild their options. Options skip the local save at the end because their
     * parent saves in updateOption.
     */
    public void updateFromDict(JSONObject dict){
    	try{id = dict.getInt("id");}
		catch(JSONException e){}

    	title = "";
		try{title = dict.getString("title");}
		catch(JSONException e){}
    	
        QuestionType prevType = type;
		try{type = QuestionType.getTypeFromInt(dict.getInt("ptype"));}
		catch(JSONException e){}
		if (type != prevType){
			
		}
		
		required = false;
		
		// Absent answers stay null, which group types pass on to updateOption to mean nothing is
		// selected.
		JSONArray answers = null;
		try{ answers = dict.getJSONArray("profile_answers");}catch (Exception e){}
		
		if ((type == QuestionType.QuestionTypeNumeric
				|| type == QuestionType.QuestionTypeTextArea
				|| type == QuestionType.QuestionTypeTextField)
				&& answers != null && answers.length() > 0){
			JSONObject answerDict = null;
			// If the title is read but the id is missing, the new title is kept with the old
			// answerID.
			try {answerDict = answers.getJSONObject(0);
			answerDict = answerDict.getJSONObject("profile_answer");
			answerTitle = answerDict.getString("title");
			answerID = answerDict.getInt("id");}
			catch(JSONException e){}
		}
		if ((type == QuestionType.QuestionTypeTextField)
				|| type == QuestionType.QuestionTypeTextArea){
		}
		else if (type == QuestionType.QuestionTypeGroupPickOne){
			JSONArray optionDicts = null;
			try {optionDicts = dict.getJSONArray("profile_options");
			updateOption(optionDicts, answers);}
			catch(JSONException e){}
		} else if (type == QuestionType.QuestionTypeGroupPickMany){
			JSONArray optionDicts = null;
			try {optionDicts =  dict.getJSONArray("profile_options");
			updateOption(optionDicts, answers);}
			catch(JSONException e){}
		}
		if (!isOption)
			saveLocally();
	}
    
    /**
     * Parses each profile_option entry into a new option, then marks as selected those whose id
     * matches an answer's profile_option_id. An entry that fails to parse is skipped without
     * affecting the rest. With several matches, this.answerID ends as the last matched answer's
     * id, and an answer naming an unknown option changes nothing.
     */
    private void updateOption(JSONArray optionDicts, JSONArray answers){
    	JSONObject dictOption;
    	ProfileQuestion option;
    	List<ProfileQuestion> mutOptions = new ArrayList<ProfileQuestion>(0);
    	int i;
    	for (i =0; i < optionDicts.length(); i++){
    		try{dictOption = optionDicts.getJSONObject(i);
    			option = new ProfileQuestion();
    			// Set before updateFromDict so the option is not saved on its own.
    			option.isOption = true;
    			option.updateFromDict(dictOption.getJSONObject("profile_option"));
    			// Options take the parent's type, overriding any ptype parsed from the option
    			// object.
    			option.type = this.type;
    			mutOptions.add(option);
    		}
    		catch(JSONException e){}
    	}
    	// The list is swapped only after parsing, so options from an earlier load are dropped even
    	// when every entry fails.
    	this.options.clear();
    	this.options.addAll(mutOptions);
    	mutOptions.clear();
    	if (answers != null){
    		JSONObject dictAnswer;
			for (int k = 0; k < answers.length(); k++){
				try{dictAnswer = answers.getJSONObject(k);
				Integer answerOptionId = dictAnswer.getJSONObject("profile_answer").getInt("profile_option_id");
				
				for (i = 0; i < this.options.size(); i++){
					option = (ProfileQuestion) this.options.get(i);
					if (option.id == answerOptionId.intValue()){
						option.selected = true;
						option.answerID = dictAnswer.getJSONObject("profile_answer").getInt("id");
						this.answerID = option.answerID;
						
					}
				}}
				catch(JSONException e){}
		}
	}
	// Saves the parent once its options and selections are in place.
	saveLocally();
	    }
    
}
