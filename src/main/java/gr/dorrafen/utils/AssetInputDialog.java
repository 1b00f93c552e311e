/*
 * Shows a bottom-aligned media chooser inside the main activity's dialog container and turns each
 * button press into a camera or gallery request. Every choice first hides the dialog, then starts
 * an activity for result with request code 0 (take photo), 1 (pick photo), 2 (record video) or 3
 * (pick video), and sets Globals.isPreparingVideo. Cancel instead clears the activity's
 * assetInputDialogCaller and resets that flag. Before either capture request, a fresh media store
 * row is inserted and its URI is kept in captureUri for the result handler.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;

public class AssetInputDialog extends LinearLayout implements View.OnClickListener {
	
	LayoutInflater layoutInflater;
	RelativeLayout container;
	private Button cancel, takePhoto, galleryPhoto, takeVideo, galleryVideo;
	/** The media store item the camera is asked to write; MainActivity.onActivityResult uses it when the result has no data. */
	public static Uri captureUri;
	
	/**
	 * onlyPhotosChoices is unboxed, so it must not be null.
	 */
	public AssetInputDialog(Boolean onlyPhotosChoices) {
		super(Globals.context);
		layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.asset_input_dialog, this, true);
		container = (RelativeLayout)Globals.mainActivity.findViewById(R.id.assetInputDialogContainer);
		
		container.addView(this);
		// A click listener also makes the container clickable, so taps outside the dialog are
		// consumed there instead of reaching views underneath. The container's id matches no
		// branch in onClick, so those taps do nothing.
		container.setOnClickListener(this);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		setLayoutParams(lp);
		// Raises the dialog above its siblings in the container so it is drawn on top.
		bringToFront();
	
		takePhoto = (Button)Globals.mainActivity.findViewById(R.id.button_take_photo);
		galleryPhoto = (Button)Globals.mainActivity.findViewById(R.id.button_upload_photo);
		cancel = (Button)Globals.mainActivity.findViewById(R.id.button_asset_cancel);
		takePhoto.setOnClickListener(this);
		galleryPhoto.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		// In photos-only mode the video buttons are hidden and get no listener, which leaves
		// takeVideo and galleryVideo null.
		if(!onlyPhotosChoices) {
			takeVideo = (Button)Globals.mainActivity.findViewById(R.id.button_take_video);
			galleryVideo = (Button)Globals.mainActivity.findViewById(R.id.button_upload_video);
			takeVideo.setOnClickListener(this);
			galleryVideo.setOnClickListener(this);
		}
		else {
			Globals.mainActivity.findViewById(R.id.button_take_video).setVisibility(View.GONE);
			Globals.mainActivity.findViewById(R.id.button_upload_video).setVisibility(View.GONE);
		}
		
		container.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_take_photo) {
			// create Intent to take a picture and return control to the calling application
			Globals.mainActivity.hideAssetInputDialog();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, newCaptureUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
	        Globals.mainActivity.startActivityForResult(intent, 0);
	        Globals.isPreparingVideo = true;
		}
		else if (v.getId() == R.id.button_upload_photo) {
			Globals.mainActivity.hideAssetInputDialog();
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			i.setType("image/jpg");
			Globals.mainActivity.startActivityForResult(i, 1);
			Globals.isPreparingVideo = true;
	    }
		else if (v.getId() == R.id.button_take_video) {
			Globals.mainActivity.hideAssetInputDialog();
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    // A quality extra of 1 asks the camera for high quality.
		    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, newCaptureUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		    Globals.mainActivity.startActivityForResult(intent, 2);
		    Globals.isPreparingVideo = true;
		}
		else if (v.getId() == R.id.button_upload_video) {
			Globals.mainActivity.hideAssetInputDialog();
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    i.setType("video/*");
			Globals.mainActivity.startActivityForResult(i, 3);
			Globals.isPreparingVideo = true;
	    }
		else if (v.getId() == R.id.button_asset_cancel) {
			Globals.mainActivity.assetInputDialogCaller = null;
			Globals.mainActivity.hideAssetInputDialog();
			Globals.isPreparingVideo = false;
		}
	}
	
	/**
	 * Inserts an empty row into the given media collection and stores the returned URI for the
	 * camera app to write into; each capture press replaces the previous value.
	 */
	private static Uri newCaptureUri(Uri collection) {
		captureUri = Globals.context.getContentResolver().insert(collection, new ContentValues());
		return captureUri;
	}
	
	/**
	 * Reverses the constructor: removes the container's listener, detaches this view and hides the
	 * container.
	 */
	public void removeDialog() {
		container.setOnClickListener(null);
		container.removeView(this);
		container.setVisibility(View.GONE);
	}
	
}
