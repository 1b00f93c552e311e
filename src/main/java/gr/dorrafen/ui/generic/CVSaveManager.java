/*
 * Keeps a persistent queue of pending CVInfo saves and uploads them one at a time. addInfoToQue
 * appends an info, writes the whole queue to a local file and restarts a background thread that
 * every three minutes asks the UI thread to run checkToSaveNextInfo. That method starts only the
 * head entry, and only while the manager is idle, and registers itself as that entry's listener;
 * the finish and fail-with-message callbacks drop index 0, persist the queue and move on. A
 * separate counter file hands out increasing local IDs, and query methods let screens add pending,
 * unsaved items to what they show.
 */
package gr.dorrafen.ui.generic;

import android.util.Log;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.polls.PollOption;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVInfo.CVInfoAction;
import gr.dorrafen.ui.generic.CVInfo.CVInfoState;
import gr.dorrafen.ui.generic.CVInfo.CVInfoType;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CVSaveManager implements CVInfoListener, ClearViewScheduledService {
	/**
	 * Lazily created by getInstance; the constructor restores the ID counter and the saved queue.
	 */
	public static CVSaveManager INSTANCE;
	/**
	 * Last ID handed out, restored from its own file by restoreAvailableID, with 1 as the default.
	 */
	public Integer availableID;
	public String availableIDPath;
	
	/**
	 * Pending infos in save order; only index 0 is ever started, which is why the callbacks remove
	 * index 0.
	 */
	public List<CVInfo> mutToSaveInfos = new ArrayList<CVInfo>(0);
	public Integer idxSavingInfo;
	private TaskRepeater saveScheduler;
	/**
	 * Reused result buffers: each query call clears and refills them, so a list returned earlier
	 * changes on the next call.
	 */
	private List<PostEntryInfo> postEntryList = new ArrayList<PostEntryInfo>(0);
	private List<PostCommentInfo> postCommentsList = new ArrayList<PostCommentInfo>(0);
	
	/**
	 * Idle means the head may be started; Saving stops checkToSaveNextInfo from starting anything
	 * until a callback sets Idle again.
	 */
	public CVSaveManagerState state = CVSaveManagerState.CVSaveManagerStateIdle;
	private CVInfoType infoToSaveType;
	public String filesToUploadPath;
	
	public static CVSaveManager getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new CVSaveManager();
		}
		return INSTANCE;
	}
	
	private CVSaveManager() {
		restoreAvailableID();
		state = CVSaveManagerState.CVSaveManagerStateIdle;
		if(!restoreFromLocal()) {
			mutToSaveInfos.clear();
		}
		filesToUploadPath = Globals.context.getResources().getString(R.string.SAVED_PHOTOS_PATH);
	}
	
	enum CVSaveManagerState {
		CVSaveManagerStateIdle,
		CVSaveManagerStateSaving,
		CVSaveManagerStateSaved;
	}
	
	@Override
	public void startScheduledRequests() {
		// A new thread per start; it posts a check before its first sleep, so starting also
		// triggers an immediate save attempt.
		saveScheduler = new TaskRepeater();
		saveScheduler.start();
		Globals.schedulersSet.add(this);
	}
	
	@Override
	public void restartScheduledSaving() {
		// Interrupting the old repeater first makes it leave its loop, so only the new thread
		// keeps polling.
		cancelScheduledSaving();
		startScheduledRequests();
	}
	
	@Override
	public void cancelScheduledSaving() {
		if(saveScheduler != null) {
			// The interrupt wakes the repeater from its sleep and ends its loop; saveScheduler
			// still refers to the stopped thread.
			saveScheduler.interrupt();
			Globals.schedulersSet.remove(this);
		}
	}
	
	// Saving Extensions.
	
	private boolean restoreFromLocal() {
		String filePath = getSavePath();
		// The existence check prefixes Globals.appSaveRoot, while FileManager is given the bare
		// relative path.
		File f = new File(Globals.appSaveRoot + filePath);
		boolean didRestore = false;
		if(f.exists()) {
			Map<String,Object> localDict = FileManager.readFromFile(filePath);
			restoreFromSaveLocalDict(localDict);
			// True as soon as the file exists, even if it held no saveInfos list.
			didRestore = true;
		}
		
		return didRestore;
	}
	
	private void restoreFromSaveLocalDict(Map<String,Object> localDict) {
		restoreSaveLocalInfos((List<Map<String,Object>>)localDict.get("saveInfos"));
	}
	
	private void restoreSaveLocalInfos(List<Map<String,Object>> savedInfos) {
		if(savedInfos != null) {
			Map<String,Object> infoDict = new HashMap<String,Object>(1);
			// Each element wraps the info's own dictionary under "info", mirroring
			// getSaveLocalInfos; an element whose infoType is "CVInfoTypePollOption" is rebuilt
			// through getNewInstanceFromInfoType with that constant.
			for(Map<String,Object> subDict : savedInfos) { 
				infoDict = (Map<String, Object>) subDict.get("info");
				// Entries without an infoType are skipped; a name that matches no CVInfoType
				// constant makes valueOf throw IllegalArgumentException.
				if(infoDict.get("infoType") != null) {
					infoToSaveType = CVInfo.CVInfoType.valueOf(String.valueOf(infoDict.get("infoType")));
					// The created instance must be a CVSaveInfo or the cast throws
					// ClassCastException.
					CVSaveInfo infoToSave = (CVSaveInfo)CVInfo.getNewInstanceFromInfoType(infoToSaveType);
					infoToSave.restoreFromSaveLocalDict(infoDict);
					mutToSaveInfos.add(infoToSave);
				}
			}
		}
	}
	
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(0);
		dict.put("saveInfos", getSaveLocalInfos());
		// idxSavingInfo is written out, but restoreFromSaveLocalDict reads only saveInfos.
		dict.put("idxSavingInfo", idxSavingInfo);
		return dict;
	}
	
	public List<Map<String, Object>> getSaveLocalInfos() {
		List<Map<String, Object>> savedInfos = new ArrayList<Map<String, Object>>(0);
		Map<String, Object> infoDict;
		for(CVInfo subEntry: mutToSaveInfos) {
			infoDict = new HashMap<String, Object>(1);
			infoDict.put("info",subEntry.getSaveLocalDict());
			savedInfos.add(infoDict);
		}
		return savedInfos;
	}
	
	// API Extensions.
	
	/*
	 * Function: isDiaryEntryInfoWithExtraQuestionInQue
	 * Input: Entry ID.
	 * Returns: True if in que and False if not in que.
	 * Description: Checks to see if DiaryEntryInfo with extra question is in save que and returns yes or no.
	 */
	public boolean isDiaryEntryInfoWithExtraQuestionInQue(int inEntryID) {
		boolean didFindInQue = false;
		for(CVInfo info: mutToSaveInfos) {
			// Only new or updated diary entries that are still pending count; failed and saved
			// ones are ignored.
			if(info.infoType == CVInfoType.CVInfoTypeDiaryEntryInfo && (info.action == CVInfoAction.CVInfoActionNew || info.action == CVInfoAction.CVInfoActionUpdate)) {
				if(info.state != CVInfoState.CVInfoStateFailed && info.state != CVInfoState.CVInfoStateSaved) {
					if(((PostEntryInfo)info).id == inEntryID) {
						didFindInQue = true;
						break;
					}
				}
			}
		}
		return didFindInQue;
	}
	
	/**
	 * Function: addInfoToQue.
	 * Inputs: CVInfo to add to save que.
	 * Returns: No return values.
	 * Description: Add CVInfo to que to save.
	 */
	public void addInfoToQue(CVInfo inInfo) {
		boolean foundEntryInSaveQue = false;
		// Duplicates are found by reference, not equals, so an equal but distinct object is queued
		// again.
		for(CVInfo someInfo: mutToSaveInfos) {
			if(someInfo == inInfo) {
				foundEntryInSaveQue = true;
				break;
			}
		}
		if(!foundEntryInSaveQue) {
			mutToSaveInfos.add(inInfo);
		}
		// Persists, notifies and restarts even when the info was already queued, so adding it
		// again forces an immediate save attempt.
		saveLocally();
		notifyMainActivityWillSaveInfo(inInfo);
		
		restartScheduledSaving();
	}
	
	/**
	 * Function: saveLocally.
	 * Inputs: None.
	 * Returns: No return values.
	 * Description: Saves que to local storage.
	 */
	public void saveLocally() {
		String fileSavePath = getSavePath();
		Map<String, Object> saveDict = getSaveLocalDict();
		FileManager.saveReplaceFile(fileSavePath, saveDict);
	}
	
	private void checkToSaveNextInfo() {
		Log.d("clear", "CVSaveManager checkToSaveNextInfo:" + state + " size:" + mutToSaveInfos.size());
		// An empty queue forces Idle, so a later add can start saving.
		if(mutToSaveInfos.isEmpty()) {
			state = CVSaveManagerState.CVSaveManagerStateIdle;
		}
		if(state == CVSaveManagerState.CVSaveManagerStateIdle && mutToSaveInfos.size() > 0) {
			CVInfo infoToSave = mutToSaveInfos.get(0);
			// A head whose own state is not Idle is not started and is not removed here, so it
			// stays at index 0 until a callback removes it.
			if(infoToSave.state == CVInfoState.CVInfoStateIdle) {
				state = CVSaveManagerState.CVSaveManagerStateSaving;
				// Registering as listener routes the outcome to infoDidFinishSaving or to one of
				// the fail callbacks.
				infoToSave.saveListener = this;
				infoToSave.beginSaving();
			}
		}
	}
	
	private String getSavePath() {
		return Globals.context.getString(R.string.SAVE_MANAGER_LIST);
	}
	
	private void removeAndSaveQueue(int atIndex) {
		// The removal is persisted at once, so a restart does not restore an entry that has
		// already finished.
		mutToSaveInfos.remove(atIndex);
		saveLocally();
	}
	
	// Poll Saving Extensions.
	
	/**
	 * Function: getPollOptionFromSaveManager.
	 * Inputs: PollInfo that has a Poll Option in save manager to check.
	 * Returns: PollOption from save manager.
	 * Description: Gets PollOption from save manager.
	 */
	public PollOption getPollOptionFromSaveManager(PollInfo inPollInfo) {
		// Scans a copy of the queue, so changes to mutToSaveInfos during the scan do not affect
		// it.
		List<CVInfo> cvInfosCopy = new ArrayList<CVInfo>(CVSaveManager.getInstance().mutToSaveInfos.size());
		cvInfosCopy.addAll(CVSaveManager.getInstance().mutToSaveInfos);
		CVInfo someInfoCopy;
		PollOption returnOption = null;
		// Options are checked in the poll's order and the first pending PollOption with the same
		// pollId and id wins; the inner break only leaves the iterator loop, so the check below
		// ends the outer one.
		for(int i = 0; i < inPollInfo.options.size(); ++i) {
			PollOption pollOptionToCheck = inPollInfo.options.get(i);
			Iterator<CVInfo> it=cvInfosCopy.iterator();
			while(it.hasNext()) {
				someInfoCopy = it.next();
				if(someInfoCopy.infoType == CVInfoType.CVInfoTypePollOption) {
					if(someInfoCopy.state != CVInfoState.CVInfoStateFailed && someInfoCopy.state != CVInfoState.CVInfoStateSaved) {
						PollOption pollOptionCopy = (PollOption)someInfoCopy;
						if(pollOptionCopy.pollId == inPollInfo.id) {
							if(pollOptionCopy.id == pollOptionToCheck.id) {
								returnOption = pollOptionCopy;
								break;
							}
						}
					}
				}
			}
			if(returnOption != null) {
				break;
			}
		}
		return returnOption;
	}
	
	// Diary Saving Extensions.
	
	/**
	 * Function: getDiaryEntryInfosWithDiaryID.
	 * Inputs: Integer of Diary ID.
	 * Returns: List of DiaryEntryInfos as param.
	 * Description: Gets DiaryEntryInfos for given DiaryID.
	 */
	public List<DiaryEntryInfo> getDiaryEntryInfosWithDiaryID(int forDiaryID) {
		List<DiaryEntryInfo> entries = new ArrayList<DiaryEntryInfo>(0);
		for(CVInfo someSubInfo: mutToSaveInfos) {
			if(someSubInfo.infoType == CVInfoType.CVInfoTypeDiaryEntryInfo) {
				// Unlike the other queries, saved entries are kept here; only failed ones are
				// excluded.
				if(someSubInfo.state != CVInfoState.CVInfoStateFailed) {
					if(((DiaryEntryInfo)someSubInfo).diaryID == forDiaryID) {
						entries.add((DiaryEntryInfo)someSubInfo);
					}
				}
			}
		}
		return entries;
	}
	
	// Generic Extensions.
	
	public void restoreAvailableID() {
		String filePath = Globals.context.getString(R.string.SAVE_MANAGER_AVAILABLE_ID);
		File f = new File(Globals.appSaveRoot + filePath);
		if(f.exists()) {
			Map<String,Object> localDict = FileManager.readFromFile(filePath);
			Object availSaveObj = localDict.get("availableID");
			if(availSaveObj == null) {
				availableID = 1;
			}
			else {
				// Parsed through String.valueOf, so a stored string and a stored number both work;
				// a missing file or key starts the counter at 1.
				availableID = Integer.valueOf(String.valueOf(localDict.get("availableID")));
			}
		}
		else {
			availableID = 1;
		}
	}
	
	/**
	 * Increments before returning, so the first ID after a fresh start is 2. The value is stored
	 * as a string, which restoreAvailableID parses back. It is written immediately so a restart
	 * never hands out an ID twice.
	 */
	public Integer getNextAvailableID() {
		availableID++;
		String fileID = String.valueOf(availableID);
		String fileSavePath = Globals.context.getString(R.string.SAVE_MANAGER_AVAILABLE_ID);
		Map<String, Object> saveDict = new HashMap<String, Object>(1);
		saveDict.put("availableID", fileID);
		FileManager.saveReplaceFile(fileSavePath, saveDict);
		return availableID;
	}
	
	/*
	 * Save Manager Listener Delegate
	 */
	@Override
		public void infoDidFinishSaving(CVInfo inInfo) {
			// The finished info is taken to be the head, since only index 0 is ever started; Idle
			// must be set before checkToSaveNextInfo, which starts the next entry only when the
			// manager is idle.
			removeAndSaveQueue(0);
			state = CVSaveManagerState.CVSaveManagerStateIdle;
			notifyMainActivityDidSaveInfo(inInfo);
			checkToSaveNextInfo();
		}
	@Override
	public void infoDidFailWithError(Throwable e, CVInfo info) {
		// Only the state is reset; the entry stays at index 0, and the next check starts it again
		// only if its own state is Idle.
		state = CVSaveManagerState.CVSaveManagerStateIdle;
	}
	@Override
	public void infoDidFailWithMessage(String inMessage, CVInfo inInfo) {
		// The entry is dropped and the message shown, then the queue moves on to its next head.
		removeAndSaveQueue(0);
		state = CVSaveManagerState.CVSaveManagerStateIdle;
		Globals.mainActivity.showMessage(inMessage, false, null);
		checkToSaveNextInfo();
	}
	// Save Manager Delegation information.
	public void notifyMainActivityWillSaveInfo(final CVInfo infoFinal) {
		final CVSaveManager manager = this;
		// Posted to the UI thread, so callers on any thread can notify the main activity.
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Globals.mainActivity.saveManagerWillSaveInfo(manager, infoFinal);
			}
		});
	}
	public void notifyMainActivityDidSaveInfo(final CVInfo infoFinal) {
		final CVSaveManager manager = this;
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Globals.mainActivity.saveManagerDidSaveInfo(manager, infoFinal);
			}
		});
	}
	public void notifyMainActivityDidFailSaveInfo(final CVInfo infoFinal) {
		final CVSaveManager manager = this;
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Globals.mainActivity.saveManagerDidFailSaveInfo(manager, infoFinal);
			}
		});
	}
	
	/**
	 * Returns 0 or 1: any pending like with a matching type and id counts as one, whatever the
	 * number of such likes.
	 */
	public int getPostEntryLikesCountWithEntryIdAndInfoType(int postsEntryId, CVInfoType forInfoType) {
		int likesCount = 0;
		for(CVInfo someInfo: mutToSaveInfos) {
			if(someInfo.infoType == forInfoType) {
				if(someInfo.id == postsEntryId) {
					if(someInfo.action == CVInfoAction.CVInfoActionLike) {
						if(someInfo.state != CVInfoState.CVInfoStateFailed && someInfo.state != CVInfoState.CVInfoStateSaved) {
							likesCount = 1;
							break;
						}
					}
				}
			}
		}
		return likesCount;
	}
	public List<PostEntryInfo> getPostEntriesWithPostsIDAndInfoType(int postsEntryId, CVInfoType forInfoType) {
		postEntryList.clear();
		for(CVInfo someInfo: mutToSaveInfos) {
			if(someInfo.infoType == forInfoType) {
				if(someInfo.action == CVInfoAction.CVInfoActionNew || someInfo.action == CVInfoAction.CVInfoActionUpdate) {
					if(someInfo.state != CVInfoState.CVInfoStateFailed && someInfo.state != CVInfoState.CVInfoStateSaved) {
						// forInfoType must name a type whose queued infos are PostEntryInfo, or
						// this cast throws ClassCastException.
						if(((PostEntryInfo)someInfo).postsID == postsEntryId) {
							postEntryList.add((PostEntryInfo)someInfo);
						}
					}
				}
			}
		}
		return postEntryList;
	}
	public List<PostCommentInfo> getPostCommentsWithEntryIDAndInfoType(int postsEntryID, CVInfoType forInfoType) {
		postCommentsList.clear();
		for(CVInfo someInfo: mutToSaveInfos) {
			if(someInfo.infoType == forInfoType) {
				if(someInfo.state != CVInfoState.CVInfoStateFailed && someInfo.state != CVInfoState.CVInfoStateSaved) {
					// forInfoType must name a type whose queued infos are PostCommentInfo, or this
					// cast throws ClassCastException.
					if(((PostCommentInfo)someInfo).entryID == postsEntryID) {
						postCommentsList.add((PostCommentInfo)someInfo);
					}
				}
			}
		}
		return postCommentsList;
	}
	/**
	 * Counts the same items getPostCommentsWithEntryIDAndInfoType lists, without touching the
	 * shared buffer.
	 */
	public int getPostCommentsCountWithEntryIDAndInfoType(int postsEntryID, CVInfoType forInfoType) {
		int commentsCount = 0;
		for(CVInfo someInfo: mutToSaveInfos) {
			if(someInfo.infoType == forInfoType) {
				if(someInfo.state != CVInfoState.CVInfoStateFailed && someInfo.state != CVInfoState.CVInfoStateSaved) {
					if(((PostCommentInfo)someInfo).entryID == postsEntryID) {
						commentsCount++;
					}
				}
			}
		}
		return commentsCount;
	}
	
	private class TaskRepeater extends Thread {

		public void run() {
			while(true) {
				// Posting instead of calling directly keeps queue access and the start of each
				// save on the UI thread.
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkToSaveNextInfo();
					}
				});
				try {
					// 180000 ms, so one check every three minutes.
					Thread.sleep(180000);
				}
				catch(InterruptedException e) {
					// Sets the interrupt flag again, since the exception clears it, then ends the
					// thread.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
}
