/*
 * Grid adapter for photo assets. Each cell is a ProfilePhotosThumbView built with the gallery
 * controller and a fixed layout, and item ids are positions.
 */
package gr.dorrafen.ui.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.assets.ProfilePhotosThumbView;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.GalleryViewController;

import java.util.ArrayList;
import java.util.List;

public class ProfilePhotosGridViewAdapter extends BaseAdapter 
	{

	private GalleryViewController galleryController;
	/**
	 * Replaced by the list passed to the constructor. The adapter reads that list directly, so
	 * changes to it show after notifyDataSetChanged.
	 */
	public List<AssetInfo> theAssetsList = new ArrayList<AssetInfo>(0);
	
	public 	ProfilePhotosGridViewAdapter (List<AssetInfo> assetsList, GalleryViewController galleryController)
	{
		this.theAssetsList = assetsList;
		this.galleryController = galleryController;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public Object getItem(int position) 
	{
		return this.theAssetsList.get(position);
	}

	@Override
	public int getCount() 
	{
		return this.theAssetsList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		AssetInfo asset = theAssetsList.get(position);
		
  	Globals.debug("ProfilePhotosGridViewAdapter getView. position: " + position + " Asset.url: "+ asset.addressThumb);
  	
      // Only new cells receive the gallery controller and layout; recycled cells keep theirs and
      // get the new asset through setup.
      if (convertView == null)
      {
        convertView = new ProfilePhotosThumbView(asset, galleryController, R.layout.asset_thumbview_profile_photosgrid);
      }
		  else
		  {
			  ((ProfilePhotosThumbView)convertView).setup(asset);
		  }
		
		  return convertView;
	}

}
