/*
 * Main profile page for the principal user; on creation it refreshes the header and tells the main
 * fragment, and it forwards follow and unfollow results to the follow list.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.user.UserInfo;
import gr.dorrafen.user.UserProfile;

public class ProfilePrincipalMainFragment extends ProfileMainFragment implements FollowActionListener, View.OnClickListener {
	
	
	//============================= Fragment Logic ===========================
	@SuppressLint("ValidFragment")
	public ProfilePrincipalMainFragment(UserInfo user) {
		super(user);
	} 
	public ProfilePrincipalMainFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Runs only on first creation, so the main fragment is told once per fragment.
		if (mainFragment != null && firstTimeCreation) {
			updateHeader();
			mainFragment.fragmentDidCreateView(this);
		}
		return fragmentsView;
	}
	
	// ============== Follow Action Listener ==================
	@Override
	public void notifyFollowActionListenerDidFinishFollowUnfollow(UserProfile profile) {
		// The follow list is updated only if the page adapter and its follow fragment both exist.
		if (profilePageAdapter != null)
			if (profilePageAdapter.followFragment !=null)
				profilePageAdapter.followFragment.updatedProfileInContents(profile);
	}
	
}
