/*
 * Fetches one poll's details from the server and posts a chosen answer back. The merged options,
 * answer total, header image and answered flag are kept in public fields that the owning PollInfo
 * copies. The state field records which request is in flight, and didFindJsonResult uses it to
 * read either the "poll" or the "poll_answer" object before merging through updateOptions. Every
 * outcome reaches the PollManagerListener on the UI thread through
 * Globals.mainActivity.runOnUiThread. Persistence writes the counters plus only the option ids,
 * and restore reloads each option from its own local file.
 */
package gr.dorrafen.polls;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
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

public class PollManager extends GeneralManager {

    /**
     * Tells didFindJsonResult how to read the next response; it is set when a request starts and
     * set back to idle when a response arrives.
     */
    enum PollManagerState {
        PollManagerStateIdle,
        PollManagerStateRetrievingPoll,
        PollManagerStateSavingOption,
    }

    /**
     * Shared by every PollManager and created on first use by either request method.
     */
    public static AsyncHttpClient pClient;

    public int	pollID;
    public PollOption optionToSave;
    public List<PollOption>	options = new ArrayList<>(0);
    public int totalAnswers;
    public boolean answered;
    public String headerImageAddress = "";
    /**
     * Set when a fetch or save changes the header image, the total or any option; cleared at the
     * start of each fetch and each merge.
     */
    public boolean foundChangesAfterUpdate = false;
    public PollManagerState state = PollManagerState.PollManagerStateIdle;
    public UIFont textFont = Globals.defaultFont;
    /**
     * Scratch list that getSaveLocalOptions refills and returns.
     */
    List<Integer> optionIds = new ArrayList<>(0);

    private PollManagerListener pListener;
    /**
     * Built once per manager, so a later change to Globals.mainServerAddress does not affect
     * saves.
     */
    private final String serverAddress  = Globals.mainServerAddress + "poll_answers/save";
    /**
     * mutOptions and freshPollOptionsList are scratch lists for updateOptionsWithOptionsArray and
     * are empty between calls.
     */
    private List<PollOption>	mutOptions = new ArrayList<>(0);
    private List<PollOption>	freshPollOptionsList = new ArrayList<>(0);

    private PollManager() {
        //private constructor
    }

    public PollManager(PollManagerListener pListener) {
        this.pListener = pListener;
    }

    public void updateFromServer(Integer pollId) {

        foundChangesAfterUpdate = false;
        state = PollManagerState.PollManagerStateRetrievingPoll;

        String url;
        url = Globals.mainServerAddress;
        url += "polls/show/";
        // Example: poll 7 gives the main server address, then "polls/show/7.json?api_key=", then
        // the user's key.
        url += pollId;
        url += ".json?api_key=";
        url += MainUserInfo.getInstance().api_key;

        // Stored before the local restore because getSavePath is built from pollID.
        pollID = pollId;

        if(pClient == null) {
            pClient = new AsyncHttpClient();
        }

        // With a local copy, the listener is told of a finish at once, before the network refresh,
        // and the refresh runs without a status text. Without a copy, the fetch shows the
        // retrieving status.
        if (restoreFromLocal()) {
            foundChangesAfterUpdate = true;
            notifyListenerDidFinishUpdate();
            retrieveDataFrom(pClient, url, null, "GET", null);
        }
        else
            retrieveDataFrom(pClient, url, null, "GET", null, Globals.context.getString(R.string.STATUS_RETRIEVEING_DATA));
    }

    public void saveOption(PollOption option) {

        // A null option sends no request and triggers no callback.
        if(option != null) {

            optionToSave = option;
            state = PollManagerState.PollManagerStateSavingOption;

            // The option builds its own request body, and the state set above tells the result
            // handler to read "poll_answer".
            JSONObject jsonData = optionToSave.getSaveJson();

            if(pClient == null) {
                pClient = new AsyncHttpClient();
            }

            retrieveDataFrom(pClient, serverAddress, jsonData, "POST", null, Globals.context.getString(R.string.STATUS_SAVING_DATA));
        }
    }


    @Override
    public void didFindJsonArray(JSONArray jsonArray) {
        if(state == PollManagerState.PollManagerStateRetrievingPoll) {

        }
        else if(state != PollManagerState.PollManagerStateSavingOption) {

        }

        // An array response counts as a finished request whatever the state.
        state = PollManagerState.PollManagerStateIdle;

        notifyListenerDidFinishUpdate();
    }

