/*
 * Binds a list of NotificationInfo items to list rows. getView either inflates the given layout
 * (mission lists) or builds a TouchableListViewRow wired to the listener. It caches the row's
 * child views in a ViewHolder tag, then sets title, description, arrow, count badge, image,
 * opacity and visibility from the item. Page items, rows without an image view and items without a
 * large asset address get a local drawable chosen by type; the rest load their image from that
 * address. isEnabled, getCount and getItem all read the same list passed to the constructor.
 */
package gr.dorrafen.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.TouchableListener;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.TouchableListViewRow;

import java.util.List;

//========================================================================================================
//Class HomeArrayAdapter
//========================================================================================================
public class HomeArrayAdapter extends ClearViewArrayAdapter<NotificationInfo> {

	/**
	 * Holds the caller's list reference itself, so getView, getItem and getCount see whatever that
	 * list holds at call time.
	 */
	private List<NotificationInfo> list;
	/**
	 * Chooses how getView builds a new row and whether resetRowStyle runs on each bind.
	 */
	private Boolean isMissionList;
	/**
	 * Used only for the TouchableListViewRow rows built when isMissionList is false.
	 */
	private TouchableListener listener;

	public HomeArrayAdapter(Context context, int resource, List<NotificationInfo> objects,Boolean isMissionList, TouchableListener listener) {
		super(context,resource,R.id.info_description,objects);
		// layout is a superclass field; it is read only when inflating mission rows.
		this.layout = resource;
		this.list = objects;
		this.isMissionList = isMissionList;
		this.listener=listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotificationInfo info = list.get(position);

		// A recycled view must already carry the ViewHolder tag set in this branch, because the
		// else branch casts its tag without checking.
		if (convertView == null) {
			if(isMissionList){
				// inflate the item layout
				LayoutInflater inflater = LayoutInflater.from(getContext());
				// Inflating with a null parent means the layout's root layout parameters are not
				// applied from the list.
				convertView = inflater.inflate(layout, null);
			}
			else{
				// Rows built here may lack some child ids, so descr, arrowsView, indexText and
				// imageView are null-checked below; title is not, so every row type must contain
				// info_title.
				convertView = new TouchableListViewRow(null, listener);
			}

			// initialize the view holder
			title = (TextView) convertView.findViewById(R.id.info_title);
			descr = (TextView) convertView.findViewById(R.id.info_description);
			imageView = (SmartImageView) convertView.findViewById(R.id.info_img);
			arrowsView = (ImageView) convertView.findViewById(R.id.right_arrows);
			indexText = (TextView) convertView.findViewById(R.id.tasks_index);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = title;
			viewHolder.descr = descr;
			viewHolder.imageView = imageView;
			viewHolder.arrowsView = arrowsView;
			viewHolder.indexText = indexText;
			convertView.setTag(viewHolder);
		} 
		else {
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			title = viewHolder.title;
			descr = viewHolder.descr;
			imageView = viewHolder.imageView;
			arrowsView = viewHolder.arrowsView;
			indexText = viewHolder.indexText;
		}
		
		// Runs on every bind of a touchable row, new or recycled, before the item's values are
		// applied.
		if(!isMissionList){
			((TouchableListViewRow)convertView).resetRowStyle();
		}
		
		title.setText(info.title);
		if (descr!=null) descr.setText(info.shortDescr);

		// Only incomplete items get the blue arrow; a completed item keeps whatever image its
		// arrow view already shows.
		if (!info.completed && arrowsView != null) {
			arrowsView.setImageResource(R.drawable.arrow_blue);
			arrowsView.setTag(R.drawable.arrow_blue);
		}
		// The badge is hidden by default; the home type cases below show it only when count is
		// above 0.
		if(indexText!=null){
			indexText.setVisibility(View.GONE);
		}

		//custom image
		if (info.type.name().equalsIgnoreCase(GeneralInfo.InfoType.InfoTypePage.name()) || imageView==null || info.asset==null || info.asset.addressLarge==null) {
			//default images, based on type
			int imgResource = 0;
			// Example: an InfoTypeHomeNews item with count 3 gets table_row_icon9, the
			// notifications arrow and a visible badge reading "3". With count 0 it gets the icon
			// only. Types with no case leave imgResource at 0.
			switch (info.type) {
			case InfoTypeHomeTasks:
				imgResource = R.drawable.table_row_icon8;
				if(info.count>0) {
					if (arrowsView != null) {
						arrowsView.setImageResource(R.drawable.notifications);
						arrowsView.setTag(R.drawable.notifications);
					}
					if(indexText!=null){
						indexText.setText(String.valueOf(info.count));
						indexText.setVisibility(View.VISIBLE);
					}
				}
				break;
			case InfoTypeHomeNews:
				imgResource = R.drawable.table_row_icon9;
				if(info.count>0){
					if (arrowsView != null) {
						arrowsView.setImageResource(R.drawable.notifications);
						arrowsView.setTag(R.drawable.notifications);
					}
					if(indexText!=null){
						indexText.setText(String.valueOf(info.count));
						indexText.setVisibility(View.VISIBLE);
					}
				}
				break;
			case InfoTypeHomeProfile:
				imgResource = R.drawable.table_row_icon10;
				if(info.count>0){
					if (arrowsView != null) {
						arrowsView.setImageResource(R.drawable.notifications);
						arrowsView.setTag(R.drawable.notifications);
					}
					if(indexText!=null){
						indexText.setText(String.valueOf(info.count));
						indexText.setVisibility(View.VISIBLE);
					}
				}
				break;
			case InfoTypeHomeSocial:
				imgResource = R.drawable.table_row_icon11;
				if(info.count>0) {
					if (arrowsView != null) {
						arrowsView.setImageResource(R.drawable.notifications);
						arrowsView.setTag(R.drawable.notifications);
					}
					if(indexText!=null){
						indexText.setText(String.valueOf(info.count));
						indexText.setVisibility(View.VISIBLE);
					}
				}
				break;
			case InfoTypeRoom:
				imgResource = R.drawable.table_row_icon2;
				break;
			case InfoTypeDiary:
				imgResource = R.drawable.table_row_icon3;
				break;
			case InfoTypePoll:
				imgResource = R.drawable.table_row_icon4;
				break;
			case InfoTypePage:
				// Because of the name check above, page items always reach this switch and so
				// always get mission_icon and arrow_on.
				imgResource = R.drawable.mission_icon;
				if(arrowsView!=null){
					arrowsView.setImageResource(R.drawable.arrow_on);
					arrowsView.setTag(R.drawable.arrow_on);
				}
				break;      
			default:
				break;
			}
			// A row layout without the image view shows no image.
			if (imageView != null) {
				// The tag records the resource id that was set, including 0 for unlisted types.
				imageView.setImageResource(imgResource);
				imageView.setTag(imgResource);
			}
		}
		else {
			//smart imageview, remote image
			imageView.setImageUrl(info.asset.addressLarge);
		}

		//enablity
		if (!info.enabled) {
			// Both branches set alpha and enabled state, because a recycled row keeps the previous
			// item's values otherwise.
			ApiHandler.setAlpha(convertView,0.4f);
			convertView.setEnabled(false);
		}
		else {
			ApiHandler.setAlpha(convertView,1.0f);
			convertView.setEnabled(true);
		}

		//visibility
		if (info.isVisible) {
			// A hidden item is still counted by getCount; only its row view is set to GONE.
			convertView.setVisibility(View.VISIBLE);
		}
		else {
			convertView.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * Any field may be null when the row lacks that id.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView descr;
		public SmartImageView imageView;
		public ImageView arrowsView;
		public TextView indexText;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Decides whether the list treats the row as selectable, using the same enabled flag that
		// dims the row.
		NotificationInfo info = getItem(position);
		return info.enabled;
	}


	@Override
	public int getCount() {
		// Counts every item, including those whose rows are hidden.
		return list.size();
	}

	@Override
	public NotificationInfo getItem(int position) {
		return list.get(position);
	}
}
