/*
 * Base fragment for list screens. Subclasses set fragmentsView; this class lays overlay info and
 * logout views on it, shows or hides an offline banner from Globals.connectionStatus on every
 * resume, and keeps only the touched list row highlighted. pageAdapter and mainFragment are
 * delegate references that preDestroyMe clears.
 */
package gr.dorrafen.ui.generic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.InfoView;
import gr.dorrafen.generic.LogoutView;
import gr.dorrafen.posts.PostsTopicFragment;
import gr.dorrafen.ui.RefreshableListView;
import gr.dorrafen.utils.TouchableButton;
import gr.dorrafen.utils.TouchableListViewRow;

public class ClearViewFragment extends Fragment implements TouchableListener {
	public ListView listView;			// General listview for infos.
	public View fragmentsView;		// Must set this everytime on every fragment.
	public ClearViewPagerAdapter pageAdapter;	// If fragment is within pager set that pager adapter here.
	public RelativeLayout connectionStatus;	// Main connection status view.
	protected InfoView infoView;		// Shared info view that is overlayed on main fragment.
	private LogoutView logoutView;		// Shared logout view that is overlayed on main fragment.
	public RefreshableListView listViewRefreshable;
	public ClearViewMainFragment mainFragment;	// Delegate
	public TouchableButton backbutton;
	public ClearViewFragment myInstance;
	public Boolean firstTimeVisit = false;
	
	public ListView fillListView(ArrayAdapter<?extends CVInfo> arrayAdapter, Integer fromResource, AdapterView.OnItemClickListener onClickItem) {
		// Looks the list up in the whole activity, not in fragmentsView; when it is absent, null
		// is returned and nothing is wired.
		ListView listview = (ListView)Globals.mainActivity.findViewById(fromResource);
		if(listview != null) {
			listview.setAdapter(arrayAdapter);
			listview.setOnItemClickListener(onClickItem);
			arrayAdapter.notifyDataSetChanged();
		}
		return listview;
	}
	
	public void showInfo(GeneralInfo info) {
		// A new overlay on each call, added to the parent of fragmentsView, so fragmentsView must
		// already be attached; earlier overlays are left in place.
		infoView = new InfoView(info);
		if(infoView.getParent() != null) {
			((ViewGroup)infoView.getParent()).removeView(infoView);
		}
		((ViewGroup)fragmentsView.getParent()).addView(infoView);
	}
	
	public void showLogout() {
		logoutView = new LogoutView();
		if(logoutView.getParent() != null) {
			((ViewGroup)logoutView.getParent()).removeView(logoutView);
		}
		((ViewGroup)fragmentsView.getParent()).addView(logoutView);
	}
	
	/* Fragment life cycle section */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Reads from fragmentsView, not the view argument, so subclasses must have set it in
		// onCreateView. The tag lets the settings handler find this fragment.
		connectionStatus = (RelativeLayout)fragmentsView.findViewById(R.id.connection_status_ll);
		fragmentsView.findViewById(R.id.home_settings).setTag(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The topic info is shown once, on the first resume after firstTimeVisit has been set.
		if(firstTimeVisit && this instanceof PostsTopicFragment) {
			((PostsTopicFragment)this).showInfo(((PostsTopicFragment)this).topicInfo);
			firstTimeVisit = false;
		}
		// Refreshes the banner on each resume, since connectivity may have changed while the
		// fragment was paused.
		connectionStatusChanged(Globals.connectionStatus);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Drops the delegate references so the fragment no longer reaches its main fragment or pager.
	 */
	public void preDestroyMe(Boolean isFromUserAction) {
		Globals.debug("ClearViewFragment preDestroyMe:"+this);
		mainFragment = null;
		pageAdapter = null;
	}
	
	public void connectionStatusChanged(boolean connExists) {
		// Both branches post to the UI thread, so this can be called from any thread; before
		// onViewCreated connectionStatus is null and nothing changes.
		if(connExists) {
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(connectionStatus != null) {
						connectionStatus.setVisibility(View.GONE);
						if(listViewRefreshable != null) {
						}
					}
				}
			});
		}
		else {
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(connectionStatus != null) {
						connectionStatus.setVisibility(View.VISIBLE);
						TextView tv = ((TextView)connectionStatus.findViewById(R.id.connection_status_text));
						// Selecting the text view is what lets a marquee scroll, if the layout
						// sets one.
						tv.setSelected(true);
						if(listViewRefreshable != null) {
							listViewRefreshable.mArrowUp = false;
						}
					}
				}
			});
		}
	}
	
	@Override
	public void touchEventDetected(TouchableListViewRow sender) {
		// Resets every visible row except the sender; a child that is not a TouchableListViewRow
		// throws ClassCastException, which the empty catch skips.
		if(listView != null) {
			for(int i = 0; i < listView.getChildCount(); i++) {
				try {
					TouchableListViewRow row = (TouchableListViewRow)listView.getChildAt(i);
					if(row.equals(sender) == false) {
						row.resetRowStyle();
					}
				}
				catch(Exception e) {}
	        }
		}
		// The same pass for the pull-to-refresh list, since a screen may use either list.
		if(listViewRefreshable != null) {
			for(int i = 0; i < listViewRefreshable.getChildCount(); i++) {
				try {
					TouchableListViewRow row = (TouchableListViewRow)listViewRefreshable.getChildAt(i);
					if(row.equals(sender) == false) {
						row.resetRowStyle();
					}
				}
				catch(Exception e) {}
	        }
		}
	}
}
