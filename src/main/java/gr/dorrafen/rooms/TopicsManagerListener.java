/*
 * Callbacks a TopicsManager uses to report a finished or failed update.
 */
package gr.dorrafen.rooms;

public interface TopicsManagerListener {
	public abstract void topicsManagerDidFinishUpdate(TopicsManager manager);
	public abstract void topicsManagerDidFailUpdate(TopicsManager manager);
}
