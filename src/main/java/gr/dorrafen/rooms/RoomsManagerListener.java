/*
 * Callbacks that RoomsManager posts on the UI thread after restoring, updating or failing.
 */
package gr.dorrafen.rooms;

public interface RoomsManagerListener {
	public void roomsManagerDidRestoredFromLocal(RoomsManager manager);
	public void roomsManagerDidFinishUpdate(RoomsManager manager);
	public void roomsManagerDidFailUpdate(RoomsManager manager);
}
