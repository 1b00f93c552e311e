/*
 * Renders one comment on a post as a row, inflating the post entry layout into itself with the
 * lower section and bottom line hidden. updateView binds the author's name, a relative time, the
 * body with web links, the avatar and a grid of thumbnails for both uploaded and pending assets. A
 * progress indicator is shown while the comment needs an upload. Avatar taps go to the click
 * listener given at construction, and the author is stored on the avatar under the Globals.userId
 * tag key. Image thumbnails open a full-screen gallery of the comment's uploaded non-video assets.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.assets.AssetThumbView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.utils.AssetThumbGridView;
import gr.dorrafen.utils.DatesUtility;
import gr.dorrafen.utils.ProgressStatusUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostCommentRowView extends LinearLayout implements AssetInputViewInterface, GalleryViewController{

	/**
	 * These are the thumbnail views handed to the grid adapter, and each updateView that has
	 * assets rebuilds them.
	 */
	List<AssetThumbView> list = new ArrayList<>(0);
	/**
	 * This scratch list merges assets and assetsToUpload, and it is emptied again within the same
	 * updateView call.
	 */
	List<AssetInfo> mutlist = new ArrayList<AssetInfo>(0);
	
	private TextView user;
	private TextView help_text;
	private TextView info_body;

	public PostCommentInfo comment;
	private SmartImageView info_img;
	private LinearLayout info_layout;
	private LinearLayout loading_indicator_container;

	private ProgressStatusUtility progressStatusUtility;
	private AssetThumbGridView assetsThumbGrid;
	
	private View.OnClickListener clickListener;

	public PostCommentRowView(View.OnClickListener listener) {
		// Globals.mainActivity serves as the context, so it must be set before any row is built.
		super(Globals.mainActivity);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the layout's children direct children of this view, which the
		// findViewById calls below rely on.
		inflater.inflate(R.layout.post_entry_row, this, true);
        this.findViewById(R.id.postentry_lower_section).setVisibility(View.GONE);
        this.findViewById(R.id.postentry_bottom_line).setVisibility(View.GONE);
		
		this.clickListener = listener;

		this.info_layout = (LinearLayout) this.findViewById(R.id.post_entry_row_info_ll);
		this.info_img = (SmartImageView) this.findViewById(R.id.info_img);
		// The listener can read the author from this view's tag under the Globals.userId key,
		// which updateView sets.
		this.info_img.setOnClickListener(clickListener);
		this.user = (TextView) this.findViewById(R.id.info_username);
		this.help_text = (TextView) this.findViewById(R.id.info_help_info);
		this.info_body = (TextView) this.findViewById(R.id.info_body);
		this.assetsThumbGrid = (AssetThumbGridView) this.findViewById(R.id.post_entry_thumbgrid);        
        this.loading_indicator_container = (LinearLayout) this.findViewById(R.id.loading_container);
        this.progressStatusUtility = new ProgressStatusUtility(this.loading_indicator_container);
    }

	public void updateView(PostCommentInfo entry) {
		this.comment = entry;
		
		user.setText(entry.postUser.screenName);
		// The " - " separator is added only for left-to-right languages.
		if (Globals.languageRTL){
		    help_text.setText(DatesUtility.getVerboseDifference(entry.postDate, new Date()));
		}else{
		    help_text.setText(" - "+DatesUtility.getVerboseDifference(entry.postDate, new Date()));
		}
		
		info_body.setText(entry.body);
		// This runs after setText because it scans the text already in the view and turns web URLs
		// into clickable spans.
		Linkify.addLinks(info_body, Linkify.WEB_URLS);
		
		if (entry.postUser.asset != null && entry.postUser.asset.addressLarge != null){
			info_img.setImageUrl(entry.postUser.asset.addressLarge);
		}else{
			info_img.setImageResource(R.drawable.avatar);
		}
		
		if (entry != null && entry.postUser != null) {
			this.info_img.setTag(Globals.userId, entry.postUser);
			if (entry.postUser.asset != null	&& entry.postUser.asset.addressLarge != null) {
				this.info_img.setImageUrl(entry.postUser.asset.addressLarge);
			} else {
				this.info_img.setImageResource(R.drawable.avatar);
			}
		}
		
		if ((entry != null && entry.assets != null && !entry.assets.isEmpty()) || (entry.assetsToUpload != null && !entry.assetsToUpload.isEmpty())) {
		    
			//Uploaded and pending assets are shown in one grid
			if (entry.assets != null) {
				this.mutlist.addAll(entry.assets);
			}
			if (entry.assetsToUpload != null) {
				this.mutlist.addAll(entry.assetsToUpload);
			}
			
			this.list.clear();
			// Thumbnail views are cached on each AssetInfo, so binding the same comment again
			// reuses them instead of creating new ones.
			for (AssetInfo asset: this.mutlist){
			    if(asset.thumbView==null){
			        AssetThumbView sview = new AssetThumbView(entry, asset, this, this,null);
			        asset.thumbView = sview;
			        this.list.add(sview);
			    }else{
			        this.list.add(asset.thumbView);
			    }
			}
			// The list is cleared so that the next updateView does not add this comment's assets a
			// second time.
			this.mutlist.clear();
			
			if (this.assetsThumbGrid.adapter == null) {
				this.assetsThumbGrid.setAdapter(new AssetThumbGridViewAdapter(list));
			} else {
				this.assetsThumbGrid.adapter.list = list;
				this.assetsThumbGrid.adapter.notifyDataSetChanged();
			}
			
			// The grid is detached from its current parent first, because adding a view that still
			// has a parent throws IllegalStateException.
			if (this.assetsThumbGrid.getParent() != null) {
	            ((ViewGroup)this.assetsThumbGrid.getParent()).removeView(this.assetsThumbGrid);
	        }
	        this.info_layout.addView(this.assetsThumbGrid);
		} else {
			// Without assets, the grid's adapter is dropped and the grid is removed, so a recycled
			// row shows no thumbnails from an earlier comment.
			if (this.assetsThumbGrid != null) {
				if (this.assetsThumbGrid.adapter != null) {
					this.assetsThumbGrid.adapter = null;
				}
				if (this.assetsThumbGrid.getParent() != null) {
					((ViewGroup)this.assetsThumbGrid.getParent())
							.removeView(this.assetsThumbGrid);
				}
			}
		}
		this.updateProgressStatus();
	}
	
	/**
	 * This reads comment, so it can only run after updateView has set it.
	 */
	private void updateProgressStatus() {
		if (this.comment.needsUploadAction) {
			this.progressStatusUtility.addProgressItems();
		} else {
		    this.progressStatusUtility.removeProgressItems();
		}
	}

	@Override
	public void updateAssetInputView(){
		
	}

	@Override
	public void prepareFullScreenGallery(AssetInfo asset) {
		// Only image assets open the gallery, which holds every uploaded asset whose type lacks
		// "video". For example, assets [image A, video B, image C] and a tap on C give the list
		// [A, C] and start index 1. A pending asset is not in comment.assets, so tapping it opens
		// nothing.
		if (asset.contentType.contains("image")) {
			List<AssetInfo> fotos = new ArrayList<AssetInfo>(0);
			
			for (AssetInfo ast: this.comment.assets) {
				if (!ast.contentType.contains("video")) {
					fotos.add(ast);
				}
			}
			if (fotos.contains(asset)) {
				Globals.mainActivity.showFullScreenGallery(fotos.indexOf(asset), fotos);
			}
		}
	}
	
	
}
