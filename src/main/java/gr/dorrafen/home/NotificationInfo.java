/*
 * Holds one notification and picks its behaviour by the case-insensitive notifierType string in
 * each of its three paths: updateFromDict reads server JSON, getSaveLocalDict writes a local map,
 * and restoreFromSaveLocalDict rebuilds from that map. For the Lab, Group, Calendar, Poll and
 * CalendarEntryQuestion kinds it builds a nested info object and keeps it in notifier. For the
 * first four of those it also copies the nested object's title, short description, body and asset
 * onto itself. The other kinds set acceptanceType to none and take their fields from the outer
 * data and the inherited parent methods. notifierType must hold a value before saving, since every
 * path calls equalsIgnoreCase on it.
 */
package gr.dorrafen.home;

import gr.dorrafen.blogs.BlogInfo;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.rooms.RoomInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInfo extends GeneralInfo {

	/**
	 * The specific Info object. Only in the blog, room, diary, poll
	 * or diary entry question cases.
	 */
	public Object notifier;
	/**
	 * Parsed from the JSON string notifier_id; a missing or non-numeric value leaves the previous
	 * value in place.
	 */
	public Integer notifierId;
	/**
	 * Key for every branch in the save, restore and update methods, compared without case, such as
	 * Lab, Group, Calendar, Poll, Email, PM, NewsItem, TaskText, Page or CalendarEntryQuestion;
	 * any other value matches no branch and leaves only the parent's fields set.
	 */
	public String notifierType;
	/**
	 * Only Page notifications fill this, from the notifier's mission_asset key; it starts empty
	 * and every assignment gives a non-null string.
	 */
	public String missionAssetAddress;
	
	/**
	 * type and infoType start as the notification kind; update and restore then replace type
	 * according to notifierType.
	 */
	public NotificationInfo() {
		super();
		type = InfoType.InfoTypeNotification;
		missionAssetAddress = "";
		infoType = CVInfo.CVInfoType.CVInfoTypeNotificationInfo;
	}

	/**
	 * Own keys go in first and the parent's map is merged over them with putAll, so a parent key
	 * of the same name wins. notifierId is written with String.valueOf, so a null id is stored as
	 * the string "null", which restoreFromSaveLocalDict skips. The nested notifier map sits under
	 * the key notifier.
	 */
	public Map<String, Object> getSaveLocalDict() {
		Map<String, Object> superDict = super.getSaveLocalDict();
		Map<String, Object> dict = new HashMap<String, Object>(1);
		dict.put("notifierType", notifierType);
		dict.put("notifierId", String.valueOf(notifierId));
		dict.put("missionAssetAddress", missionAssetAddress);
		dict.put("notifier", getSaveLocalNotifierDict());
		dict.putAll(superDict);
		return dict;
	}

	/**
	 * Returns the nested notifier's saved map for the Lab, Group, Calendar, Poll and
	 * CalendarEntryQuestion kinds, the parent's saved map for NewsItem and Page, and an empty map
	 * otherwise. For the non-nested kinds it also resets acceptanceType to none, so saving changes
	 * that field. Each cast needs notifier to be of the class matching notifierType, or a
	 * ClassCastException is thrown.
	 */
	private Map<String, Object> getSaveLocalNotifierDict() {
		Map<String, Object> dict = new HashMap<String, Object>(1);
		if (notifierType.equalsIgnoreCase("Lab")) {
			BlogInfo blogInfo = (BlogInfo) notifier;
			dict = blogInfo.getSaveLocalDict();
		}
		else if (notifierType.equalsIgnoreCase("Group")) {
			RoomInfo roomInfo = (RoomInfo) notifier;
			dict = roomInfo.getSaveLocalDict();				
		}
		else if (notifierType.equalsIgnoreCase("Calendar")) {
			DiaryInfo diaryInfo = (DiaryInfo) notifier;
			// Calendar and Poll save through getSaveLocalDictBase rather than getSaveLocalDict.
			dict = diaryInfo.getSaveLocalDictBase();
		}
		else if (notifierType.equalsIgnoreCase("Poll")) {
			PollInfo pollInfo = (PollInfo) notifier;
			dict = pollInfo.getSaveLocalDictBase();
		}
	    else if (notifierType.equalsIgnoreCase("Email") || notifierType.equalsIgnoreCase("PM") || notifierType.equalsIgnoreCase("TaskText")) {
	    	// These kinds keep no nested data, so the empty map created above is returned.
	    	acceptanceType = AcceptanceType.AcceptanceTypeNone;
	    }
	    else if (notifierType.equalsIgnoreCase("NewsItem")) {
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
			// NewsItem nests a copy of the parent's own saved map.
			dict = super.getSaveLocalDict();
	    }
	    else if (notifierType.equalsIgnoreCase("TaskText")) {
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
			dict = super.getSaveLocalDict();			
	    }
	    else if (notifierType.equalsIgnoreCase("Page")) {
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
			dict = super.getSaveLocalDict();			
	    }
	    else if (notifierType.equalsIgnoreCase("CalendarEntryQuestion")) {
	    	DiaryEntryInfo diaryEntryInfo = (DiaryEntryInfo) notifier;
			dict = diaryEntryInfo.getSaveLocalDict();			
	    }
		return dict;
	}

	/**
	 * Does nothing for a null map. The parent's fields are restored first, then notifierType picks
	 * which nested object to rebuild from the map under notifier. The unchecked casts assume that
	 * entry is a String-keyed map, as getSaveLocalDict wrote it.
	 */
	@SuppressWarnings("unchecked")
	public void restoreFromSaveLocalDict(Map<String, Object> dict) {
		if (dict != null) {
			super.restoreFromSaveLocalDict(dict);
			// A missing key gives the string "null", which matches no branch below, so only the
			// parent's fields are restored.
			notifierType = String.valueOf(dict.get("notifierType"));
			// A null notifierId was saved as the string "null", which leaves it unset.
			if (dict.get("notifierId") != null && !"null".equals(String.valueOf(dict.get("notifierId")))) {
				notifierId = Integer.valueOf(String.valueOf(dict.get("notifierId")));
			}
			if (notifierType.equalsIgnoreCase("Lab")) {
				BlogInfo blogInfo = new BlogInfo(null);
				blogInfo.restoreFromSaveLocalDict((Map<String, Object>) dict.get("notifier"));
				notifier = blogInfo;
				// Each nested kind sets type from the notifier's class and copies the notifier's
				// short description, title, body and asset onto this object.
				type = InfoType.InfoTypeBlog;
				shortDescr = blogInfo.shortDescr;
				title = blogInfo.title;
				body = blogInfo.body;
				asset = blogInfo.asset;
			}
			else if (notifierType.equalsIgnoreCase("Group")) {
				RoomInfo roomInfo = new RoomInfo(null);
				roomInfo.restoreFromSaveLocalDict((Map<String, Object>) dict.get("notifier"));
				notifier = roomInfo;
				type = InfoType.InfoTypeRoom;
				shortDescr = roomInfo.shortDescr;
				title = roomInfo.title;
				body = roomInfo.body;
				asset = roomInfo.asset;
				
			}
			else if (notifierType.equalsIgnoreCase("Calendar")) {
				DiaryInfo diaryInfo = new DiaryInfo();
				diaryInfo.restoreFromSaveLocalDict((Map<String, Object>) dict.get("notifier"));				
				notifier = diaryInfo;
				type = InfoType.InfoTypeDiary;
				title = diaryInfo.title;
				shortDescr = diaryInfo.shortDescr;
				body = diaryInfo.body;
				asset = diaryInfo.asset;
			}
			else if (notifierType.equalsIgnoreCase("Poll")) {
				type = InfoType.InfoTypePoll;
				PollInfo pollInfo = new PollInfo(null);
				pollInfo.restoreFromSaveLocalDict((Map<String, Object>) dict.get("notifier"));
				notifier = pollInfo;
				title = pollInfo.title;
				shortDescr = pollInfo.shortDescr;
				body = pollInfo.body;
				asset = pollInfo.asset;
			}
		    else if (notifierType.equalsIgnoreCase("Email") || notifierType.equalsIgnoreCase("PM")) {
		    	acceptanceType = AcceptanceType.AcceptanceTypeNone;
		    	if (notifierType.equalsIgnoreCase("Email")) {
		    		type = InfoType.InfoTypeEmail;
		    	}
		    	else {	    		
		    		type = InfoType.InfoTypePM;
		    	}
		    }
		    else if (notifierType.equalsIgnoreCase("NewsItem")) {
				acceptanceType = AcceptanceType.AcceptanceTypeNone;
				type = InfoType.InfoTypeNews;
		    }
		    else if (notifierType.equalsIgnoreCase("TaskText")) {
				acceptanceType = AcceptanceType.AcceptanceTypeNone;
				type = InfoType.InfoTypeTaskText;
		    }
		    else if (notifierType.equalsIgnoreCase("Page")) {
				acceptanceType = AcceptanceType.AcceptanceTypeNone;
				type = InfoType.InfoTypePage;
				// String.valueOf turns a missing mission asset into the string "null" rather than
				// leaving the field empty.
				missionAssetAddress = String.valueOf(dict.get("missionAssetAddress"));
		    }
		    else if (notifierType.equalsIgnoreCase("CalendarEntryQuestion")) {
		    	DiaryEntryInfo diaryEntryInfo = new DiaryEntryInfo();
		    	diaryEntryInfo.restoreFromSaveLocalDict((Map<String, Object>) dict.get("notifier")); 
				notifier = diaryEntryInfo;
				// Unlike the other nested kinds, no display fields are copied from the diary
				// entry.
				type = InfoType.InfoTypeExtraDiaryQuestion;
		    }
		}
	}

	/**
	 * The parent update runs first, even for a null object, and only then does a null object
	 * return false. Every lookup catches its JSONException, so a missing key leaves the matching
	 * field as it was. Returns false for a null object or for a diary entry question that is
	 * already queued, and true in every other case, including an unknown notifierType.
	 */
	@Override
	public boolean updateFromDict(JSONObject jsonObj, GeneralInfo superInfo) {		
		super.updateFromDict(jsonObj, superInfo);
		if (jsonObj == null) {
			return false;
		}
		
		try {
			String tmp = jsonObj.getString("notifier_id");
			// For example "42" gives 42, while "4x" throws NumberFormatException, which is caught
			// and keeps the old id.
			notifierId = (tmp != null) ? Integer.valueOf(tmp) : 0;
		} catch (NumberFormatException e1) { } catch (JSONException e1) { }
		try {
			notifierType = jsonObj.getString("notifier_type");
		} catch (JSONException e1) { }
		
		// notifierType keeps its old value when notifier_type is missing, so the branch follows
		// that old value.
		if (notifierType.equalsIgnoreCase("Lab")) {
			type = InfoType.InfoTypeBlog;
			BlogInfo blogInfo = new BlogInfo(null);
			JSONObject dict = null;
			try {
				// A missing notifier key leaves dict null, and that null is passed on to the
				// nested object's update.
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			blogInfo.updateFromDict(dict);
			shortDescr = blogInfo.shortDescr;
			title = blogInfo.title;
			notifier = blogInfo;
			body = blogInfo.body;
			asset = blogInfo.asset;
		}
		else if (notifierType.equalsIgnoreCase("Group")) {
			type = InfoType.InfoTypeRoom;
			RoomInfo roomInfo = new RoomInfo(null);
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			roomInfo.updateFromDict(dict);
			shortDescr = roomInfo.shortDescr;
			title = roomInfo.title;
			notifier = roomInfo;
			body = roomInfo.body;
			asset = roomInfo.asset;
			
		}
		else if (notifierType.equalsIgnoreCase("Calendar")) {
			type = InfoType.InfoTypeDiary;
			DiaryInfo diaryInfo = new DiaryInfo();
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			diaryInfo.updateFromDict(dict);				
			title = diaryInfo.title;
			shortDescr = diaryInfo.shortDescr;
			notifier = diaryInfo;
			body = diaryInfo.body;
			asset = diaryInfo.asset;
		}
		else if (notifierType.equalsIgnoreCase("Poll")) {
			type = InfoType.InfoTypePoll;
			PollInfo pollInfo = new PollInfo(null);
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			pollInfo.updateFromDict(dict);
			shortDescr = pollInfo.shortDescr;
			title = pollInfo.title;
			notifier = pollInfo;
			body = pollInfo.body;
			asset = pollInfo.asset;
		}
	    else if (notifierType.equalsIgnoreCase("Email") || notifierType.equalsIgnoreCase("PM")) {
			try {
				// Email and PM have no nested object; their short description comes from the outer
				// description key.
				shortDescr = jsonObj.getString("description");
			} catch (JSONException e) { }
	    	// PM is the default and Email overrides it.
	    	type = InfoType.InfoTypePM;
	    	if (notifierType.equalsIgnoreCase("Email")) {
	    		type = InfoType.InfoTypeEmail;
	    	}
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
	    }
	    else if (notifierType.equalsIgnoreCase("NewsItem")) {
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
			type = InfoType.InfoTypeNews;
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			// The parent update is applied a second time, now to the nested object with this as
			// superInfo. It runs after the outer pass, so it is the later of the two writes to any
			// shared field.
			super.updateFromDict(dict, this);
	    }
	    else if (notifierType.equalsIgnoreCase("TaskText")) {
			acceptanceType = AcceptanceType.AcceptanceTypeNone;
			type = InfoType.InfoTypeTaskText;
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			super.updateFromDict(dict, this);			
	    }
	    else if (notifierType.equalsIgnoreCase("CalendarEntryQuestion")) {
	    	DiaryEntryInfo diaryEntryInfo = new DiaryEntryInfo();
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
	    	// Diary entry questions read the nested object through updateFromNotifier instead of
	    	// updateFromDict.
	    	diaryEntryInfo.updateFromNotifier(dict);
			notifier = diaryEntryInfo;
			type = InfoType.InfoTypeExtraDiaryQuestion;
			// The check runs after notifier and type are set, so those changes stay even when
			// false is returned for an entry whose id is already queued with an extra question.
			if (Globals.saveManager.isDiaryEntryInfoWithExtraQuestionInQue(diaryEntryInfo.id)) {
				return false;
			}
	    }
	    else if (notifierType.equalsIgnoreCase("Page")) {
			JSONObject dict = null;
			try {
				dict = (JSONObject) jsonObj.get("notifier");
			} catch (JSONException e) { }
			// Without a notifier object only the outer fields and the type are taken.
			if (dict != null) {
				try {
					missionAssetAddress = dict.getString("mission_asset");
				} catch (JSONException e1) { }
			}
			super.updateFromDict(dict, this);
			// type is written after the parent update so InfoTypePage is the value left in place.
			type = InfoType.InfoTypePage;
	    }
		return true;
	}
}
