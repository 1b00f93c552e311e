/*
 * Callbacks by which UserProfile reports a finished fetch, local restore or follow change, or a
 * failure with an error or a server message.
 */
package gr.dorrafen.user;

public interface UserProfileListener {

    public void userProfileDidFinishRestoreFromLocal(UserProfile userProfile);

    public void userProfileDidFinishUpdate(UserProfile userProfile);

    public void userProfileDidFinishFollowUnfollow(UserProfile userProfile);

    public void userProfileDidFailWithError(UserProfile userProfile, Throwable error);

    public void userProfileDidFailWithMessage(UserProfile userProfile, String message);

}
