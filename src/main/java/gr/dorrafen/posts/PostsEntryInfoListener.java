/*
 * Callback fired when a post entry finishes retrieving its comments.
 */
package gr.dorrafen.posts;

public interface PostsEntryInfoListener {

	public void postEntryInfoDidRetrieveComments(PostEntryInfo entry);
	
}
