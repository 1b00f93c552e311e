/*
 * Shows a strip of thumbnails for assets attached to a post before it is sent. The constructor
 * seeds its list from StateVars.unsavedAssets, so attachments outlive a single view instance.
 * updateAssetInputView adds an asset to both lists and shows its thumbnail, and preDestroyMe
 * empties both lists. Tapping an image opens a full-screen gallery of the non-video attachments.
 */
package gr.dorrafen.posts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.assets.BasicAssetThumbView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.ui.generic.AssetInputView;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.StateVars;

import java.util.ArrayList;
import java.util.List;

public class PostsAssetInputView extends AssetInputView implements GalleryViewController {

	
	public PostsAssetInputView(View.OnClickListener listener) {
		super(Globals.context);
		this.listener = listener;
		layoutInflater.inflate(R.layout.posts_asset_input, this, true);
		this.scrollview = (LinearLayout) this.findViewById(R.id.posts_asset_scrollview);
		// Copies the shared unsaved list, but thumbnails for these assets are not drawn until the
		// next add.
		this.assetsAddedPriorSendButtonPushed.clear();
		this.assetsAddedPriorSendButtonPushed.addAll(StateVars.unsavedAssets);
		
	}

	
	//From generic input view---------------------------------------------------

	public void updateAssetInputView(AssetInfo asset){
		// An asset already in the list is ignored, so a repeated add draws nothing.
		if (!this.assetsAddedPriorSendButtonPushed.contains(asset)){
			this.assetsAddedPriorSendButtonPushed.add(asset);
			StateVars.unsavedAssets.add(asset);
			// Example: three restored assets and zero children give a size of 4 after adding,
			// which is greater than 0+1, so all four thumbnails are rebuilt. In the normal case
			// the size equals the child count plus one.
			if (this.assetsAddedPriorSendButtonPushed.size() > this.scrollview.getChildCount() + 1){ 
				// this scenario can occur when the user opens a new AssetInputView after restoringLocally
				this.scrollview.removeAllViews();
				for (AssetInfo ast : this.assetsAddedPriorSendButtonPushed ){
					addThumbView(ast);
				}
				
			}else{
				// normal scenario
				addThumbView(asset);
			}
			
		}
	}
	
	private void addThumbView(AssetInfo asset){
		// Each asset keeps one thumbnail view, created once and moved between parents, because
		// Android rejects adding a view that already has a parent.
		if (asset.basicThumbView == null){
			asset.basicThumbView = new BasicAssetThumbView(asset, this);
		}else {
			// detach from a previous parent before re-adding
			if (asset.basicThumbView.getParent() != null){
				((ViewGroup) asset.basicThumbView.getParent()).removeView(asset.basicThumbView);
			}
		}
		
		this.scrollview.addView(asset.basicThumbView);
	}

		
	//OVERRIDES------------------------------------------------------------
	

	@Override
	public void prepareFullScreenGallery(AssetInfo asset) {
		// Only image assets open the gallery. It lists every non-video attachment, and the start
		// index is the asset's position among those.
		if (asset.contentType.contains("image")){ // if image
			List<AssetInfo> fotos = new ArrayList<AssetInfo>(0);
			for (AssetInfo ast : this.assetsAddedPriorSendButtonPushed){
				if (!ast.contentType.contains("video")) 
					fotos.add(ast);
			}
			
			if (fotos.contains(asset)){
				Globals.mainActivity.showFullScreenGallery(fotos.indexOf(asset), fotos);
			}
		}
		
	}
	
	public void preDestroyMe() {
		// Unsent assets are deleted while the list is still filled; both lists are cleared after
		// that.
		this.deletePostAssetsNotSentToSaveManager();
		this.assetsAddedPriorSendButtonPushed.clear();
		StateVars.unsavedAssets.clear();
		
	}


	

}
