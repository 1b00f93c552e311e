/*
 * Fills listview_row rows from a list of PollInfo with the title, the short description, and
 * either the poll's large image or a bundled icon.
 */
package gr.dorrafen.polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;

import java.util.List;

public class PollsArrayAdapter extends ArrayAdapter<PollInfo>
{
	// Implementation
	
	public PollsArrayAdapter(Context context, List<PollInfo> objects)
	{
		super(context, R.layout.listview_row, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PollInfo pollInfo = getItem(position);
		
		// Construct the View from the xml resource
		if (convertView == null)
		{
			// A recycled row is reused as it is; a row is inflated only when none is given.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_row, null);
		}
			
		// Populate the cell
			
		// Superclass members
		
		TextView title = (TextView) convertView.findViewById(R.id.info_title);
		TextView descr = (TextView) convertView.findViewById(R.id.info_description);
		SmartImageView imageView = (SmartImageView) convertView.findViewById(R.id.info_img);
		
		title.setText(pollInfo.title);
		descr.setText(pollInfo.shortDescr);
		
		// The remote large image is used only when the image view, the asset and its large address
		// are all present; otherwise the bundled icon is set.
		if (imageView != null && pollInfo.asset != null && pollInfo.asset.addressLarge != null)
		{
			imageView.setImageUrl(pollInfo.asset.addressLarge);	
		}
		else
		{
			imageView.setImageResource(R.drawable.table_row_icon4);
		}
		
		return convertView;
	}
}
