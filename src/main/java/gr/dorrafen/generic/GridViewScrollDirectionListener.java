/*
 * Gets true for an upward scroll and false otherwise.
 */
package gr.dorrafen.generic;

/**
 * Told which way a grid was last scrolled.
 */
public interface GridViewScrollDirectionListener {
	void notifyGridViewScrolledUp(boolean scrolledUp);
}
