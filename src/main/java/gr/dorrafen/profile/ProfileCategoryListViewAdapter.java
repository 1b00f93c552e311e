/*
 * Backs a list with the public categoriesList and uses the position as the item id. A recycled row
 * of the right type is refilled through setupRow; anything else, including a null convertView,
 * gets a new row.
 */
package gr.dorrafen.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * One ProfileBadgesCategoryRowView per badge category.
 */
public class ProfileCategoryListViewAdapter extends BaseAdapter {
	/**
	 * Public and read on every call, so a list that is replaced or changed shows up after the next
	 * data-set-changed notification.
	 */
	public List<ProfileBadgeCategory> categoriesList;

	public ProfileCategoryListViewAdapter(List<ProfileBadgeCategory> categories) {
		categoriesList = categories;
	}

	@Override
	public int getCount() {
		return categoriesList.size();
	}

	@Override
	public Object getItem(int position) {
		return categoriesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProfileBadgeCategory category = categoriesList.get(position);
		if (convertView instanceof ProfileBadgesCategoryRowView) {
			((ProfileBadgesCategoryRowView) convertView).setupRow(category);
			return convertView;
		}
		return new ProfileBadgesCategoryRowView(category);
	}
}
