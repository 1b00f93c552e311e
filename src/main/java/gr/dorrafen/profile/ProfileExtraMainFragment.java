/*
 * Profile main fragment that adds a follow or unfollow button to the header and reports finished
 * follow actions to an optional listener. After the base class builds the view, the header is
 * refreshed and the main fragment is told the view exists. Each header refresh also updates the
 * follow controls.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.user.UserProfile;

public class ProfileExtraMainFragment extends ProfileMainFragment
{
	public FollowActionListener followActionListener;
	public ClearViewFragment parentFragment;
	
	
	public ProfileExtraMainFragment() {}
	
	@SuppressLint("ValidFragment")
	public ProfileExtraMainFragment(UserInfo userInfo, FollowActionListener listener)
	{
		super(userInfo);
		followActionListener = listener;
	}
	
	@SuppressLint("ValidFragment")
	public ProfileExtraMainFragment(UserInfo userInfo, FollowActionListener listener, ClearViewFragment parentFragment)
	{
		super(userInfo);
		followActionListener = listener;
		this.parentFragment = parentFragment;
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (mainFragment != null)
		{
			updateHeader();
			
			mainFragment.fragmentDidCreateView(this);
		}
		
		return fragmentsView;
	}
	
	
	// Update button followLabel
	@Override
	protected void updateHeaderContents(UserProfile userProfile)
	{
		super.updateHeaderContents(userProfile);
		
		updateFollowButton();
	}
	
	/**
	 * Controls appear only when the follow feature is enabled and the profile differs from the
	 * signed-in user in id or admin flag. If canFollow is set, the follow button shows; otherwise
	 * the unfollow button does. Either way, the label names the screen name. When the condition
	 * fails, the views keep their previous state.
	 */
	private void updateFollowButton()
	{
		if ( (profile.id != MainUserInfo.getInstance().id || profile.isAdmin != MainUserInfo.getInstance().isAdmin) && MainUserInfo.getInstance().allowFollowFunctionality)
		{
			followLabel.setVisibility(View.VISIBLE);
			if (profile.canFollow)
			{
				unfollowButton.setVisibility(View.GONE);
				followButton.setVisibility(View.VISIBLE);
				followLabel.setText("Follow " + profile.screenName);
				followButton.setOnClickListener(this);
			}
			else
			{
				followButton.setVisibility(View.GONE);
				unfollowButton.setVisibility(View.VISIBLE);
				followLabel.setText("Unfollow " + profile.screenName);
				unfollowButton.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * The local profile and buttons are refreshed first. The updated profile is then passed to the
	 * listener on the UI thread.
	 */
	@Override
	public void userProfileDidFinishFollowUnfollow(UserProfile info)
	{
		// Update the user profile
		profile.updateFromUserInfo(info);
		// Update views
		updateFollowButton();
		
		if (followActionListener != null)
		{
			Globals.mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					followActionListener.notifyFollowActionListenerDidFinishFollowUnfollow(profile);
				}
			});
			
		}
	}
}
