/*
 * Callbacks a posts feed sends its observer when an update, a recent or older load, a comment
 * save, or an entry retrieval or like completes.
 */
package gr.dorrafen.posts;

public interface PostsInfoListener {

	public void postsInfoDidFinishUpdate(PostsInfo posts);
	public void postsInfoDidSaveComment(PostsInfo posts, PostCommentInfo comment);
	public void postsInfoDidFinishShowRecentUpdate(PostsInfo posts);
	public void postsInfoDidFinishShowMoreUpdate(PostsInfo posts);
	public void postsInfoDidRetrieveEntry(PostsInfo posts, PostEntryInfo entry);
	public void postsInfoDidLikeEntry(PostsInfo posts, PostEntryInfo entry);
	
}
