/*
 * Backs the comments list with two row kinds, one for the PostEntryInfo and one for each
 * PostCommentInfo. The rows are read from contents, which the fragment can replace. A recycled row
 * of the wrong kind is parked in the pool for its kind. A row of the needed kind is then taken
 * from its own pool or built new.
 */
package gr.dorrafen.rooms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostCommentRowView;
import gr.dorrafen.ui.generic.PostEntryRowView;

import java.util.ArrayList;
import java.util.List;

public class PostCommentsArrayAdapter extends ClearViewArrayAdapter<CVSaveInfo> {

	/**
	 * getCount and getItem read this field, not the list passed to super. Replacing it and
	 * notifying changes what the list shows.
	 */
	public List<CVSaveInfo> contents;
	private View.OnClickListener clickListener;
	
	/**
	 * Rows parked for reuse, one pool per row kind.
	 */
	private List<View> spareEntryRows = new ArrayList<View>(0);
	private List<View> spareCommentRows = new ArrayList<View>(0);

	public PostCommentsArrayAdapter(Context context, int resource,
									List<CVSaveInfo> objects, View.OnClickListener listener) {

		super(context, resource, R.id.info_username, objects);
		contents = objects;
		clickListener = listener;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CVSaveInfo entry = getItem(position);
		
		View recycledView = null;
		
		if (entry instanceof PostEntryInfo) {
			
			if(convertView == null) {
				
				recycledView = new PostEntryRowView(clickListener);
				
			} else if(convertView instanceof PostCommentRowView){
				
				// The contains check stops the same row from being parked twice.
				if(!spareCommentRows.contains(convertView)) {
					
					spareCommentRows.add(convertView);
					
				}
				
				if(spareEntryRows.size() > 0) {
				
					// The pool is used as a stack: its last row is taken and removed.
					recycledView = spareEntryRows.get(spareEntryRows.size() - 1);
					spareEntryRows.remove(spareEntryRows.size() - 1);
					
				} else {
					
					recycledView = new PostEntryRowView(clickListener);
					
				}
				
			} else {
				
				// A recycled row that already has the right kind is reused as it is.
				recycledView = convertView;
				
			}
			((PostEntryRowView)recycledView).updateView((PostEntryInfo) entry);
			((PostEntryRowView)recycledView).like_text.setText(Globals.context.getString(R.string.likes));
			
		} else if (entry instanceof PostCommentInfo) {
			
			if(convertView == null) {
				
				recycledView = new PostCommentRowView(clickListener);
				
			} else if(convertView instanceof PostEntryRowView){
				
				// This mirrors the entry branch with the two pools swapped: a parked entry row is
				// kept, and a comment row comes from its own pool or is built new.
				if(!spareEntryRows.contains(convertView)) {
					
					spareEntryRows.add(convertView);
					
				}
				
				if(spareCommentRows.size() > 0) {
				
					recycledView = spareCommentRows.get(spareCommentRows.size() - 1);
					spareCommentRows.remove(spareCommentRows.size() - 1);
					
				} else {
					
					recycledView = new PostCommentRowView(clickListener);
					
				}
				
			} else {
				
				recycledView = convertView;
				
			}
			
			((PostCommentRowView)recycledView).updateView((PostCommentInfo)entry);
			
		}

		// An item that is neither kind leaves this as null.
		return recycledView;
		
	}

	@Override
	public int getCount() {
		
		return contents.size();
		
	}

	@Override
	public CVSaveInfo getItem(int position) {
		
		return contents.get(position);
		
	}

}
