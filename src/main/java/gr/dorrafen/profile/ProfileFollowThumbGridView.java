/*
 * Takes only the follow adapter type in setAdapter and keeps a typed reference to the adapter it
 * was given.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.util.AttributeSet;

import gr.dorrafen.ui.generic.ProfileFollowGridViewAdapter;

/**
 * Paged grid of the users a profile follows or is followed by.
 */
public class ProfileFollowThumbGridView extends ProfileThumbGridView {
	/**
	 * Null until setAdapter is called.
	 */
	public ProfileFollowGridViewAdapter followersAdapter;

	public ProfileFollowThumbGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the adapter in followersAdapter, so later pages update it instead of replacing it.
	 */
	public void setAdapter(ProfileFollowGridViewAdapter adapter) {
		// The base grid gets the adapter first, and the typed field is set after it.
		super.setAdapter(adapter);
		followersAdapter = adapter;
	}
}
