/*
 * Receives BlogsManager's outcomes: update finished, update failed, or restored locally.
 */
package gr.dorrafen.blogs;

public interface BlogsManagerListener {
	void blogsManagerDidFinishUpdate(BlogsManager manager);
	void blogsManagerDidFailUpdate(BlogsManager manager);
	void blogsManagerDidRestoredFromLocal(BlogsManager manager);
}
