/*
 * Fetches the user's poll list from the server, merges it with the poll objects already held,
 * saves the poll ids to a local file and reports each outcome to one listener on the UI thread.
 * getInstance hands out one shared instance and gives it the latest caller's listener. On its
 * first call, updateFromServer restores from the local file before sending the GET request, so the
 * listener can see restored data before the reply arrives. A reply reaches didFindJsonResult,
 * which may set an empty-state entry and then passes the "polls" array to didFindJsonArray for the
 * merge. The contents list and the restore, cleared and pull-down flags are inherited from the
 * base manager and shared by all these steps.
 */
package gr.dorrafen.polls;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsManager extends GeneralManager {
    /**
     * Shared instance, created by the first getInstance call.
     */
    public static PollsManager INSTANCE;
    /**
     * Created on demand by updateFromServer and reused by later requests.
     */
    public static AsyncHttpClient pClient;
    /**
     * The request URL is this prefix with the current user's api_key appended.
     */
    private final String pollsUrlPrefix = Globals.mainServerAddress + "polls.json?api_key=";
    PollsManagerListener pollsListener;
    /**
     * Scratch copy of contents, used during a merge to find reusable polls by id, and emptied when
     * the merge ends.
     */
    private List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
    /**
     * The merged polls in server order, copied into contents and then emptied.
     */
    private List<GeneralInfo> freshPollInfoList = new ArrayList<GeneralInfo>(0);

    /**
     * Initialize a Poll Manager by its Listener
     *
     * @param listener: Will Be called on fail/finish
     */
    public PollsManager(PollsManagerListener listener) {
        pollsListener = listener;
    }

    /**
     * @param listener: Will Be called on fail/finish
     * @return the PollManagerInstance
     */
    public static PollsManager getInstance(PollsManagerListener listener) {
        // Later calls keep the existing instance and its data but replace the listener, so only
        // the latest caller gets notifications.
        if (INSTANCE == null) {
            INSTANCE = new PollsManager(listener);
        } else {
            INSTANCE.pollsListener = listener;
        }
        return INSTANCE;
    }

    /**
     * Update fom the Server
     */
    public void updateFromServer(boolean ignoreRefresh) {
        StringBuilder url = new StringBuilder(pollsUrlPrefix);
        url.append(MainUserInfo.getInstance().api_key);

        if (pClient == null) {
            pClient = new AsyncHttpClient();
        }

        // After a restore, only refresh; on the first call, show the local file's data and then
        // refresh; with no file, send the request with the retrieving-data status string as an
        // extra argument.
        if (hasBeenRestoredFromLocal) {
            this.retrieveDataFrom(pClient, url.toString(), null, "GET", null);
        } else
            // Check if restored for the first time
            if (restoreFromLocal()) {
                this.notifyListenerDidRestoredFromLocal();
                this.retrieveDataFrom(pClient, url.toString(), null, "GET", null);
            } else {
                this.retrieveDataFrom(pClient, url.toString(), null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
            }
    }

    /**
     * Same as updateFromServer but is specified that the request is coming from PullDownAndRefresh
     */
    public void updateFromServerPullDown() {
        StringBuilder url = new StringBuilder(pollsUrlPrefix);
        url.append(MainUserInfo.getInstance().api_key);
        this.retrieveDataFrom(pClient, url.toString(), null, "GET", null);
        // Set after the request starts, and read by didFailWithMessage to decide whether the error
        // is shown to the user.
        this.wasLastRequestFromPullDown = true;
    }

    @Override
    public void didFailWithError(Throwable e) {
        notifyListenerDidFailUpdate();
    }

    @Override
    public void didFailWithMessage(String errorMsg) {
        super.didFailWithMessage(errorMsg);
        // An error containing the SOON string counts as a finished update, so the listener
        // refreshes with the current contents.
        if (errorMsg.contains(Globals.context.getString(R.string.SOON))) {
            this.notifyListenerDidFinishUpdate();
        } else {
            // The message is shown only for pull-down requests or requests flagged with a message;
            // in every case the listener is then told of the failure.
            if (this.wasLastRequestFromPullDown || this.wasLastRequestWithMessage) {
                Globals.mainActivity.showMessage(errorMsg, false, Globals.mainActivity);
            }
            notifyListenerDidFailUpdate();
        }
    }


    /**
     * Called when the server has successfully Found Json Result
     *
     * @param json: Server response
     */
    @Override
    public void didFindJsonResult(JSONObject json) {
        try {
            // A missing key throws and is caught, so the polls array is still read. A non-empty
            // title leaves a single empty-type entry in contents, but that entry remains only if
            // "polls" is missing, because didFindJsonArray rebuilds contents from the array alone.
            String emptyTitle = json.getString("empty_task_title");
            if (!emptyTitle.isEmpty()) {
                GeneralInfo info = new GeneralInfo();
                info.title = emptyTitle;
                info.type = GeneralInfo.InfoType.InfoTypeEmpty;
                this.contents.clear();
                this.contents.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray jsonArray = json.getJSONArray("polls");
            // getJSONArray throws instead of returning null for a missing key, so that case ends
            // in the catch.
            if (jsonArray != null) this.didFindJsonArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after didFindJsonArray has already notified, so a reply with polls sends two finish
        // notifications.
        this.notifyListenerDidFinishUpdate();
    }

    @Override
    public void didFindJsonArray(JSONArray json) {
        // Each server poll reuses the held PollInfo with the same id, keeping its state, or gets a
        // new one, and polls missing from the reply are dropped. Example: held ids [3,5] and reply
        // ids [5,7] give contents [5 (same object), 7 (new)].
        this.freshPollInfoList.clear();
        this.mutContents.clear();
        this.mutContents.addAll(this.contents);

        try {
            for (int i = 0; i < json.length(); i++) {
                GeneralInfo storedPollInfo = null;
                PollInfo freshPollInfo;
                if (json.getJSONObject(i) != null) {

                    // A JSONException anywhere stops the loop, and the polls merged up to that
                    // point still become the new contents.
                    JSONObject jsonObj = (JSONObject) json.getJSONObject(i).get("poll");
                    if (jsonObj == null) continue;
                    // The id arrives as a string; a non-numeric value throws
                    // NumberFormatException, which this method does not catch.
                    int jsonInfoId = Integer.valueOf(jsonObj.getString("id"));

                    int index = -1;
                    for (int j = 0; j < this.mutContents.size(); j++) {
                        storedPollInfo = this.mutContents.get(j);
                        if (storedPollInfo.id == jsonInfoId) {
                            index = j;
                            break;
                        }
                    }
                    if (index >= 0) {
                        // Removing the match means a second entry with the same id in the reply
                        // gets a new PollInfo and does not share the first one's object.
                        this.mutContents.remove(index);
                        freshPollInfo = (PollInfo) storedPollInfo;
                    } else {
                        // Requires the listener to also implement PollInfoListener, or this cast
                        // throws.
                        freshPollInfo = new PollInfo((PollInfoListener) this.pollsListener);
                    }
                    freshPollInfo.updateFromDict(jsonObj);
                    this.freshPollInfoList.add(freshPollInfo);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Marks contents as complete; optionSaved reloads from the file while this flag is true.
        this.hasClearedContents = false;// Now will contain all information
        // Clear contents and add all the fresh Poll Info as the new one list
        this.contents.clear();
        this.contents.addAll(this.freshPollInfoList);

        this.freshPollInfoList.clear();
        this.mutContents.clear();

        // Save localy
        this.saveLocally();

        this.notifyListenerDidFinishUpdate();
    }

    // <editor-fold desc="Serialize">

    /**
     * Save to Local File
     */
    @Override
    public void saveLocally() {
        String fileSavePath = this.getSavePath();
        Map<String, Object> saveDict = this.getSaveLocalDict();
        FileManager.saveReplaceFile(fileSavePath, saveDict);
    }

    /**
     * Called when the File Has been Restored Successfully
     */
    public void restoreFromLocalFinished() {
        this.notifyListenerDidFinishUpdate();
    }

    /**
     * Restore From A save File.
     *
     * @return True if the save file exists and was restored, false otherwise.
     */
    @Override
    public boolean restoreFromLocal() {
        boolean restored = true;
        String filePath = getSavePath();
        // Existence is checked under the app save root, but FileManager is given the relative
        // path.
        File file = new File(Globals.appSaveRoot + filePath);
        if (file.exists()) {
            // If the read yields null, restoreSaveLocalPolls leaves contents as they were, and
            // this method still returns true.
            Map<String, Object> map = FileManager.readFromFile(filePath);
            this.restoreFromSaveLocalDict(map);
            this.hasBeenRestoredFromLocal = true;
            this.hasClearedContents = false;
            // On the first restore in updateFromServer, the listener gets this finish notification
            // before the restored notification.
            this.notifyListenerDidFinishUpdate();
        } else {
            restored = false;
        }

        return restored;
    }

    /**
     * @return the Dicationary that contains all the Managers Information
     */
    @Override
    public Map<String, Object> getSaveLocalDict() {
        // Saved shape: {"polls": {"ids": [...]}}, which restoreSaveLocalPolls reads back.
        Map<String, Object> dict = new HashMap<String, Object>(1);
        dict.put("polls", this.getSaveLocalPolls());
        return dict;
    }

    /**
     * @return Save Poll IDs
     */
    public Map<String, Object> getSaveLocalPolls() {
        Map<String, Object> dict = new HashMap<String, Object>(1);

        List<Integer> idList = new ArrayList<Integer>(1);
        for (GeneralInfo info : contents) {
            idList.add(info.id);
        }

        dict.put("ids", idList);
        return dict;
    }

    /**
     * Restore From the save Local Dictionary Known Values
     *
     * @param data: The Data
     */
    private void restoreFromSaveLocalDict(Map<String, Object> data) {
        restoreSaveLocalPolls(data);
    }

    /**
     * Restore From the save Local Dictionary Poll Information
     *
     * @param data: The Data
     */
    private void restoreSaveLocalPolls(Map<String, Object> data) {
        if (data == null || data.get("polls") == null) return;
        Object obj = data.get("polls");
        // The unchecked casts depend on the shape written by getSaveLocalDict. Polls are rebuilt
        // from their ids alone, in saved order.
        List<Integer> idsList = (List<Integer>) ((Map<String, Object>) obj).get("ids");
        List<GeneralInfo> newContents = new ArrayList<GeneralInfo>(0);
        PollInfo poll;
        for (Integer id : idsList) {
            poll = new PollInfo((PollInfoListener) pollsListener);
            poll.restoreFromIDDict(id);
            newContents.add(poll);
        }
        // Replaces the list object instead of clearing it, so any other holder of the old list
        // keeps the old entries.
        this.contents = newContents;
    }

    /**
     * Add a New Option to the Database
     * @param savedOption: this new Option coming from a Server Request
     * @return True is the Object in Database has been found, false if not
     */
    public boolean optionSaved(PollOption savedOption) {
        boolean found = false;
        // While contents are marked cleared, they are reloaded from the file before the search,
        // and that reload also notifies the listener.
        if(hasClearedContents) {
            this.restoreFromLocal();
        }
        for(GeneralInfo info : contents) {
            // The first poll whose id matches gets the option; the method returns false when no
            // poll matches.
            if(info.id == savedOption.pollId) {
                ((PollInfo)info).optionSaved(savedOption);
                found = true;
                break;
            }
        }
        return found;
    }
    // </editor-fold>

    public String getSavePath() {
        // The file name comes from a string resource and is relative to the app save root.
        return Globals.context.getString(R.string.POLLS_MANAGER_LIST);
    }

    private void notifyListenerDidRestoredFromLocal() {
        // The runnable reads pollsListener when it runs, so a listener swapped in by getInstance
        // in between gets the call.
        if (pollsListener != null) {
            final PollsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pollsListener.pollsManagerDidRestoredFromLocal(manager);
                }
            });
        }
    }

    private void notifyListenerDidFinishUpdate() {
        if (pollsListener != null) {
            final PollsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pollsListener.pollsManagerDidFinishUpdate(manager);
                }
            });
        }
    }

    private void notifyListenerDidFailUpdate() {
        if (pollsListener != null) {
            final PollsManager manager = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pollsListener.pollsManagerDidFailUpdate(manager);
                }
            });
        }
    }
}
