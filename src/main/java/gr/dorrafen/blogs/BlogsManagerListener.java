package gr.dorrafen.blogs;

/**
 * Callbacks from BlogsManager, always posted to the main activity's UI thread.
 */
public interface BlogsManagerListener {
	void blogsManagerDidFinishUpdate(BlogsManager labsMng);
	void blogsManagerDidFailUpdate(BlogsManager labsMng);
	void blogsManagerDidRestoredFromLocal(BlogsManager labsMng);
}
