/*
 * Profile tab listing a user's badge categories, one row per category. When the list is empty,
 * content first comes from the local save file; it is then fetched from the server. BadgesManager
 * takes the reply, stores the category array and calls notifyDidReceiveBadges. That rebuilds
 * contents, saves it locally and refreshes the list adapter. Categories without badges are dropped
 * on both paths, and a blank fragment loads nothing.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBadgesFragment extends GenericProfileFragment
{
	public List<ProfileBadgeCategory> contents = new ArrayList<ProfileBadgeCategory>(0);
	/**
	 * Scratch list used only while filtering restored contents; it is empty between calls.
	 */
	public List<ProfileBadgeCategory> mutContents = new ArrayList<ProfileBadgeCategory>(0);
	public ProfileViewPagerAdapter pageAdapter;
	private BadgesManager manager;
	private String baseUrl;
	private StringBuilder sb = new StringBuilder();
	
	
	public ProfileBadgesFragment() {}
	@SuppressLint("ValidFragment")
	public ProfileBadgesFragment(UserProfile profile, ProfileMainFragment profileMainFragment, Boolean isBlank, GridViewScrollDirectionListener scrollListener)
	{
		this.scrollDirectionListener = scrollListener;
		manager = new BadgesManager();
		
		// The request URL is built from the server address, the profile's id and the signed-in
		// user's api key. The no-argument constructor sets neither the manager nor the URL.
		sb.append(Globals.mainServerAddress);
		sb.append("users/badges/");
		sb.append(profile.id);
		sb.append(".json?api_key=");
		sb.append(MainUserInfo.getInstance().api_key);
		
		baseUrl = sb.toString();
		
		this.isBlank = isBlank;
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The view is inflated once and kept across calls. Both branches restore and fetch, so
		// returning to the tab retries a server load that has not yet succeeded.
		if (fragmentsView == null) 
		{
			fragmentsView = inflater.inflate(R.layout.fragment_profile_badges, container, false);
			listView = (ListView)fragmentsView;
			listView.setOnTouchListener(this);
			
			if (!isBlank)
			{
				if (contents.isEmpty() && restoreFromLocal())
					updateContents(true);
				
				if (!updatedFromServer)
					updateFromServer();
			}
		}
		else if (!isBlank)
		{
			if (contents.isEmpty() && restoreFromLocal())
				updateContents(true);
			
			if (!updatedFromServer)
				updateFromServer();
		}
		
		// Detach the reused view from its previous parent
		if (fragmentsView.getParent() != null)
			((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
		return fragmentsView;
	}
	
	/**
	 * With fromLocal, the restored contents are filtered in place through mutContents. Otherwise
	 * contents is rebuilt from the server array, skipping entries that fail to parse, and then
	 * saved.
	 */
	private void updateContents(boolean fromLocal)
	{
		if (fromLocal)
		{
			mutContents.clear();
			for (int i=0;i<contents.size();i++)
			{
				if (!contents.get(i).badges.isEmpty())
					mutContents.add(contents.get(i));
			}
			contents.clear();
			contents.addAll(mutContents);
			mutContents.clear();
		}
		else
		{
			contents.clear();
			for (int i=0; i<manager.categoriesJArray.length(); i++)
			{
				ProfileBadgeCategory category = new ProfileBadgeCategory();
				try
				{
					// The result of updateFromDict is ignored, so a category that failed partway
					// is kept if it parsed at least one badge.
					category.updateFromDict(manager.categoriesJArray.getJSONObject(i).getJSONObject("badge_category"));
					if (!category.badges.isEmpty())
						contents.add(category);
				}
				catch (JSONException ex) {}
			}
			saveLocally();
		}
		
		// An existing adapter is pointed at the current list rather than replaced, and told of the
		// change.
		if (listView.getAdapter() == null)
			listView.setAdapter(new ProfileCategoryListViewAdapter(contents));
		else
		{
			((ProfileCategoryListViewAdapter)listView.getAdapter()).categoriesList = contents;
			((ProfileCategoryListViewAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	

	
	private Map<String, Object> map = new HashMap<String, Object>(0);
	@Override
	protected Map<String, Object> getSaveLocalDict()
	{
		map.clear();
		map.put("categories",contents);
		return map;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void restoreFromSaveLocalDict(Map<String, Object> map)
	{
		contents.clear();
		// From here on, contents refers to the list read from the file, and updateContents then
		// points the adapter at it.
		contents = (List<ProfileBadgeCategory>) map.get("categories");
	}
	
	
	
	
	private void updateFromServer()
	{
		// Ignored while a request is running, because BadgesManager only sends from the idle
		// state.
		manager.retrieveDataFrom(null, baseUrl, null, "GET", null);
	}
	


	@Override
	public void preDestroyMe(Boolean isFromUserAction) {}
	@Override
	public String getSavePath()
	{
		return Globals.context.getString(R.string.PROFILE_BADGES);
	}
	
	
	
	public void notifyDidReceiveBadges()
	{
		checkUpdateMainFragmentsHeader();
		updateContents(false);
	}
	
	
	
	
	/**
	 * Tracks a request in two states: idle until one is sent, then retrieving until a reply or
	 * failure returns it to idle.
	 */
	class BadgesManager extends ProfileManager
	{
		public JSONArray categoriesJArray = new JSONArray();
		
		
		public BadgesManager()
		{
		}
		
		
		
		@Override
		public JsonHttpResponseHandler retrieveDataFrom(AsyncHttpClient client, String url, Object postData, 	String method, JsonHttpResponseHandler handler)
		{
			if (state == myState.ManagerStateIdle)
			{
				state = myState.ManagerStateRetrievingPage;
				super.retrieveDataFrom(client, url, postData, method, handler);
			}
			
			// Returns the given handler unchanged, which is null from updateFromServer.
			return handler;
		}
		
		@Override
		public void didFailWithError(Throwable t)
		{
			state = myState.ManagerStateIdle;
		}
		
		@Override
		public void didFailWithMessage(String message)
		{
			state = myState.ManagerStateIdle;
		}
		
		@Override
		public void didFindJsonResult(JSONObject json)
		{
			// A reply that arrives with no request pending only hides the loading indicator. A
			// missing badge_categories key gives an empty array, which empties the list.
			if (state == myState.ManagerStateRetrievingPage)
			{
				state = myState.ManagerStateIdle;
				try
				{
					categoriesJArray =json.getJSONArray("badge_categories");
				}
				catch (JSONException e)
				{
					categoriesJArray = new JSONArray();
				}
				ProfileBadgesFragment.this.notifyDidReceiveBadges();
				// Set only after the list is rebuilt, so a failed request leaves it false and the
				// next onCreateView fetches again.
				ProfileBadgesFragment.this.updatedFromServer = true;
			}
			
			Globals.hideLoadingIndicator();
		}
		
		@Override
		public void didFindJsonArray(JSONArray json)
		{
			state = myState.ManagerStateIdle;
		}
	}
}
