/*
 * A thumbnail view for one asset. The constructor inflates the thumbnail layout and chooses an
 * image source from the content type and the upload status. A tap opens the full-screen gallery, a
 * video player or an audio player, depending on the type.
 */
package gr.dorrafen.assets;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.ui.generic.Globals;

import java.io.File;

public class BasicAssetThumbView extends RelativeLayout implements View.OnClickListener{

    private LayoutInflater layoutInflater;
    private AssetInfo asset;
    private SmartImageView thumbnail;
    private GalleryViewController galleryViewController;

    public AssetInputViewInterface assetInputView;

    public BasicAssetThumbView(AssetInfo assetInfo,GalleryViewController galleryViewControllerParam) {
        // Built on Globals.context instead of a context supplied by the caller.
        super(Globals.context);

        //Assign properties
        this.asset = assetInfo;
        this.galleryViewController = galleryViewControllerParam;

        //Inflate and init
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is true, so the layout becomes a child of this view and findViewById below
        // can find the image view.
        layoutInflater.inflate(R.layout.asset_thumbview, this,true);

        thumbnail = (SmartImageView)findViewById(R.id.asset_thumbnail);


        // Matching is by substring, so "video/mp4" counts as video; video shows a fixed icon until
        // loadThumbFromWeb supplies a picture.
        if(asset.contentType.contains("video")) {
                thumbnail.setImageResource(R.drawable.viddler);
        }
        else{
            // A remote URL is used only for an asset already on the server, meaning no upload is
            // pending and the id is nonzero; otherwise addressThumb is read as a local file path.
            if(!assetInfo.needsUploadAction&&assetInfo.id!=0){
                thumbnail.setImageUrl(assetInfo.addressThumb);
            }
            else{
                thumbnail.setImageURI(Uri.fromFile(new File(assetInfo.addressThumb)));
            }
        }

        thumbnail.setOnClickListener(this);
    }

    public void loadThumbFromWeb(String viddlerThumb) {
        thumbnail.setImageUrl(viddlerThumb);
    }

    @Override
    public void onClick(View v) {
        // Types are checked in the order image, video, audio; any other type does nothing on a
        // tap.
        if(asset.contentType.contains("image")) {
            if(galleryViewController!=null){galleryViewController.prepareFullScreenGallery(this.asset);}
        }
        else if(asset.contentType.contains("video")) {
            Globals.startVideoIntent(asset.addressOriginal);
        }
        else if(asset.contentType.contains("audio")) {
            Globals.startAudioIntent(asset.addressOriginal);
        }
    }

}
