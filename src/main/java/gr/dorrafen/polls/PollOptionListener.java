/*
 * Callbacks PollOption posts to the UI thread after a save.
 */
package gr.dorrafen.polls;

// Protocol
public interface PollOptionListener 
{
	public void pollOptionDidFinishSaving(PollOption pollOption);
	public void pollOptionDidFailSaving(PollOption pollOption);
}
