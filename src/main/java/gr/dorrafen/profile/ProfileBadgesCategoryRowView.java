/*
 * View for one badge category: a title above a grid with one ProfileBadgeView per badge. Both
 * constructors inflate the row layout into the view. The no-argument one leaves it unfilled until
 * setupRow is called.
 */
package gr.dorrafen.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.AssetThumbGridView;

import java.util.ArrayList;
import java.util.List;

public class ProfileBadgesCategoryRowView extends LinearLayout
{
	/**
	 * Field initializers run after super(Globals.mainActivity), so getContext() is already set
	 * here.
	 */
	private LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private TextView title;
	private AssetThumbGridView badgesGrid;
	
	
	public ProfileBadgesCategoryRowView(ProfileBadgeCategory category)
	{
		super(Globals.mainActivity);
		
		layoutInflater.inflate(R.layout.profile_category_row, this, true);
		
		title = (TextView) this.findViewById(R.id.badge_category_title);
		badgesGrid = (AssetThumbGridView) this.findViewById(R.id.category_badges_gridview);
		
		setupRow(category);
	}
	public ProfileBadgesCategoryRowView()
	{
		super(Globals.mainActivity);
		
		layoutInflater.inflate(R.layout.profile_category_row, this, true);
		
		title = (TextView) this.findViewById(R.id.badge_category_title);
		badgesGrid = (AssetThumbGridView) this.findViewById(R.id.category_badges_gridview);
	}
	
	/**
	 * Returns false for a null category or one with no badges. In the second case the title is
	 * still set, but the grid keeps any earlier adapter.
	 */
	public Boolean setupRow(ProfileBadgeCategory category)
	{
		Boolean success;
		
		if (category == null)
			success = false;
		else
		{
			if (category.title != null)
				title.setText(category.title);
			
			if (category.badges != null && !category.badges.isEmpty())
			{
				badgesGrid.setAdapter(new BadgesGridAdapter(category.badges));
				success = true;
			}
			else
				success = false;
		}
		
		return success;
	}
	
	
	private class BadgesGridAdapter extends BaseAdapter
	{
		public List<ProfileBadgeInfo> badges = new ArrayList<ProfileBadgeInfo>(0);
		
		
		/**
		 * Keeps the given list itself, so later changes to it show after the grid refreshes.
		 */
		public BadgesGridAdapter(List<ProfileBadgeInfo> _badges)
		{
			badges = _badges;
		}
		
		
		@Override
		public int getCount() {return badges.size();}

		@Override
		public Object getItem(int position) {return badges.get(position);}

		@Override
		public long getItemId(int position) {return 2;}

		@Override
		public View getView(int position, View convertView, ViewGroup container)
		{
			// A new ProfileBadgeView is built on each call; convertView is not reused.
			return new ProfileBadgeView((ProfileBadgeInfo)getItem(position));
		}
	}
}
