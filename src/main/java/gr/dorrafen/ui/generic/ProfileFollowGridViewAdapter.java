/*
 * Grid adapter with one UserInfoFollowGridItem per user in list. Recycled items are reused by
 * giving them the new user.
 */
package gr.dorrafen.ui.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gr.dorrafen.profile.UserInfoFollowGridItem;
import gr.dorrafen.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ProfileFollowGridViewAdapter extends BaseAdapter
{
	public List<UserInfo> list = new ArrayList<UserInfo>(0);
	private View.OnClickListener clickListener;
	
	public 	ProfileFollowGridViewAdapter (List<UserInfo> list, View.OnClickListener clickListener)
	{
		this.list = list;
		this.clickListener = clickListener;
	}
	
	@Override
  public long getItemId(int position)
	{		
		return 2;  // hard coded
	}

	@Override
  public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
  public int getCount()
	{
		return this.list.size();
	}
	
	@Override
  public View getView(int position, View convertView, ViewGroup parent)
	{
		UserInfo  user =  list.get(position);
		
		// Only new items receive the click listener; recycled ones keep the listener they already
		// have and get only the new user through setup.
		if (convertView == null)
		{
			convertView = new UserInfoFollowGridItem(user, this.clickListener);
		}
		else
		{
			((UserInfoFollowGridItem)convertView).setup(user);
		}
		return convertView;
	}
}
