/*
 * HomeManager posts both callbacks to the main activity's UI thread when a refresh ends.
 */
package gr.dorrafen.home;

import gr.dorrafen.http.GeneralManagerListener;

public interface HomeManagerListener extends GeneralManagerListener {
	
	public void homeManagerDidFinishUpdate(HomeManager manager);
	
	/**
	 * Called after request errors; previously loaded contents are left as they were.
	 */
	public void homeManagerDidFailUpdate(HomeManager manager);
	
}
