/*
 * A button that darkens its background with a multiplied grey tint on touch down and removes the
 * tint on release or move. onTouch returns false, so the normal press and click handling still
 * runs.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import gr.dorrafen.ui.generic.Globals;

public class TouchableButton extends Button implements View.OnTouchListener {
	
	public TouchableButton(Context context, AttributeSet attrs) {
		// The context argument is ignored. The button is always built on Globals.mainActivity,
		// which must be set before inflation.
		super(Globals.mainActivity, attrs);
		this.setOnTouchListener(this);
	}

	public boolean onTouch(final View v, MotionEvent event) {
		 switch (event.getAction()) {
		 	case MotionEvent.ACTION_DOWN: { 
		 		v.getBackground().setColorFilter(0xE08C8C8C,PorterDuff.Mode.MULTIPLY);
		 		Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v.invalidate();
					}
				});		 		
		        break; 
		    } 
		    case MotionEvent.ACTION_UP:
		    // A move also clears the tint, so the darkening disappears as soon as the finger
		    // shifts. ACTION_CANCEL is not handled here.
		    case MotionEvent.ACTION_MOVE:{
		    	v.getBackground().clearColorFilter();
		    	Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						v.invalidate();
					}
				});		 		
		        break; 
		    } 		    	
		 } 
		 return false;
	}
}
