/*
 * Feeds a list of PostEntryInfo items to a list view, drawing each as a PostEntryRowView that
 * shares one click listener. Count and items come from the contents list, which is held by
 * reference.
 */
package gr.dorrafen.posts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.PostEntryRowView;

import java.util.List;

public class PostsArrayAdapter extends ClearViewArrayAdapter<PostEntryInfo> {

	private View.OnClickListener clickListener;
	public List<PostEntryInfo> contents;
	
	public PostsArrayAdapter(Context context, int textViewResourceId,List<PostEntryInfo> objects, View.OnClickListener listener) {
		super(context, textViewResourceId, R.id.info_username, objects);
		
		contents = objects;
		clickListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PostEntryInfo entry = getItem(position);
		
		// Rows are recycled, so updateView must fully reset a reused row for its new entry.
		if (convertView == null)
			convertView = new PostEntryRowView( clickListener );
		
		
		((PostEntryRowView) convertView).updateView(entry);
		
		
		return convertView;
	}

	@Override
	public int getCount() {
		// The count comes from contents, not from the superclass storage.
		return contents.size();
	}

	@Override
	public PostEntryInfo getItem(int position) {
		return contents.get(position);
	}
	
	
	
}
