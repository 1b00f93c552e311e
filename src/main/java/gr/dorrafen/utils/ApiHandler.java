/*
 * Static helpers that pick, by the running Android API level, between a newer framework call and
 * its older equivalent for view alpha, fullscreen mode, display size and view backgrounds. The
 * window helpers read Globals.mainActivity, so it must be set before they are called.
 * getDisplaySize returns nothing and instead writes its result into Globals.displayWidth and
 * Globals.displayHeight.
 */
package gr.dorrafen.utils;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import gr.dorrafen.ui.generic.Globals;

public class ApiHandler {
	
	//Custom apis and deprecated methods
	public static void setAlpha(View v, float alpha) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        v.setAlpha(alpha);
	    } else {
	        // A zero-duration animation from alpha to the same alpha, with fill-after, keeps the
	        // view drawn at that opacity, because View.setAlpha does not exist before Honeycomb.
	        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	        animation.setDuration(0);
	        animation.setFillAfter(true);
	        v.startAnimation(animation);
	    }
	}

	@SuppressLint("InlinedApi")
	public static void hideStatusBar() {
		// Before Jelly Bean the window-level fullscreen flag hides the status bar; from Jelly Bean
		// on, the decor view's system UI flag does it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Globals.mainActivity.getWindow().setFlags(
		            WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
		    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		    View decorView = Globals.mainActivity.getWindow().getDecorView();
		    decorView.setSystemUiVisibility(uiOptions);
		}
	}
	
	public static void getDisplaySize() {
		Display display = Globals.mainActivity.getWindowManager().getDefaultDisplay();
    	// Display.getSize needs API 13, so older releases fall back to the deprecated getWidth and
    	// getHeight.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		Point size = new Point();
    	    display.getSize(size);
    	    Globals.displayWidth = size.x;
    	    Globals.displayHeight = size.y;
    	} else {
    	    Globals.displayWidth = display.getWidth();
    	    Globals.displayHeight = display.getHeight();
    	}
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackground(TouchableButton button, Drawable drawable) {
		// View.setBackground exists from API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(drawable);
		} else {
			button.setBackgroundDrawable(drawable);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackground(LinearLayout layout, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			layout.setBackground(drawable);
		} else {
			layout.setBackgroundDrawable(drawable);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackground(Button button, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(drawable);
		} else {
			button.setBackgroundDrawable(drawable);
		}
	}
}
