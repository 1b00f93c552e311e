/*
 * getPageIdx is the set of pages already held; what it contains decides which pages count as
 * unvisited.
 */
package gr.dorrafen.generic;

import java.util.Set;

/**
 * Told when a grid scrolls to a page that getPageIdx does not hold yet.
 */
public interface GridViewScrollPositionListener {
	void notifyUnvisitedPageReached(Integer pageReached);
	Set<Integer> getPageIdx();
}
