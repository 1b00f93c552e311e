/*
 * Shows the attachments of a diary entry as a row of thumbnails. Saved assets, assets waiting to
 * upload and unsaved local assets are rebuilt into one row by updateAssetInputView. Unsaved assets
 * live in a list shared through StateVars.unsavedAssets, so they outlive this view, and
 * sanitizeUnsavedAssetList drops any that have since received a server id.
 */
package gr.dorrafen.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.assets.AssetThumbView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.ui.generic.AssetInputView;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.List;

public class DiaryAssetInputView extends AssetInputView implements AssetInputViewInterface {
	public List<AssetInfo> unsavedAssets = new ArrayList<AssetInfo>(0);
	private ArrayList<Integer> indexesToRemove = new ArrayList<Integer>(0);
	
	
private CVSaveInfo info;	
	
	public DiaryAssetInputView(View.OnClickListener listener, DiaryEntryInfo info) {
		super(Globals.context);
		// An empty shared list is replaced by this view's own list; a non-empty one is adopted, so
		// earlier unsaved assets carry over.
		if(StateVars.unsavedAssets.isEmpty()){
			unsavedAssets.clear();
			StateVars.unsavedAssets=unsavedAssets;
		}else{
			unsavedAssets = StateVars.unsavedAssets;
		}
		this.info =info;
		this.listener = listener;
		layoutInflater.inflate(R.layout.diary_asset_input, this, true);
		TouchableButton b = (TouchableButton) findViewById(R.id.asset_input_button);
		b.setTag(this);
		b.setOnClickListener(listener);
		
		scrollview = (LinearLayout) findViewById(R.id.asset_scrollview);
		assetsAddedPriorSendButtonPushed.clear();
		updateAssetInputView();
		
		
	}	
	
	/**
	 * Adds the passed {@link AssetInfo} to {@link #assetsAddedPriorSendButtonPushed} and
	 * then rebuilds the asset thumbnails shown inside the view.
	 * @param asset the asset to add
	 */
	public void updateAssetInputView(AssetInfo asset) {
		assetsAddedPriorSendButtonPushed.add(asset);
		updateAssetInputView();
	}
	
	@Override
	public void updateAssetInputView() {
		// Order is saved assets, then queued uploads, then remaining unsaved ones; sanitizing
		// first keeps an asset that already has an id from being shown twice.
		List<AssetInfo> list = new ArrayList<AssetInfo>(0);
		list.addAll(info.assets);
		list.addAll(info.assetsToUpload);
		
		
		sanitizeUnsavedAssetList(list);
		list.addAll(unsavedAssets);
		scrollview.removeAllViews();
		for(int i=0;i<list.size();i++){
			AssetInfo asset = list.get(i);
				// Thumbnails are created once per asset and reused, detached from any earlier
				// parent before being added again.
				if(asset.thumbView ==null){
					AssetThumbView tView = new AssetThumbView(info,asset,this,DiaryEntryFragment.instance(),null);
					asset.thumbView=tView;
				}else{
					asset.thumbView.updateProgressStatus();
					if(asset.thumbView.getParent() != null)((ViewGroup)asset.thumbView.getParent()).removeView(asset.thumbView);
				}
				scrollview.addView(asset.thumbView);
		}
		 
	}
	
	/**
	 * Any asset whose content type lacks "image" counts as video; an empty list gives false.
	 */
	public Boolean hasVideoInAssets(List<AssetInfo> assetsToCheck){
		Boolean hasVideo=false;
		for(AssetInfo asset:assetsToCheck){
			if(!asset.contentType.contains("image")){
				hasVideo=true;
				break;
			}
		}
		
		return hasVideo;
	}
	
	
	// removes from unsavedAssets every asset that already has a server id in the given list
	void sanitizeUnsavedAssetList(List<AssetInfo> list) {
		for(AssetInfo assetAfterUpload:list){
			if(assetAfterUpload.id != 0){
				for(int i=0;i<unsavedAssets.size();i++){
					if(unsavedAssets.get(i).id == assetAfterUpload.id){
						// Only the first unsaved asset with a matching id is removed for each
						// listed asset.
						unsavedAssets.remove(i);
						break;
					}
				}
			}
			
		}
		
	}

	public void addAssetToUnsavedAssets(AssetInfo info){
		unsavedAssets.add(info);
	}
	
	public void removeAssetFromUnsavedAssets(AssetInfo info){
		unsavedAssets.remove(info);
	}
	
	/**
	 * Queued uploads plus the remaining unsaved assets; already saved assets are not included.
	 */
	public List<AssetInfo> getUnsavedAssets(){
		List<AssetInfo> list = new ArrayList<AssetInfo>(0);
		list.addAll(info.assetsToUpload);
		sanitizeUnsavedAssetList(list);
		list.addAll(unsavedAssets);
		return list;
	}
	
}
