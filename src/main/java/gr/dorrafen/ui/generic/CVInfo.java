/*
 * Base serializable record for anything the app saves locally and uploads, carrying a type tag, an
 * id, a save state, a pending-upload flag and the pending action. getSavePath names the local
 * file; saveLocally and restoreFromLocal pass a flat map through FileManager, and the "base"
 * variants use a second file with a smaller map. Subclasses fill the beginSaving and
 * timeToStartSaving hooks and call didFinishSaving, which sets the final state and tells
 * saveListener. getNewInstanceFromInfoType builds an empty record from a stored type tag.
 */
package gr.dorrafen.ui.generic;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.blogs.BlogCommentInfo;
import gr.dorrafen.blogs.BlogEntryInfo;
import gr.dorrafen.blogs.BlogInfo;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.diaries.DiaryQuestion;
import gr.dorrafen.diaries.GeneralQuestion;
import gr.dorrafen.home.NotificationInfo;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.polls.PollOption;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.rooms.RoomInfo;
import gr.dorrafen.rooms.TopicCommentInfo;
import gr.dorrafen.rooms.TopicEntryInfo;
import gr.dorrafen.rooms.TopicInfo;
import gr.dorrafen.social.SocialCommentInfo;
import gr.dorrafen.social.SocialEntryInfo;
import gr.dorrafen.social.SocialInfo;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CVInfo implements Serializable{

	private static final long serialVersionUID = -6319587204569061454L;

	/**
	 * Tags the concrete record class; each of the 24 constants has its own case in
	 * getNewInstanceFromInfoType.
	 */
	public enum CVInfoType{
    	CVInfoTypeSaveInfo,
    	CVInfoTypeGeneralInfo,
    	CVInfoTypeGeneralQuestion, 
    	CVInfoTypeNotificationInfo, 
    	CVInfoTypePostEntryInfo, 
    	CVInfoTypePostCommentInfo, 
    	CVInfoTypeAssetInfo, 
    	CVInfoTypeBlogInfo, 
    	CVInfoTypeBlogEntryInfo, 
    	CVInfoTypeBlogCommentInfo, 
    	CVInfoTypeDiaryInfo, 
    	CVInfoTypeDiaryQuestion, 
    	CVInfoTypeDiaryEntryInfo, 
    	CVInfoTypePollInfo, 
    	CVInfoTypePollOption, 
    	CVInfoTypeProfileQuestion, 
    	CVInfoTypeRoomInfo, 
    	CVInfoTypeTopicInfo, 
    	CVInfoTypeTopicEntryInfo, 
    	CVInfoTypeTopicCommentInfo, 
    	CVInfoTypeSocialInfo, 
    	CVInfoTypeSocialEntryInfo, 
    	CVInfoTypeSocialCommentInfo,
    	CVInfoTypePostsInfo
    }
	/**
	 * A record starts Idle; didFinishSaving moves it to Deleted when its action is a delete and to
	 * Saved otherwise.
	 */
	public enum CVInfoState{
    	CVInfoStateIdle,
    	CVInfoStateSaving, //start saving information
    	CVInfoStateSaved,  // finished saving
    	CVInfoStateDeleted,// finished deleting
    	CVInfoStateFailed  //failed saving
    }
	public enum CVInfoAction{
		CVInfoActionNone,
		CVInfoActionNew,
		CVInfoActionUpdate,
		CVInfoActionLike,
		CVInfoActionDelete
		
	}
	
    public CVInfoType infoType;
    public int id;
    public CVInfoState state = CVInfoState.CVInfoStateIdle;
    /**
     * Set while a change still has to reach the server; didFinishSaving clears it.
     */
    public boolean needsUploadAction = false;
    public CVInfoAction action = CVInfoAction.CVInfoActionNone;
    
    //listeners and managers.
    public CVInfoListener saveListener;

    /**
     * Nothing is written while getSavePath returns an empty string, as the base class does, so
     * only subclasses that name a path persist anything.
     */
    public void saveLocally(){
    	String fileSavePath = getSavePath("");
    	if (fileSavePath.length() > 0){
    		Map<String, Object> dict = getSaveLocalDict();

    		FileManager.saveReplaceFile(fileSavePath, dict);
    	}
    	else{
    		// Ignore it. Didnt implement saving in subclass
    	}
    }
    
    /**
     * Same as saveLocally but with the "base" suffix and the smaller map from
     * getSaveLocalDictBase.
     */
    public void saveLocallyBase(){
    	String fileSavePath = getSavePath("base");
    	if (fileSavePath.length() > 0){
    		Map<String, Object> dict = getSaveLocalDictBase();

    		FileManager.saveReplaceFile(fileSavePath, dict);
		}
    	else{
    		// Ignore it. Didnt implement saving in subclass
    	}
    }
    
    /**
     * Existence is checked under Globals.appSaveRoot while FileManager receives the relative path;
     * the result is true whenever the file exists, whatever the map held.
     */
    public boolean restoreFromLocal(){
    	String fileSavePath = getSavePath("");
    	File f = new File(Globals.appSaveRoot + fileSavePath);
    	if ( f.exists() ){
    		Map<String, Object> dict = FileManager.readFromFile(fileSavePath);
    		
    		restoreFromSaveLocalDict(dict);
    		return true;
    	}
    	return false;
    }
    
    public boolean restoreFromLocalBase(){
    	String fileSavePath = getSavePath("base");
    	File f = new File(Globals.appSaveRoot + fileSavePath);
    	if ( f.exists() ){
    		Map<String, Object> dict = FileManager.readFromFile(fileSavePath);

    		restoreFromSaveLocalDictBase(dict);
    		return true;
    	}
    	return false;
    }
    
    /**
     * The id is set first; the base restore then overwrites it only if the saved map carries an
     * "id".
     */
    public void restoreFromIDDict(Integer id){
    	
    	updateIDFromDict(id);
    	restoreFromLocalBase();
    	
    }
    
    public void updateIDFromDict(Integer id){
    	this.id = id.intValue();
    }

    /**
     * The id is reset to 0 before parsing, and any exception is swallowed, so a missing key or
     * non-numeric value leaves 0; for example "42" gives 42 and "abc" gives 0.
     */
    public void updateIDFromDict(JSONObject dict){
    	
    	this.id = 0;
    	
    	try {
    		String idStr = dict.getString("id");
    		
    		this.id = (idStr != null) ? Integer.valueOf(idStr) : 0;
    	} catch (Exception e) {
    		
    	}
    	
    }
    
    /**
     * The flag is stored as the string "true" or "false", and the action as the enum only while an
     * upload is pending; otherwise an empty string, which restoreFromSaveLocalDict reads as leave
     * the action unchanged.
     */
    public Map<String, Object> getSaveLocalDict(){
        Map<String, Object> dict = new HashMap<String, Object>(1);
        
        dict.put("infoType", infoType);
        dict.put("id", id);
        dict.put("needsUploadAction", needsUploadAction ? "true" : "false");
        dict.put("action", needsUploadAction ? action : "");

        return dict;
    }

    /**
     * Stores the literal string "action" in place of the real action; restoreFromSaveLocalDictBase
     * never reads that key.
     */
    public Map<String, Object> getSaveLocalDictBase(){
        Map<String, Object> dict = new HashMap<String, Object>(3);

        dict.put("infoType", infoType);
        dict.put("id", id);
        dict.put("needsUploadAction", needsUploadAction ? "true" : "false");
        dict.put("action","action");

        return dict;
    }

    /**
     * Values go through String.valueOf before parsing, so an id saved as an Integer or as a
     * numeric string both restore; needsUploadAction becomes true only for a case-insensitive
     * "true" and false when absent.
     */
    public void restoreFromSaveLocalDict(final Map<String, Object> dict){
    	Object action;
        if (dict != null){
            // the saved values may be nested under a "null" key
            if (dict.get("null") != null){
                Map<String, Object> nullDict = (Map) dict.get("null");
                if (nullDict.get("id") != null){
                	this.id = Integer.valueOf(String.valueOf(nullDict.get("id")));
                }
                this.needsUploadAction = false;
                if (nullDict.get("needsUploadAction") != null &&
                    "true".equalsIgnoreCase(String.valueOf(nullDict.get("needsUploadAction")))){
                    this.needsUploadAction = true;
                }
                if (nullDict.get("action") != null){
                }
                return;
            }
            
            if (dict.get("id") != null){
            	this.id = Integer.valueOf(String.valueOf(dict.get("id")));
            }
            this.needsUploadAction = false;
            if (dict.get("needsUploadAction") != null &&
                "true".equalsIgnoreCase(String.valueOf(dict.get("needsUploadAction")))){
                this.needsUploadAction = true;
            }
            // An empty string keeps the current action; any other value must be a CVInfoAction,
            // and a missing key sets the action to null.
            Boolean canActionRestore = true;
            action = dict.get("action");
            if (action != null && (action instanceof String)){
                if ( ((String)action).isEmpty() ){
                    canActionRestore = false;
                }
            }
            
            if (canActionRestore){
                this.action = (CVInfoAction) action;
            }
        }
    }

    /**
     * Restores only the id and the upload flag; the action stays as it was.
     */
    public void restoreFromSaveLocalDictBase(final Map<String, Object> dict){
        if (dict != null){
            if (dict.get("id") != null){
            	this.id = Integer.valueOf(String.valueOf(dict.get("id")));
            }
            this.needsUploadAction = false;
            if (dict.get("needsUploadAction") != null &&
                "true".equalsIgnoreCase(String.valueOf(dict.get("needsUploadAction")))){
                this.needsUploadAction = true;
            }
            if (dict.get("action") != null){
            }
        }
    }

    /**
     * Returns an empty path, which the save and restore methods treat as no local file; the
     * argument selects the full file ("") or the base file ("base").
     */
    public String getSavePath(String appendStr){
        return "";
    }

    /**
     * No-op here; CVSaveInfo overrides it to upload attached assets first.
     */
    public void beginSaving(){
        
    }
    
    // subclasses perform the actual uploads here
    public void timeToStartSaving(){
        
    }

    public void cancelSaving(){
        
    }
    
    /**
     * The flag is cleared before the listener runs, so the listener already sees the record as
     * uploaded.
     */
    public void didFinishSaving(){
    	this.needsUploadAction = false;
        if (this.action == CVInfoAction.CVInfoActionDelete){
            state = CVInfoState.CVInfoStateDeleted;
        }
        else{
            state = CVInfoState.CVInfoStateSaved;
        }
        if (saveListener != null){
            saveListener.infoDidFinishSaving(this);
        }
    }

    public void destroyUploadManager(){
        
    }

    public void dealloc(){
        
    }

    /**
     * Returns a fresh, unrestored instance for the tag; the closing fallback to a plain CVInfo is
     * reached only through the default branch, which no current constant uses.
     */
    public static Object getNewInstanceFromInfoType(CVInfoType infoType){
        switch (infoType) {
    	case CVInfoTypeSaveInfo:
    		return new CVSaveInfo();
    	case CVInfoTypeGeneralInfo:
    		return new GeneralInfo();
    	case CVInfoTypeGeneralQuestion:
    		return new GeneralQuestion();
    	case CVInfoTypeNotificationInfo:
    		return new NotificationInfo();
    	case CVInfoTypePostEntryInfo:
    		return new PostEntryInfo();
    	case CVInfoTypePostCommentInfo:
    		return new PostCommentInfo();
    	case CVInfoTypeAssetInfo:
    		return new AssetInfo();
    	case CVInfoTypeBlogInfo:
    		return new BlogInfo(null);
    	case CVInfoTypeBlogEntryInfo:
    		return new BlogEntryInfo();
    	case CVInfoTypeBlogCommentInfo:
    		return new BlogCommentInfo();
    	case CVInfoTypeDiaryInfo:
    		return new DiaryInfo();
    	case CVInfoTypeDiaryQuestion:
    		return new DiaryQuestion();
    	case CVInfoTypeDiaryEntryInfo:
    		return new DiaryEntryInfo();
    	case CVInfoTypePollInfo:
    		return new PollInfo(null);
    	case CVInfoTypePollOption:
    		return new PollOption(null);
    	case CVInfoTypeProfileQuestion:
    		return new ProfileQuestion();
    	case CVInfoTypeRoomInfo:
    		return new RoomInfo(null);
    	case CVInfoTypeTopicInfo:
    		return new TopicInfo(null);
    	case CVInfoTypeTopicEntryInfo:
    		return new TopicEntryInfo();
    	case CVInfoTypeTopicCommentInfo:
    		return new TopicCommentInfo();
    	case CVInfoTypeSocialInfo:
    		return new SocialInfo(null, null);
    	case CVInfoTypeSocialEntryInfo:
    		return new SocialEntryInfo();
    	case CVInfoTypeSocialCommentInfo:
    		return new SocialCommentInfo();
    	case CVInfoTypePostsInfo:
    		return new PostsInfo();
    	default:
    		break;
        }
        return new CVInfo();
    }

}
