/*
 * Base layout for views that collect assets for a post, holding a click listener, a layout
 * inflater taken from the context's system service at construction, and the assets added before
 * sending.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import gr.dorrafen.assets.AssetInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class AssetInputView extends LinearLayout {

	public View.OnClickListener listener;
	public LayoutInflater layoutInflater;
	public LinearLayout scrollview;
    public List<AssetInfo> assetsAddedPriorSendButtonPushed = new ArrayList<AssetInfo>();
	
	public AssetInputView(Context context) {
		super(context);
		layoutInflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Deletes the file and thumbnail of each listed asset, keyed by its original address; the list
	 * itself is left unchanged.
	 */
	public void deletePostAssetsNotSentToSaveManager(){
    	for (AssetInfo assetinfo : assetsAddedPriorSendButtonPushed){
    		AssetInfo.deleteFileAndThumbnail(assetinfo.addressOriginal);
    	}
    }

}
