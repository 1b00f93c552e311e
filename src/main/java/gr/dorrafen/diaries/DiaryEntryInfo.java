/*
 * Models one diary (calendar) entry: it turns itself into a flat map for local files, rebuilds
 * itself from that map or from server JSON, and uploads itself as a JSON POST. Server data comes
 * in through updateFromDict, updateFromNotifier and updateFromRetrievedDict, which reuse existing
 * asset and question objects by id and then save locally. The UI calls initializeToShow before
 * editing and prepareToSave after it. timeToStartSaving starts saveEntry, and the reply lands in
 * didFindJsonResult or in a failure callback that returns the state to idle. Most date handling
 * first sets the zone on formatters shared through Globals.
 */
package gr.dorrafen.diaries;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.DatesUtility;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryEntryInfo extends CVSaveInfo implements GeneralManagerListener {
	
	private static final long serialVersionUID = -8043307153398691663L;
	
	/**
	 * Where the entry came from, as given by the server's "via" key; it is written to the local
	 * map as "" when null.
	 */
	public String via;
	
	/**
	 * Id of the owning diary; sent as "calendar_id" and used by fetchOriginalEntry to narrow the
	 * lookup.
	 */
	public int diaryID;
	
	/**
	 * Entry day; the local map writes it in the ltc zone and the upload formats it with datef.
	 */
	public Date date;
	
	public String title;
	
	/**
	 * Entry time of day; it is written and parsed in UTC both locally and for upload.
	 */
	public Date time;
	
	/**
	 * Chooses saveUrl with action "create" when true, or editUrl with action "update" and a PUT
	 * override when false; it is cleared once server data is applied.
	 */
	public boolean isNew = false;
	
	/**
	 * Hour text shown after the label in title.
	 */
	public String titleTime;
	
	public String titleTimeTemp;
	
	/**
	 * Edit buffer for time: initializeToShow copies time into it and prepareToSave copies it back,
	 * so an abandoned edit leaves time as it was.
	 */
	public Date timeTemp;

	private String saveUrl;
	
	private String editUrl;
	
	/**
	 * Set only by restoreFromLocal after a saved file was read.
	 */
	public boolean restoredFromLocal = false;
	
	/**
	 * Server flag "new_calendar_entry_questions"; updateFromDict resets it to false first, so a
	 * missing key means false.
	 */
	public Boolean hasExtraQuestion = false;
	
	/**
	 * Diary-level questions; their answers go to "calendar_answers_attributes".
	 */
	public List<DiaryQuestion> questions = new ArrayList<DiaryQuestion>(0);
	
	/**
	 * Entry-specific extra questions, each marked isExtraQuestion; their answers are sent only
	 * when updating an existing entry.
	 */
	public List<DiaryQuestion> entryQuestions = new ArrayList<DiaryQuestion>(0);
	
	/**
	 * Scratch lists reused by updateFromRetrievedDict for matching ids; they hold nothing between
	 * calls except what a failed parse leaves behind.
	 */
	private List<AssetInfo> mutOldAssets = new ArrayList<AssetInfo>(0);
	
	private List<AssetInfo> freshAssets = new ArrayList<AssetInfo>(0);
	
	private List<DiaryQuestion> freshQuestions = new ArrayList<DiaryQuestion>(0);
	
	private List<DiaryQuestion> mutQuestions = new ArrayList<DiaryQuestion>(0);
	
	private List<DiaryQuestion> freshEntryQuestions = new ArrayList<DiaryQuestion>(0);
	
	private List<DiaryQuestion> mutEntryQuestions = new ArrayList<DiaryQuestion>(0);
	
	/**
	 * Scratch references reused by the visibility loops in place of local variables.
	 */
	private DiaryQuestion diaryQuestion;
	
	private DiaryQuestion question;
	
	private DiaryQuestion questionToCheck;
	
	/**
	 * One HTTP client shared by every entry, created on the first saveEntry.
	 */
	public static AsyncHttpClient uploadClient;
	
	/**
	 * A fresh entry is new, so its first upload creates it; date and time both start at the
	 * current moment.
	 */
	public DiaryEntryInfo() {
		super();
		video_id = "";
		hasExtraQuestion = Boolean.FALSE;
		isNew = true;
		date = new Date();
		time = new Date();
		updateTitleTimeFromTime();
		answered = false;
		via = "";
		infoType = CVInfo.CVInfoType.CVInfoTypeDiaryEntryInfo;
		saveUrl = Globals.mainServerAddress + "calendar_entries/save";
		editUrl = Globals.mainServerAddress + "calendar_entries/change";
	}
	
	/**
	 * Every value is stored as a string, with booleans as "true"/"false" and ints through
	 * String.valueOf, so restoreFromSaveLocalDictBase can read them back with String.valueOf.
	 */
	@Override
	public Map<String, Object> getSaveLocalDictBase() {
		Map<String,Object> dictData = super.getSaveLocalDictBase();	
		if (via == null) via = "";
		if (video_id == null) video_id = "";
		dictData.put("isNew", isNew?"true":"false");
		dictData.put("title", title);
		dictData.put("via", via);
		// date is written in ltc and time in UTC; the restore below must parse with the same
		// zones, or the stored moments shift.
		Globals.fulltf.setTimeZone(DatesUtility.ltc);
		dictData.put("date", Globals.fulltf.format(date));
		Globals.fulltf.setTimeZone(DatesUtility.utc);
		dictData.put("time", Globals.fulltf.format(time));
		dictData.put("diaryID", String.valueOf(diaryID));
		dictData.put("hasExtraQuestion", hasExtraQuestion?"true":"false");
		dictData.put("video_id", video_id);
		return dictData;
	}
	
	@Override
	public void restoreFromSaveLocalDictBase(Map<String, Object> dict) {
		if (dict == null) return;
		super.restoreFromSaveLocalDictBase(dict);
		Object obj = dict.get("id");
		if (obj!=null) id = Integer.valueOf(String.valueOf(obj));
		obj = dict.get("isNew");
		if (obj!=null) isNew = "true".equalsIgnoreCase(String.valueOf(obj));
		obj = dict.get("title");
		if (obj!=null) title = String.valueOf(obj);
		obj = dict.get("via");
		if (obj!=null) via = String.valueOf(obj);
		obj = dict.get("date");
		if (obj!=null) {
			try  {
				Globals.fulltf.setTimeZone(DatesUtility.ltc);
				date = Globals.fulltf.parse(String.valueOf(obj));			
			} catch (ParseException exp) {
				date = new Date();
			}
		}
		obj = dict.get("time");
		if (obj!=null) {
			try  {
				Globals.fulltf.setTimeZone(DatesUtility.utc);
				time = Globals.fulltf.parse(String.valueOf(obj));			
			} catch (ParseException exp) {
				time = DatesUtility.getUTCDate();
			}
		}
		obj = dict.get("diaryID");
		if (obj!=null) diaryID = Integer.valueOf(String.valueOf(obj));
		obj = dict.get("video_id");
		if (obj!=null) video_id = String.valueOf(obj);
		obj = dict.get("hasExtraQuestion");
		if (obj!=null) hasExtraQuestion = "true".equalsIgnoreCase(String.valueOf(obj));
		// titleTime depends on time, so it is rebuilt after time may have changed.
		updateTitleTimeFromTime();
	}
	
	
	/**
	 * Applies the server's copy of the entry. Clearing isNew makes the next upload an edit, and
	 * missing id or via keys keep their old values. Only the base fields are saved locally; it
	 * always returns true.
	 */
	public boolean updateFromDict(JSONObject dict) {
		needsUploadAction = false;
		isNew = false;
		hasExtraQuestion = false;
		try {
			id = dict.getInt("id");
		} catch (JSONException e) {}
		try {
			hasExtraQuestion = dict.getBoolean("new_calendar_entry_questions");
		} catch (JSONException e) {}
		try {
			via = dict.getString("via");
		} catch (JSONException e) {}
		updateDateTimeFromDict(dict);
		saveLocallyBase();
		return true;
	}
	
	/**
	 * A missing "cdate" sets date to now, while a "cdate" that fails to parse leaves date
	 * unchanged. Then "utctime" is parsed in UTC and shown as an ltc hour.
	 */
	public void updateDateTimeFromDict(JSONObject dict) {

		String tmpDate = null;
		try {
			tmpDate = dict.getString("cdate");			
			date = Globals.datef.parse(tmpDate);
		} catch (JSONException exp) {
			date = new Date();
		} catch (ParseException exp) { }
		
		String tmpTime = null;
		try {
			// "utctime" carries a placeholder date; put the entry's date in its place
			tmpTime = dict.getString("utctime").replace("2000-01-01", tmpDate);
			Calendar cal = Calendar.getInstance();
			Globals.fulltf.setTimeZone(DatesUtility.utc);
			time = Globals.fulltf.parse(tmpTime);
			Globals.hourf.setTimeZone(DatesUtility.ltc);
			Globals.hourf.setCalendar(cal);
			titleTime = Globals.hourf.format(time);
			updateTitleTime();
		} catch (Exception exp) {
			titleTime = "00:00";
			time = DatesUtility.getUTCDate();
			updateTitleTimeFromTime();
		}
	}
	
	/**
	 * Builds title from the localized entry label, e.g. label + " - 14:30".
	 */
	private void updateTitleTime() {
		title = Globals.context.getString(R.string.TEXT_ENTRY) + " - " + titleTime;
	}
	
	/**
	 * Formats in the device's default zone, unlike updateDateTimeFromDict, which uses ltc; nothing
	 * happens when time is null.
	 */
	public void updateTitleTimeFromTime() {
		if (time!=null) {
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			Globals.hourf.setTimeZone(tz);
			Globals.hourf.setCalendar(cal);
			titleTime = Globals.hourf.format(time);
		}
	}
	
	/**
	 * Notification payloads name the ids "calendar_entry_id" and "calendar_id". Unlike
	 * updateFromDict, this neither saves locally nor resets hasExtraQuestion.
	 */
	public void updateFromNotifier(JSONObject dict) {
		
		isNew = false;
		try {
			id = dict.getInt("calendar_entry_id");
		} catch (JSONException e) {}
		try {
			diaryID = dict.getInt("calendar_id");
		} catch (JSONException e) {}
		try {
			via = dict.getString("via");
		} catch (JSONException e) {}
		updateDateTimeFromDict(dict);
	}
	
	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		restoreFromSaveLocalDictBase(dict);
		restoreSaveLocalAssets((List<Map<String, Object>>)dict.get("assets"));
		restoreSaveLocalQuestions((List<Map<String, Object>>)dict.get("questions"), false);
		restoreSaveLocalQuestions((List<Map<String, Object>>)dict.get("entryQuestions"), true);
		updateTitleTimeFromTime();
	}
	
	/**
	 * Builds a new list and then swaps it in whole; a null list keeps the current questions.
	 * isExtraQuestion is set before restoring, so the question restores with that flag already in
	 * place.
	 */
	private void restoreSaveLocalQuestions(List<Map<String, Object>> questionDicts, boolean extraQuestion) {
		if (questionDicts != null) {
			List<DiaryQuestion> mutQuestions = new ArrayList<DiaryQuestion>(0);
			for (Map<String, Object> quest : questionDicts) {
				DiaryQuestion question = new DiaryQuestion();
				question.isExtraQuestion = extraQuestion;
				question.restoreFromSaveLocalDict(quest);
				mutQuestions.add(question);
			}
			if (extraQuestion) entryQuestions = mutQuestions;
			else questions = mutQuestions;
		}
	}
	
	/**
	 * A null list keeps the current assets; otherwise the list is replaced by new AssetInfo
	 * objects.
	 */
	private void restoreSaveLocalAssets(List<Map<String, Object>> assetDicts) {
		if (assetDicts != null) {
			List<AssetInfo> mutAssets = new ArrayList<AssetInfo>(0);
			for (Map<String, Object> dict : assetDicts) {
				AssetInfo asset = new AssetInfo();
				asset.restoreFromSaveLocalDict(dict);
				mutAssets.add(asset);
			}
			assets = mutAssets;
		}
	}
	
	/**
	 * Reconciles assets, questions and entry questions with the server by id. Matching objects are
	 * reused and updated, unknown ids get new objects, and local ones the server no longer lists
	 * are dropped; order follows the server array. For example, local assets [3,5], server [5,7]
	 * and 7 pending deletion give [5], keeping the old object.
	 */
	public void updateFromRetrievedDict(JSONObject dict) {
		
		video_id = "";
		mutOldAssets.clear();
		if (assets != null) mutOldAssets.addAll(assets);
		freshAssets.clear();
		
		JSONObject entryDict = null;
		try {
			entryDict = dict.getJSONObject("calendar_entry");
		} catch (JSONException exp) { return; }
		try {
			video_id = entryDict.getString("video_id");
		} catch (JSONException exp) { }
		
		// Assets queued for deletion locally are skipped so the server copy doesn't bring them
		// back.
		List<AssetInfo> deletedAssets = SaveManager.getInstance().getAssetsToDelete();
				
		try {
			JSONArray assetsJson = entryDict.getJSONArray("user_assets");
			for (int i = 0; i < assetsJson.length() ; i++ ) {
				JSONObject assetDict = ((JSONObject)assetsJson.get(i)).getJSONObject("user_asset");
				int asID = assetDict.getInt("id");
				boolean shouldAdd = true;
				for (AssetInfo deletedAsset : deletedAssets) {
					if (deletedAsset.id == asID)  shouldAdd = false;
				}
				if (shouldAdd) {
					int index = -1;
					AssetInfo assetInfo = null;
					for (int j=0; j<mutOldAssets.size(); j++) {
						assetInfo = mutOldAssets.get(j);
						if (assetInfo.id == asID) {
							index = j;
							break;
						}
					}
					// Taking a match out of the snapshot leaves there only assets the server no
					// longer lists, and those are dropped.
					if (index >= 0) {
						mutOldAssets.remove(index);
					} else {
						assetInfo = new AssetInfo();
					}
					assetInfo.updateFromDict(assetDict);
					freshAssets.add(assetInfo);
				}
			}
			// The live list is replaced only after the whole array parsed; a JSONException leaves
			// it as it was, though matched objects may already have been updated.
			assets.clear();
			assets.addAll(freshAssets);
			freshAssets.clear();
		} catch (JSONException exp) { }
		
		try {
			// Same id reconciliation for diary-level questions.
			JSONArray questionsJsonArray = entryDict.getJSONArray("calendar_questions");
			freshQuestions.clear();
			DiaryQuestion question = null;
			mutQuestions.clear();
			if (questions != null) mutQuestions.addAll(questions);
			for (int i = 0; i < questionsJsonArray.length() ; i++ ) {
				JSONObject questionJson = ((JSONObject)questionsJsonArray.get(i)).getJSONObject("calendar_question");
				int qID = questionJson.getInt("id");
				int index = -1;
				for (int k=0; k<mutQuestions.size(); k++) {
					question = mutQuestions.get(k);
					if (question.id == qID) {
						index = k;
						break;
					}
				}
				if (index>=0) {
					mutQuestions.remove(index);
				} else {
					question = new DiaryQuestion();
				}
				question.updateFromDict(questionJson);
				freshQuestions.add(question);
			}
			questions.clear();
			questions.addAll(freshQuestions);
			mutQuestions.clear();
		} catch (JSONException exp) { }
		
		try {
			JSONArray questionsJsonArray = entryDict.getJSONArray("calendar_entry_questions");
			freshEntryQuestions.clear();
			mutEntryQuestions.clear();
			if (entryQuestions != null) mutEntryQuestions.addAll(entryQuestions);
			DiaryQuestion question = null;
			for (int i = 0; i < questionsJsonArray.length() ; i++ ) {
				JSONObject questionJson = ((JSONObject)questionsJsonArray.get(i)).getJSONObject("calendar_entry_question");
				int qID = questionJson.getInt("id");
				int index = -1;
				for (int k=0; k<mutEntryQuestions.size(); k++) {
					question = mutEntryQuestions.get(k);
					if (question.id == qID) {
						index = k;
						break;
					}
				}
				if (index >= 0) {
					mutEntryQuestions.remove(index);
				} else {
					question = new DiaryQuestion();
				}
				// Objects from "calendar_entry_questions" are marked extra and filled through the
				// entry-question parser.
				question.isExtraQuestion = true;
				question.updateEntryQuestionFromDict(questionJson);
				freshEntryQuestions.add(question);
			}
			entryQuestions.clear();
			entryQuestions.addAll(freshEntryQuestions);
			freshEntryQuestions.clear();
			mutEntryQuestions.clear();
		} catch (JSONException exp) { }
		
		// Persists the full entry, nested lists included.
		saveLocally();
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() {
		
		List<Map<String,Object>> mutAssetDicts = new ArrayList<Map<String,Object>>(0); 
		for (AssetInfo aInfo : assets) {
			Map<String, Object> assetDict = aInfo.getSaveLocalDict();
			mutAssetDicts.add(assetDict);
  		}
		Map<String,Object> dictData = getSaveLocalDictBase();
		dictData.put("assets", mutAssetDicts);
		dictData.put("questions", getSaveLocalArrayQuestions(questions));
		dictData.put("entryQuestions", getSaveLocalArrayQuestions(entryQuestions));
		return dictData;
	}
	
	/**
	 * A null list serializes as an empty list.
	 */
	private Object getSaveLocalArrayQuestions(List<DiaryQuestion> questions) {
		List<Map<String,Object>> mutSaveQuestions = new ArrayList<Map<String,Object>>(0);
		if (questions != null) {
			for (DiaryQuestion question : questions) {
				mutSaveQuestions.add(question.getSaveLocalDict());
			}
		}
		return mutSaveQuestions;
	}
	
	@Override
	public boolean restoreFromLocal() {
		boolean isRestored = false;
		String path = getSavePath(null);
		File f = new File(Globals.appSaveRoot+path);
		if (f.exists()) {
			Map<String, Object> dict = FileManager.readFromFile(path);
			restoreFromSaveLocalDict(dict);
			isRestored = true;
			restoredFromLocal = true;
		}
		return isRestored;
	}
	
	@Override
	public String getSavePath(String path) {
		if (path == null) path = "";
		return  Globals.context.getString(R.string.DIARIES_ENTRIES_LIST) + "_" + id + path;
	}
	
	@Override
	public void timeToStartSaving() {
		super.timeToStartSaving();
		if (state == CVInfo.CVInfoState.CVInfoStateIdle) { saveEntry(); }
	}
	
	/**
	 * The state becomes Saving before the request, and the reply comes back through
	 * didFindJsonResult or a didFail callback.
	 */
	public void saveEntry() {

		state = CVInfo.CVInfoState.CVInfoStateSaving;
		createUploadManager();
		if (uploadClient == null) {
			uploadClient = new AsyncHttpClient();
		}
		uploadManager.retrieveDataFrom(uploadClient, isNew ? saveUrl : editUrl,
				getSaveJson(), "POST", null);
	}
	
	/**
	 * Builds the POST body. An update adds the id, action "update" and the PUT override. Date and
	 * time are formatted into "calendar_entry" with location data added, and answers are keyed by
	 * position strings "0", "1", and so on.
	 */
	private JSONObject getSaveJson() {
		Map<String,Object> jsonDict = new HashMap<String, Object>(0);
		jsonDict.put("api_key", MainUserInfo.getInstance().api_key);
		jsonDict.put("calendar_id", String.valueOf(diaryID));
		if (isNew) jsonDict.put("action", "create");
		else {
			jsonDict.put("id", String.valueOf(this.id));
			jsonDict.put("action", "update");
		}
		jsonDict.put("controller", "calendar_entries");
		if (!isNew) jsonDict.put("_method", Globals.PUT);
		prepareAssetsJson(jsonDict);

		Globals.datef.setTimeZone(DatesUtility.ltc);
		Globals.jsontf.setTimeZone(DatesUtility.utc);
		String strDate = Globals.datef.format(date);
		String strTime = Globals.jsontf.format(time);
		
		Map<String, Object> dictCalendarEntry = new HashMap<String, Object>(4);
		dictCalendarEntry.put("ctime", strTime);
		dictCalendarEntry.put("cdate", strDate);
		dictCalendarEntry.put("video_id", video_id);
		// The location manager returns the map that is used from here on.
		dictCalendarEntry = Globals.latLonManager.updateDictWithLocation(dictCalendarEntry);
		jsonDict.put("calendar_entry", new JSONObject(dictCalendarEntry));
		
		Map<String, JSONObject> dictAnswers = new HashMap<String, JSONObject>(0);
		for (int i=0; i<questions.size(); i++) {
			String strIdx = String.valueOf(i);
			DiaryQuestion question = questions.get(i);
			dictAnswers.put(strIdx, new JSONObject(question.getJsonDict()));
		}
		jsonDict.put("calendar_answers_attributes", new JSONObject(dictAnswers));
		
		// Entry answers come from getDict rather than getJsonDict and go only with updates.
		if ( (!isNew) && (entryQuestions != null)) {
			Map<String, JSONObject> entryAnswers = new HashMap<String, JSONObject>(0);
			for (int i=0; i<entryQuestions.size(); i++) {
				String strIdx = String.valueOf(i);
				DiaryQuestion question = entryQuestions.get(i);
				entryAnswers.put(strIdx, new JSONObject(question.getDict()));
			}
			jsonDict.put("calendar_entry_answers_attributes", new JSONObject(entryAnswers));
		}
		
		return new JSONObject(jsonDict);
	}
	
	/**
	 * Finds this entry among the saved entries of diaryId, either as the same object by equals or
	 * by a shared non-zero id; id 0 matches only by equals. It returns null when none matches.
	 */
	public DiaryEntryInfo fetchOriginalEntry(int diaryId) {
		DiaryEntryInfo diaryEntry = null;
		List<DiaryEntryInfo> saveManagerEntries = CVSaveManager.getInstance().getDiaryEntryInfosWithDiaryID(diaryId);
		for (DiaryEntryInfo entry : saveManagerEntries) {
			if ((entry.equals(this)) || ((entry.id == this.id) && (entry.id != 0)) ) {
				diaryEntry = entry;
				break;
			}
		}
		return diaryEntry;
	}
	
	/**
	 * Commits the edited time and lets each question commit its answer according to its current
	 * visibility.
	 */
	public void prepareToSave() {
		time = timeTemp;
		for (DiaryQuestion question : questions) {
			question.prepareToSave(question.isVisible);
		}
		for (DiaryQuestion question : entryQuestions) {
			question.prepareToSave(question.isVisible);
		}
	}
	
	/**
	 * Copies time into the edit buffer, readies every question, then recomputes the conditional
	 * visibility.
	 */
	public void initializeToShow(Boolean isFromLocalRestore) {
		timeTemp = time;
		for (int i=0; i< entryQuestions.size(); i++) {
			diaryQuestion = entryQuestions.get(i);
			diaryQuestion.initializeToShow();
		}
		for (int i=0; i< questions.size(); i++) {
			diaryQuestion = questions.get(i);
			diaryQuestion.initializeToShow();
		}
		checkQuestionConditions();
	}
	
	/**
	 * Only later questions can depend on earlier ones: for each question i, each later question
	 * that isConditioner(i) is recorded in i's list, checked against i and has its visibility
	 * updated. A final pass refreshes the visibility of every question.
	 */
	public void checkQuestionConditions() {
		int i;
		for (i = 0; i<questions.size(); i++) {
			question = questions.get(i);
			question.conditionerQuestions.clear();
			for (int k = i+1; k<questions.size(); k++) {
				questionToCheck = questions.get(k);
				if (questionToCheck.isConditioner(question)) {
					question.conditionerQuestions.add(questionToCheck);
					questionToCheck.checkQuestionAgainstConditions(question);
					questionToCheck.updateVisibilityFromConditions();
				}
			}
		}
		for (i = 0; i<questions.size(); i++) {
			diaryQuestion = questions.get(i);
			diaryQuestion.updateVisibilityFromConditions();
		}
	}
	
	/**
	 * Regular questions are checked before entry questions; the first change found returns true.
	 */
	public Boolean hasMadeChanges() {
		
		for (DiaryQuestion question : questions) {
			if (question.hasMadeChanges()) return Boolean.TRUE;
		}
		for (DiaryQuestion question : entryQuestions) {
			if (question.hasMadeChanges()) return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	@Override
	public void didFindJsonResult(JSONObject result, GeneralManager asyncCall) {
		if (asyncCall == uploadManager) {
			try {
				JSONObject entryDict = result.getJSONObject("calendar_entry");
				updateFromDict(entryDict);
				didFinishSaving();
				saveLocally();
			} catch (JSONException exp) {
				didFinishSaving();
			}
		}
	}

	@Override
	public void didFindJsonArray(JSONArray result, GeneralManager asyncCall) {
	}

	@Override
	public void didFailWithError(Throwable error, GeneralManager asyncCall) {
		if (saveListener != null) {
			saveListener.infoDidFailWithError(error, this);
		}
		state = CVInfo.CVInfoState.CVInfoStateIdle;
	}

	@Override
	public void didFailWithMessage(String message, GeneralManager asyncCall) {
		if (saveListener != null) {
			saveListener.infoDidFailWithMessage(message, this);
		}
		state = CVInfo.CVInfoState.CVInfoStateIdle;
	}
	
	/**
	 * Rebuilds the same dependency lists as checkQuestionConditions without evaluating them, then
	 * sets visibility from the saved answers.
	 */
	public void restoreLocalViewConditions() {
		int i;
		for (i = 0; i<questions.size(); i++) {
			question = this.questions.get(i);
			question.conditionerQuestions.clear();
			for (int k = i+1; k<questions.size(); k++) {
				questionToCheck = this.questions.get(k);
				if (questionToCheck.isConditioner(question)) {
					question.conditionerQuestions.add(questionToCheck);
				}
			}
		}
		
		// A question that appears in no other question's list is visible. For example, with B
		// listed under A, A is shown, and B is shown only if one of its options is selected or its
		// answer text isn't empty; other question types stay hidden.
		for (int p=0; p<questions.size(); p++) {
			question = questions.get(p);
			question.isVisible = false;
			boolean isDepending = false;
			for (int k = 0; k<questions.size(); k++) {
				GeneralQuestion quest = questions.get(k);
				if ((quest.conditionerQuestions.isEmpty()==false) && (quest.conditionerQuestions.contains(question))) {
					isDepending = true;
					break;
				}
			}
			if (isDepending == false) {
				question.isVisible = true;
			} else {
				// A dependent question stays visible only if it already holds an answer
				switch (question.type) {
				case QuestionTypeGroupPickMany:
				case QuestionTypeGroupPickOne:
					for (GeneralQuestion option : question.options) {
						if (option.selected) {
							question.isVisible = true;
							break;
						}
					}
					break;
				case QuestionTypeNumeric:
				case QuestionTypeTextArea:
				case QuestionTypeTextField:
					if (question.answerTitle.isEmpty() == false) {
						question.isVisible = true;
					}
					break;
				default:
					break;
				}
				if (question.isVisible) {
					
				}
			}
		}
	}
}
