/*
 * Saveable record that uploads its attached assets one at a time before its own data. beginSaving
 * walks assetsToUpload from assetIdxToSave, registering itself as each asset's listener; the asset
 * callbacks advance or remove entries and call beginSaving again until the list is exhausted, then
 * timeToStartSaving gathers asset and video ids. prepareAssetsJson moves those ids into the
 * request map and empties them. Local saving stores the pending asset list and the index so an
 * interrupted upload can resume.
 */
package gr.dorrafen.ui.generic;

import android.view.ViewGroup;
import android.widget.AdapterView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CVSaveInfo extends CVInfo implements GeneralManagerListener,CVInfoListener {

	private static final long serialVersionUID = -6492857530221906534L;

	public String timeZoneDiffHours;
    public Date rawUTCDate;

    public boolean answered = false;
    public List<AssetInfo> assetsToUpload = new ArrayList<AssetInfo>(0); // list of assetinfos to upload
    /**
     * Position in assetsToUpload of the next asset to upload; reset to 0 whenever the list is
     * replaced.
     */
    public Integer assetIdxToSave=0;
    /**
     * Filled by timeToStartSaving and emptied by prepareAssetsJson.
     */
    public List<Integer> assetIdsToUpload = new ArrayList<Integer>(0); //asset ids to post
    public List<String> videoIdsToUpload = new ArrayList<String>(0);//video ids to post
    /**
     * After a non-like save, holds the assets that were uploaded and not deleted.
     */
    public List<AssetInfo> assets = new ArrayList<AssetInfo>(0);
    public List<Object> extraData = new ArrayList<Object>(0);
    public String video_id;

    public GeneralManager uploadManager;
    /**
     * Transient, so it reads false after deserialization.
     */
    public transient boolean existsInSaveManagersQueue = false;

    /**
     * Runs only from Idle. An idle asset is started with this record in the Saving state; a saved
     * asset is skipped by bumping the index and recursing; an asset in any other state leaves
     * nothing to do until a callback arrives. Example: with two assets, the first Saved and the
     * second Idle, the index goes 0 to 1 and the second upload starts.
     */
    public void beginSaving(){
        if (state == CVInfoState.CVInfoStateIdle){
            // If the next asset info exists do it else we are ready to do uploads
            if (assetIdxToSave < assetsToUpload.size()){
                CVInfo ai = assetsToUpload.get(assetIdxToSave);
                if (ai.state == CVInfoState.CVInfoStateIdle){
                    // Set before the asset starts, so a second beginSaving call during the upload
                    // returns at once.
                    state = CVInfoState.CVInfoStateSaving;
                    ai.saveListener = this;
                    ai.beginSaving();
                }else if (ai.state == CVInfoState.CVInfoStateSaved){
                	assetIdxToSave=assetIdxToSave+1;
                    this.beginSaving();
                }
            }
            else{
                // use asset infos to get asset ids for common use to all the upload managers
                this.timeToStartSaving();
            }
        }
    }
    
    public void createUploadManager(){
    	if (uploadManager == null){
    		uploadManager = new GeneralManager();
    		uploadManager.listener = this;
    	}
    }

    /**
     * Asset ids come first, then video ids, in one array: ids [5, 7] and video "v1" give [5, 7,
     * "v1"] under "user_assets". Both lists are emptied afterwards, so a second call without
     * timeToStartSaving posts an empty array.
     */
    public void prepareAssetsJson(Map<String, Object>jsonDict){
    	//PREPARE THE VIDEOS TO BE POSTED
    	JSONArray arr = new JSONArray(assetIdsToUpload);
    	for (String elem : this.videoIdsToUpload){
    		arr.put(elem);
    	}
        
    	jsonDict.put("user_assets", arr); 
        if (this.videoIdsToUpload.size() > 0){
            if (this.videoIdsToUpload.get(0) != null){
            }
        }
        videoIdsToUpload.clear();
        assetIdsToUpload.clear();
    }

    public void didFindJsonResult(final JSONObject json, GeneralManager generalManager){
        
    }
    
	@Override
	public void didFindJsonArray(final JSONArray qArray, GeneralManager generalManager) {
		
	}
    
    public void didFailWithError(Throwable err, GeneralManager generalManager){
        
    }
    
    public void didFailWithMessage(String message, GeneralManager generalManager){
        
    }

    /**
     * Except for likes, keeps only the assets that saved and were not deleted, then clears the
     * pending list before the base class sets the final state and notifies.
     */
    public void didFinishSaving(){
        //mainentry objects saved, so need to delete assetinfos not saved, these are not added to views
        if (this.action != CVInfoAction.CVInfoActionLike){
            List<AssetInfo> mutAssets = new ArrayList<AssetInfo>(0);
            for (AssetInfo ai : assetsToUpload){
                if (!ai.isDeleted){
                    if (ai.state == CVInfoState.CVInfoStateSaved){
                        mutAssets.add(ai);
                    }
                }
            }
            this.assets = mutAssets;
            assetsToUpload.clear();
        }
        super.didFinishSaving();
    }

    //save listeners
    public void infoDidFinishSaving(CVInfo info){
        AssetInfo ai;
        if (info.infoType == CVInfoType.CVInfoTypeAssetInfo){
            ai = (AssetInfo)info;
            if (!ai.isDeleted){
            	assetIdxToSave=assetIdxToSave+1;
            }else{
                if (ai.hasInfoFromViddler){
                    video_id = ai.viddlerID;
                }
                assetsToUpload.remove(ai);
            }
            if (ai.thumbView != null)
        		ai.thumbView.progressStatusUtility.removeProgressItems();
            // Must go back to Idle first, because beginSaving does nothing in any other state.
            state = CVInfoState.CVInfoStateIdle;
            this.beginSaving();
        }
        else{
            
        }
    }

    /**
     * Returning the current asset to Idle lets a later beginSaving retry it; the failing record,
     * not this one, is forwarded to the listener.
     */
    public void infoDidFailWithError(Throwable e, CVInfo info){
        CVInfo ai;
        if (assetIdxToSave < assetsToUpload.size()){
            ai = assetsToUpload.get(assetIdxToSave);
            ai.state = CVInfoState.CVInfoStateIdle;
        }
        
        state = CVInfoState.CVInfoStateIdle;
    	//INFORM SAVE_MANAGER
        if (saveListener != null){
            saveListener.infoDidFailWithError(e, info);
        }
    }
    
    /**
     * While assets remain, the failed asset is dropped, its thumbnail detached where the parent
     * allows, and uploading continues with the next one; the save listener is not told. Past the
     * last asset the state is left as it is.
     */
    public void infoDidFailWithMessage(final String errorMsg, CVInfo info){
    	if (!errorMsg.isEmpty())
    		Globals.mainActivity.showMessage(errorMsg, false, null);

        if (assetIdxToSave < assetsToUpload.size()){
            state = CVInfoState.CVInfoStateIdle;
            if (info instanceof AssetInfo){
                assetsToUpload.remove(info);
                //we remove info because it failed to be uploaded. 
                AssetInfo asset = (AssetInfo) info;
                if (asset.thumbView != null){
                	asset.thumbView.progressStatusUtility.removeProgressItems();
                	ViewGroup viewParent = (ViewGroup)asset.thumbView.getParent();
                	// A list's grid cannot give up a child; the thumb leaves it when its row is
                	// bound again without the asset.
                	if (viewParent != null && !(viewParent instanceof AdapterView)){
                		viewParent.removeView(asset.thumbView);//de-attach thumbview for future use.
                		asset.thumbView = null; 
                	}
                }
            }
            this.beginSaving();
        }
    }

    //methods
    public void updateAssetsToSave(List<AssetInfo> newUnsavedAssets){
        
    	// Uploads in progress are cancelled only for assets missing from the new list; assets kept
    	// in it keep uploading.
    	if (state == CVInfoState.CVInfoStateSaving){
            for (AssetInfo asset : assetsToUpload){
                
                if (asset.state == CVInfoState.CVInfoStateSaving){
                    if (!newUnsavedAssets.contains(asset)){
                        asset.cancelUpload();
                    }
                }
            }
        }
        assetsToUpload.clear();
        assetsToUpload = newUnsavedAssets;
        assetIdxToSave = 0;
    }
    
    /**
     * Subclasses call this first to gather the ids, then start their own upload.
     */
    public void timeToStartSaving(){
        assetIdsToUpload = getAssetIdsToUse();
        videoIdsToUpload = getVideoIdsToUse();
        //subclass implement
    }
    
    /**
     * Ids of assets that are not videos and not deleted.
     */
    private List<Integer> getAssetIdsToUse(){
    	List<Integer> ids = new ArrayList<Integer>(0);
        for (AssetInfo as : this.assetsToUpload){
            if (!as.hasInfoFromViddler && !as.isDeleted){
                ids.add(as.id);
            }
        }
        return ids;
    }

    /**
     * Ids of videos that are not deleted, skipping any with no video id.
     */
    private List<String> getVideoIdsToUse(){
    	List<String> ids = new ArrayList<String>(0);
        for (AssetInfo as : this.assetsToUpload){
            if (as.hasInfoFromViddler && !as.isDeleted){
            	if (as.viddlerID != null)
            		ids.add(String.valueOf(as.viddlerID));
            }
        }
        return ids;
    }
    
    
    ///SAVELOCAL / RESTOREFROM OVERRIDES
    @Override
    public Map<String, Object> getSaveLocalDictBase(){

        // The full and base maps are identical here, so both local files hold the same content.
        return this.privateGetSaveLocalDict();
    }
    @Override
    public Map<String, Object> getSaveLocalDict(){
        
    	return this.privateGetSaveLocalDict();
    }
    /**
     * Builds on the base map, adds the upload index (a null index is saved as 0) and one map per
     * pending asset.
     */
    public Map<String, Object> privateGetSaveLocalDict(){
    	Map<String, Object> mutDict = super.getSaveLocalDict();
    	List<Map<String, Object>> assetDicts = new ArrayList<Map<String, Object>>(0);
        
        for (AssetInfo asset : this.assetsToUpload){
            assetDicts.add(asset.getSaveLocalDict());
        }
        mutDict.put("assetIdxToSave", 
        		this.assetIdxToSave != null ? this.assetIdxToSave : 0 );
        mutDict.put("assetsToUpload", assetDicts);

        return mutDict;
    }
    
    @Override
    public void restoreFromSaveLocalDictBase(final Map<String, Object> dict){
        // Both restores share one path, mirroring the shared save map.
        this.privateRestoreFromSaveLocalDict(dict);
    }
    @Override
    public void restoreFromSaveLocalDict(final Map<String, Object> dict){
    	this.privateRestoreFromSaveLocalDict(dict);
    }
    
    /**
     * Expects a non-null map; the base fields are restored first, then the index, which defaults
     * to 0, and the pending assets.
     */
    public void privateRestoreFromSaveLocalDict(final Map<String, Object> dict){
        super.restoreFromSaveLocalDict(dict);
        this.assetIdxToSave = (dict.get("assetIdxToSave") != null) ?  
        		Integer.parseInt(String.valueOf(dict.get("assetIdxToSave"))) : new Integer(0);
        if (dict.get("assetsToUpload")!=null){
            this.restoreSaveLocalAssetsToUpload( (List<Map<String, Object>>)dict.get("assetsToUpload") );
        }
    }
    
    //special restoration for assets to upload
    public void restoreSaveLocalAssetsToUpload(List<Map<String, Object>> array){
    	List<AssetInfo> mutAssets = new ArrayList<AssetInfo>(0);
        
    	for ( Map<String, Object> dict : array){
            AssetInfo newasset = new AssetInfo();
            newasset.restoreFromSaveLocalDict(dict);
            mutAssets.add(newasset);
        }
        this.assetsToUpload = mutAssets;
    }

}
