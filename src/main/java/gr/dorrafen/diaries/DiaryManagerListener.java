/*
 * Callbacks through which a DiaryManager reports finished diary loads and entries restored locally
 * or fetched.
 */
package gr.dorrafen.diaries;

public interface DiaryManagerListener {
	void diaryManagerDidFinishUpdate(DiaryManager diaryManager);
	
	void diaryManagerDidRetrieveEntry(DiaryManager diaryManager, DiaryEntryInfo entry);
	void restoredEntryLocally(DiaryManager diaryManager, DiaryEntryInfo entry);
}
