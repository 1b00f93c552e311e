/*
 * Callback told which touchable list row detected a touch.
 */
package gr.dorrafen.ui.generic;

import gr.dorrafen.utils.TouchableListViewRow;

public interface TouchableListener
{
	void touchEventDetected(TouchableListViewRow row_view);
}
