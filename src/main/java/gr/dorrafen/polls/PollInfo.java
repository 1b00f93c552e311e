/*
 * Models one poll as a general info item. Network fetches and option saves go to its own
 * PollManager, and whenever the manager reports back, its options, answer total, header image and
 * answered flag are copied into this object's public fields. Every outcome is passed to a
 * PollInfoListener through Globals.mainActivity.runOnUiThread, so listener code runs on the UI
 * thread. Local persistence writes the counters and header image plus each option's full save
 * dict, and restore rebuilds the options with this object as their listener. getPieArrayInfo turns
 * the options into a JavaScript array literal for a pie chart and can count an answer that is not
 * saved yet.
 */
package gr.dorrafen.polls;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements both listener interfaces because the manager reports fetch outcomes here, and the
 * PollOptions built by the manager or by restore report their save outcomes here.
 */
public class PollInfo extends GeneralInfo implements PollManagerListener, PollOptionListener {
    /**
     * Usually the same list object that pollManager holds, because updates copy the reference and
     * not the elements; a restore from local replaces it with a new list.
     */
    public List<PollOption>	options = new ArrayList<>(0);
    public int totalAnswers;
    public boolean foundChangesAfterUpdate;
    public boolean answered;
    public String headerImageAddress = "";
    public PollInfoListener listener;
    public PollManager pollManager;

    private PollInfo() {
        //	private constructor
    }

    public PollInfo(PollInfoListener listener) {
        type = GeneralInfo.InfoType.InfoTypePoll;
        // The manager is bound to this object for its whole life, so its callbacks arrive in
        // pollManagerDidFinishUpdate and pollManagerDidFailUpdate below.
        this.pollManager = new PollManager(this);
        this.infoType = CVInfo.CVInfoType.CVInfoTypePollInfo;
        this.listener = listener;
    }

    public void updateFromServer() {
        // Uses the id inherited from GeneralInfo; the result arrives later through the manager
        // callbacks.
        this.pollManager.updateFromServer(id);
    }

    public boolean updateFromDict(JSONObject jsonObject) {
        super.updateFromDict(jsonObject, this);
        // Copies the title into body before the base save runs, and the method reports success
        // whatever the dict held.
        body = title;
        saveLocallyBase();
        return true;
    }

