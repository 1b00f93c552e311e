/*
 * A reusable thumbnail view for profile photos. A caller may pass a custom layout, which must
 * contain the asset_thumbnail view. setup can be called again to show a different asset: it clears
 * the old image and loads the new thumbnail URL. A tap on an image asset opens the gallery.
 */
package gr.dorrafen.assets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.ui.generic.Globals;

public class ProfilePhotosThumbView extends RelativeLayout implements View.OnClickListener{

    private LayoutInflater layoutInflater;
    public AssetInfo asset;
    private SmartImageView thumbnail;
    private GalleryViewController galleryViewController;

    public ProfilePhotosThumbView(AssetInfo assetInfo,GalleryViewController galleryViewController,Integer layout) {
        super(Globals.context);

        //Assign properties
        this.galleryViewController = galleryViewController;

        //Inflate and init
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null layout falls back to the standard asset thumbnail layout.
        layoutInflater.inflate((layout == null ? R.layout.asset_thumbview : layout), this, true);

        thumbnail = (SmartImageView)findViewById(R.id.asset_thumbnail);
        thumbnail.setOnClickListener(this);

        this.setup(assetInfo);

    }

    public void setup(AssetInfo assetInfo) {
        this.asset = assetInfo;
        // Clearing first keeps the previous asset's picture from showing while the new one loads
        // or when the new asset has no thumbnail.
        thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.empty));
        if (this.asset!=null && this.asset.addressThumb != null) {
            thumbnail.setImageUrl(this.asset.addressThumb);
        }
    }

    @Override
    public void onClick(View v) {
        // A null asset and any non-image type are ignored.
        if (this.asset!=null && this.asset.contentType.contains("image")) {
            if(galleryViewController!=null){galleryViewController.prepareFullScreenGallery(this.asset);}
        }
    }
}
