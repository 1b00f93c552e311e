package gr.dorrafen.polls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.ClearViewArrayAdapter;
import gr.dorrafen.ui.generic.TouchableListener;
import gr.dorrafen.utils.TouchableListViewRow;

import java.util.List;

// Class declaration
public class PollOptionsArrayAdapter extends ClearViewArrayAdapter<PollOption>
{
	// Members
	private final int iconId;
	private TouchableListener listener;
	/**
	 * getCount and getItem read this list rather than the base adapter's storage. Assigning a new
	 * list here changes the data source.
	 */
	public List<PollOption> contents;
	
	
	// Implementation
	
	public PollOptionsArrayAdapter(Context context, int resource, List<PollOption> objects)
	{
		super(context, resource, R.id.info_username, objects);
		
		// Every row shows the same empty-tick icon.
		iconId = R.drawable.poll_tick_empty;
		listener = null;
		contents = objects;
	}
	
	public PollOptionsArrayAdapter(Context context, int resource, List<PollOption> objects, TouchableListener listener)
	{
		this(context, resource, objects);
		// Only rows created after this call get the listener. The three-argument constructor
		// leaves rows with a null listener.
		this.listener = listener;
	}
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	PollOption pollOption;
    	
    	// Obtain current object
    	pollOption = getItem(position);
		
		// Create a new ListViewRow if required
        TouchableListViewRow itemView;
		
        // A recycled view is cast straight to TouchableListViewRow. This holds only while every
        // row comes from this method.
        if (convertView == null)
        {
        	// Construct the View from the xml resource
        	itemView = new TouchableListViewRow(R.layout.listview_row_polls, listener);	
        }
        else
        {
        	// Reuse an available ListViewRow
        	itemView = (TouchableListViewRow) convertView;
        }

        // Reset the style of the row
    	itemView.resetRowStyle();
        
        // Set the row
    	itemView.title.setText(pollOption.title);
    	itemView.img.setImageResource(iconId);
    	// The tag mirrors the resource id, so the icon currently shown can be read back from the
    	// view.
    	itemView.img.setTag(iconId);
    	
        // Save object for further handling (used at the ListView listener)
    	itemView.setTag(pollOption);
    	
        return itemView;
    }

    
    @Override
    public int getCount()
    {
    	return contents.size();
    }
    
    @Override
    public PollOption getItem(int position)
    {
    	return contents.get(position);
    }
}
