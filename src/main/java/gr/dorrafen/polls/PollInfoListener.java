/*
 * Callbacks that PollInfo posts to the UI thread for updates and option saves.
 */
package gr.dorrafen.polls;

public interface PollInfoListener {
    void pollInfoDidFinishUpdate();
    void pollInfoDidFailUpdate();
    void pollInfoDidFinishSaving(PollInfo info);
    void pollInfoDidFailSaving(PollInfo info);
}
