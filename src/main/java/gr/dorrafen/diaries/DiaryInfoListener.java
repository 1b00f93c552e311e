/*
 * Receives a DiaryInfo's finished-update and entry results; DiaryInfo posts these calls to the UI
 * thread.
 */
package gr.dorrafen.diaries;

public interface DiaryInfoListener {
	void diaryInfoDidFinishUpdate(DiaryInfo diaryInfo);
	
	void diaryInfoDidRetrieveEntry(DiaryInfo diaryInfo, DiaryEntryInfo entry);
	void diaryInfoDidRestoredEntryLocally(DiaryInfo diaryInfo, DiaryEntryInfo entry);
}
