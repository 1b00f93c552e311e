/*
 * Shows a page titled with the social string, using the mission page layout. onCreateView stores
 * the view and this instance in inherited fields. The other lifecycle overrides only call the
 * superclass.
 */
package gr.dorrafen.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.ClearViewFragment;

//========================================================================================================
//Class HomeCommunityFragment
//========================================================================================================
public class HomeCommunityFragment extends ClearViewFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The layout must contain top_title, which is cast to TextView and selected after its text
		// is set.
		fragmentsView = inflater.inflate(R.layout.page_home_mission, container, false);
		
		((TextView)fragmentsView.findViewById(R.id.top_title)).setText(R.string.title_social);
		((TextView) fragmentsView.findViewById(R.id.top_title)).setSelected(true);
		
		// myInstance is an inherited field, set only after the view exists.
		myInstance = this;
		
		return fragmentsView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
