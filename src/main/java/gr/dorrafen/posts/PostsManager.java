/*
 * Keeps the ordered list of post entries for one posts collection: it loads the list from a local
 * save file or from the server, and merges each later server reply into it. Each request builds a
 * URL and sends it through the inherited retrieveDataFrom on one shared static AsyncHttpClient.
 * Before sending, it sets state, which didFindJsonResult reads to pick how the reply is merged.
 * After a merge the manager saves the ids of its newest 40 entries locally and calls the listener
 * back on the UI thread. A background thread, once started, asks for newer entries every 30
 * seconds.
 */
package gr.dorrafen.posts;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostsFragment;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostsManager extends GeneralManager implements ClearViewScheduledService {
    /**
     * Kept in ascending id order: getSmallestID reads index 0 and getBiggestID reads the last
     * index. Most merges build a new list and assign it here rather than editing this one in
     * place.
     */
    public List<PostEntryInfo> entries = new ArrayList<PostEntryInfo>(0);
    /**
     * Every entry created here gets this same list object through
     * updateEntryInfoPropertiesAfterAlloc.
     */
    public List<UserInfo> users = new ArrayList<UserInfo>(0);
    /**
     * JSON key of the entries array in list replies, and the path segment for single-entry
     * requests.
     */
    public String postsEntriesName;
    /**
     * Path segment for list requests and the prefix of the local save file name.
     */
    public String postsName;
    public String postName;
    /**
     * Key inside each element of the entries array that holds the entry's own object.
     */
    public String entryName;
    /**
     * Records which request is outstanding; every reply handler switches on it and resets it to
     * idle.
     */
    public PostsManagerState state;
    public CVInfo.CVInfoType entryInfoType;
    public CVInfo.CVInfoType commentInfoType;
    public PostsManagerListener listener;
    public Boolean likesAllowed;
    public Boolean repliesAllowed;
    /**
     * Size of the list just before the last insert-style merge in updateEntries.
     */
    public int previousEntriesLength = 0;
    public Boolean isTopicManager = false;
    public Boolean isBlogPostsManager = false;
    /**
     * Path used instead of postsName for paging and polling when postsID is non-zero, and for the
     * first fetch of a topic manager.
     */
    public String middleAddressPart;
    public int parentPostsID = 0;
    /**
     * Zero selects the postsName.json URL form; it is also part of the save file name.
     */
    public int postsID;
    /**
     * Entry whose single-entry request is in flight; the RetrievingComments reply updates it and
     * then clears it.
     */
    public PostEntryInfo entryToRetrieve;
    /**
     * Set from the forget_cache key of a recent-entries reply; while true, that merge replaces the
     * list instead of adding to it.
     */
    public Boolean forgetCache;
    /**
     * Computed by checkIfHasMoreEntries and saved with the list as "YES"/"NO".
     */
    public Boolean hasMoreEntries = false;
    private PostsFragment postsFragment;
    /**
     * Set by updateLikesAndCountsFromDict when it drops entries; it turns the partial "show
     * more"/"show recent" callbacks into a full update.
     */
    private Boolean reloadTable;
    /**
     * Static, so all managers share one client; each request method creates it lazily if it is
     * still null.
     */
    public static AsyncHttpClient pClient;

    /**
     * Starts idle, with likes and replies allowed until a server reply says otherwise.
     */
    public PostsManager(String newPostsName, String newPostName, String newEntriesName, String newEntryName, CVInfo.CVInfoType newEntryInfoType, CVInfo.CVInfoType newCommentInfoType, PostsManagerListener listener, PostsFragment postsFragment) {
        this.entryName = newEntryName;
        this.postsEntriesName = newEntriesName;
        this.postsName = newPostsName;
        this.postName = newPostName;
        this.users = new ArrayList<UserInfo>();
        this.state = PostsManagerState.PostsManagerStateIdle;
        this.entryInfoType = newEntryInfoType;
        this.commentInfoType = newCommentInfoType;
        this.likesAllowed = true;
        this.repliesAllowed = true;
        this.forgetCache = false;
        this.postsFragment = postsFragment;
        this.reloadTable = false;
        this.listener = listener;
    }

    /**
     * With a local save, the restored list is shown at once and only newer entries are requested.
     * Otherwise the full list is fetched, and didFindJsonResult replaces the list with it.
     */
    public void updateFromServerFirstTime(Integer ID) {
        // Must be set before restoreFromLocal, because getSavePath puts postsID in the file name.
        postsID = ID.intValue();
        StringBuilder serverAddress = new StringBuilder();
        // The two branches differ only in URL: ID 0 always uses postsName.json, while a non-zero
        // ID depends on the manager kind.
        if ( ID == 0 ) {
            if(restoreFromLocal()) {
                restoredFromLocal();
            } else {
                if ( postsFragment != null ) {
                    postsFragment.firstTimeVisit = true;
                }
                state = PostsManagerState.PostsManagerStateRetrievingPosts;
                serverAddress.append(Globals.mainServerAddress).append(postsName).append(".json?api_key=").append(MainUserInfo.getInstance().api_key);
                Globals.debugHttp("updateFromServerFirstTime serverAddress=" + serverAddress);
                if ( pClient == null ) pClient = new AsyncHttpClient();
                retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null, "retrieving");
            }
        } else {
            if(restoreFromLocal()) {
                restoredFromLocal();
            } else {
                if ( postsFragment != null ) {
                    postsFragment.firstTimeVisit = true;
                }
                state = PostsManagerState.PostsManagerStateRetrievingPosts;
                // Example with postsName "posts" and ID 7: a blog manager asks for
                // mainServerAddress + "posts/7?api_key=…". A topic manager uses middleAddressPart
                // plus "&topic_id=7". Any other manager falls back to "posts.json".
                if(isTopicManager) {
                    serverAddress.append(Globals.mainServerAddress).append(middleAddressPart).append("?api_key=").append(MainUserInfo.getInstance().api_key).append("&topic_id=").append(String.valueOf(postsID));
                }
                else if( isBlogPostsManager ) {
                    serverAddress.append(Globals.mainServerAddress).append(postsName).append('/').append(postsID).append("?api_key=").append(MainUserInfo.getInstance().api_key);
                } else {
                    serverAddress.append(Globals.mainServerAddress).append(postsName).append(".json?api_key=").append(MainUserInfo.getInstance().api_key);
                }
                Globals.debugHttp("updateFromServerFirstTime serverAddress=" + serverAddress);
                if ( pClient == null ) pClient = new AsyncHttpClient();
                retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null, "retrieving");
            }
        }
    }

    /**
     * The listener first sees the restored list, then the recent-entries reply adds anything
     * newer.
     */
    public void restoredFromLocal() {
        notifyListenerDidFinishUpdate();
        updateFromServerGetRecent();
    }

    /**
     * Asks for entries older than the smallest id held. Example: held ids 10..25 give
     * "&smallest=10&high=25&low=10"; an empty list sends -1 for all three. The reply is merged as
     * AddingMoreToPosts, which inserts it before the current entries.
     */
    public void updateFromServerGetPrevious() {
        state = PostsManagerState.PostsManagerStateAddingMoreToPosts;
        StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
        int high = getBiggestID();
        int low = getSmallestID();
        // For postsID 0 the URL uses postsName.json with topic_id=0. Otherwise it uses
        // middleAddressPart, adds "/postsID" for blog managers and topic_id for topic managers.
        if ( postsID == 0 ) {
            serverAddress.append(postsName).append(".json?api_key=").append(MainUserInfo.getInstance().api_key).append("&topic_id=").append(String.valueOf(postsID)).append("&smallest=").append(String.valueOf(low)).append("&high=").append(String.valueOf(high)).append("&low=").append(String.valueOf(low));
            Globals.debugHttp("updateFromServerFirstTime serverAddress=" + serverAddress);
            if ( pClient == null ) pClient = new AsyncHttpClient();
            // Uses the overload without the "retrieving" argument, as the other paging and polling
            // requests do.
            retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
        } else {
            serverAddress.append(middleAddressPart);
            if ( isBlogPostsManager ) {
                serverAddress.append('/').append(postsID);
            }
            serverAddress.append("?api_key=").append(MainUserInfo.getInstance().api_key).append("&smallest=").append(String.valueOf(low)).append("&high=").append(String.valueOf(high)).append("&low=").append(String.valueOf(low));
            if ( isTopicManager ) {
                serverAddress.append("&topic_id=").append(String.valueOf(postsID));
            }
            Globals.debugHttp("updateFromServerFirstTime serverAddress=" + serverAddress);
            if ( pClient == null ) pClient = new AsyncHttpClient();
            retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
        }
    }

    /**
     * Asks for entries newer than the biggest id held, using the same high/low bounds as the
     * previous-page request. The reply is merged as AddingRecentToPosts, which appends it after
     * the current entries. The polling thread calls this every 30 seconds.
     */
    public void updateFromServerGetRecent() {
        state = PostsManagerState.PostsManagerStateAddingRecentToPosts;
        int high = getBiggestID();
        int low = getSmallestID();
        StringBuilder serverAddress = new StringBuilder();
        if ( postsID == 0 ) {
            serverAddress.append(Globals.mainServerAddress).append(postsName).append(".json?api_key=").append(MainUserInfo.getInstance().api_key).append("&topic_id=").append(String.valueOf(postsID)).append("&biggest=").append(String.valueOf(high)).append("&high=").append(String.valueOf(high)).append("&low=").append(String.valueOf(low));
            Globals.debugHttp("updateFromServerGetRecent serverAddress=" + serverAddress);
            if ( pClient == null ) pClient = new AsyncHttpClient();
            retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
        } else {
            serverAddress.append(Globals.mainServerAddress).append(middleAddressPart).append("?api_key=").append(MainUserInfo.getInstance().api_key).append("&biggest=").append(String.valueOf(high)).append("&high=").append(String.valueOf(high)).append("&low=").append(String.valueOf(low));
            if ( isTopicManager ) {
                serverAddress.append("&topic_id=").append(String.valueOf(postsID));
            }
            Globals.debugHttp("updateFromServerGetRecent serverAddress=" + serverAddress);
            if ( pClient == null ) pClient = new AsyncHttpClient();
            retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
        }
    }

    /**
     * Returns -1 for an empty list, and the request URLs send that value unchanged.
     */
    public int getBiggestID() {
        int id = -1;
        if(entries.size() > 0) {
            PostEntryInfo postEntryInfo = entries.get(entries.size() - 1);
            id = postEntryInfo.id;
        }
        return id;
    }

    public int getSmallestID() {
        int id = -1;
        if(entries.size() > 0) {
            PostEntryInfo postEntryInfo = entries.get(0);
            id = postEntryInfo.id;
        }
        return id;
    }

    /**
     * Fetches one posts collection by id from postsName/ID.json and makes that id current. The
     * reply replaces the list, as on a first fetch.
     */
    public void updateFromServer(int ID) {
        state = PostsManagerState.PostsManagerStateRetrievingPosts;
        StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
        serverAddress.append(postsName).append("/").append(String.valueOf(ID)).append(".json?api_key=").append(MainUserInfo.getInstance().api_key);
        Globals.debugHttp("PostsManager updateFromServer serverAddress=%@" + serverAddress);
        postsID = ID;
        if ( pClient == null ) pClient = new AsyncHttpClient();
        retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null, "retrieving");
    }

    /**
     * Page-numbered variant of loading older entries; the reply is inserted ahead of the current
     * list.
     */
    public void requestMoreFromServer(int pageId) {
        state = PostsManagerState.PostsManagerStateAddingMoreToPosts;
        StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
        serverAddress.append(postsName).append("/").append(String.valueOf(postsID)).append(".json?api_key=").append(MainUserInfo.getInstance().api_key).append("&page=").append(pageId);
        Globals.debugHttp("PostsManager updateFromServer serverAddress=%@" + serverAddress);
        if ( pClient == null ) pClient = new AsyncHttpClient();
        retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null, "retrieving");
    }

    /**
     * Fetches one entry from postsEntriesName/id.json. If the entry's local copy restores, the
     * listener is called at once and a quiet refresh follows, so it can be called back twice. Only
     * whether message is null matters: message itself is never passed on.
     */
    public void retrieveEntryWithLoadingMessage(PostEntryInfo entry, String message) {
        state = PostsManagerState.PostsManagerStateRetrievingComments;
        entryToRetrieve = entry;
        StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
        serverAddress.append(postsEntriesName).append("/").append(String.valueOf(entry.id)).append(".json?api_key=").append(MainUserInfo.getInstance().api_key);
        Globals.debugHttp("PostsManager retrieveEntryWithLoadingMessage serverAddress=" + serverAddress);
        if ( pClient == null ) pClient = new AsyncHttpClient();
        // The URL is built before this check because both paths send the same request.
        if(entryToRetrieve.restoreFromLocal()) {
            entryRestoredFromLocal();
            retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
        } else {
            if ( message != null ) {
                retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null, "retrieving");
            } else {
                retrieveDataFrom(pClient, serverAddress.toString(), null, "GET", null);
            }
        }
    }

    public void entryRestoredFromLocal() {
        notifyListenerDidRetrieveEntry(entryToRetrieve);
    }

    /**
     * Resets to idle and sends the normal finish-update callback, the same one a successful full
     * load sends.
     */
    @Override
    public void didFailWithError(Throwable e) {
        state = PostsManagerState.PostsManagerStateIdle;
        notifyListenerDidFinishUpdate();
    }

    @Override
    public void didFailWithMessage(String errorMsg) {
        // Errors are shown only for pull-down or message-bearing requests; polling and quiet
        // refreshes fail without a message.
        if(wasLastRequestFromPullDown || wasLastRequestWithMessage) {
            Globals.mainActivity.showMessage(errorMsg, false, null);
        }
        state = PostsManagerState.PostsManagerStateIdle;
        notifyListenerDidFinishUpdate();
    }

    @Override
    public void didFindJsonResult(JSONObject json) {
        // Each branch resets state to idle before merging, so a new request started by a listener
        // callback is not overwritten.
        if(state == PostsManagerState.PostsManagerStateRetrievingPosts) {
            state = PostsManagerState.PostsManagerStateIdle;
            // Counters are reconciled before merging new entries, so only entries held before this
            // reply are checked against all_ids.
            updateLikesAndCountsFromDict(json);
            try {
                // A reply without the entries array skips the merge and leaves the list as
                // reconciled.
                updateEntries(null, json.getJSONArray(postsEntriesName), false, false);
            } catch (JSONException e) { }
            updateVarsFromServerDict(json);
            saveLocally();
            notifyListenerDidFinishUpdate();
        } else if ( state == PostsManagerState.PostsManagerStateRetrievingComments ) {
            state = PostsManagerState.PostsManagerStateIdle;
            // The callback runs later on the UI thread, but it gets the entry as a final
            // parameter, so clearing the field right after is harmless.
            entryToRetrieve.updateFromRetrievedDict(json);
            notifyListenerDidRetrieveEntry(entryToRetrieve);
            entryToRetrieve = null;
        } else if(state == PostsManagerState.PostsManagerStateAddingMoreToPosts) {
            state = PostsManagerState.PostsManagerStateIdle;
            updateLikesAndCountsFromDict(json);
            try {
                // isInsert true puts new entries before the current ones and skips any the list
                // already contains.
                updateEntries(null, json.getJSONArray(postsEntriesName), true, false);
            } catch (JSONException e) { }
            updateVarsFromServerDict(json);
            saveLocally();
            if ( reloadTable == true ) {
                notifyListenerDidFinishUpdate();
            } else {
                notifyListenerDidFinishShowMoreUpdate();
            }
        } else if ( state == PostsManagerState.PostsManagerStateAddingRecentToPosts ) {
            state = PostsManagerState.PostsManagerStateIdle;
            // The size before the merge decides whether anything changed and needs saving.
            int entriesCount = entries.size();
            String val = null;
            try {
                val = json.getString("forget_cache");
            } catch (Exception e) { }
            // When the key is missing, forgetCache keeps its current value.
            if ( val != null ) {
                forgetCache = false;
                if(val.equals("true") || val.equals("1")) {
                    forgetCache = true;
                }
            }
            if ( forgetCache ) {
                entries = new ArrayList<>();
            }
            updateLikesAndCountsFromDict(json);
            try {
                // isAppend true keeps the current list and adds new entries after it. Because
                // isInsert is false, the contains check is skipped and every parsed entry is
                // added.
                updateEntries(null, json.getJSONArray(postsEntriesName), false, true);
            } catch (JSONException e) { }
            updateVarsFromServerDict(json);
            // Example: 20 entries before and 23 after means 23 != 20, so the list is saved. An
            // unchanged count is saved only if the cache was forgotten or entries were dropped.
            if ( entriesCount != entries.size() || forgetCache == true || reloadTable == true ) {
                saveLocally();
            }
            if ( forgetCache == true || reloadTable == true ) {
                notifyListenerDidFinishUpdate();
            } else {
                notifyListenerDidFinishShowRecentUpdate();
            }
            // Reset so the next poll clears the list only if the server asks again.
            forgetCache = false;
        } else if ( state == PostsManagerState.PostsManagerStateSavingLike ) {

        }
    }

    /**
     * Only a positive firstID changes the flag. Example: first=5 with the smallest held id 12
     * gives true, since older entries remain; a smallest held id of 5 gives false.
     */
    public void checkIfHasMoreEntries(int firstID) {
        if ( firstID > 0 ) {
            hasMoreEntries = false;
            if ( entries.size() > 0 ) {
                PostEntryInfo entry = entries.get(0);
                if ( entry.id > firstID ) {
                    hasMoreEntries = true;
                }
            } else {
                hasMoreEntries = false;
            }
        }
    }

    /**
     * The "first" key is required. If it is missing or not numeric, the outer catch skips the
     * likes and replies parsing too, and both flags keep their values.
     */
    public void updateVarsFromServerDict(JSONObject dict) {
        try {
            String val = dict.getString("first");
            if ( val != null ) {
                int firstID = Integer.valueOf(val);
                checkIfHasMoreEntries(firstID);
            }
            try {
                val = dict.getString("likes_allowed");
            } catch (Exception e) {
                val = null;
            }
            if ( val != null ) {
                likesAllowed = false;
                // For likes only exact "true" or "1" count, while replies accept any case of
                // "true". A missing key means allowed.
                if(val.equals("true") || val.equals("1")) {
                    likesAllowed = true;
                }
            } else {
                likesAllowed = true;
            }
            try {
                val = dict.getString("replies_allowed");
            } catch (Exception e) {
                val = null;
            }
            if ( val != null ) {
                repliesAllowed = false;
                if(val.equalsIgnoreCase("true") || val.equals("1")) {
                    repliesAllowed = true;
                }
            } else {
                repliesAllowed = true;
            }
        } catch (Exception ex) { }
    }

    /**
     * all_ids, all_replies_counters and all_likes are parallel arrays. Entries are walked from the
     * biggest id down while ids is walked from index 0, so ids is expected newest first. An entry
     * missing from the rest of ids is dropped. Example: entries [3,5,8], ids [8,3]: 8 matches
     * ids[0], 5 is not found in [3] and is dropped, 3 matches ids[1], so entries become [3,8].
     */
    public void updateLikesAndCountsFromDict(JSONObject dict) {
        try {
            // Reset on every call, so a stale true from an earlier reply cannot force a full
            // reload.
            reloadTable = false;
            String val = dict.getString("first");
            if ( val != null ) {
                JSONArray ids = dict.getJSONArray("all_ids");
                if ( ids != null ) {
                    JSONArray replyCounters = dict.getJSONArray("all_replies_counters");
                    if ( replyCounters != null ) {
                        JSONArray likeCounters = dict.getJSONArray("all_likes");
                        if ( likeCounters != null ) {
                            int idx = 0;
                            PostEntryInfo postEntryInfo = null;
                            int intIdsID, i, k;
                            int idsCount = ids.length();
                            int entriesCount = entries.size();
                            List<PostEntryInfo> mutEntries = new ArrayList<>();
                            mutEntries.addAll(entries);
                            // Stops once ids runs out; older entries left over are handled only by
                            // the trim below.
                            for ( i = entriesCount-1; (i > -1) && (idx < idsCount); --i) {
                                intIdsID = ids.getInt(idx);
                                postEntryInfo = entries.get(i);
                                if ( intIdsID != postEntryInfo.id ) {
                                    Boolean found = false;
                                    // The search starts at idx, so positions already matched are
                                    // never reused and the order between the two sequences is
                                    // kept.
                                    for ( k = idx; k < idsCount; ++k ) {
                                        intIdsID = ids.getInt(k);
                                        if ( intIdsID == postEntryInfo.id ) {
                                            updateLikesAndCommentsCountForEntry(postEntryInfo, replyCounters, likeCounters, k);
                                            idx = k + 1;
                                            found = true;
                                            break;
                                        }
                                    }
                                    if ( found == false ) {
                                        mutEntries.remove(postEntryInfo);
                                        reloadTable = true;
                                    }
                                } else {
                                    updateLikesAndCommentsCountForEntry(postEntryInfo, replyCounters, likeCounters, idx);
                                    ++idx;
                                }
                            }
                            // Drops the oldest entries until the list is no longer than ids.
                            // Example: 45 held and 40 ids removes the 5 entries at the front.
                            while ( mutEntries.size() > idsCount ) {
                                mutEntries.remove(0);
                                reloadTable = true;
                            }
                            // The working copy replaces entries only when something was dropped;
                            // counter updates change the shared entry objects directly.
                            if ( reloadTable == true ) {
                                entries = mutEntries;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * idx indexes both counter arrays. Each counter is read in its own try, so a failure on one
     * still lets the other apply. The entry is saved only when a value actually changed.
     */
    public void updateLikesAndCommentsCountForEntry(PostEntryInfo postEntryInfo, JSONArray replyCounters, JSONArray likeCounters, int idx) {
        Boolean shouldSave = false;
        try {
            if (idx < replyCounters.length()) {
                int replyCounter = replyCounters.getInt(idx);
                if (postEntryInfo.commentsCount != replyCounter) {
                    shouldSave = true;
                    postEntryInfo.commentsCount = replyCounter;
                }
            }
        } catch (Exception e) { }
        try {
            if (idx < likeCounters.length()) {
                int likeCounter = likeCounters.getInt(idx);
                if (likeCounter != postEntryInfo.likes) {
                    shouldSave = true;
                    postEntryInfo.likes = likeCounter;
                }
            }
        } catch (Exception e) { }
        if ( shouldSave == true ) {
            // The entry's essential local data is restored before the base save, and the new
            // counters set above are then written out with it.
            postEntryInfo.restoreFromLocalEssential();
            postEntryInfo.saveLocallyBase();
        }
    }

    @Override
    public void didFindJsonArray(JSONArray jsonArray) {
        // A bare array reply is used only for a full load: it replaces the list but is not saved
        // locally. In other states the reply is ignored apart from the reset to idle.
        if(state == PostsManagerState.PostsManagerStateRetrievingPosts) {
            updateEntries(null, jsonArray, false, false);
            notifyListenerDidFinishUpdate();
        } else if ( state == PostsManagerState.PostsManagerStateSavingEntry ) {
        } else if ( state == PostsManagerState.PostsManagerStateRetrievingComments ) {
        } else if ( state == PostsManagerState.PostsManagerStateAddingMoreToPosts ) {
        }
        state = PostsManagerState.PostsManagerStateIdle;
    }

    /**
     * The JSON array is read from last to first, so a newest-first reply becomes an ascending
     * list. Example: current [10,11] and an insert reply [9,8] give [8,9] followed by [10,11].
     * With neither flag set, the list is replaced. An element that fails to parse is skipped.
     */
    public void updateEntries(JSONObject dict, JSONArray entryDicts, Boolean isInsert, Boolean isAppend) {
        JSONObject entryDict;
        PostEntryInfo entryInfo;
        List<PostEntryInfo> mutEntries = new ArrayList<>();
        if ( isAppend ) {
            mutEntries.addAll(entries);
        }
        for ( int i = entryDicts.length()-1; i > -1; --i) {
            try {
                entryDict = entryDicts.getJSONObject(i);
                entryInfo = (PostEntryInfo) CVInfo.getNewInstanceFromInfoType(entryInfoType);
                updateEntryInfoPropertiesAfterAlloc(entryInfo);
                entryInfo.updateFromDict(entryDict.getJSONObject(entryName));
                // When inserting, this skips entries the current list already contains, as judged
                // by PostEntryInfo's equals. Otherwise every parsed entry is kept.
                if ( !entries.contains(entryInfo) || isInsert == false ) {
                    mutEntries.add(entryInfo);
                }
            } catch (Exception e) { }
        }
        if ( isInsert ) {
            previousEntriesLength = entries.size();
            mutEntries.addAll(entries);
        }
        entries = mutEntries;
    }

    @Override
    public Map<String, Object> getSaveLocalDict() {
        Map<String, Object> dict = new HashMap<>();
        dict.put("postsID", String.valueOf(postsID));
        dict.put("parentPostsID", String.valueOf(parentPostsID));
        dict.put("entries", getSaveLocalEntries());
        dict.put("hasMoreEntries", (hasMoreEntries ? "YES" : "NO"));
        return dict;
    }

    /**
     * Only ids are stored; each entry saves its own data. Example: with 55 entries, subList(15,
     * 55) keeps the 40 with the biggest ids.
     */
    public List<Integer> getSaveLocalEntries() {
        List<Integer> intList = new ArrayList<>(0);
        List<PostEntryInfo> subEntries = new ArrayList<>();
        if(entries.size() > 40) {
            subEntries.addAll(entries.subList(entries.size() - 40, entries.size()));
        } else {
            subEntries.addAll(entries);
        }
        for (PostEntryInfo entry : subEntries) {
            intList.add(Integer.valueOf(entry.id));
        }
        return intList;
    }

    /**
     * An id whose entry data does not restore is dropped, so the rebuilt list can be shorter than
     * the saved one.
     */
    public void restoreSaveLocalEntries(List<Integer> dicts) {
        PostEntryInfo entry;
        List<PostEntryInfo> mutEntries = new ArrayList<>();
        for (Integer dictItem : dicts) {
            entry = (PostEntryInfo) CVInfo.getNewInstanceFromInfoType(entryInfoType);
            updateEntryInfoPropertiesAfterAlloc(entry);
            entry.updateIDFromDict(dictItem);
            if ( entry.restoreFromLocalBase() ) {
                mutEntries.add(entry);
            }
        }
        entries = mutEntries;
    }

    /**
     * The ids are restored before the entries because updateEntryInfoPropertiesAfterAlloc copies
     * parentPostsID and postsID into each new entry.
     */
    public void restoreFromSaveLocalDict(Map<String, Object> dict) {
        Object obj = dict.get("parentPostsID");
        if ( obj != null ) {
            parentPostsID = Integer.valueOf(String.valueOf(obj));
        }
        obj = dict.get("postsID");
        if ( obj != null ) {
            postsID = Integer.valueOf(String.valueOf(obj));
        }
        obj = dict.get("hasMoreEntries");
        hasMoreEntries = false;
        // A missing key becomes the string "null", which leaves the flag false.
        if ( String.valueOf(obj).equalsIgnoreCase("yes") ) {
            hasMoreEntries = true;
        }
        obj = dict.get("entries");
        if (obj instanceof List) {
            List<?> objList = (List<?>) obj;
            // Unchecked cast: every element is used as an Integer id.
            restoreSaveLocalEntries((List<Integer>)objList);
        }
    }

    /**
     * Example: postsName "posts" and postsID 7 give "posts_manager7.plist", a path relative to
     * Globals.appSaveRoot.
     */
    public String getSavePath() {
        return postsName + "_manager" + String.valueOf(postsID) + ".plist";
    }

    @Override
    public void saveLocally() {
        String fileSavePath = getSavePath();
        Map<String, Object> saveDict = getSaveLocalDict();
        FileManager.saveReplaceFile(fileSavePath, saveDict);
    }

    @Override
    public boolean restoreFromLocal() {
        try {
            String filePath = getSavePath();
            File file = new File(Globals.appSaveRoot + filePath);
            if (file.exists()) {
                Map<String, Object> map = FileManager.readFromFile(filePath);
                restoreFromSaveLocalDict(map);
                hasBeenRestoredFromLocal = true;
                return true;
            }
        } catch(Exception ex) {
            Globals.debug(ex.getMessage());
        }
        return false;
    }

    public void restoreFromLocalFinished() {
        notifyListenerDidFinishUpdate();
    }

    /**
     * Called before every entry created here is filled in. It links the entry back to this
     * manager, to the shared users list and to the current ids.
     */
    public void updateEntryInfoPropertiesAfterAlloc(PostEntryInfo entryInfo) {
        entryInfo.parentPostsID = parentPostsID;
        entryInfo.users = users;
        entryInfo.postsID = postsID;
        entryInfo.postUser = MainUserInfo.getInstance();
        entryInfo.postsManager = this;
        entryInfo.commentType = commentInfoType;
    }

    /**
     * Merges one saved entry into the list. If contents had been cleared, it first calls
     * restoredFromLocal, which notifies the listener and asks for recent entries, and it clears
     * them again at the end. extraForgetCache empties the list first and is the only case that
     * sends the finish-update callback here.
     */
    public void entrySaved(PostEntryInfo savedEntry) {
        PostEntryInfo entry;
        Boolean informDelegate = false;
        Boolean shouldClearContentsAfter = false;
        if ( hasClearedContents ) {
            restoredFromLocal();
            shouldClearContentsAfter = true;
        }
        if ( savedEntry.extraForgetCache == true ) {
            informDelegate = true;
            entries = new ArrayList<>();
        }
        List<PostEntryInfo> mutEntries = new ArrayList<>();
        mutEntries.addAll(entries);
        Boolean found = false;
        if ( savedEntry.extraData != null ) {
            List<Object> mutExtraEntries = new ArrayList<>();
            int i,entryID;
            Object entrObj;
            JSONObject dictEntry, dict;
            // Extra entries are read from last to first. One is added only if its id differs from
            // the saved entry's and is not already held. extraData is then replaced by the list of
            // entries actually added.
            for ( i = savedEntry.extraData.size() - 1; i > -1; --i) {
                try {
                    entrObj = savedEntry.extraData.get(i);
                    if ( entrObj instanceof JSONObject ) {
                        dict = (JSONObject)entrObj;
                        dictEntry = dict.getJSONObject(entryName);
                        if ( dictEntry != null ) {
                            // A missing id makes getString throw, so the catch skips that element.
                            String s = dictEntry.getString("id");
                            if ( s != null ) {
                                entryID = Integer.valueOf(s);
                            } else {
                                entryID = 0;
                            }
                            if ( entryID != savedEntry.id ) {
                                Boolean foundInEntries = false;
                                for (PostEntryInfo infoInEntries : mutEntries) {
                                    if (entryID == infoInEntries.id) {
                                        foundInEntries = true;
                                    }
                                }
                                if ( foundInEntries == false ) {
                                    PostEntryInfo newEntry = (PostEntryInfo) CVInfo.getNewInstanceFromInfoType(entryInfoType);
                                    updateEntryInfoPropertiesAfterAlloc(newEntry);
                                    newEntry.updateFromDict(dictEntry);
                                    mutEntries.add(newEntry);
                                    mutExtraEntries.add(newEntry);
                                }
                            }
                        }
                    }
                } catch (Exception e) { }
            }
            savedEntry.extraData = mutExtraEntries;
        }
        // An entry with the same id is replaced by the saved object; if no entry has that id, the
        // saved entry is appended.
        for ( int i = 0; i < mutEntries.size(); ++i ) {
            entry = mutEntries.get(i);
            if ( entry.id == savedEntry.id ) {
                found = true;
                if ( entry != savedEntry ) {
                    mutEntries.set(i, savedEntry);
                }
                break;
            }
        }
        if ( !found ) {
            mutEntries.add(savedEntry);
        }
        entries = mutEntries;
        saveLocally();
        if ( shouldClearContentsAfter ) {
            clearContents();
        }
        if ( savedEntry.extraFirstID > 0 ) {
            checkIfHasMoreEntries(savedEntry.extraFirstID);
        }
        if ( informDelegate ) {
            notifyListenerDidFinishUpdate();
        }
    }

    /**
     * Like the other notify methods, it does nothing without a listener and runs the callback on
     * the UI thread, so the listener sees the manager as it is when the callback runs.
     */
    public void notifyListenerDidRetrieveEntry(final PostEntryInfo entryRetrieved) {
        if ( listener != null ) {
            final PostsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.postsManagerDidRetrieveEntry(manager, entryRetrieved);
                }
            });
        }
    }

    public void notifyListenerDidLikeEntry(final PostEntryInfo entryLiked) {
        if ( listener != null ) {
            final PostsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.postsManagerDidLikeEntry(manager, entryLiked);
                }
            });
        }
    }

    public void notifyListenerDidFinishShowRecentUpdate() {
        if ( listener != null ) {
            final PostsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.postsManagerDidFinishShowRecentUpdate(manager);
                }
            });
        }
    }

    public void notifyListenerDidFinishShowMoreUpdate() {
        if ( listener != null ) {
            final PostsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.postsManagerDidFinishShowMoreUpdate(manager);
                }
            });
        }
    }

    public void notifyListenerDidFinishUpdate() {
        if ( listener != null ) {
            final PostsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.postsManagerDidFinishUpdate(manager);
                }
            });
        }
    }

    /**
     * Despite its name, it holds the polling thread that requests recent entries.
     */
    private TaskRepeater saveScheduler;

    @Override
    public void startScheduledRequests() {
        saveScheduler = new TaskRepeater();
        saveScheduler.start();
        Globals.schedulersSet.add(this);
    }

    @Override
    public void restartScheduledSaving() {
        cancelScheduledSaving();
        startScheduledRequests();
    }

    @Override
    public void cancelScheduledSaving() {
        // Interrupting wakes the thread from its sleep, which ends its loop; the manager is then
        // removed from the global set.
        if ( saveScheduler != null ) {
            saveScheduler.interrupt();
            Globals.schedulersSet.remove(this);
        }
    }

    // Polls the server for recent entries every 30 seconds until interrupted
    private class TaskRepeater extends Thread {
        @Override
        public void run() {
            // It sleeps before each request, so the first poll comes 30 seconds after start. An
            // interrupt that arrives outside the sleep leaves the flag set, so the next sleep
            // throws at once and the loop ends.
            while (true) {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // The request runs on the UI thread, so state and entries are changed there and
                // not on this thread.
                Globals.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFromServerGetRecent();
                    }
                });
            }
        }
    }

    /**
     * didFindJsonResult merges a reply only in RetrievingPosts, RetrievingComments,
     * AddingMoreToPosts or AddingRecentToPosts; a reply in any other state only goes through the
     * reset to idle.
     */
    public static enum PostsManagerState {
        PostsManagerStateIdle,
        PostsManagerStateRetrievingPosts,
        PostsManagerStateAddingMoreToPosts,
        PostsManagerStateAddingRecentToPosts,
        PostsManagerStateSavingEntry,
        PostsManagerStateRetrievingComments,
        PostsManagerStateSavingComment,
        PostsManagerStateSavingLike
    }
}