    private void notifyListenerDidFinishUpdate() {
        if(pListener == null) return;

        final PollManager thisManager = this;

        Globals.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pListener.pollManagerDidFinishUpdate(thisManager);
            }
        });
    }

    private void notifyListenerDidFailUpdate() {
        if(pListener == null) return;

        final PollManager thisManager = this;

        Globals.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pListener.pollManagerDidFailUpdate(thisManager);
            }
        });
    }


    @Override
    public void didFailWithError(Throwable error) {

        notifyListenerDidFailUpdate();
    }

    @Override
    public void didFailWithMessage(String message) {

        // A message containing the SOON string counts as a finish, not a failure.
        if(message.contains(Globals.context.getString(R.string.SOON))) {
            notifyListenerDidFinishUpdate();
        }
        else {

            // The message is shown to the user only when the last request came from a pull-down or
            // asked for a status text.
            if (wasLastRequestFromPullDown || wasLastRequestWithMessage) {
                Globals.mainActivity.showMessage(message, false, Globals.mainActivity);
            }

            notifyListenerDidFailUpdate();
        }

    }

    @Override
    public void didFindJsonResult(JSONObject resultDict) {

        JSONObject pollInfo;
        try {
            if (state == PollManagerState.PollManagerStateRetrievingPoll) {
                // State is reset before parsing, so a malformed response still leaves the manager
                // idle, and the finish notice below is sent even when parsing throws.
                state = PollManagerState.PollManagerStateIdle;

                pollInfo = (JSONObject) resultDict.get("poll");
                updateOptions(pollInfo, false);
            } else if (state == PollManagerState.PollManagerStateSavingOption) {
                state = PollManagerState.PollManagerStateIdle;

                pollInfo = (JSONObject) resultDict.get("poll_answer");
                updateOptions(pollInfo, true);

                // Cleared only after the merge returns without a JSONException.
                optionToSave = null;
            }
        }
        catch (JSONException e) {

        }
        notifyListenerDidFinishUpdate();

    }

    private void updateOptions(JSONObject infoObj, boolean fromSave) {

        JSONArray pollOptions;

        foundChangesAfterUpdate = false;

        // A save response always marks the poll answered and leaves the header image unchanged.
        if(fromSave)
            answered = true;
        else {
            String pollAnswer = null;
            String headerImage = null;

            // A null answer, like a missing one, means the poll is not answered yet.
            try { if (!infoObj.isNull("poll_answer")) pollAnswer = infoObj.getString("poll_answer"); } catch (JSONException e) { }
            answered = false;
            if(pollAnswer != null)
                answered = true;

            try { headerImage = infoObj.getString("header_image"); }
            catch (JSONException e) { }
            // Compared ignoring case; a missing header keeps the current address.
            if((headerImage != null) && (!headerImage.equalsIgnoreCase(headerImageAddress))) {
                foundChangesAfterUpdate = true;
                headerImageAddress = headerImage;
            }
        }

        Integer iTotalAnswers;
        try {
            // The total is updated before the options are merged because each merged option
            // receives totalAnswers; a missing total keeps the old one.
            iTotalAnswers = infoObj.getInt("total_answers");
            if (totalAnswers != iTotalAnswers) {
                foundChangesAfterUpdate = true;
                totalAnswers = iTotalAnswers;
            }
        }
        catch (JSONException e) { e.printStackTrace(); }

        try {
            pollOptions = infoObj.getJSONArray("poll_options");
            updateOptionsWithOptionsArray(pollOptions);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Saves even when some keys were missing from the response.
        saveLocally();
    }

    /**
     * Rebuilds options in the server's order and reuses the existing PollOption for each known id.
     * Example: current ids 1, 2, 3 and server ids 3, 1, 4 give 3 and 1 reused, 4 newly created and
     * 2 dropped.
     */
    private void updateOptionsWithOptionsArray(JSONArray optionsArray) {
        JSONObject optionJSON;
        JSONObject jsonInfo;
        PollOption freshPollOption, pollOption;
        int index = -1;

        freshPollOptionsList.clear();
        mutOptions.clear();
        // Options that are matched are removed from this copy, so whatever is left at the end is
        // dropped.
        mutOptions.addAll(options);
        try {
            for(int idx = 0; idx < optionsArray.length(); idx++) {
                optionJSON = optionsArray.getJSONObject(idx);
                if (optionJSON != null) {
                    jsonInfo = (JSONObject) optionsArray.getJSONObject(idx).get("poll_option");
                    if(jsonInfo != null) {

                        // The id is read as text and then parsed, so numeric and string ids both
                        // match.
                        int jsonInfoId = Integer.valueOf(jsonInfo.getString("id"));
                        pollOption = null;
                        index = -1;
                        for(int j = 0; j < mutOptions.size(); j++) {
                            pollOption = mutOptions.get(j);
                            if(pollOption.id == jsonInfoId) {
                                index = j;
                                break;
                            }
                        }

                        // does pollOption already exist?
                        if(index >= 0) {
                            mutOptions.remove(index);
                            freshPollOption = pollOption;
                        }
                        else {
                            // New options report saves to the manager's listener, which must also
                            // implement PollOptionListener, as PollInfo does.
                            freshPollOption = new PollOption((PollOptionListener) pListener);
                        }

                        freshPollOption.totalAnswers = totalAnswers;
                        freshPollOption.pollId = pollID;

                        // A true result from updateFromDict is taken as a change.
                        if(freshPollOption.updateFromDict(jsonInfo)) {
                            foundChangesAfterUpdate = true;
                        }

                        freshPollOptionsList.add(freshPollOption);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Refilled in place rather than replaced, so a PollInfo that holds this same list object
        // sees the new contents. After a JSONException partway through, only the options gathered
        // before it remain.
        options.clear();
        options.addAll(freshPollOptionsList);
        mutOptions.clear();
        freshPollOptionsList.clear();
    }

    public void optionSaved(PollOption option) {
        int iTotalAnswers;

        answered = true;
        // The option carries the new total, and its extraData holds the refreshed options as a
        // JSON array; extraData is cleared after the merge.
        iTotalAnswers = option.totalAnswers;
        if(totalAnswers != iTotalAnswers) {
            foundChangesAfterUpdate = true;
            totalAnswers = iTotalAnswers;
        }

        JSONArray array = new JSONArray(option.extraData);
        updateOptionsWithOptionsArray(array);
        option.extraData = null;
        saveLocally();

    }

    @Override
    public Map<String, Object> getSaveLocalDict() {
        Map<String, Object> dict = new HashMap<>(1);

        // Flags and totals are written as text, and restoreFromSaveLocalDict parses them back.
        dict.put("answered", answered? "true" : "false" );
        dict.put("totalAnswers", String.valueOf(totalAnswers));
        dict.put("headerImageAddress", headerImageAddress);
        // Only ids are stored; restoreSaveLocalOptions restores each option's content from that
        // option's own local file.
        dict.put("options", getSaveLocalOptions());

        return dict;
    }

    public List<Integer> getSaveLocalOptions() {
        // Returns the shared optionIds field, so each call refills the list returned by the
        // previous call.
        optionIds.clear();
        for(PollOption option : options) {
            optionIds.add(option.id);
        }
        return optionIds;
    }

    public void restoreSaveLocalOptions(List<Integer> idList) {

        options.clear();
        PollOption option;
        for(Integer id : idList) {
            option = new PollOption((PollOptionListener) pListener);
            option.pollId = pollID;
            option.id = id;
            // An option whose own restore returns false is left out.
            if(option.restoreFromLocal()) {
                options.add(option);
            }
        }
    }

    public void restoreFromSaveLocalDict(Map<String, Object> dict) {
        // Expects a dict written by getSaveLocalDict: totalAnswers must parse as an int, and
        // options must be a list of ids.
        answered = false;
        if((String.valueOf(dict.get("answered"))).equalsIgnoreCase("true")) {
            answered = true;
        }

        totalAnswers = Integer.parseInt(String.valueOf(dict.get("totalAnswers")));
        headerImageAddress = String.valueOf(dict.get("headerImageAddress"));

        restoreSaveLocalOptions((List<Integer>) dict.get("options"));
    }

    public String getSavePath(String prefix) {
        prefix = prefix == null ? "" : prefix;
        // No separator comes before the id; for example, a null prefix and pollID 7 give the
        // POLLS_MANAGER_LIST string followed by 7.
        return Globals.context.getString(R.string.POLLS_MANAGER_LIST)  + prefix + pollID;
    }

    @Override
    public void saveLocally() {
        String fileSavePath = getSavePath(null);
        Map<String, Object> saveDict = getSaveLocalDict();
        FileManager.saveReplaceFile(fileSavePath, saveDict);
    }

    @Override
    public boolean restoreFromLocal() {

        // Returns false and leaves every field unchanged when the file is absent.
        boolean restored = true;
        String filePath = getSavePath(null);
        File file = new File(Globals.appSaveRoot + filePath);

        if(file.exists()) {
            Map<String, Object>	dict = FileManager.readFromFile(filePath);
            restoreFromSaveLocalDict(dict);
            hasBeenRestoredFromLocal = true;
        }
        else {
            restored = false;
        }

        return restored;
    }

    public void restoreFromLocalFinished() {
        pollManagerDidFinishUpdate();
    }

    private void pollManagerDidFinishUpdate() {
        if(listener != null) {
        }
    }
}
