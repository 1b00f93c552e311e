/*
 * View for one badge. It inflates the badge item layout into itself, using the main activity as
 * context, then loads its image from the badge's address and shows its title.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;

public class ProfileBadgeView extends LinearLayout
{
	private SmartImageView img;
	private TextView title;
	
	
	public ProfileBadgeView(ProfileBadgeInfo badge)
	{
		super(Globals.mainActivity);
		
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_badge_item, this, true);
		
		img = (SmartImageView) this.findViewById(R.id.badge_img);
		title = (TextView) this.findViewById(R.id.badge_title);
		
		setupView(badge);
	}
	
	/**
	 * A null field leaves the matching view as the layout set it, but an empty string is still
	 * applied.
	 */
	private void setupView(ProfileBadgeInfo badge)
	{
		if (badge.imageAddress != null)
			img.setImageUrl(badge.imageAddress);
		
		if (badge.title != null)
			title.setText(badge.title);
		
	}
}
