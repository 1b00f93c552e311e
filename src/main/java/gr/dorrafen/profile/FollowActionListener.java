/*
 * Callback that receives a profile once a follow or unfollow finishes.
 */
package gr.dorrafen.profile;

import gr.dorrafen.user.UserProfile;

public interface FollowActionListener
{
	public void notifyFollowActionListenerDidFinishFollowUnfollow(UserProfile info);
}
