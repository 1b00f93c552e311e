/*
 * Loads a diary's questions and entries, first from a local file and then from the server, and
 * reports the results to a DiaryManagerListener. A state field records whether the pending request
 * is for the whole diary or for a single entry, so the inherited response callbacks know how to
 * route the JSON; every callback path returns the state to idle. The local file holds the diary
 * id, the questions as full dicts and the entries only as ids, and each entry restores its own
 * data. Requests go through one static AsyncHttpClient, shared by all managers and created when
 * needed.
 */
package gr.dorrafen.diaries;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryManager extends GeneralManager {
	/**
	 * Shared by every DiaryManager; it is dropped after an entry response and created again before
	 * the next request.
	 */
	public static AsyncHttpClient dclient = null;
	enum DiaryManagerState {
		DiaryManagerStateIdle,
		DiaryManagerStateRetrievingDiary,
		DiaryManagerStateRetrievingEntry,
	}
	/**
	 * The % is replaced with the id and the user's api_key is appended, so id 12 gives
	 * …calendars/12.json?api_key=<key>.
	 */
	private final String url = Globals.mainServerAddress + "calendars/%.json?api_key=";
	private final String entryUrl = Globals.mainServerAddress + "calendar_entries/%.json?api_key=";
	
	public List<DiaryQuestion> questions = new ArrayList<DiaryQuestion>(0);
	public List<DiaryEntryInfo> entries = new ArrayList<DiaryEntryInfo>(0);
	
	public int diaryID;
	public DiaryManagerState state;
	public DiaryManagerListener listener;
	
	public DiaryEntryInfo entryToRetrieve;
	
	
	public void updateFromServer(int id) {
		diaryID = id;
		// Set before sending, so didFindJsonResult treats the reply as a whole diary.
		state = DiaryManagerState.DiaryManagerStateRetrievingDiary;
		String diariesUrl = url.replaceAll("%", String.valueOf(id));
		diariesUrl = diariesUrl + MainUserInfo.getInstance().api_key;
		
		if (dclient==null) {
			dclient = new AsyncHttpClient();
		}
		
		// With a cached copy the listener is told at once and the refresh is sent without a status
		// message; without one the request passes "retrieving...".
		if (restoreFromLocal()) {
			if (listener!=null) {
				listener.diaryManagerDidFinishUpdate(this);
			}
			
			retrieveDataFrom(dclient, diariesUrl, null, "GET", null);
		}else {
			retrieveDataFrom(dclient, diariesUrl, null, "GET", null, "retrieving...");
		}
	}
	
	public void restoreFromLocal(int id) {
		diaryID = id;
		restoreFromLocal();
	}
	
	@Override
	public boolean restoreFromLocal() {
		boolean result = false;
		Map<String, Object> map;
		String filePath = getSavePath();
		
		// Existence is checked under Globals.appSaveRoot, while FileManager.readFromFile is given
		// the relative path.
		File file = new File(Globals.appSaveRoot + filePath);
		
		if (file.exists()) {
			map = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			// The contents are in memory again, so entrySaved does not need to reload them.
			hasClearedContents = false;
			result = true;
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void restoreFromSaveLocalDict(Map<String, Object> map) {
		Object storedID = map.get("diaryID");
		if (storedID!=null) {
			// Read through String.valueOf so that a stored Integer and a numeric string both work:
			// 12 and "12" both give 12.
			diaryID = Integer.valueOf(String.valueOf(storedID));
		}
		
		// diaryID is read first because restoreSaveLocalEntries stamps it onto every rebuilt
		// entry; the entries value is a list of Integer ids.
		restoreSaveLocalEntries((List<Integer>)map.get("entries"));
		restoreSaveLocalQuestions((List<Map<String, Object>>)map.get("questions"));
	}
	
	private void restoreSaveLocalQuestions(List<Map<String, Object>> list) {
		// Cleared in place, so any holder of this list object, such as a DiaryInfo that adopted
		// it, sees the new contents.
		questions.clear();
		DiaryQuestion question;
		
		Iterator<Map<String, Object>> iter = list.iterator();
		Map<String, Object> entry;
		
		while (iter.hasNext()) {
			question = new DiaryQuestion();
			entry = iter.next();
			
			question.restoreFromSaveLocalDict(entry);
			questions.add(question);
		}
	}
	
	private void restoreSaveLocalEntries(List<Integer> list) {
		final DiaryEntryInfo entryInfoWithExtraQuestion = Globals.diaryEntryWithExtraQuestion;
		
		entries.clear();
		Iterator<Integer> iter = list.iterator();
		int id;
		DiaryEntryInfo entry;
		
		while (iter.hasNext()) {
			entry = new DiaryEntryInfo();
			entry.diaryID = diaryID;
			entry.isNew = false;
			// Each id is restored into a fresh entry by that entry's restoreFromLocalBase; ids
			// that it cannot restore are left out of the list.
			id = iter.next();
			entry.id = id;
			// The globally held entry with this id is reused as it is and is not reloaded.
			if (entryInfoWithExtraQuestion!=null && 
					entry.id==entryInfoWithExtraQuestion.id) {
				entries.add(entryInfoWithExtraQuestion);
				continue;
			}
			
			if (entry.restoreFromLocalBase()) {
				entries.add(entry);
			}
		}
	}
	
	@Override
	public void didFindJsonArray(JSONArray json) {
		if (state==DiaryManagerState.DiaryManagerStateRetrievingEntry) {
			
		}
		if (state==DiaryManagerState.DiaryManagerStateRetrievingDiary) {
			
		}
		
		// Array replies are not applied to the diary or to an entry; the manager goes idle and
		// cancels the requests tied to the main activity.
		state = DiaryManagerState.DiaryManagerStateIdle;
		dclient.cancelRequests(Globals.mainActivity, true);
	}
	
	@Override
	public void didFindJsonResult(JSONObject json) {
		if (state==DiaryManagerState.DiaryManagerStateRetrievingDiary) {
			updateQuestionsAndEntries(json);
			saveLocally();
			
			if (listener!=null) {
				listener.diaryManagerDidFinishUpdate(this);
			}
			
			hasClearedContents = false;
		} else if (state == DiaryManagerState.DiaryManagerStateRetrievingEntry) {
			didFindEntryJsonResult(json);
			if (listener!=null) {
				listener.diaryManagerDidRetrieveEntry(this, entryToRetrieve);
				entryToRetrieve = null;
			}
		}
		
		// Reset in every case, so a reply that arrives while idle matches neither branch.
		state = DiaryManagerState.DiaryManagerStateIdle;
	}
	
	@Override
	public void didFailWithMessage(String errorMsg) {
		state = DiaryManagerState.DiaryManagerStateIdle;
		
		// Errors reach the user only for pull-down or message-bearing requests; silent background
		// refreshes fail quietly.
		if (wasLastRequestFromPullDown || wasLastRequestWithMessage) {
			Globals.mainActivity.showMessage(errorMsg, false, null);
		}
	}
	
	@Override
	public void didFailWithError(Throwable e) {
		state = DiaryManagerState.DiaryManagerStateIdle;
	}
	
	@Override
    public void saveLocally() {
		Globals.debug("DiaryManager saveLocally begin");
		String filePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		// Overwrites the previous file at the same path.
		FileManager.saveReplaceFile(filePath, saveDict);
		Globals.debug("DiaryManager saveLocally end");
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		
		dict.put("diaryID", diaryID);
		// Entries are saved as ids only; restoreSaveLocalEntries reloads each one by its id.
		dict.put("entries", getSaveLocalEntries());
		dict.put("questions", getSaveLocalQuestions());
		
		return dict;
	}
	
	private Object getSaveLocalQuestions() {
		List<Map<String, Object>> questionList = new ArrayList<Map<String, Object>>(0);
		
		for (DiaryQuestion question : questions) {
			questionList.add(question.getSaveLocalDict());
		}
		
		return questionList;
	}
	
	private List<Integer> getSaveLocalEntries() {
		List<Integer> intList = new ArrayList<Integer>(0);
		
		for (DiaryEntryInfo entry : entries) {
			intList.add(entry.id);
		}
		
		return intList;
	}
	
	/**
	 * Merges a reply shaped {calendar:{calendar_questions:[{calendar_question:{…}}],
	 * calendar_entries:[{calendar_entry:{…}}]}} into the lists and reuses existing objects whose
	 * id matches. Without a calendar object nothing changes.
	 */
	private void updateQuestionsAndEntries(JSONObject json) {
		JSONObject calendar = null;
		try {
			calendar = json.getJSONObject("calendar");
		} catch (JSONException e) {
			return;
		}
		
		try {
			JSONArray questionDicts = calendar.getJSONArray("calendar_questions");
			JSONObject dictQuestion;
			DiaryQuestion question = null;
			List<DiaryQuestion> mutQuestions = new ArrayList<DiaryQuestion>(1);
			// Matched previous questions are removed from this working copy, so each old object is
			// reused at most once. With old ids [3,5] and server ids [5,8], 5 keeps its object, 8
			// is new and 3 is dropped.
			List<DiaryQuestion> mutPrevQuestions = new ArrayList<DiaryQuestion>();
			
			if (questions!=null) {
				mutPrevQuestions.addAll(questions);
			}
			
			DiaryQuestion prevQuestion;
			int questionID;
			boolean found;
			
			for (int i = 0; i < questionDicts.length(); i++) {
				// A malformed element here sits outside the inner try, so it jumps to the outer
				// catch and leaves both lists unchanged.
				dictQuestion = questionDicts.getJSONObject(i).getJSONObject("calendar_question");
				
				try {
					// A question whose id or update throws is skipped, and the rest still load.
					questionID = dictQuestion.getInt("id");
					
					found = false;
					for (int j = 0; j < mutPrevQuestions.size(); j++) {
						prevQuestion = mutPrevQuestions.get(j);
						
						if (prevQuestion.id==questionID) {
							found = true;
							question = prevQuestion;
							mutPrevQuestions.remove(j);
							break;
						}
					}

					if (!found) {
						question = new DiaryQuestion();
					}
					
					question.updateFromDict(dictQuestion);
					// Questions whose type is still null after the update are left out.
					if (question.type!=null) {
						mutQuestions.add(question);
					}
				} catch (Exception e) {
				}
			}
			
			// Questions are replaced before the entries are parsed, so a failure among the entries
			// cannot undo them.
			questions = mutQuestions;
			List<DiaryEntryInfo> mutEntries = new ArrayList<DiaryEntryInfo>();
			
			try {
				JSONArray entryDicts = calendar.getJSONArray("calendar_entries");
				JSONObject entryDict;
				DiaryEntryInfo entryInfo = null;
				List<DiaryEntryInfo> mutPrevEntries = new ArrayList<DiaryEntryInfo>();
				
				if (entries!=null) {
					mutPrevEntries.addAll(entries);
				}
				
				for (int j = 0; j < entryDicts.length(); j++) {
					entryDict = entryDicts.getJSONObject(j).getJSONObject("calendar_entry");
					
					int eID = entryDict.getInt("id");
					found = false;
					
					for(int k = 0; k < mutPrevEntries.size(); k++) {
						entryInfo = mutPrevEntries.get(k);
						if (entryInfo.id==eID) {
							found = true;
							mutPrevEntries.remove(k);
							break;
						}
					}
					
					if (!found) {
						entryInfo = new DiaryEntryInfo();
					}
					// diaryID is set before updateFromDict, on new and reused entries alike.
					entryInfo.diaryID = diaryID;
					entryInfo.updateFromDict(entryDict);
					mutEntries.add(entryInfo);
				}
			} catch (Exception e) {
			}
			
			// entries parsed so far are kept even if the entries array was malformed
			entries = mutEntries;
		} catch (Exception e) {
			return;
		}
		
	}
	
	public String getSavePath() {
		// With diaryID 12 this gives <DIARIES_MANAGER_LIST text>_12, so diaryID must be set before
		// saving or restoring.
		return Globals.context.getString(R.string.DIARIES_MANAGER_LIST) + "_" + String.valueOf(diaryID); 
	}
	
	public void retrieveEntry(DiaryEntryInfo entry) {
		// Entries flagged needsUploadAction go straight back to the listener without any request.
		if (!entry.needsUploadAction) {
			
			// A request still pending is cancelled before the entry request replaces it.
			if (state!=DiaryManagerState.DiaryManagerStateIdle) {
				if (dclient!=null) {
					dclient.cancelRequests(Globals.context, true);
				}
			}
			
			// Kept so that didFindJsonResult knows which entry to update.
			entryToRetrieve = entry;
			
			state = DiaryManagerState.DiaryManagerStateRetrievingEntry;
			String getEntryUrl = entryUrl.replaceAll("%", String.valueOf(entryToRetrieve.id));
			getEntryUrl = getEntryUrl + MainUserInfo.getInstance().api_key;
			state = DiaryManagerState.DiaryManagerStateRetrievingEntry;
			// A locally stored copy is reported first through restoredEntryLocally and then
			// refreshed from the server without a status message; otherwise the request carries
			// the retrieving-data status text.
			boolean result = entryToRetrieve.restoreFromLocal();
			if (dclient==null) {
				dclient = new AsyncHttpClient();
			}
			if (result) {
				if (listener!=null) {
					listener.restoredEntryLocally(this, entryToRetrieve);
				}
				
				retrieveDataFrom(dclient, getEntryUrl, null, "GET", null);
			}else {
				retrieveDataFrom(dclient, getEntryUrl, null, "GET", null, Globals.context.getResources().getString(R.string.STATUS_RETRIEVEING_DATA));
			}
		}else {
			if (listener!=null) {
				listener.diaryManagerDidRetrieveEntry(this, entry);
			}
		}
	}
	
	private void didFindEntryJsonResult(JSONObject json) {
		entryToRetrieve.updateFromRetrievedDict(json);
		if (dclient!=null) {
			dclient.cancelRequests(Globals.mainActivity, true);
		}
		// Dropping the shared client makes the next request in any manager create a new one.
		dclient = null;
	}
	
	public void entrySaved(DiaryEntryInfo savedEntry) {
		boolean found = false;
		int i;
		DiaryEntryInfo entry;
		boolean shouldClearContentsAfter = false;
		
		// If the contents were cleared, the list is reloaded from disk first so the file is not
		// rewritten with this entry alone, and it is cleared again afterwards.
		if (hasClearedContents){
			restoreFromLocal();
			shouldClearContentsAfter = true;
		}
		
		for (i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			
			// An entry with the same id is replaced at the same index; otherwise the saved entry
			// is appended.
			if (entry.id ==savedEntry.id) {
				found = true;
				entries.remove(i);
				entries.add(i, savedEntry);
				break;
			}
		}
		
		if (!found) {
			entries.add(savedEntry);
		}
		
		saveLocally();
		savedEntry.answered = true;
		if(shouldClearContentsAfter){
			clearContents();
		}
	}
	
	@Override
	public void clearContents() {
		super.clearContents();
		// Cleared in place, so lists adopted by a DiaryInfo are emptied too.
		entries.clear();
		questions.clear();
	}
}
