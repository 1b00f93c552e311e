/*
 * Holds one user's profile: the basic user fields plus a list of profile questions, a follow flag
 * and a since string. Fetching, saving, follow and unfollow each set the state field and send a
 * request through userManager on the shared userClient. The manager's callbacks come back to this
 * object, which reads state to decide what the JSON reply means and then resets it to idle.
 * Fetched and saved profiles are written to a local file named from the user id, which
 * restoreFromLocal can read back. Success notices go to the listener on the UI thread, while
 * failures call it directly.
 */
package gr.dorrafen.user;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends UserInfo implements GeneralManagerListener {
    private static final long serialVersionUID = 8022352851334658212L;
    /**
     * One HTTP client shared by every UserProfile; each request method creates it on first use, so
     * all instances send through the same client.
     */
    static public AsyncHttpClient userClient;

    /**
     * Tells the JSON callback which request it is answering; being a single field, it tracks one
     * request at a time, and a new request overwrites it.
     */
    public static enum UserManagerState {
        UserManagerStateIdle,
        UserManagerStateRetrievingUserDetails,
        UserManagerStateUpdatingDetails,
        UserManagerStateFollow,
        UserManagerStateUnFollow,
    }

    public static enum ProfileManagerState {
        ManagerStateIdle,
        ManagerStateRetrievingFirstPage,
        ManagerStateRetrievingPage,
    }

    /**
     * Null until the first request, then set by each request method and reset to idle by every
     * callback.
     */
    public UserManagerState state;
    /**
     * After a fetch, attribute entries come first and ordinary questions follow; getSaveJson sorts
     * them apart again by isAttribute.
     */
    public List<ProfileQuestion> questions = new ArrayList<ProfileQuestion>(0);

    /**
     * Set true by restoreFromLocal after a successful read; nothing in this class sets it back to
     * false.
     */
    public boolean restoredFromLocal = false;
    public GeneralManager userManager = new GeneralManager();
    public UserProfileListener listener;

    public String since;
    /**
     * True means the user is not followed yet; a successful follow sets it false and a successful
     * unfollow sets it true.
     */
    public boolean canFollow;

    public UserProfile(UserProfileListener listenerP) {
        super();

        // Registering this object routes every reply from userManager into the did... callbacks
        // below.
        userManager.listener = this;
        since = "";
        canFollow = false;
        this.listener = listenerP;
    }

    /**
     * Copies only identity and permission fields; questions, since and canFollow keep their
     * current values.
     */
    public void updateFromUserInfo(final UserInfo i) {
        id = i.id;
        asset = i.asset;
        screenName = i.screenName;
        screenThumbAddress = i.screenThumbAddress;
        canView = i.canView;
        isAdmin = i.isAdmin;
    }

    /**
     * Sends a GET to users/<id>.json with the api key in the query, so id 42 gives
     * "users/42.json?api_key=...". The reply is parsed in didFindJsonResult and reported to the
     * listener; the return value is false in every case.
     */
    public Boolean retrieveUserDetailsFromServer() {
        this.state = UserManagerState.UserManagerStateRetrievingUserDetails;

        // prepare network request
        String serverAddress = Globals.mainServerAddress;
        serverAddress = serverAddress + "users/" + String.valueOf(this.id);
        serverAddress = serverAddress + ".json?api_key="+MainUserInfo.getInstance().api_key;
        // The logged address leaves out the api key.
        Globals.debugHttp("updateFromServerFirstTime serverAddress=" + Globals.mainServerAddress + "users/" + String.valueOf(this.id) + ".json");

        if (userClient == null) {
            userClient = new AsyncHttpClient();
        }

        // State must already be set here, because the callback reads it to pick the branch.
        userManager.retrieveDataFrom(userClient, serverAddress, null, "GET", null);

        return false;
    }

    public void timeToCallDelegateFinishRestoreFromLocal() {
        // Notice listener
        notifyListenerDidFinishRestoreFromLocal();
    }

    /**
     * Posts the body from getSaveJson to users/change, with the api key in the body instead of the
     * URL. A successful reply only rewrites the local file; the listener is not notified.
     */
    public void updateUserProfile() {
        this.state = UserManagerState.UserManagerStateUpdatingDetails;
        JSONObject jsonData = this.getSaveJson();
        StringBuilder serverAddress = new StringBuilder(Globals.mainServerAddress);
        serverAddress.append("users/change");

        if (userClient == null) {
            userClient = new AsyncHttpClient();
        }

        userManager.retrieveDataFrom(userClient, serverAddress.toString(), jsonData, "POST", null, "saving");
    }

    /**
     * Builds the save body: fixed action and controller keys, user_id as a string, ordinary
     * question answers under profile_answers_attributes keyed by index, and attribute answers
     * under user keyed by attrName.
     */
    public JSONObject getSaveJson() {
        // prepare dict
        Map<String, Object> jsonDict = new HashMap<String, Object>(0);
        jsonDict.put("api_key", MainUserInfo.getInstance().api_key);
        jsonDict.put("user_id", String.valueOf(this.id));
        jsonDict.put("action", "change");
        jsonDict.put("controller", "users");

        Map<String, JSONObject> dictAnswers = new HashMap<String, JSONObject>(0);
        Map<String, Object> mutDictUserAttributes = new HashMap<String, Object>();

        // answerIndex advances for attributes too, so answer keys keep their list position. For
        // example, questions [attribute, question, question] give keys "1" and "2".
        int answerIndex = 0;
        for (int i = 0; i < this.questions.size(); i++) {
            String strIdx = String.valueOf(answerIndex);
            answerIndex++;
            ProfileQuestion question = this.questions.get(i);

            if (question.isAttribute) {
                // An attribute with an empty name is left out of the body but still uses up an
                // index.
                if (!question.attrName.isEmpty()) {
                    mutDictUserAttributes.put(question.attrName, question.answerTitle);
                }
            } else {
                dictAnswers.put(strIdx, new JSONObject(question.getDict()));
            }
        }

        jsonDict.put("profile_answers_attributes", new JSONObject(dictAnswers));
        jsonDict.put("user", new JSONObject(mutDictUserAttributes));

        return new JSONObject(jsonDict);
    }

    /**
     * Posts to friendships/new with the api key in the URL and the user id in the body; on success
     * canFollow becomes false.
     */
    public void followUser() {
        this.state = UserManagerState.UserManagerStateFollow;

        // prepare network request
        String serverAddress = Globals.mainServerAddress;
        serverAddress = serverAddress + "friendships/new?api_key=" + MainUserInfo.getInstance().api_key;
        Globals.debugHttp("updateFromServerFirstTime serverAddress=" + Globals.mainServerAddress + "friendships/new");

        // prepare dict
        Map<String, Object> jsonDict = new HashMap<String, Object>();
        jsonDict.put("action", "new");
        jsonDict.put("controller", "friendships");
        jsonDict.put("user_id", String.valueOf(this.id));

        if (userClient == null) {
            userClient = new AsyncHttpClient();
        }

        userManager.retrieveDataFrom(userClient, serverAddress, new JSONObject(jsonDict), "POST", null, "saving");
    }

    /**
     * Mirror of followUser against friendships/remove; on success canFollow becomes true.
     */
    public void unFollowUser() {
        this.state = UserManagerState.UserManagerStateUnFollow;

        // prepare network request
        String serverAddress = Globals.mainServerAddress;
        serverAddress = serverAddress + "friendships/remove?api_key=" + MainUserInfo.getInstance().api_key;
        Globals.debugHttp("updateFromServerFirstTime serverAddress=" + Globals.mainServerAddress + "friendships/remove");

        // prepare dict
        Map<String, Object> jsonDict = new HashMap<String, Object>();
        jsonDict.put("action", "remove");
        jsonDict.put("controller", "friendships");
        jsonDict.put("user_id", String.valueOf(this.id));

        if (userClient == null) {
            userClient = new AsyncHttpClient();
        }

        userManager.retrieveDataFrom(userClient, serverAddress, new JSONObject(jsonDict), "POST", null, "saving");
    }

    //Successfully retrieved JSON from the server with specified address.
    @Override
    public void didFindJsonResult(JSONObject jsonResult, GeneralManager manager) {
        // user profile details
        if (this.state == UserManagerState.UserManagerStateRetrievingUserDetails) {
            // Parses the user, rebuilds the questions and saves a local copy before the listener
            // hears about it.
            this.updateFromRetrievedDict(jsonResult);
            // Notify the listeners about the update
            this.notifyListenerDidFinishUpdate();
        }
        // Saving data
        else if (this.state == UserManagerState.UserManagerStateUpdatingDetails) {
            // The save reply is not parsed; the local file is rewritten from the fields already
            // held.
            this.saveLocally();
        }
        // Follow
        else if (this.state == UserManagerState.UserManagerStateFollow) {
            this.canFollow = false;

            // Notify delegate
            this.notifyListenerDidFinishFollowUnfollow();
        }
        // unFollow
        else if (this.state == UserManagerState.UserManagerStateUnFollow) {
            this.canFollow = true;

            // Notify delegate
            this.notifyListenerDidFinishFollowUnfollow();
        }
        // reset to idle
        this.state = UserManagerState.UserManagerStateIdle;
    }

    /**
     * An array reply is ignored in every state: only the state is cleared and no listener is
     * called.
     */
    @Override
    public void didFindJsonArray(JSONArray jsonArrayResult, GeneralManager manager) {
        // reset to idle
        this.state = UserManagerState.UserManagerStateIdle;
    }

    /**
     * The error goes to the listener directly, without runOnUiThread, and the state is reset only
     * after the listener returns.
     */
    @Override
    public void didFailWithError(Throwable error, GeneralManager manager) {
        if (this.listener != null) {
            this.listener.userProfileDidFailWithError(this, error);
        }

        // reset to idle
        this.state = UserManagerState.UserManagerStateIdle;
    }

    @Override
    public void didFailWithMessage(String message, GeneralManager manager) {
        // The message is shown to the user and the state is cleared before the listener is told.
        Globals.mainActivity.showMessage(message, false, null);
        this.state = UserManagerState.UserManagerStateIdle;

        if (this.listener != null) {
            this.listener.userProfileDidFailWithMessage(this, message);
        }
    }

    //Updates the new user details that were retrieved.
    public void updateFromRetrievedDict(JSONObject dict) {
        // check if we have a valid user event
        JSONObject userDict = null;

        // If "user" is missing, userDict stays null and all later parsing is skipped, so old
        // values remain; if super.updateFromDict throws, userDict is already set and parsing goes
        // on.
        try {
            userDict = dict.getJSONObject("user");
            super.updateFromDict(userDict);
        } catch (JSONException e) {
        }

        if (userDict != null) {
            try {
                this.since = userDict.getString("since");
            } catch (JSONException e) {
                this.since = "";
            }

            //read profile questions
            JSONArray questionDicts = new JSONArray();

            // If either key is missing, the empty array stays, so no ordinary questions are added.
            try {
                questionDicts = userDict.getJSONObject("personal_details")
                        .getJSONArray("profile_attributes");
            } catch (JSONException e) {
            }
            List<ProfileQuestion> mutQuestions = new ArrayList<ProfileQuestion>();

            // read user attributes. They'll be added to the top of the profile
            // questions list
            JSONArray attributeDicts = null;

            try {
                attributeDicts = userDict.getJSONArray("user_attributes");
            } catch (JSONException e) {
            }

            if (attributeDicts != null) {
                // Entries that fail to parse are skipped silently, so the list can be shorter than
                // the JSON array.
                for (int i = 0; i < attributeDicts.length(); i++) {
                    try {
                        JSONObject dictAttribute = attributeDicts.getJSONObject(i);
                        ProfileQuestion attribute = new ProfileQuestion();
                        attribute.updateFromAttributeDict(dictAttribute.getJSONObject("user_attribute"));
                        mutQuestions.add(attribute);
                    } catch (JSONException e) {
                    }
                }
            }

            for (int i = 0; i < questionDicts.length(); i++) {
                try {
                    JSONObject dictQuestion = questionDicts.getJSONObject(i);
                    ProfileQuestion question = new ProfileQuestion();
                    question.updateFromDict(dictQuestion.getJSONObject("profile_attribute"));
                    mutQuestions.add(question);
                } catch (JSONException e) {
                }
            }
            
            // Replaces the whole list, dropping any questions held from an earlier fetch or
            // restore.
            this.questions = mutQuestions;

            String val = null;
            try {
                val = userDict.getString("is_following");
            } catch (Exception e) {
            }
            // Defaults to followable; only the exact strings "true" or "1" mean already following,
            // so "false", "TRUE" or a missing key all leave canFollow true.
            this.canFollow = true;
            if (val != null) {
                if (val.equals("true") || val.equals("1")) {
                    this.canFollow = false;
                }
            }
            // save locally
            this.saveLocally();
        }
    }

    // Return the profile details as a dictionary, so that it can be saved locally
    private Map<String, Object> getSaveLocalDictProf() {
        // Local format: questions as a list of per-question maps, canFollow as "YES" or "NO", and
        // since as is; restoreFromSaveLocalDictProf reads the same keys.
        Map<String, Object> mutDict = new HashMap<String, Object>();
        List<Map<String, Object>> mutQuestions = new ArrayList<Map<String, Object>>();

        for (ProfileQuestion question : this.questions) {
            mutQuestions.add(question.getSaveLocalDict());
        }

        mutDict.put("questions", mutQuestions);
        mutDict.put("canFollow", this.canFollow ? "YES" : "NO");
        mutDict.put("since", this.since);

        return mutDict;
    }

    // Restores the profile details from a dictionary, used for loading from local data.
    @SuppressWarnings("unchecked")
    public void restoreFromSaveLocalDictProf(Map<String, Object> dict) {
        List<Map<String, Object>> questionsDict = (List<Map<String, Object>>) dict.get("questions");
        List<ProfileQuestion> mutQuestions = new ArrayList<ProfileQuestion>();

        for (int i = 0; i < questionsDict.size(); i++) {
            Map<String, Object> questionDict = questionsDict.get(i);
            ProfileQuestion question = new ProfileQuestion();
            question.restoreFromSaveLocalDict(questionDict);
            mutQuestions.add(question);
        }

        this.questions = mutQuestions;
        this.since = String.valueOf(dict.get("since"));
        Object obj = dict.get("canFollow");
        // Anything other than "NO" in any letter case, or a missing key, gives true, which matches
        // a saved "YES".
        this.canFollow = true;

        if (obj != null) {
            if (String.valueOf(obj).equalsIgnoreCase("NO")) {
                this.canFollow = false;
            }
        }
    }

    // Saves updated user profile details locally
    public void saveLocally() {
        // An empty suffix gives the plain profile path, the same one restoreFromLocal checks.
        String fileSavePath = this.getSavePath("");

        if (fileSavePath.length() > 0) {
            Map<String, Object> dict = this.getSaveLocalDictProf();
            FileManager.saveReplaceFile(fileSavePath, dict);
        }
    }

    //Returns the path of the file that saved profile details locally.
    public String getSavePath(String savePathP) {
        // Joins the PROFILE string resource, "_", the id and the suffix, treating a null suffix as
        // empty; id 7 with suffix "" gives "<PROFILE>_7".
        String savePath;

        if (savePathP == null) {
            savePath = "";
        } else {
            savePath = savePathP;
        }

        return Globals.context.getString(R.string.PROFILE) + "_" + this.id
                + savePath;
    }

    //Tries to restore the profile from the data that were saved locally and returns true if it succeeded.
    public boolean restoreFromLocal() {
        boolean ok;
        String fileSavePath;

        fileSavePath = this.getSavePath("");
        // Existence is checked under Globals.appSaveRoot, while FileManager.readFromFile is given
        // the relative path.
        File file = new File(Globals.appSaveRoot + fileSavePath);

        if (file.exists()) {
            Map<String, Object> dict = FileManager.readFromFile(fileSavePath);
            this.restoreFromSaveLocalDictProf(dict);
            // The notice is posted to the UI thread, so the listener may run after this method has
            // returned.
            this.timeToCallDelegateFinishRestoreFromLocal();
            this.restoredFromLocal = true;
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Does nothing when there is no listener; profile is captured as a final local so the Runnable
     * can pass it on.
     */
    public void notifyListenerDidFinishUpdate() {
        if (this.listener != null) {
            final UserProfile profile = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {  
                	listener.userProfileDidFinishUpdate(profile);
                }
            });
        }
    }

    public void notifyListenerDidFinishRestoreFromLocal() {
        if (this.listener != null) {
        	final UserProfile profile = this;
        	Globals.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.userProfileDidFinishRestoreFromLocal(profile);
                }
            });
        }
    }

    public void notifyListenerDidFinishFollowUnfollow() {
        if (this.listener != null) {
        	final UserProfile profile = this;
            Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.userProfileDidFinishFollowUnfollow(profile);
			}
            });
        }
    }
    
    public void initializeToShow() {
        // Lets each question prepare itself for display, in list order.
        for (int i = 0; i < this.questions.size(); i++) {
            ProfileQuestion question = this.questions.get(i);
            question.initializeToShow();
        }
    }
    
    public void prepareToSave() {
        for (ProfileQuestion question : this.questions) {
            // Each question is passed its own isVisible flag.
            question.prepareToSave(question.isVisible);
        }
    }
}