    private void notifyInfoDidFinishUpdate(PollInfo pollInfo) {
        this.options = pollManager.options;
        if(listener != null) {
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.pollInfoDidFinishUpdate();
                }
            });
        }
    }

    private void notifyPollInfoDidFailUpdate() {
        if (listener != null) {
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.pollInfoDidFailUpdate();
                }
            });
        }
    }

    @Override
    public void pollManagerDidFinishUpdate(PollManager pManager) {
        // Each field is copied before the notice is posted, so listener code that reads this
        // object sees the manager's latest values.
        foundChangesAfterUpdate = pollManager.foundChangesAfterUpdate;
        hasRetrievedInfo = true;
        options = pollManager.options;
        totalAnswers = pollManager.totalAnswers;
        headerImageAddress = pollManager.headerImageAddress;
        answered = pollManager.answered;
        notifyInfoDidFinishUpdate(this);
    }

    @Override
    public void pollManagerDidFailUpdate(PollManager pManager) {
        notifyPollInfoDidFailUpdate();
    }

    @Override
    public void pollOptionDidFinishSaving(PollOption option) {
        if (listener != null) {
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.pollInfoDidFinishSaving(PollInfo.this);
                }
            });
        }
    }

    @Override
    public void pollOptionDidFailSaving(PollOption option) {
        if (listener != null) {
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.pollInfoDidFailSaving(PollInfo.this);
                }
            });
        }
    }

    public boolean optionSaved(PollOption savedOption) {

        boolean found = false;

        // Only an option whose pollId matches this poll is applied; any other option changes
        // nothing and false is returned.
        if(savedOption.pollId == id) {
            // pollID is set first because the manager's save path and local restore are built from
            // it.
            pollManager.pollID = id;
            // A null options list on the manager is reloaded from the manager's own local file
            // before the merge.
            if(pollManager.options == null) {
                pollManager.restoreFromLocal();
            }
            pollManager.optionSaved(savedOption);
            options = pollManager.options;
            totalAnswers = pollManager.totalAnswers;
            headerImageAddress = pollManager.headerImageAddress;
            answered = pollManager.answered;
            // Persists the merged state under this item's own save path.
            saveLocally();

            found = true;
        }
        return found;
    }

    /**
     * Builds the map that is saved locally to disk.
     */
    @Override
    public Map<String, Object> getSaveLocalDictBase() {
        Map<String, Object> superMap = super.getSaveLocalDict();

        Map<String, Object> map = new HashMap<>(3);
        map.put("totalAnswers", totalAnswers);
        map.put("answered", answered);
        map.put("headerImageAddress", headerImageAddress);

        // These keys are added last, so they replace any same-named entries from the base class
        // map.
        superMap.putAll(map);

        return superMap;
    }

    @Override
    public Map<String, Object> getSaveLocalDict() {
        Map<String, Object> superMap = getSaveLocalDictBase();
        // Options are stored as full per-option dicts, while PollManager stores only their ids.
        superMap.put("options", getSaveLocalArrayOptions());

        return superMap;
    }


    @Override
    public void restoreFromSaveLocalDictBase(Map<String, Object> saveDict) {
        if(saveDict != null) {
            super.restoreFromSaveLocalDict(saveDict);

            Object obj;

            obj = saveDict.get("totalAnswers");
            // Going through String.valueOf accepts an Integer or a numeric string alike.
            if (obj != null)
                totalAnswers = Integer.valueOf(String.valueOf(saveDict.get("totalAnswers")));
            obj = saveDict.get("answered");
            answered = false;
            if (obj != null)
                answered = (String.valueOf(saveDict.get("answered"))).equalsIgnoreCase("true");
            headerImageAddress = String.valueOf(saveDict.get("headerImageAddress"));
        }
    }

    @Override
    public void restoreFromSaveLocalDict(Map<String, Object> saveDict) {
        Object obj;
        if(saveDict != null) {
            restoreFromSaveLocalDictBase(saveDict);
            obj = saveDict.get("options");
            // Without an options entry, the current option list stays as it is.
            if(obj != null)
                restoreSaveLocalOptions((List<Map<String, Object>>) obj);
        }
    }

    private Object getSaveLocalArrayOptions() {
        List<Map<String, Object>> entriesList = new ArrayList<>(1);
        for(PollOption pollOption : options) {
            entriesList.add(pollOption.getSaveLocalDict());
        }

        return entriesList;
    }

    private void restoreSaveLocalOptions(List<Map<String, Object>> savedOptionsList) {

        List<PollOption> newEntries = new ArrayList<>(1);
        Iterator it;
        // for each options stored in the list
        it = savedOptionsList.iterator();

        PollOption option;
        Map<String, Object> entry;

        while(it.hasNext()) {
            // Each option gets this object as its listener and this poll's id before its saved
            // entry is applied.
            option = new PollOption(this);
            option.pollId = id;
            entry = (Map<String, Object>) it.next();
            option.restoreFromSaveLocalDict(entry);
            newEntries.add(option);
        }

        // Replaces the list object instead of refilling it, so this object no longer shares its
        // list with pollManager.
        options = newEntries;

    }

    @Override
    public String getSavePath(String prefix) {
        prefix = prefix == null ? "" : prefix;
        // Example: a null prefix and id 42 give the POLL_INFO string followed by "_42".
        return Globals.context.getString(R.string.POLL_INFO) + "_" + prefix + id;
    }

    public void pollManagerDidSaveOption(PollOption option) {
        // Copies the manager's fields after the manager has saved an option.
        this.options = pollManager.options;
        this.totalAnswers = pollManager.totalAnswers;
        this.headerImageAddress = pollManager.headerImageAddress;
        this.answered = pollManager.answered;

        pollInfoDidSaveOption(option);
    }

    private void pollInfoDidSaveOption(PollOption option) {
    }

    @Override
    public void dealloc() {
        // Drops these references before the base teardown; afterwards updateFromServer,
        // optionSaved and getPieArrayInfo would reach null fields.
        headerImageAddress = null;
        options = null;
        pollManager = null;
        super.dealloc();
    }

    public String getPieArrayInfo(PollOption optionInQue) {


        StringBuilder sb = new StringBuilder("[");

        int total;
        total = totalAnswers;
        // A pending answer adds one to the total; for example, 2 saved answers plus the pending
        // one give 3.
        if(optionInQue != null)
            total++;

        float percentageTotal = 0;
        int optionIndex = 0;
        int optionsCount = options.size();

        float percentage;
        PollOption option;
        String sTitle;
        for(PollOption tOption : options) {

            option = tOption;

            // count the pending answer on the option in question

            if ((optionInQue != null) && (option.id == optionInQue.id)) {
                // The pending option takes the stored count plus one and replaces the stored
                // option for this entry.
                optionInQue.answersCount = option.answersCount + 1;
                option = optionInQue;
            }

            if(optionInQue == null) {
                // Without a pending answer, the percentage stored on the option is used as is.
                percentage = (float) option.percentage;
            }
            else {
                // All options but the last are rounded to whole percents, and the last gets what
                // remains so the values sum to 100. Example: counts 2 and 1 out of 3 give 67, then
                // 100 - 67 = 33.
                if(optionIndex < optionsCount - 1) {
                    percentage = (float) option.answersCount / total;
                    percentage = (float) Math.round(percentage * 100.0);
                    percentageTotal += percentage;
                }
                else {
                    percentage = 100 - percentageTotal;
                }

                // Rounding can push the running sum past 100. Example: counts 3, 3, 2 and 0 out of
                // 8 give 38, 38 and 25, so the last would be -1 and becomes 0.
                if(percentage < 0) {
                    percentage = 0;
                }

            }

            // Escaped so that no character of a title can end the single-quoted name or the script;
            // the chart page turns &#39; back into a quote.
            sTitle = jsString(option.title);

            // Every entry after the first starts with a comma, and %s prints the float as, for
            // example, 67.0; with no options the result is "[]".
            sb.append(String.format("%s{ name: '%s', y: %s, color: '%s' }\r\n", optionIndex == 0? "" : ',', sTitle, percentage, jsString(option.color)));

            optionIndex++;
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Text made safe inside a single-quoted JavaScript string of an inline script.
     */
    private static String jsString(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "&#39;").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("<", "\\u003c");
    }
}
