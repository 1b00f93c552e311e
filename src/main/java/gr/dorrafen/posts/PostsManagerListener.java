/*
 * Callbacks a PostsManager sends when a full, recent or older update finishes, or when a single
 * entry is retrieved or liked.
 */
package gr.dorrafen.posts;

public interface PostsManagerListener {

	public void postsManagerDidFinishUpdate(PostsManager posts);	
	public void postsManagerDidFinishShowRecentUpdate(PostsManager posts);
	public void postsManagerDidFinishShowMoreUpdate(PostsManager posts);
	public void postsManagerDidRetrieveEntry(PostsManager posts, PostEntryInfo entry);
	public void postsManagerDidLikeEntry(PostsManager posts, PostEntryInfo entry);
	
}
