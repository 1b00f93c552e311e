/*
 * Shows the topic list of one room in the index layout, reusing a single inflated view across
 * onCreateView calls. StateVars.roomInfo records the room currently on screen. Seeing the same
 * room again counts as already updated, so cached topics are shown instead of fetching, and
 * preDestroyMe clears it so the next visit fetches again.
 */
package gr.dorrafen.rooms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.RefreshableListView;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.IndexFragment;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

public class TopicsFragment extends IndexFragment implements View.OnClickListener{
	public TopicsFragment()
	{
		
	}
	@SuppressLint("ValidFragment")
	public TopicsFragment(RoomInfo info, Boolean firstTimeVisit_)
	{
		roomInfo = info;
		
	}
	
	private TouchableButton infoButton;
	private boolean hasUpdatedFromServer;
	/**
	 * Must be non-null before onCreateView builds contents, since its isNew flag and topicsManager
	 * are read there.
	 */
	public RoomInfo roomInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (fragmentsView == null) 
		{
			fragmentsView = inflater.inflate(R.layout.fragment_index, container, false);
			
			listViewRefreshable = (RefreshableListView) fragmentsView.findViewById(R.id.index_listview);  
			listViewRefreshable.setOnRefreshListener(this);	
			backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
			((TextView)fragmentsView.findViewById(R.id.top_title)).setText(R.string.title_choosetopic);
			((TextView)fragmentsView.findViewById(R.id.top_title)).setSelected(true);
			
			infoButton = (TouchableButton)fragmentsView.findViewById(R.id.home_settings);
			ApiHandler.setBackground(infoButton, Globals.context.getResources().getDrawable(R.drawable.header_but_info2));
			infoButton.setOnClickListener(this);
		}
		else
		{
	        // A reused view still attached to its old parent is detached first, because an Android
	        // view can have only one parent.
	        if (fragmentsView.getParent() != null) ((android.view.ViewGroup) fragmentsView.getParent()).removeView(fragmentsView);	        
		}
				
		if(StateVars.roomInfo != null && StateVars.roomInfo == roomInfo)
		{
			hasUpdatedFromServer = true;
		}
		else
		{
			StateVars.roomInfo = roomInfo;
		}
		
		// Only the page adapter's target fragment loads contents and wires the back button; other
		// instances just return the view.
		if(pageAdapter != null && mainFragment != null && pageAdapter.targetFragment == this) // create contents only if its supposed to!
		{
			// Cached topics are shown for new rooms or when already updated. Otherwise the room
			// fetches once, and the flag stops a repeat fetch on the next onCreateView.
			if(roomInfo.isNew || hasUpdatedFromServer)
			{
				updateContents(roomInfo.topicsManager.contents);
			}
			else
			{
				hasUpdatedFromServer = true;
				roomInfo.updateFromServer(true);
			}	
			
			if(pageAdapter != null)
				backbutton.setOnClickListener(pageAdapter);
			
			mainFragment.fragmentDidCreateView(this);
			
		}
	    		
		return fragmentsView;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);			
		// mainFragment is used without a null check, so it must be set before the fragment
		// attaches.
		mainFragment.fragmentDidAttachView( this);
	}
	
	@Override
	public void preDestroyMe(Boolean isFromUserAction)
	{
		StateVars.roomInfo = null;		
		super.preDestroyMe(isFromUserAction);
	}
	
	@Override
	public void onClick(View view) {
		if(infoButton == view)
		{
			showInfo(roomInfo);
		}
		
	}
	
}
