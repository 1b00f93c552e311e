/*
 * Returns each stored thumb view itself and ignores convertView. Reporting IGNORE_ITEM_VIEW_TYPE
 * keeps the list from handing these views back for reuse. Before a view is returned it is taken
 * out of any other parent, because a view can have only one parent.
 */
package gr.dorrafen.ui.generic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gr.dorrafen.assets.AssetThumbView;

import java.util.List;

/**
 * Shows a list of thumb views as they are. The views are cached on their assets and may move
 * between grids, so they are never recycled.
 */
public class AssetThumbGridViewAdapter extends BaseAdapter {
	public List<AssetThumbView> list;

	public AssetThumbGridViewAdapter(List<AssetThumbView> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AssetThumbView view = list.get(position);
		// Still shown in another row's grid. AdapterView refuses removeView, so it is taken out
		// the way its layout pass does.
		if (view.getParent() != null && view.getParent() != parent) {
			ViewGroup oldParent = (ViewGroup) view.getParent();
			oldParent.removeViewInLayout(view);
			// Lets the old grid lay out again without the view.
			oldParent.requestLayout();
		}
		return view;
	}
}
