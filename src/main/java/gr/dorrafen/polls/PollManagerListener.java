/*
 * Callbacks that a PollManager posts to the UI thread when a request finishes or fails.
 */
package gr.dorrafen.polls;

public interface PollManagerListener {
    void pollManagerDidFinishUpdate(PollManager pManager);
    void pollManagerDidFailUpdate(PollManager pManager);
}
