/*
 * Lifecycle contract for repeating work: start it once, then cancel it and restart it, with every
 * implementer tracked in one shared set.
 */
package gr.dorrafen.generic;

/**
 * An object with a repeating background task. Implementers add themselves to
 * Globals.schedulersSet on start and remove themselves on cancel, so MainActivity can suspend and
 * resume them all.
 */
public interface ClearViewScheduledService {
	void startScheduledRequests();
	void restartScheduledSaving();
	void cancelScheduledSaving();
}
