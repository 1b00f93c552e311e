/*
 * Holds one diary's date range, questions and entries, and keeps them saved locally through the
 * inherited save-dict methods. It owns a DiaryManager and registers itself as that manager's
 * listener. updateFromServer hands the work to the manager; the manager's callbacks copy its lists
 * into this object, save it, and pass the event on to a DiaryInfoListener on the UI thread. Save
 * dicts come in two layers: the Base variant carries only the inherited fields plus the dates, and
 * the full variant adds questions and entries. updateFromDict and entrySaved copy the diary id
 * into the manager.
 */
package gr.dorrafen.diaries;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DiaryInfo extends GeneralInfo implements DiaryManagerListener {
	
	/**
	 * Restores and manager callbacks replace this list rather than editing it; after a manager
	 * callback it is the manager's own list object.
	 */
	public List<DiaryQuestion> questions = new ArrayList<DiaryQuestion>(0);
	public List<DiaryEntryInfo> entries = new ArrayList<DiaryEntryInfo>(0);
	
	public DiaryManager diaryManager;
	/**
	 * Start and end of the diary's range; a parse failure falls back to a fixed date instead of
	 * clearing the field.
	 */
	public Date dateFrom;
	public Date dateTo;
	
	public DiaryInfoListener listener;
	
	public DiaryInfo() {
		hasRetrievedInfo = false;
		diaryManager = new DiaryManager();
		// Manager events come back to this object through the DiaryManagerListener methods at the
		// end of the class.
		diaryManager.listener = this;
		dateFrom = new Date(0);
		// The L keeps the product in long: 1000*60*60*24*360 = 31,104,000,000 ms (360 days), far
		// past the int maximum of 2,147,483,647.
		dateTo = new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 360));
		
		type = InfoType.InfoTypeDiary;
		infoType = CVInfo.CVInfoType.CVInfoTypeDiaryInfo;
	}
	
	public boolean updateFromDict(JSONObject jsonObj) {
		super.updateFromDict(jsonObj, this);
		try {
			// org.json getString throws when the key is absent, so a missing date lands in the
			// catch below and gets the same fallback as the else branch.
			if (jsonObj.getString("from")!=null) {
				// Keeps the first 19 characters of an ISO-style timestamp, which drops any
				// fraction or zone suffix, and turns the T into a space before Globals.fulltf
				// parses it. A shorter string throws StringIndexOutOfBoundsException, and the
				// Throwable catch takes it.
				String date = jsonObj.getString("from").substring(0, 19).replaceAll("T", " ");
				dateFrom = Globals.fulltf.parse(date);
			} else {
				dateFrom = Globals.customf.parse("1970-01-01");
			}
		} catch (Throwable e) {
			// Fallback for a missing, short or unparsable value; if even the fixed string fails to
			// parse, dateFrom keeps its previous value.
			try {
				dateFrom = Globals.customf.parse("1970-01-01");
			} catch (ParseException e1) {
				e1.printStackTrace();
			} 
		}
		try {
			if (jsonObj.getString("to")!=null) {
				String date = jsonObj.getString("to").substring(0, 19).replaceAll("T", " ");
				dateTo = Globals.fulltf.parse(date);
			} else {
				dateTo = Globals.customf.parse("3025-01-01");
			}
		} catch (Throwable e) {
			try {
				dateTo = Globals.customf.parse("3025-01-01");
			} catch (ParseException e1) {
				e1.printStackTrace();
			} 
		}
		
		saveLocallyBase();
		// Keeps the manager's diaryID, and with it the manager's save file and request URLs, in
		// step with this info's id.
		diaryManager.diaryID = id;
		return true;
	}
	
	@Override
    public Map<String, Object> getSaveLocalDictBase(){
		// Calls the superclass getSaveLocalDict directly, not this class's override, so the base
		// dict never pulls in questions or entries.
		Map<String, Object> superMap = super.getSaveLocalDict();
		Map<String, Object> map = new HashMap<String, Object>(3);
		
		// Dates are stored as fulltf-formatted strings, and restoreFromSaveLocalDictBase parses
		// them back with the same formatter.
		map.put("dateFrom", dateFrom != null ? Globals.fulltf.format(dateFrom) : new Date(0));
		map.put("dateTo", dateTo != null ? Globals.fulltf.format(dateTo) :new Date(System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 360)));
		
		superMap.putAll(map);
		return superMap;
	}
	
	@Override
    public Map<String, Object> getSaveLocalDict() {
		// Questions are stored as full question dicts, entries only as their base dicts.
		Map<String, Object> superMap = getSaveLocalDictBase();
		superMap.put("questions", getSaveLocalArrayQuestions());
		superMap.put("entries", getSaveLocalArrayEntries());
		return superMap;
	}
	
	@Override
    public void restoreFromSaveLocalDictBase(Map<String, Object> map) {
		if (map!=null) {
			// Uses the superclass restore for inherited fields; this class's
			// restoreFromSaveLocalDict would call back into this method and recurse.
			super.restoreFromSaveLocalDict(map);
			
			try {
				// A missing key gives String.valueOf(null) = "null", which fails to parse and
				// takes the fallback.
				dateFrom = Globals.fulltf.parse(String.valueOf(map.get("dateFrom")));
			} catch (Throwable e) {
				try {
					dateFrom = Globals.customf.parse("1970-01-01");
				} catch (ParseException e1) {
					e1.printStackTrace();
				} 
			}
			try {
				dateTo = Globals.fulltf.parse(String.valueOf(map.get("dateTo")));
			} catch (Throwable e) {
				try {
					dateTo = Globals.customf.parse("1970-01-01");
				} catch (ParseException e1) {
					e1.printStackTrace();
				} 
			}
		}
	}
	
	@Override
    public void restoreFromSaveLocalDict(Map<String, Object> map) {
		if (map!=null) {
			restoreFromSaveLocalDictBase(map);
			
			Object obj = map.get("questions");
			if (obj!=null) {
				// Unchecked cast: a value that is not a List throws ClassCastException here, and a
				// list with other element types fails later, when its elements are read.
				restoreSaveLocalQuestions((List<Map<String, Object>>)obj);
			}
			
			obj = map.get("entries");
			if (obj!=null) {
				restoreSaveLocalEntries((List<Map<String, Object>>)obj);
			}
		}
	}
	
	/**
	 * Each question is stored as its own dict.
	 */
	private Object getSaveLocalArrayQuestions() {
		List<Map<String, Object>> questionList = new ArrayList<Map<String, Object>>(1);
		
		for (DiaryQuestion question : questions) {
			questionList.add(question.getSaveLocalDict());
		}
		
		return questionList;
	}

	private void restoreSaveLocalQuestions(List<Map<String, Object>> list) {
		List<DiaryQuestion> newQuestions = new ArrayList<DiaryQuestion>(1);
		
		Iterator<Map<String, Object>> it = list.iterator();
		
		Map<String, Object> entry;
		DiaryQuestion dQuestion;
		
		while (it.hasNext()) {
			dQuestion = new DiaryQuestion();
			entry = it.next();
			
			dQuestion.restoreFromSaveLocalDict(entry);
			newQuestions.add(dQuestion);
		}
		
		// Assigns a new list rather than clearing the old one, so a list object shared with the
		// DiaryManager is left unchanged.
		questions = newQuestions;
	}
	
	private Object getSaveLocalArrayEntries() {
		List<Map<String, Object>> entriesList = new ArrayList<Map<String, Object>>(1);
		
		for (DiaryEntryInfo entry : entries) {
			entriesList.add(entry.getSaveLocalDictBase());
		}
		
		return entriesList;
	}
	
	private void restoreSaveLocalEntries(List<Map<String, Object>> list) {
		// When Globals.diaryEntryWithExtraQuestion has the same id as a restored entry, that
		// global object goes into the list instead of the restored copy, so changes made on it
		// stay visible here.
		final DiaryEntryInfo entryInfoWithExtraQuestion = Globals.diaryEntryWithExtraQuestion;
		List<DiaryEntryInfo> newEntryInfos = new ArrayList<DiaryEntryInfo>(1);
		Iterator<Map<String, Object>> it = list.iterator();
		
		Map<String, Object> entry;
		DiaryEntryInfo entryInfo;
		
		while (it.hasNext()){
			entryInfo = new DiaryEntryInfo();
			entry = it.next();
			
			entryInfo.restoreFromSaveLocalDictBase(entry);
			
			if (entryInfoWithExtraQuestion != null && entryInfoWithExtraQuestion.id == entryInfo.id) {
				newEntryInfos.add(entryInfoWithExtraQuestion);
			}else {
				newEntryInfos.add(entryInfo);
			}
		}
		
		entries = newEntryInfos;
	}
	
	@Override
    public String getSavePath(String saveVariable) {
		if (saveVariable==null) {
			// Null counts as empty: with id 7, null and "" both give <DIARIES_INFO text>_7, while
			// "q" gives <DIARIES_INFO text>_q7.
			saveVariable = "";
		}
		return Globals.context.getString(R.string.DIARIES_INFO) + "_" + saveVariable + id; 
	}
	
	/**
	 * Copies each question by round-tripping it through its save dict, so callers can edit the
	 * copies without touching this diary's list; state outside that dict is not carried over.
	 */
	public List<DiaryQuestion> getACopyOfQuestions() {
		List<DiaryQuestion> mutCopyQuestions = new ArrayList<DiaryQuestion>(0);
		DiaryQuestion question;
		
		for (DiaryQuestion original : questions) {
			Map<String, Object> dict = original.getSaveLocalDict();
			question = new DiaryQuestion();
			question.restoreFromSaveLocalDict(dict);
			mutCopyQuestions.add(question);
		}
		
		return mutCopyQuestions;
	}
	
	public void updateFromServer() {
		// Asynchronous: results arrive later through the manager callbacks, possibly twice, first
		// from the cached file and then from the server.
		diaryManager.updateFromServer(id);
	}
	
	@Override
    public void saveLocally() {
		super.saveLocally();
	}

	public Boolean entrySaved(DiaryEntryInfo savedEntry) {
		// Entries that belong to another diary are ignored.
		if (savedEntry.diaryID == id) {
			diaryManager.diaryID = id;
			// The manager merges the entry into its list and writes its own file; this object then
			// adopts that list and saves itself.
			diaryManager.entrySaved(savedEntry);
			entries = diaryManager.entries;
			saveLocally();
			
		}
		return false;
	}
	
	public void notifyListenerDidFinishUpdate(){
		if (listener!=null) {
			// Captured because inside the Runnable, this refers to the Runnable.
			final DiaryInfo diaryInfo = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.diaryInfoDidFinishUpdate(diaryInfo);
				}
			});
			
		}
	}
	
	public void notifyListenerDidRetrieveEntry(final DiaryEntryInfo entryInfo){
		if (listener!=null) {
			final DiaryInfo diaryInfo = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.diaryInfoDidRetrieveEntry(diaryInfo, entryInfo);
				}
			});
			
		}
	}
	
	public void notifyListenerRestoredEntryLocally(final DiaryEntryInfo entryInfo){
		if (listener!=null) {
			final DiaryInfo diaryInfo = this;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.diaryInfoDidRestoredEntryLocally(diaryInfo, entryInfo);
				}
			});
			
		}
	}
	
	/*
	 *	DiaryManagerListener callbacks
	*/
	
	@Override
    public void diaryManagerDidFinishUpdate(DiaryManager manager) {
		// Set on every manager update, including one served from the local cache before the server
		// answers.
		hasRetrievedInfo = true;
		
		// Takes the manager's list objects by reference, so the manager's in-place clears and
		// restores also change what this object holds until either side assigns a new list.
		questions = manager.questions;
		entries = manager.entries;
		saveLocally();
		notifyListenerDidFinishUpdate();
	}
	
	@Override
    public void diaryManagerDidRetrieveEntry(DiaryManager manager, DiaryEntryInfo entry) {
		// Entry events are only forwarded; the diary's lists and file are not touched.
		notifyListenerDidRetrieveEntry(entry);
	}

	@Override
	public void restoredEntryLocally(DiaryManager diaryManager, DiaryEntryInfo entry) {
		notifyListenerRestoredEntryLocally(entry);
	}

}
