/*
 * Shows a user's profile photos in a paged thumbnail grid, filling it from a local save and from a
 * paged JSON endpoint. photoAssetList holds one entry per photo, with placeholders for pages not
 * yet loaded. The inner PhotosManager runs one request at a time; when a page arrives it calls
 * notifyDidReceivePagePhotos, which fills that page's slots, saves locally and asks for the next
 * unloaded page the grid has reached. pageIdx records the pages already loaded and is saved and
 * restored with the photos.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.GalleryViewController;
import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.generic.GridViewScrollPositionListener;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfilePhotosGridViewAdapter;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePhotosFragment extends GenericProfileFragment implements AssetInputViewInterface, GalleryViewController, GridViewScrollPositionListener {

	ProfilePhotosThumbGridView photosThumbGrid;
	private View layout;
	private StringBuilder sb = new StringBuilder();
	public ClearViewPagerAdapter pageAdapter;
	/**
	 * Page numbers already received, used to avoid re-fetching and to decide whether a page is
	 * redrawn.
	 */
	public Set<Integer>pageIdx = new HashSet<Integer>(0);
    private List<AssetInfo> localAssets = new ArrayList<AssetInfo>(0);
    private List<AssetInfo> photoAssetList = new ArrayList<AssetInfo>(0);
	private GridViewScrollDirectionListener scrollListener;
	private Integer currentPageShowing;
	private String baseUrl;
	public PhotosManager manager;
	
	@SuppressLint("ValidFragment")
	public ProfilePhotosFragment(UserInfo user, GridViewScrollDirectionListener scrollListener, Boolean isBlank) {
		super();
		this.scrollListener = scrollListener;
		manager = new PhotosManager();
		pageIdx.clear();
		sb.append(Globals.mainServerAddress);
		sb.append("users/photos/");
		sb.append(user.id);
		sb.append(".json?api_key=");
		sb.append(MainUserInfo.getInstance().api_key);
		sb.append("&page=");
		// The URL ends in "&page=", so updateFromServer only has to append the page number.
		baseUrl = sb.toString();
		this.isBlank = isBlank;
	} 
	public ProfilePhotosFragment() {
		super();
	}
	//============================= Fragment Logic ===========================
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and reused; later calls only restore and refresh data.
		if (fragmentsView == null) {
			fragmentsView = inflater.inflate(R.layout.fragment_profile_photos, container, false);
			photosThumbGrid = (ProfilePhotosThumbGridView)fragmentsView.findViewById(R.id.profile_photos_thumbgrid);
			layout = fragmentsView.findViewById(R.id.profile_tabs_content);
			if (!isBlank) {
				// A local save is used only when nothing is in memory yet; page 1 is requested
				// until a server response has been handled.
				if (photoAssetList.isEmpty() && restoreFromLocal())
					updateGridContents(true);
				if (!updatedFromServer)
					updateFromServer(1);
			}
			if (photosThumbGrid.getParent() != null)
				((ViewGroup)photosThumbGrid.getParent()).removeView(photosThumbGrid);
			((ViewGroup) layout).addView(photosThumbGrid);
			photosThumbGrid.scrollDirectionListener = scrollListener;
			photosThumbGrid.scrollPositionListener = this;
		} else {
			if (!isBlank) {
				if (photoAssetList.isEmpty() && restoreFromLocal())
					updateGridContents(true);
				if (!updatedFromServer)
					updateFromServer(1);
			}
		}	
		// Android views can have only one parent, so the cached view is detached from its old
		// container before being returned.
		if (fragmentsView.getParent() != null)
			((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
		return fragmentsView;
	}
	
	//=============================LOCAL DATA AND RELATED DATA ================
	private void updateGridContents(Boolean fromLocal) {
		// initialize content list, or extend it when the total grew past the list filled before
		if (photoAssetList.size() < manager.total)
			for (int i=photoAssetList.size(); i< manager.total; i++)
				photoAssetList.add(new AssetInfo(Integer.valueOf(-i) ));
		// update content from current page
		if (fromLocal) {
			for (int k=0; k<localAssets.size(); k++) {
				try {
					AssetInfo asset = localAssets.get(k);
					// Entries whose slot is outside the list throw and are skipped.
					photoAssetList.set(Math.abs(asset.id),asset);
				} catch(Exception e) {}
			}
		}
		else {
			// A page fills a contiguous slice: page 3 with perPage 20 covers slots 40 to 59, read
			// from JSON elements 0 to 19. Elements missing from a short last page throw
			// JSONException and are skipped.
			int idxToBegin = (manager.currentPage-1)*manager.perPage;
			int idxEnd = idxToBegin + manager.perPage;
			for (int i=idxToBegin; i< idxEnd; i++) {
				try {
					AssetInfo asset = new AssetInfo();
					asset.updateFromDictAsPhoto(((JSONObject)manager.photosJArray.get(i-idxToBegin)).getJSONObject("photo"));
					asset.id = i;
					photoAssetList.set(asset.id, asset);
				} catch(JSONException e) {}
			}
			saveLocally();
		}
		if (photosThumbGrid.photosAdapter == null) {
			photosThumbGrid.photosAdapter = new ProfilePhotosGridViewAdapter(photoAssetList,this);
			photosThumbGrid.setAdapter(photosThumbGrid.photosAdapter);
		} else {
			photosThumbGrid.photosAdapter.theAssetsList = photoAssetList;
			photosThumbGrid.photosAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void restoreFromSaveLocalDict(Map<String, Object> map) {
		// Values go through String.valueOf, so they parse whether stored as numbers or strings; a
		// missing key becomes "null" and throws NumberFormatException.
		manager.perPage = Integer.parseInt(String.valueOf(map.get("perPage")));
		manager.total = Integer.parseInt(String.valueOf(map.get("total")));
		manager.totalPages = Integer.parseInt(String.valueOf(map.get("totalPages")));
		localAssets = (List<AssetInfo>)map.get("items");
		pageIdx = (Set<Integer>)map.get("restoredPages");
	}
	@Override
	protected Map<String, Object> getSaveLocalDict() {
		// Only null entries are dropped, so placeholders are saved too and keep the grid its full
		// length on restore.
		List<AssetInfo> mutAssetList = new ArrayList<AssetInfo>(0);
		for (AssetInfo theAsset : photoAssetList)
			if (theAsset != null)
				mutAssetList.add(theAsset);

		Map<String, Object> map = new HashMap<String, Object>(5);
		map.put("perPage",manager.perPage);
		map.put("total",manager.total);
		map.put("totalPages",manager.totalPages);
		map.put("items",mutAssetList);
		map.put("restoredPages",pageIdx);
		return map;
	}
	@Override
	public String getSavePath() {
		return Globals.context.getString(R.string.PROFILE_PHOTOS);
	}
	
	// ================= RETRIEVE FROM SERVER ============================
	private void updateFromServer(int page) {
		StringBuilder sbf = new StringBuilder(baseUrl);
		sbf.append(page);
		// While another request is in flight the manager drops this one.
		ProfilePhotosFragment.this.manager.retrieveDataFrom(
				null, sbf.toString(), null, "GET", null,
				Integer.valueOf(page));		
	}
	@Override
	public void notifyUnvisitedPageReached(Integer pageReached) {
		updateFromServer(pageReached);
	}
	public void notifyDidReceivePagePhotos() {
		checkUpdateMainFragmentsHeader();
		photosThumbGrid.perPage = manager.perPage;
		// Page 1 is always redrawn, as it may have changed; other pages are drawn only on first
		// arrival.
		if (manager.currentPage == 1 || !pageIdx.contains(manager.currentPage)) {
			pageIdx.add(manager.currentPage);
			updateGridContents(false);
		} else
			pageIdx.add(manager.currentPage);

		// another may have appeared in the meantime
		pagesReached = photosThumbGrid.getReachedPageNumber();
		// The grid reports two reached pages; the first not yet loaded is fetched, which chains
		// loading while the user scrolls.
		if (!pageIdx.contains(currentPageShowing = pagesReached.get(0)))
			updateFromServer(currentPageShowing);
		else
			if (!pageIdx.contains(currentPageShowing = pagesReached.get(1)))
				updateFromServer(currentPageShowing);
	}
	
	// ----------------------------- full screen view controller
	@Override
	public void prepareFullScreenGallery(AssetInfo info) {
		// Only the tapped image's siblings that are not videos, and have a content type, form the
		// gallery; placeholders are left out.
		if (info.contentType.contains("image")) {
			List<AssetInfo> fotos = new ArrayList<AssetInfo>(0);
			for (AssetInfo a : photoAssetList) 
				if (a != null && a.contentType != null && !a.contentType.contains("video"))
					fotos.add(a);
			if (fotos.contains(info)) 
				Globals.mainActivity.showFullScreenGallery(fotos.indexOf(info), fotos);
		}
	}
	@Override
	public void updateAssetInputView() {	}
	

	/**
	 * Runs one request at a time and keeps the paging figures from the last response.
	 */
	class PhotosManager extends ProfileManager {
		public Integer currentPage;
		public int total;
		public int totalPages;
		public int perPage = -1;
		public JSONArray photosJArray = new JSONArray();

		public void retrieveDataFrom(AsyncHttpClient theClient, String apiUrl, Object dataMap,
				String httpMethod, JsonHttpResponseHandler responseCallbacks,Integer page) {
			// Requests made while another is in flight are dropped. A page of 1 marks a first-page
			// load.
			if (state == myState.ManagerStateIdle) {
				// Page 1 gets its own state; both states are accepted when the response arrives.
				state = page.intValue() == 1 ? myState.ManagerStateRetrievingFirstPage : myState.ManagerStateRetrievingPage;				
				super.retrieveDataFrom(theClient, apiUrl, dataMap, httpMethod, responseCallbacks);
			}
		}			
		@Override
		public void didFailWithError(Throwable error) {
			state = myState.ManagerStateIdle;
			// we will not retry a failed page
		}
		@Override
		public void didFailWithMessage(String message) {
			state = myState.ManagerStateIdle;
			// we will not retry a failed page
		}
		@Override
		public void didFindJsonArray(JSONArray arrayContent) {
			// An array response carries no paging data, so only the state is reset.
			state = myState.ManagerStateIdle;
		}
		@Override
		public void didFindJsonResult(JSONObject theDictionary) {
			// Each field is read on its own, so one missing from the response leaves its earlier
			// value in place.
			if (state == myState.ManagerStateRetrievingFirstPage || state == myState.ManagerStateRetrievingPage) {
				state  = myState.ManagerStateIdle;
				try {
					currentPage = theDictionary.getInt("current_page");
				} catch (JSONException e) {}
				try {
					total = theDictionary.getInt("total_size");
				} catch (JSONException e) {}
				try {
					totalPages = theDictionary.getInt("total_pages");
				} catch (JSONException e) {}
				try {
					perPage = theDictionary.getInt("per_page");
				} catch (JSONException e) {}
				try {
					photosJArray = theDictionary.getJSONArray("photos");
				} catch (JSONException e) {}
				ProfilePhotosFragment.this.notifyDidReceivePagePhotos();
				// do not do it again after reset
				ProfilePhotosFragment.this.updatedFromServer = true;
			}
			// well, we've done for now
			Globals.hideLoadingIndicator();
		}
	}


	
	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
	}
	@Override
	public Set<Integer> getPageIdx() {
		return pageIdx;
	}
}
