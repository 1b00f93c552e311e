/*
 * One grid cell for a user in a follow list. The constructor inflates the layout, keeps the child
 * views and binds the given user through setup, which can be called again to rebind the cell.
 * Clicks on the cell go to the listener passed in, if any.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.UserInfo;

public class UserInfoFollowGridItem extends RelativeLayout implements View.OnClickListener {

	public TextView username;
	public TextView followers;
	public TextView date;
	public SmartImageView img;
	public UserInfo user;
	public int id;
	public OnClickListener listener;
	
	public UserInfoFollowGridItem(UserInfo userInfo, OnClickListener listener) {
		
		// The cell is built on Globals.context, not on a context passed in.
		super(Globals.context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_follow_grid_item, this, true);

		img = (SmartImageView)findViewById(R.id.follower_img);
		username = (TextView)findViewById(R.id.profile_follow_username);
		followers = (TextView)findViewById(R.id.profile_following);
		date = (TextView)findViewById(R.id.profile_date_follow);
		
		this.listener = listener;
		
		setOnClickListener(this);
		setup(userInfo);

	}
	
	public void setup(UserInfo userInfo) {
		
		user = userInfo;
		
		// A null user or an id below zero counts as no user: all texts are blanked and the default
		// avatar is shown. For example, id -1 gives an empty cell.
		if (user != null && user.id > -1) {
			
			// A missing asset or an empty address falls back to the avatar. An asset whose
			// addressOriginal is null would throw here.
			if (user.asset != null && !user.asset.addressOriginal.isEmpty()) {

				img.setImageUrl(user.asset.addressOriginal);

			}
			else {

				img.setImageDrawable(getResources().getDrawable(R.drawable.avatar));

			}
			
			username.setText((user.screenName != null ? user.screenName : ""));
			// For example, a countFollowing of 12 shows "12 " followed by the following string.
			followers.setText(String.valueOf(user.countFollowing) + " " + getResources().getString(R.string.following));
			date.setText((user.joined != null ? user.joined : ""));
			
		}
		else {
		
			username.setText("");
			followers.setText("");
			date.setText("");
			img.setImageDrawable(getResources().getDrawable(R.drawable.avatar));
		
		}
		
	}

	@Override
	public void onClick(View v) {

		// With no listener, a click does nothing. Otherwise the listener receives this cell as the
		// clicked view.
		if (listener != null) {
			
			listener.onClick(v);
			
		}
		
	}
	
}
