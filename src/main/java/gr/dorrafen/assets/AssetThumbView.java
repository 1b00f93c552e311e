/*
 * Shows one asset as a tappable thumbnail tile with a progress indicator. The constructor inflates
 * the custom or default layout and picks the image. Videos get a placeholder and no frame. Pending
 * or unsaved assets load the local thumbnail file, and others load it from the web. For an
 * uploaded video, an Invoker thread asks for a stream address up to five times, ten seconds apart.
 * notifyRetrievedVideoStreamUrl stores the first address, stops the thread and shows a play icon.
 * A tap opens the gallery, the video or the audio, depending on contentType. AssetInfo's upload
 * callbacks drive progressStatusUtility and the loadThumb methods.
 */
package gr.dorrafen.assets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.ProgressStatusUtility;
import gr.dorrafen.utils.ViddlerUtility;
import gr.dorrafen.utils.ViddlerUtilityListener;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled") public class AssetThumbView extends RelativeLayout implements View.OnClickListener, ViddlerUtilityListener {
		
	private SmartImageView thumbnail;
	public AssetInfo asset;
	private CVSaveInfo info;
	public AssetInputViewInterface assetInputView;
	public ProgressStatusUtility progressStatusUtility;
	
	private GalleryViewController galleryViewController;
	
	private LinearLayout loading_indicator_container;
	private LayoutInflater layoutInflater;
	
	/**
	 * Stays null until the first stream address arrives. It is written by the stream callback and
	 * read by onClick and by the Invoker loop condition.
	 */
	private String retrievedAddress;

	
	public String VideoStreamUrl;


	/**
	 * A null customViewID uses the default layout. Any layout must contain the thumbnail and
	 * loading container, and for videos also the polaroid frame. With a null asset, only the
	 * layout is built and taps do nothing.
	 */
	public AssetThumbView(CVSaveInfo info, AssetInfo assetInfo,
			AssetInputViewInterface assetInputView,
			GalleryViewController galleryViewController, Integer customViewID) {
		
		super(Globals.context);
		this.info = info;
		this.asset = assetInfo;
		this.assetInputView = assetInputView;
		this.galleryViewController = galleryViewController;
		
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(customViewID != null ? customViewID : R.layout.asset_thumbview, this, true);
		
		thumbnail = (SmartImageView) this.findViewById(R.id.asset_thumbnail);
		
		loading_indicator_container = (LinearLayout) findViewById(R.id.loading_container);
		progressStatusUtility = new ProgressStatusUtility(loading_indicator_container);
		

		if (asset != null) {
			// contentType must be non-null here. An asset built with the id-only constructor and
			// never parsed would fail.
			if (asset.contentType.contains("video")) {
				this.thumbnail.setImageResource(R.drawable.viddler);
				
				ImageView polaroid_frame = (ImageView) this.findViewById(R.id.polaroid_frame);
				polaroid_frame.setVisibility(GONE);
				
				//Ask for the stream address only for videos that are already uploaded
				if (!asset.needsUploadAction) {
					invoker  = new Invoker();
					invoker.start(); //Polls Viddler in the background until a stream address arrives
				}
			
			} else {
				
				// An id of 0 means the server never saved the asset, so addressThumb is still the
				// local path from generateThumbPath.
				if (assetInfo.needsUploadAction || assetInfo.id == 0) {
					thumbnail.setImageURI(Uri.fromFile(new File(assetInfo.addressThumb)));
				} else {
					this.thumbnail.setImageUrl(assetInfo.addressThumb);
				}
			}

			thumbnail.setOnClickListener(this);
			
			// Update the progress status
			if (info != null) {
				// Progress shows while the info still lists this asset for upload.
				// updateProgressStatus below uses needsUploadAction instead.
				if (info.assetsToUpload.contains(assetInfo)) {
					this.progressStatusUtility.addProgressItems();
				} else {
					this.progressStatusUtility.removeProgressItems();
				}

			}
		}
	}
	
	public void updateProgressStatus() {
		
		if (asset != null) {
			if (asset.needsUploadAction) {
				this.progressStatusUtility.addProgressItems();
			} else {
				this.progressStatusUtility.removeProgressItems();
			}
		}
	}

	public void setProgress(long current, long total) {
	}

	public void loadThumbFromWeb(String thumbUrl) {
		
		thumbnail.setImageUrl(thumbUrl);
	}
	
	public void loadDefaultVideoThumbWithWebView(String viddlerEmbeded) {
		
	}
	
	/**
	 * Checks contentType by substring in the order image, video, audio. A type that matches none
	 * does nothing. An uploaded video plays only after polling has found its stream address, so
	 * earlier taps are ignored. A pending video plays its local file.
	 */
	public void onClick(View v) {
		if (asset != null) {
			if (asset.contentType.contains("image")) {
				// Open this photo in a fullscreen view
				if (galleryViewController != null) {
					galleryViewController.prepareFullScreenGallery(asset);
				}

			} else if (asset.contentType.contains("video")) {
				if (!asset.needsUploadAction && retrievedAddress != null) {
					Globals.startVideoIntent(retrievedAddress);
					
				} else if (asset.needsUploadAction && (asset.addressOriginal != null) && !asset.addressOriginal.isEmpty()) {
					Globals.startVideoIntent(asset.addressOriginal);	
					
				}
				
			} else if (asset.contentType.contains("audio")) {
				Globals.startAudioIntent(asset.addressOriginal);
			}
		}		
	}

	/**
	 * Stops polling by interrupting the Invoker, which breaks out of its sleep without counting a
	 * try, so the asset is not removed. Only the first address is kept. The view changes are
	 * posted to the UI thread.
	 */
	@Override
	public void notifyRetrievedVideoStreamUrl(String videoStreamUrl) {
		invoker.interrupt();
		if (retrievedAddress == null) {
			retrievedAddress = videoStreamUrl;
			
			Globals.mainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressStatusUtility.removeProgressItems();
					thumbnail.setImageResource(R.drawable.video_play);
				}
			});
		}
	}
	
	/**
	 * Created only for uploaded videos. For any other asset it stays null.
	 */
	private Invoker invoker; 
	
	/**
	 * Each round posts a stream request to the UI thread and then sleeps ten seconds. Polling ends
	 * when an address arrives, the thread is interrupted, or maxTries rounds have passed. That is
	 * at most five requests over about fifty seconds.
	 */
	private class Invoker extends Thread {
		
		private ViddlerUtility viddlerUtility;
		private final int maxTries = 5;
		private int counter = 0;
		
		public Invoker() {
			viddlerUtility = new ViddlerUtility(asset.viddlerEmbeded, AssetThumbView.this);
		}
		
		public void run() {
			while (counter < maxTries && retrievedAddress == null) {
				
				Globals.mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressStatusUtility.addProgressItems();
						viddlerUtility.retrieveVideoStreamUrlFromViddler();
					}
				});
				
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and leaves without incrementing counter, so the
					// removal block below is skipped.
					Thread.currentThread().interrupt();
					break;
				}
				
				counter++;
			}
			
			// Reached only when all tries ran out without a stream address; the asset is then
			// dropped from info.assets, when the view has an info.
			if (counter >= maxTries) {
				// Remove the asset
				asset.needsUploadAction = false;
				asset.state = CVInfo.CVInfoState.CVInfoStateIdle;
				if (info != null) {
					info.assets.remove(asset);
				}

				// Posted to the UI thread because refreshing the input view touches views.
				Globals.mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						assetInputView.updateAssetInputView();
					}
				});	
				
			}
	    }
	}


}
