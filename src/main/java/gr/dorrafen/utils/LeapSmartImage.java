/*
 * A SmartImageView that only adds a constructor taking a context.
 */
package gr.dorrafen.utils;

import android.content.Context;

import com.loopj.android.image.SmartImageView;

public class LeapSmartImage extends SmartImageView {
	public LeapSmartImage(Context context) {
		super(context);
	}
}
