/*
 * Shows the home welcome page: a pull-to-refresh list of home contents plus an optional one-row
 * mission section, both drawn by HomeArrayAdapter from mainFragment.homeManager. onCreateView
 * inflates and caches the views once, and updateContents depends on those cached views, so it must
 * run after them. Only the first time the view is created while this page is the adapter's target
 * does it report to mainFragment through fragmentDidCreateView. Item taps and pull-down refreshes
 * are passed on to mainFragment.
 */
package gr.dorrafen.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.RefreshableListView;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.util.ArrayList;
import java.util.List;

public class HomeWelcomeFragment extends ClearViewFragment implements AdapterView.OnItemClickListener, RefreshableListView.OnRefreshListener {

    public HomeMainFragment mainFragment;
    public HomeArrayAdapter adapter;
    private RelativeLayout mission_section;
    private SmartImageView imageView;
    private ListView missionListView;
    private SmartImageView top_img;
    private TextView screen_name_textView;
    /**
     * updateContents clears and refills it with just the current mission, so it holds at most one
     * entry at that point.
     */
    public List<NotificationInfo> missionlist = new ArrayList<NotificationInfo>(0);
    /**
     * Guards the fragmentDidCreateView call so it happens at most once per instance.
     */
    public Boolean hasUpdateFromServer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated once and kept. On later calls it is detached from its old parent,
        // if it still has one, before being returned, because Android rejects adding a view that
        // already has a parent.
        if (fragmentsView == null) {
            fragmentsView = inflater.inflate(R.layout.page_home_welcome, container, false);

            View backButton = fragmentsView.findViewById(R.id.home_back_button);
            backButton.setVisibility(View.GONE);
            View top_title = fragmentsView.findViewById(R.id.top_title);
            top_title.setVisibility(View.GONE);
            screen_name_textView = (TextView) fragmentsView.findViewById(R.id.home_welcome_mission_username);
            top_img = (SmartImageView) fragmentsView.findViewById(R.id.home_center_image);
            top_img.setVisibility(View.VISIBLE);
            top_img.setImageUrl(MainUserInfo.getInstance().logo);

            listViewRefreshable = (RefreshableListView) fragmentsView.findViewById(R.id.home_welcome_listview);
            listViewRefreshable.setOnRefreshListener(this);
            missionListView = (ListView) fragmentsView.findViewById(R.id.home_welcome_mission_listview);
            mission_section = (RelativeLayout) fragmentsView.findViewById(R.id.welcome_rl);
            imageView = (SmartImageView) fragmentsView.findViewById(R.id.home_welcome_mission_img);
            myInstance = this;

        } else {
            if (this.fragmentsView.getParent() != null) ((ViewGroup) this.fragmentsView.getParent()).removeView(this.fragmentsView);

        }
        if (this.pageAdapter != null) {
            // Only reports to mainFragment when this page is the adapter's current target, so a
            // view created in the background does not trigger it.
            if (pageAdapter.targetFragment == this && mainFragment != null && !hasUpdateFromServer) {
                hasUpdateFromServer = true;
                mainFragment.fragmentDidCreateView(this);
            }
        }

        return fragmentsView;
    }

    public void updateContents() {

        if (mainFragment == null) {
            return;
        }

        // Ends any running pull-down animation, passing along whether the reload came from that
        // gesture.
        listViewRefreshable.completeRefreshing(mainFragment.refreshFromPullDownAction);

        HomeManager homeManager = mainFragment.homeManager;

        // The adapter is built once around homeManager.homeContents, and later calls only notify
        // it. New data therefore shows only if homeManager changes that same list object instead
        // of replacing it.
        if (adapter == null) {
            adapter = new HomeArrayAdapter(Globals.context, R.layout.listview_row, mainFragment.homeManager.homeContents, false, this);
            listViewRefreshable.setAdapter(adapter);
            listViewRefreshable.setOnItemClickListener(this);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (homeManager.missionInfo != null) {
            missionlist.clear();
            missionlist.add(homeManager.missionInfo);
            // The mission list gets a new adapter on every update, built over the one-entry
            // missionlist.
            missionListView.setAdapter(new HomeArrayAdapter(Globals.context, R.layout.listview_mission_row, missionlist, true, this));
            missionListView.setOnItemClickListener(this);
            mission_section.setVisibility(View.VISIBLE);

            String name = Globals.context.getResources().getString(R.string.welcome) + " " + MainUserInfo.getInstance().screenName;
            screen_name_textView.setText(name);

            // Only addresses longer than 4 characters are loaded; a shorter or null address leaves
            // whatever image was shown before.
            if (homeManager.missionInfo.missionAssetAddress != null && homeManager.missionInfo.missionAssetAddress.length() > 4) {
                imageView.setImageUrl(homeManager.missionInfo.missionAssetAddress);
            }

        } else {
            // With no mission, the whole mission section is hidden.
            mission_section.setVisibility(View.GONE);

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void dealloc() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View container, int position, long id) {

        if (mainFragment != null) {
            // Taps in the main list index into homeContents and are ignored for disabled entries.
            // Taps in the mission list always select missionInfo, since that list has one row.
            if (parent == listViewRefreshable) {
                NotificationInfo info = mainFragment.homeManager.homeContents.get(position);
                if (info.enabled) {
                    mainFragment.welcomeFragmentDidSelectInfo(info);
                }
            } else {
                mainFragment.welcomeFragmentDidSelectInfo(mainFragment.homeManager.missionInfo);
            }
        }
    }

    @Override
    public void onRefresh(RefreshableListView listViewRefreshable) {
        if (mainFragment != null) {
            mainFragment.indexMainFragmentDidRequestReload(this);
        }
    }

}
