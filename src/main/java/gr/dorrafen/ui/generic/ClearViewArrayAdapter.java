/*
 * Array adapter over CVInfo subclasses that keeps the backing list and layout resource in public
 * fields and hands items out typed as CVInfo.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import java.util.List;

public class ClearViewArrayAdapter<T extends CVInfo> extends ArrayAdapter<T> {
	public Boolean saveButtonClicked;
	public List<T> objects;
	public int layout;
	public SmartImageView imageView;
	public ImageView arrowsView;
	public TextView title;
	public TextView descr;
	public TextView indexText;
	
	public ClearViewArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		this.objects = objects;
		layout = resource;
	}
	
	public CVInfo getListItem(int position) {
		return getItem(position);
	}
}
