/*
 * Draws one post in a list row: the author, the post's age, the body with tappable web links, like
 * and reply counters, the avatar and a grid of asset thumbnails. updateView can be called again
 * with another post, so each call resets every text, tag, listener and grid setting it touched
 * before. The thumbnails built there are kept in list, and prepareFullScreenGallery reads them
 * when an image thumbnail is tapped. A post with no upload pending is filled from local storage at
 * the start of updateView and cleared again at its end.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.assets.AssetThumbView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.ButtonTag;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.AssetThumbGridView;
import gr.dorrafen.utils.DatesUtility;
import gr.dorrafen.utils.ProgressStatusUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostEntryRowView extends LinearLayout implements AssetInputViewInterface, GalleryViewController
{
	/**
	 * The post last passed to updateView; null until the first call.
	 */
	public PostEntryInfo entry;
	private OnClickListener clickListener;
	private TextView help_text;
	private TextView user;
	private TextView info_body;
	private TextView like_counter;
	public TextView like_text;
	private TextView comments_counter;
	private TextView comment_text;
	private LinearLayout info_layout;
	private SmartImageView info_img;
	private AssetThumbGridView assetsThumbGrid;
	private LinearLayout loading_indicator_container;
	private ProgressStatusUtility progressStatusUtility;


	private ViewGroup likeButton;
	private ViewGroup commentsButton;

	/**
	 * The layout is inflated into this view, so the lookups below search its own children. One
	 * listener serves the avatar, the reply button and, while the post can be liked, the like
	 * button; the tags set in updateView tell them apart.
	 */
	public PostEntryRowView(OnClickListener clickListener)
  {
	 super(Globals.mainActivity);
   LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
   inflater.inflate(R.layout.post_entry_row , this, true);

   this.clickListener = clickListener;

   info_layout = (LinearLayout) this.findViewById(R.id.post_entry_row_info_ll);
   info_img = (SmartImageView) this.findViewById(R.id.info_img);
   info_img.setOnClickListener(clickListener);
   user = (TextView) this.findViewById(R.id.info_username);
   help_text = (TextView) this.findViewById(R.id.info_help_info);
   info_body = (TextView) this.findViewById(R.id.info_body);
    
   like_text =(TextView) this.findViewById(R.id.like_title);
   like_counter = (TextView) this.findViewById(R.id.like_img_counter);
   likeButton = (ViewGroup) this.findViewById(R.id.like_img_rl);

   comments_counter = (TextView) this.findViewById(R.id.reply_img_counter);
   comment_text = (TextView) this.findViewById(R.id.reply_title);
   commentsButton = (ViewGroup) this.findViewById(R.id.reply_img_rl);
   commentsButton.setOnClickListener(clickListener);


   assetsThumbGrid = (AssetThumbGridView) this.findViewById(R.id.post_entry_thumbgrid);
   loading_indicator_container = (LinearLayout) this.findViewById(R.id.loading_container);
   
   progressStatusUtility = new ProgressStatusUtility(loading_indicator_container);
  }
	
	public void updateView(PostEntryInfo entry)
	{
		this.entry = entry;
		// Each tag carries the button kind and the post, so the shared listener knows what was
		// tapped and on which post.
		likeButton.setTag(new ButtonTag(Globals.BUTTON_LIKE, entry));
		commentsButton.setTag(new ButtonTag(Globals.BUTTON_REPLY, entry));

		user.setText(entry.postUser.screenName);
    // In right-to-left layouts the leading dash separator is left out.
    if (Globals.languageRTL)
      this.help_text.setText(DatesUtility.getVerboseDifference(entry.postDate, new Date()));
    else
      this.help_text.setText(" - "+DatesUtility.getVerboseDifference(entry.postDate, new Date()));

		
		// A like saved locally counts as already liked
		
		if (entry.postUser.id == MainUserInfo.getInstance().id && !entry.postUser.isAdmin)
			entry.canLike = false;
		// The check above stops authors who are not admins from liking their own posts. A count
		// above zero from the save manager shows one added to entry.likes, so 4 likes are shown as
		// 5.
		int likes = Globals.saveManager.getPostEntryLikesCountWithEntryIdAndInfoType(entry.id, entry.infoType);			
		if (likes > 0) 
		{
			entry.canLike = false;
			like_counter.setText(String.valueOf(entry.likes + 1));			
		}
		else
			like_counter.setText(String.valueOf(entry.likes));			
		
		// The post is filled before its assets are read below; the clearContents call at the end
		// of the method undoes this.
		if(! entry.needsUploadAction) 
			entry.restoreFromLocalEssential();

		updateProgressStatus();

		comments_counter.setText(String.valueOf(entry.commentsCount));
    // With a null listener, taps on the like button do nothing.
    likeButton.setOnClickListener(entry.canLike ?  clickListener : null);

    // The like string is shown only while a like is still possible and nothing is stored or
    // pending; in every other case the likes string is used.
    if (entry.canLike && !entry.needsUploadAction && likes <= 0)
      like_text.setText(Globals.context.getString(R.string.like));
    else
      like_text.setText(Globals.context.getString(R.string.likes));

		comment_text.setText(Globals.context.getString(R.string.reply));

		info_body.setText(entry.body);
		// Turns web addresses in the body into tappable links.
		Linkify.addLinks(info_body, Linkify.WEB_URLS);

    if (entry != null && entry.postUser != null)
    {
      // A keyed tag, so the click listener can read the author from the avatar view.
      info_img.setTag(Globals.userId, entry.postUser);

      if (entry.postUser.asset != null && entry.postUser.asset.addressLarge !=null)
        info_img.setImageUrl(entry.postUser.asset.addressLarge);
      else
        info_img.setImageResource(R.drawable.avatar);
    }

		
		// Saved assets and those waiting for upload are merged in mutlist, a scratch list emptied
		// after use; list is cleared and rebuilt in place.
		if ( (entry != null && entry.assets!= null && !entry.assets.isEmpty()) || 
				(entry.assetsToUpload!=null && !entry.assetsToUpload.isEmpty()))
		{
			if (entry.assets != null)
				mutlist.addAll(entry.assets);
			if (entry.assetsToUpload != null)
				mutlist.addAll(entry.assetsToUpload);
			list.clear();


			for(AssetInfo asset : mutlist)
			{
				// Each asset caches its thumbnail view, so drawing the same post again reuses it
				// instead of building a new one.
				if (asset.thumbView == null)
        {
          AssetThumbView tView = new AssetThumbView(entry, asset, this, this, null);
          asset.thumbView = tView;
          list.add(tView);
        }
				else
					list.add(asset.thumbView);				
			}
			mutlist.clear();
			
			// The adapter holds list itself; later calls give it that same list and ask it to
			// redraw.
			if (assetsThumbGrid.adapter == null)
				assetsThumbGrid.setAdapter( new AssetThumbGridViewAdapter(list) );
			else
			{
    		assetsThumbGrid.adapter.list =list;
    		assetsThumbGrid.adapter.notifyDataSetChanged();		
      }

			// A view can have only one parent, so the grid is detached before being added to the
			// info layout, where it lands last.
			if (assetsThumbGrid.getParent() != null)
			  ((ViewGroup) assetsThumbGrid.getParent()).removeView(assetsThumbGrid);
			
			info_layout.addView(assetsThumbGrid);
		}
    else
      if (assetsThumbGrid != null)
      {
  			// With no assets, the grid drops its adapter and leaves the layout.
  			if (assetsThumbGrid.adapter != null)
  				assetsThumbGrid.adapter = null;
  			
  			if (assetsThumbGrid.getParent() != null)
  			  ((ViewGroup) assetsThumbGrid.getParent()).removeView(assetsThumbGrid);
      }

    // Clear all content if we restored from local

    if(! entry.needsUploadAction)
      entry.clearContents();
	}

	/**
	 * The loading indicator shows only while the post has an upload pending.
	 */
	private void updateProgressStatus() 
	{
		if(entry.needsUploadAction) {
	    progressStatusUtility.addProgressItems();
		}
    else
      progressStatusUtility.removeProgressItems();
	}

	// Asset Management
	//===============================================================================
	
	List<AssetThumbView> list = new ArrayList<AssetThumbView>(0);
	/**
	 * list holds the thumbnails now on screen and is the gallery's source; mutlist is empty
	 * between updateView calls.
	 */
	List<AssetInfo> mutlist = new ArrayList<AssetInfo>(0);
	

	@Override
	public void updateAssetInputView()
	{
	}

	/**
	 * Acts only on image assets. The gallery holds the non-video assets of the row's thumbnails,
	 * saved or waiting for upload. It opens at the tapped asset and does nothing if that asset is
	 * not in the list.
	 */
	@Override
	public void prepareFullScreenGallery(AssetInfo theAsset) 
	{
		List<AssetInfo> fotos;
		
		if (theAsset.contentType.contains("image"))
		{
			fotos = new ArrayList<AssetInfo>(0);
			
			// entry.assets is emptied once the row is drawn (clearContents), so the thumbnails tell the pictures.
			for (AssetThumbView thumb : list)
			{
				AssetInfo asset = thumb.asset;
				if (!asset.contentType.contains("video"))
				{
					fotos.add(asset);
				}
			}

      // Positions count photos only. For thumbnails [image A, video V, image B], tapping B gives
      // fotos [A, B] and opens at index 1. contains and indexOf compare with AssetInfo.equals.
      if(fotos.contains(theAsset))
			Globals.mainActivity.showFullScreenGallery(fotos.indexOf(theAsset), fotos);
		}
	}
	//===============================================================================
	
	
}
