/*
 * Shows a placeholder page with a message taken from a GeneralInfo and an optional top title, and
 * wires its back button to the home pager when there is one.
 */
package gr.dorrafen.ui.generic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.home.HomeViewPagerAdapter;
import gr.dorrafen.utils.TouchableButton;

public class CheckLaterFragment extends IndexFragment {
	private GeneralInfo info;
	private String topTitle;
	
	public CheckLaterFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public CheckLaterFragment(GeneralInfo i, String top) {
		info = i;
		topTitle = top;
	}
	
	@SuppressLint("ValidFragment")
	public CheckLaterFragment(GeneralInfo i) {
		info = i;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is built once and cached in fragmentsView. info must be set because its
            // title is read, with the coming_soon string used when the title is null; for the top
            // title a positive titleId wins, then topTitle, then titleStr.
            if (fragmentsView == null) {
                    fragmentsView = inflater.inflate(R.layout.fragment_check_later, null);
                    backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
                    fragmentsView.findViewById(R.id.home_settings_container).setVisibility(View.VISIBLE);
                    ((TextView)fragmentsView.findViewById(R.id.check_later_text)).setText((info.title != null) ? info.title : getResources().getString(R.string.coming_soon));
                    // A supplied top title also shows the settings button.
                    if(topTitle != null) {
                    	fragmentsView.findViewById(R.id.home_settings).setVisibility(View.VISIBLE);
                    }
                    
                    if (titleId > 0) {
                            ((TextView)fragmentsView.findViewById(R.id.top_title)).setText(titleId);
                    } else {
                            ((TextView)fragmentsView.findViewById(R.id.top_title)).setText((topTitle != null) ? topTitle : titleStr);
                    }
            }
            // Runs on every call, not only the first, so the back button follows the current
            // adapter; under any other adapter, or none, it is hidden.
            if (pageAdapter != null && pageAdapter instanceof HomeViewPagerAdapter) {
                    backbutton.setOnClickListener(pageAdapter);
            } else {
                    backbutton.setVisibility(View.GONE);
            }
            return fragmentsView;
    }
	
}
