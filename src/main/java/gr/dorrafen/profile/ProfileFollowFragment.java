/*
 * Shows, in a paged thumbnail grid, the users a given member follows, fetched page by page from
 * the server's following_users endpoint and kept between sessions through the inherited save and
 * restore methods. The inner FollowManager runs one request at a time, and its didFindJsonResult
 * stores the page number, totals, page size and user array, then calls notifyDidReceivePage. That
 * method records the page in pageIdx, writes its users into usersList at their absolute positions
 * through updateGridContents, saves, and requests the first page the grid has reached but not yet
 * received. Scroll callbacks through notifyUnvisitedPageReached request pages as well.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.AssetInputViewInterface;
import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.generic.GridViewScrollPositionListener;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfileFollowGridViewAdapter;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.user.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFollowFragment extends GenericProfileFragment implements AssetInputViewInterface, GridViewScrollPositionListener {

    ProfileFollowThumbGridView followThumbGrid;
    public FollowManager manager;
    private String baseUrl;
    private View.OnClickListener clickListener;
    private GridViewScrollDirectionListener scrollListener;
    private View layout;
    /**
     * One entry per grid position; a user's extraId is its index here, and unfetched positions
     * hold placeholder UserInfo objects.
     */
    private List<UserInfo> usersList = new ArrayList<UserInfo>(0);
    private StringBuilder sb = new StringBuilder();
    /**
     * Page numbers already received from the server; a page in this set is not requested again by
     * notifyDidReceivePage.
     */
    public Set<Integer> pageIdx = new HashSet<Integer>(0);
    private Integer currentPageShowing;
    /**
     * Users read back from local storage; only the fromLocal branch of updateGridContents reads
     * them.
     */
    private List<UserInfo> followers = new ArrayList<UserInfo>(0);
    public ClearViewPagerAdapter pageAdapter;

    public ProfileFollowFragment() {
    }

    @SuppressLint("ValidFragment")
    public ProfileFollowFragment(UserInfo user, View.OnClickListener clickListener, GridViewScrollDirectionListener scrollListener, Boolean isBlank) {

        this.scrollListener = scrollListener;
        this.clickListener = clickListener;

        this.manager = new FollowManager();

        this.pageIdx.clear();

        // The URL ends with "&page=" so updateFromServer only has to append the number, e.g. page
        // 2 gives "...&page=2".
        this.sb.append(Globals.mainServerAddress);
        this.sb.append("users/following_users/");
        this.sb.append(user.id);
        this.sb.append(".json?api_key=");
        this.sb.append(MainUserInfo.getInstance().api_key);
        this.sb.append("&page=");
        this.baseUrl = sb.toString();

        this.isBlank = isBlank;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once and kept in fragmentsView, so later calls reuse it and only
        // rerun the restore and fetch checks.
        if (fragmentsView == null) {
            fragmentsView = inflater.inflate(R.layout.fragment_profile_follow, container, false);

            followThumbGrid = (ProfileFollowThumbGridView) fragmentsView.findViewById(R.id.profile_follow_thumbgrid);

            layout = fragmentsView.findViewById(R.id.profile_tabs_content);

            if (!this.isBlank) {
                if (this.usersList.isEmpty()) {
                    // The saved list is used only when nothing is held in memory yet, and the grid
                    // is filled only if the restore succeeded.
                    if (this.restoreFromLocal()) {
                        this.updateGridContents(true);
                    }
                }

                // Page 1 is fetched once per fragment until updatedProfileInContents clears
                // updatedFromServer.
                if (!this.updatedFromServer) {
                    this.updateFromServer(1); //TODO look at the pageIdx too
                }
            }

            // A view can have only one parent, so the grid is detached before it is added to the
            // tab content layout.
            if (followThumbGrid.getParent() != null) {
                ((ViewGroup) followThumbGrid.getParent()).removeView(followThumbGrid);
            }
            ((ViewGroup) layout).addView(followThumbGrid);

            followThumbGrid.scrollDirectionListener = scrollListener;
            // The grid calls back notifyUnvisitedPageReached and getPageIdx on this fragment.
            followThumbGrid.scrollPositionListener = this;

        } else {
            if (!this.isBlank) {
                if (this.usersList.isEmpty()) {
                    if (this.restoreFromLocal()) {
                        this.updateGridContents(true);
                    }
                }
                if (!this.updatedFromServer) {
                    this.updateFromServer(1);
                }
            }
        }

        // The cached view may still sit in a previous container; it is detached so the framework
        // can attach it again.
        if (fragmentsView.getParent() != null) {
            ((ViewGroup) fragmentsView.getParent()).removeView(fragmentsView);
        }

        return fragmentsView;
    }

    private void updateGridContents(Boolean fromLocal) {

        // Placeholder rows are added up to manager.total, also when it grew past a list filled
        // before, so later set() calls can fill any page in any order. A total of 0 adds none.
        if (this.usersList.size() < this.manager.total) {
            for (int i = this.usersList.size(); i<this.manager.total; i++) {
                this.usersList.add(new UserInfo(i));
            }
        }

        if (fromLocal) {
            // Each restored user goes back to the slot given by its extraId; one that does not
            // fit, or any other failure, is skipped without stopping the loop.
            for (int k = 0; k<this.followers.size(); k++) {
                try {
                    UserInfo user = this.followers.get(k);
                    usersList.set(user.extraId, user);
                } catch (Exception ex) {
                }
            }
        } else {
            // Positions are absolute across pages, e.g. page 3 with 20 per page fills indexes 40
            // to 59 from array elements 0 to 19.
            int idxToBegin = (this.manager.currentPage-1)*this.manager.perPage;
            int idxEnd = idxToBegin+this.manager.perPage;

            for (int i = idxToBegin; i<idxEnd; i++) {
                try {
                    UserInfo user = new UserInfo();
                    // A page shorter than perPage makes JSONArray.get throw for the missing
                    // elements, which are caught and leave their placeholders in place.
                    JSONObject userDict = ((JSONObject)this.manager.followersJArray.get(i-idxToBegin)).getJSONObject("following_user");
                    user.updateFromFollowingDict(userDict);
                    user.extraId = i;
                    this.usersList.set(user.extraId, user);
                } catch (JSONException e) {

                }

            }

            // Only server data is saved back; a fill from the local copy does not save again.
            this.saveLocally();
        }

        // The adapter is made once; later fills swap in the current list and notify it, because
        // usersList can be replaced by updatedProfileInContents.
        if (followThumbGrid.followersAdapter == null) {
            ProfileFollowGridViewAdapter adapter = new ProfileFollowGridViewAdapter(this.usersList, this.clickListener);
            followThumbGrid.setAdapter(adapter);
        } else {
            followThumbGrid.followersAdapter.list = this.usersList;
            followThumbGrid.followersAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void restoreFromSaveLocalDict(Map<String, Object> map) {

        // Each value goes through String.valueOf before parsing, so a missing key becomes "null"
        // and parseInt throws.
        this.manager.perPage = Integer.parseInt(String.valueOf(map.get("perPage")));
        this.manager.total = Integer.parseInt(String.valueOf(map.get("total")));
        this.manager.totalPages = Integer.parseInt(String.valueOf(map.get("totalPages")));
        this.followers =  (List<UserInfo>) map.get("followers");
        this.pageIdx = (Set<Integer>) map.get("restoredPages");

    }

    @Override
    protected Map<String, Object> getSaveLocalDict() {

        // Null entries are dropped, but placeholder rows are not null and are saved with the
        // fetched users.
        List<UserInfo> mutUsersList = new ArrayList<UserInfo>(0);
        for (UserInfo item : this.usersList) {
            if (item == null) {
                continue;
            }
            mutUsersList.add(item);
        }

        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("perPage", this.manager.perPage);
        map.put("total", this.manager.total);
        map.put("totalPages", this.manager.totalPages);
        map.put("followers", mutUsersList);
        map.put("restoredPages", this.pageIdx);
        return map;

    }

    public void updatedProfileInContents(UserProfile profile) {
        // A follow or unfollow changed whom this member follows, so the list held and saved is
        // dropped and fetched again from its first page.
        this.usersList = new ArrayList<UserInfo>(0);
        this.pageIdx.clear();
        this.manager.total = 0;
        this.saveLocally();
        this.updatedFromServer = false;
        // The grid exists only after onCreateView; before that, the cleared updatedFromServer flag
        // makes onCreateView fetch page 1 itself.
        if (this.followThumbGrid != null) {
            this.updateFromServer(1);
        }
    }

    @Override
    public String getSavePath() {
        return Globals.context.getString(R.string.PROFILE_FOLLOWERS);
    }

    private void updateFromServer(int page) {

        StringBuilder sbf = new StringBuilder(this.baseUrl);
        sbf.append(page);

        this.manager.retrieveDataFrom(null, sbf.toString(), null, "GET", null, page);

    }

    @Override
    public void updateAssetInputView() {

    }

    @Override
    public void preDestroyMe(Boolean isFromUserAction) {

    }

    @Override
    public void notifyUnvisitedPageReached(Integer pageReached) {
        // The request is dropped if another is in flight; notifyDidReceivePage then checks the
        // reached pages again after that response.
        this.updateFromServer(pageReached);
    }

    @Override
    public Set<Integer> getPageIdx() {
        return this.pageIdx;
    }

    class FollowManager extends ProfileManager {

        /**
         * Stays -1 until the first response sets it from per_page.
         */
        public int perPage = -1;
        public int totalPages;
        public int total;
        public Integer currentPage;
        public JSONArray followersJArray = new JSONArray();


        public void retrieveDataFrom(AsyncHttpClient client, String url, Object postData, String method, JsonHttpResponseHandler handler, Integer page) {
            // Calls made while a request is running are ignored, so at most one page request is in
            // flight.
            if (this.state == myState.ManagerStateIdle) {
                this.state = (page == 1) ? myState.ManagerStateRetrievingFirstPage : myState.ManagerStateRetrievingPage;
                super.retrieveDataFrom(client, url, postData, method, handler);
            }
        }

        @Override
        public void didFailWithError(Throwable ex) {
            this.state = myState.ManagerStateIdle; //TODO ALSO HIDE ACTIVITY INDICATOR???
        }

        @Override
        public void didFailWithMessage(String msg) {
            this.state = myState.ManagerStateIdle; //TODO ALSO HIDE ACTIVITY INDICATOR???
        }

        /**
         * An array reply carries no paging data, so it only returns the manager to idle.
         */
        @Override
        public void didFindJsonArray(JSONArray json) {

            this.state = myState.ManagerStateIdle; //TODO ALSO HIDE ACTIVITY INDICATOR???

        }

        @Override
        public void didFindJsonResult(JSONObject json) {

            // Replies that arrive when no request is running are ignored, apart from hiding the
            // loading indicator.
            if (this.state == myState.ManagerStateRetrievingFirstPage || this.state == myState.ManagerStateRetrievingPage) {

                // Returning to idle before notifyDidReceivePage lets that call start the
                // next page request.
                this.state = myState.ManagerStateIdle;

                try {
                    // Each field is read on its own, so a missing key keeps the value from the
                    // previous page.
                    this.currentPage = json.getInt("current_page");
                } catch (JSONException e) {
                }

                try {
                    this.total = json.getInt("total_size");
                } catch (JSONException e) {
                }

                try {
                    this.totalPages = json.getInt("total_pages");
                } catch (JSONException e) {
                }

                try {
                    this.perPage = json.getInt("per_page");
                } catch (JSONException e) {
                }

                try {
                    this.followersJArray = json.getJSONArray("following_users");
                } catch (JSONException e) {
                }

                ProfileFollowFragment.this.notifyDidReceivePage();

                ProfileFollowFragment.this.updatedFromServer = true;
            }
            // The indicator is hidden for every object reply, whether or not it was used.
            Globals.hideLoadingIndicator();
        }
    }

    public void notifyDidReceivePage() {

        // Note the header is refreshed before the grid, so it shows the new totals as soon as a
        // page arrives.
        this.checkUpdateMainFragmentsHeader();

        // The grid gets the page size so it can map scroll positions to page numbers.
        this.followThumbGrid.perPage = this.manager.perPage;
        // Page 1 is always written again, so a refetch after updatedProfileInContents refills the
        // list; other pages are written only on their first arrival.
        if ((this.manager.currentPage == 1) || (!this.pageIdx.contains(this.manager.currentPage))) {
            this.pageIdx.add(this.manager.currentPage);
            this.updateGridContents(false);
        } else {
            this.pageIdx.add(this.manager.currentPage);
        }

        // Entries 0 and 1 are read below, so this list must hold at least two pages or get throws.
        this.pagesReached = this.followThumbGrid.getReachedPageNumber();

        // load the first visible page that has not been fetched yet
        this.currentPageShowing = this.pagesReached.get(0);
        if (!this.pageIdx.contains(this.currentPageShowing)) {
            this.updateFromServer(this.currentPageShowing);
            return;
        }
        // Reached only when the first reached page is already held; the second is checked the same
        // way.
        this.currentPageShowing = this.pagesReached.get(1);
        if (!this.pageIdx.contains(this.currentPageShowing)) {
            this.updateFromServer(this.currentPageShowing);
        }

    }
}
