/*
 * An image view that multiplies a grey tint onto its drawable on touch down and clears it on
 * release or cancel. It needs a drawable to be set, because both branches call methods on
 * getDrawable().
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import gr.dorrafen.ui.generic.Globals;

public class TouchableImageView extends ImageView implements View.OnTouchListener {
	
	public TouchableImageView(Context context, AttributeSet attrs) {
		// Ignores the context argument and builds on Globals.mainActivity.
		super(Globals.mainActivity, attrs);
		this.setOnTouchListener(this);
	}
	public boolean onTouch(final View v, MotionEvent event) {
		 switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: { 
				((TouchableImageView) v).getDrawable().setColorFilter(0xE08C8C8C,PorterDuff.Mode.MULTIPLY);
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v.invalidate();
					}
				});		 		
		        break; 
			} 
		    // ACTION_UP and ACTION_CANCEL clear the tint; other actions leave it in place.
		    case MotionEvent.ACTION_CANCEL:
		    case MotionEvent.ACTION_UP:{
		    	((TouchableImageView) v).getDrawable().clearColorFilter();
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v.invalidate();
					}
				});		 		
		        break; 
		    }
		 }
		 // Returning false leaves the event for normal click handling.
		 return false;
	}
	
	
	
}
