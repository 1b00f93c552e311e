/*
 * Callback that receives the change in size of a post input's edit area.
 */
package gr.dorrafen.ui.generic;

public interface PostInputViewListener
{
	abstract void postInputViewMeasureChange(int deltaWidth, int deltaHeight);
}
