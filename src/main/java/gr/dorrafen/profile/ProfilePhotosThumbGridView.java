/*
 * Adds a public adapter field to the base grid; nothing in this class sets it or hands it to the
 * grid.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.util.AttributeSet;

import gr.dorrafen.ui.generic.ProfilePhotosGridViewAdapter;

/**
 * Paged grid of a profile's photos. ProfilePhotosFragment creates and sets photosAdapter.
 */
public class ProfilePhotosThumbGridView extends ProfileThumbGridView {
	/**
	 * Stays null until it is assigned from outside.
	 */
	public ProfilePhotosGridViewAdapter photosAdapter;

	public ProfilePhotosThumbGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
