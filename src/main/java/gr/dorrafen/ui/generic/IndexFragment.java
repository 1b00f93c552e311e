/*
 * Shows GeneralInfo items in a pull-to-refresh list and hands taps and reload requests to
 * mainFragment. The view is inflated once and reused across onCreateView calls, while the title,
 * back button and fragmentDidCreateView callback are applied on each call. updateContents is the
 * only way rows arrive here: it ends any refresh, copies the items into the fragment's own list,
 * and either creates the adapter on the first call or refreshes it later. preDestroyMe hides the
 * data from the adapter until the next update.
 */
package gr.dorrafen.ui.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.RefreshableListView;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends ClearViewFragment implements AdapterView.OnItemClickListener,RefreshableListView.OnRefreshListener{

    public GeneralManager generalManager;

    /**
     * This holds a string resource id, and when it is above 0 it takes precedence over titleStr.
     */
    public int titleId = 0;
    public String titleStr;
    public int delta;
    public List<GeneralInfo> contents = new ArrayList<GeneralInfo>(0);
    public IndexArrayAdapter adapter;
    public Boolean hasBackButton = false;

    //Call onCreateView inside....//
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,final Bundle savedInstanceState){
        super.onCreateView(inflater,container,savedInstanceState);
        ///..MAIN VIEW.../////
        if (fragmentsView==null){
            // The view is built once and reused by later onCreateView calls. A reused view that
            // still has a parent is first detached from it, because a View can have only one parent.
            fragmentsView = inflater.inflate(R.layout.fragment_index,container, false);
            listViewRefreshable=(RefreshableListView) fragmentsView.findViewById(R.id.index_listview);
            listViewRefreshable.setOnRefreshListener(this);
            backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
        }else if(fragmentsView.getParent() != null){
            ((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
        }
        if (titleId > 0){
            ((TextView)fragmentsView.findViewById(R.id.top_title)).setText(titleId);
        }else{
            ((TextView)fragmentsView.findViewById(R.id.top_title)).setText(titleStr);
        }
        Globals.debug("IndexFragment onCreateView:"+this);
        if (pageAdapter!=null && mainFragment!=null){
            // The back button setup and the creation callback apply only when this fragment is the
            // page adapter's target. Without hasBackButton the button is hidden; otherwise its
            // clicks go to pageAdapter.
            if(pageAdapter.targetFragment == this){
                if(!hasBackButton){
                    backbutton.setVisibility(View.GONE);
                }else{
                    if (pageAdapter!=null){
                        backbutton.setOnClickListener(pageAdapter);
                    }
                }
                mainFragment.fragmentDidCreateView(this);
            }
        }
        return fragmentsView;
    }

    public <T extends GeneralInfo> void updateContents(List<T> contents){

        // The refresh indicator is closed before the data changes. With a mainFragment, its
        // refreshFromPullDownAction flag is passed on; otherwise false is passed.
        if (mainFragment!=null){
            if(listViewRefreshable!=null){
                listViewRefreshable.completeRefreshing(mainFragment.refreshFromPullDownAction);
            }
        }else{
            if(listViewRefreshable!=null){
                listViewRefreshable.completeRefreshing(false);
            }
        }

        // Items are copied into the fragment's own list, which the adapter shares, so later
        // changes to the caller's list are not shown. Passing this.contents itself would leave the
        // list empty, because clear runs before addAll.
        this.contents.clear();
        this.contents.addAll(contents);
        if(this.adapter == null){
            // On the first call, the fragment becomes the row listener and, if the list view
            // exists, also the item click listener.
            this.adapter =  new IndexArrayAdapter(Globals.context,this.contents,this);
            //Now listView
            if(listViewRefreshable!=null){
                listViewRefreshable.setAdapter(this.adapter);
                listViewRefreshable.setOnItemClickListener(this);
            }
        }else{
            // The adapter's list is reassigned here because preDestroyMe may have set it to null.
            this.adapter.contents = this.contents;
            this.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> listView,View container,int position,long id){
        if(mainFragment!=null){
            // This guard stops indexing by the clicked position when the list is empty.
            if(!contents.isEmpty()){
                mainFragment.indexMainFragmentDidSelectInfo(this,this.contents.get(position));
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void preDestroyMe(Boolean isFromUserAction){
        // Nulling the adapter's list makes getCount return 0 until updateContents restores it.
        if(adapter!=null){
            adapter.contents = null;
        }
        super.preDestroyMe(isFromUserAction);
    }

    @Override
	public void onRefresh(RefreshableListView listView){
		// A pull-down only asks mainFragment to reload. In this class the refresh state ends only
		// in updateContents, through completeRefreshing.
		if (mainFragment!=null){
			mainFragment.indexMainFragmentDidRequestReload(this);
		}
	}
    
}
