/*
 * Declares the blog index list page with no changes to IndexFragment.
 */
package gr.dorrafen.blogs;

import gr.dorrafen.ui.generic.IndexFragment;

public class BlogsFragment extends IndexFragment {

}
