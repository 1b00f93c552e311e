/*
 * Shows one image full screen with up to 4x zoom, in one of two modes chosen by the shared
 * Globals.imageIdxShowing. A negative index shows the single image in
 * Globals.imageInfoForFullScreen with no navigation. Otherwise the activity browses
 * Globals.galleryItemsInfoShowing, and next and previous move that shared index within the list
 * bounds and reload the image. An info overlay hides itself five seconds after it is shown;
 * tapping the image toggles it, cancelling or restarting the timer on the activity's Handler.
 */
package gr.dorrafen.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;

import java.io.File;

public class FullScreenImageActivity extends Activity {

    private String imageName;
	public FullScreenImageView fullScreenImage;
	private LinearLayout containerButNextButPrev;
    private Button butNext;
    private Button butPrev;
    public LinearLayout containerPhotoInfo;
    public TextView labelPhotoInfo;
    public Handler handler = new Handler();
    /**
     * Holds the most recently posted hide task so that it can be removed from the handler.
     */
    private Runnable runnableHideContainer;
    
    private View.OnClickListener onPrevNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		
			// Any view other than butNext is treated as the previous button.
			if(v==butNext) {
				onButNextPrev(true);
			}
			else {
				onButNextPrev(false);
			}
		}};
		
	private View.OnClickListener onImageClickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {

			Log.d("mine","FullScreenImageActivity onImageClickListener");
			if(containerPhotoInfo.getVisibility()==View.VISIBLE) {
				cancelWaitingToHideContainer();
				containerPhotoInfo.setVisibility(View.INVISIBLE);
			}
			else {
				containerPhotoInfo.setVisibility(View.VISIBLE);
				beginWaitingToHideContainer();
			}
		}};	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.full_screen_image);
        
        fullScreenImage = (FullScreenImageView)findViewById(R.id .fullScreenImage);
        fullScreenImage.setMaxZoom(4f);
        containerButNextButPrev = (LinearLayout)findViewById(R.id.containerButNextButPrev);
        labelPhotoInfo = (TextView)findViewById(R.id.labelPhotoInfo);
        containerPhotoInfo = (LinearLayout)findViewById(R.id.containerPhotoInfo);
        
       
        
        AssetInfo imageInfo;
        if(Globals.imageIdxShowing < 0) {
        	imageName = Globals.imageForFullScreen;
        	imageInfo = Globals.imageInfoForFullScreen;
        	// In single-image mode the navigation buttons are removed and never looked up, so
        	// butNext and butPrev stay null. The methods that use them are reached only in gallery
        	// mode.
        	containerPhotoInfo.removeView(containerButNextButPrev);
        }
        else {
	        butNext = (Button)findViewById(R.id.butNext);
			butPrev = (Button)findViewById(R.id.butPrev);
			butNext.setOnClickListener(onPrevNextClickListener);
			butPrev.setOnClickListener(onPrevNextClickListener);
	
			//check if you can press prev and next
			checkButNextPrevEnabledStatus();
			
	        GalleryItemInfo galleryItemInfo = Globals.galleryItemsInfoShowing.get(Globals.imageIdxShowing);
	        imageName = galleryItemInfo.imageName;
	        imageInfo = galleryItemInfo.imageInfo;
        }
        
     	loadImage(imageInfo);
	   
		beginWaitingToHideContainer();
    }
    
    private void beginWaitingToHideContainer() {
    	// Each call makes a new task and replaces the field, so only the latest post can later be
    	// cancelled.
    	runnableHideContainer = new Runnable() {
    		  public void run() {
    			 if(containerPhotoInfo!=null) {
    				 containerPhotoInfo.setVisibility(View.INVISIBLE);
    			 }
    		  }
    		};
    	
    	handler.postDelayed(runnableHideContainer, 5000);
    }
    
    private void cancelWaitingToHideContainer() {
    	// Removal happens only while the overlay is visible.
    	if(containerPhotoInfo.getVisibility()==View.VISIBLE) {
    		handler.removeCallbacks(runnableHideContainer);
    	}
    }
   
    private void onButNextPrev(Boolean isNext) {
    	
    	cancelWaitingToHideContainer();
    	beginWaitingToHideContainer();
    	
		//increase or decrease Globals.imageIdxShowing
		Boolean shouldLoad = false;
		
		if(isNext) {
			// Example: with 3 items at index 2, next leaves the index at 2 and nothing reloads; at
			// index 0, previous behaves the same way.
			if(Globals.imageIdxShowing < Globals.galleryItemsInfoShowing.size()-1) {
				Globals.imageIdxShowing++;
				shouldLoad = true;
			}
		}
		else {
			if(Globals.imageIdxShowing > 0) {
				Globals.imageIdxShowing--;
				shouldLoad = true;
			}
		}
	
		if(shouldLoad) {
			loadImageFromGlobalIdx();
			checkButNextPrevEnabledStatus();
		}
    }
    
	public void loadImageFromGlobalIdx() {
		GalleryItemInfo galleryItemInfo = Globals.galleryItemsInfoShowing.get(Globals.imageIdxShowing );
    	AssetInfo imageInfo = galleryItemInfo.imageInfo;
		loadImage(imageInfo);
	}
	
	/**
	 * Assets still waiting for upload, or without a server id (0), load from their local file
	 * path. Other assets load from the large URL, or from the original URL when the large one is
	 * empty.
	 */
	public void loadImage(AssetInfo asset) {
		//display asset
		
		if(asset.needsUploadAction || asset.id==0) {
			 fullScreenImage.setImageURI(Uri.fromFile(new File(asset.filePathToUpload)));
		}
		else {
			fullScreenImage.setImageUrl(asset.addressLarge.isEmpty()?asset.addressOriginal:asset.addressLarge);
		}

		fullScreenImage.setOnClickListener(onImageClickListener);
	}
	
	private void checkButNextPrevEnabledStatus() {
	    // With a single item both buttons end up disabled, since index 0 is both the first and the
	    // last.
	    if(Globals.imageIdxShowing==0) {
	    	butPrev.setEnabled(false);
	    }
	    else {
	    	butPrev.setEnabled(true);
	    }
	    
	    if(Globals.imageIdxShowing==Globals.galleryItemsInfoShowing.size()-1) {
	    	butNext.setEnabled(false);
	    }
	    else {
	    	butNext.setEnabled(true);
	    }
	}
}
