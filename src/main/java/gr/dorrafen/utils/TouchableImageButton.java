/*
 * An image button with pressed feedback. If tagged under Globals.toggleableImgResource, it swaps
 * to the image mapped in Globals.imgInverseIdReferences while pressed and back to the tagged
 * resource on release. Otherwise it tints its drawable, or its background when it has no drawable,
 * and clears the tint afterwards. onTouch returns false so clicks still fire.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import gr.dorrafen.ui.generic.Globals;

public class TouchableImageButton extends ImageButton implements View.OnTouchListener {
	
	/**
	 * This field is separate from the View id set by setId, and nothing here reads it.
	 */
	public int id;
	
	public TouchableImageButton (Context context, AttributeSet attrs) {
		// Like TouchableButton, it ignores the context argument and needs Globals.mainActivity to
		// be set.
		super(Globals.mainActivity, attrs);
		this.setOnTouchListener(this);
	}

	public boolean onTouch(final View v, MotionEvent event) {
		 switch (event.getAction()) {
		 	case MotionEvent.ACTION_DOWN: {
		 		// The tag holds the normal image's resource ID as an Integer, which is the key for
		 		// the pressed image.
		 		Object tmpObj=v.getTag(Globals.toggleableImgResource);
		 		if(tmpObj!=null)	{
		 			((TouchableImageButton) v).setImageResource(Globals.imgInverseIdReferences.get((Integer) tmpObj));
		 		}else{
			 		// The drawable is tinted when one is set; otherwise the background is tinted.
			 		if(((TouchableImageButton) v).getDrawable()!=null)
			 			((TouchableImageButton) v).getDrawable().setColorFilter(0xE08C8C8C,PorterDuff.Mode.MULTIPLY);
			 		else v.getBackground().setColorFilter(0xE08C8C8C,PorterDuff.Mode.MULTIPLY);
			 		Globals.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.invalidate();
						}
					});
		 		}
		        break;
		 	}
		 	// Only ACTION_UP and ACTION_CANCEL restore the normal look. A move leaves the pressed
		 	// state, unlike TouchableButton.
		 	case MotionEvent.ACTION_CANCEL:
		 	case MotionEvent.ACTION_UP:{
		 		Object tmpObj=v.getTag(Globals.toggleableImgResource);
		 		if(tmpObj!=null)	{
		 			((TouchableImageButton) v).setImageResource((Integer) tmpObj);
		 		}else{
			 		if(((TouchableImageButton) v).getDrawable()!=null)
			 			((TouchableImageButton) v).getDrawable().clearColorFilter();
			 		else v.getBackground().clearColorFilter();
			 		Globals.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.invalidate();
						}
					});
		 		}
		    }
		 } 
		 return false;
	}
}
