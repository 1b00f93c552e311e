/*
 * Declares a rooms-list page that adds nothing to IndexFragment.
 */
package gr.dorrafen.rooms;

import gr.dorrafen.ui.generic.IndexFragment;

public class RoomsFragment extends IndexFragment {
	
}
