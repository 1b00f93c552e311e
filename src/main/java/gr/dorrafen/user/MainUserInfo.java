/*
 * Keeps the signed-in user as a lazily created singleton and runs the login exchange with the
 * project's server. Credentials and server-supplied flags live in the sessionData map, which is
 * restored from a file at construction and written back after each successful response. login()
 * and implicitLogin() both end in _login(), which posts through GeneralManager and gets its answer
 * back through the listener callbacks. Those callbacks update fields, sessionData and Globals,
 * then tell Globals.mainActivity the outcome. The implicitLoginTry flag chooses which notification
 * is sent.
 */
package gr.dorrafen.user;

import android.text.Editable;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainUserInfo extends UserInfo implements GeneralManagerListener {

    /**
     * Built on first use; logout sets it to null, so the next getInstance builds a fresh instance
     * from the saved file.
     */
    private static MainUserInfo INSTANCE = null;
    private static final long serialVersionUID = -1377016270577426969L;

    private GeneralManager loginManager;
    /**
     * Resource-defined file name, relative to Globals.appSaveRoot, used both by saveData and
     * restoreFromLocal.
     */
    private String userStorage = Globals.context.getString(R.string.USER_INFO);
    private String login;
    private String password;

    public String api_key;
    public String logo;
    public String projectCode;
    public String deviceID;
    public float percentComplete;
    public String language;

    public boolean isMain = false;
    public boolean canViewOtherUsers = false;
    public boolean isObserver = false;
    public boolean allowFollowFunctionality = false;
    /**
     * Persisted map behind the public fields; flags are stored as the strings "true"/"false", and
     * restoreFromLocal replaces the whole map.
     */
    private Map<String, Object> sessionData = new HashMap<>(9);

    /**
     * Set only by implicitLogin and cleared after every outcome, so each callback can tell a
     * silent relogin from a user-initiated one.
     */
    private boolean implicitLoginTry = false;
    public Boolean hasLoggedIn = false;


    /**
     * If no saved file exists the map stays empty, updateFromSessionData does nothing, and every
     * field keeps its default.
     */
    public MainUserInfo() {
        sessionData = new HashMap<>(9);
        restoreFromLocal();
        updateFromSessionData();
    }

    /**
     * Returns the same instance until logout clears it.
     */
    public static MainUserInfo getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new MainUserInfo();
            Globals.debug("MainUserInfo get instance new:"+INSTANCE);
        }
        return INSTANCE;
    }

    public void login(Editable username, Editable passwordInput, Editable projectCodeInput) {

        // login
        String login = username.toString();
        String password = passwordInput.toString();
        String projectCodeOriginal = projectCodeInput.toString();

        // A non-empty code gains a trailing dot and loses spaces and case, e.g. "My Proj" becomes
        // "myproj.", which later prefixes the host; an empty code gives "" and no prefix.
        String projCode = "";
        if (!projectCodeOriginal.isEmpty()) {
            projCode = projectCodeOriginal + ".";
        }
        projCode = projCode.replaceAll(" ", "").toLowerCase();
        projectCode = projCode;

        // These entries reach disk only when a successful response calls saveData.
        sessionData.put("login", login);
        sessionData.put("password", password);
        sessionData.put("projectCode", projCode);

        _login(login, password, projCode);
    }

    private void _login(String userLogin, String userPassword, String userProjectCode) {

        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("login", String.valueOf(userLogin));
        jsonMap.put("password", String.valueOf(userPassword));
        String url = "https://%project-host.example/api/user_sessions/save".replaceFirst("%", userProjectCode);
        JSONObject params = new JSONObject(jsonMap);

        // The manager is created once and reused; setting the listener routes its results back to
        // this object's callbacks.
        if (loginManager == null) {
            loginManager = new GeneralManager();
            loginManager.listener = this;
        }
        // The success callbacks and didFailWithMessage null the shared client, so a new one is
        // created for the next attempt.
        if (MainUserInfo.loginClient == null) {
            MainUserInfo.loginClient = new AsyncHttpClient();
        }
        loginManager.retrieveDataFrom(MainUserInfo.loginClient, url, params, "POST", null);
    }

    public void saveData() throws IOException {
        FileManager.saveReplaceFile(userStorage, this.sessionData);
    }

    /**
     * Clears the map first, so a missing or unreadable file leaves it empty; returns true only
     * when the file yields a non-null map.
     */
    public boolean restoreFromLocal() {

        boolean restored = false;
        this.sessionData.clear();
        File file = new File(Globals.appSaveRoot + this.userStorage);
        if (file.exists()) {
            Map<String, Object> map = FileManager.readFromFile(this.userStorage);
            if (map != null) {
                this.sessionData = map;
                restored = true;
            }
        }
        return restored;
    }

    /**
     * Fills fields from sessionData when it has entries. A non-empty map needs a numeric "id",
     * which a successful login always stores. Missing string keys come back as the text "null"
     * through String.valueOf.
     */
    public void updateFromSessionData() {

        if (this.sessionData != null && this.sessionData.size() > 0) {

            this.id = Integer.parseInt(String.valueOf(this.sessionData.get("id")));

            this.login = String.valueOf(this.sessionData.get("login"));
            this.password = String.valueOf(this.sessionData.get("password"));
            this.projectCode = String.valueOf(this.sessionData.get("projectCode"));
            // Rebuilds the global base address from the stored project code the same way _login
            // builds its URL.
            Globals.mainServerAddress = "https://%project-host.example/api/";
            Globals.mainServerAddress = Globals.mainServerAddress.replaceFirst("%", this.projectCode);
            this.api_key = String.valueOf(this.sessionData.get("api_key"));

            // Any stored value other than a case-insensitive "true", missing ones included, yields
            // false.
            this.canViewOtherUsers = "true".equalsIgnoreCase(String.valueOf(this.sessionData.get("canViewOtherUsers")));
            this.allowFollowFunctionality = "true".equalsIgnoreCase(String.valueOf(this.sessionData.get("allowFollowFunctionality")));
            this.isObserver = "true".equalsIgnoreCase(String.valueOf(this.sessionData.get("isObserver")));

            this.screenName = String.valueOf(this.sessionData.get("screenName"));
            this.screenThumbAddress = String.valueOf(this.sessionData.get("screenThumbAddress"));
            // Cast directly rather than passed through String.valueOf, so a missing language stays
            // null.
            this.language = (String) this.sessionData.get("language");
        }
    }

    /**
     * Does nothing once logged in. An "id" entry exists only after a saved successful login, so
     * without it the failure is reported at once; otherwise the stored credentials are loaded and
     * sent again.
     */
    public void implicitLogin() {

        Globals.debug("MainUserInfo implicitLogin:"+hasLoggedIn+" this:"+this);
        if (!hasLoggedIn) {
            this.implicitLoginTry = true;
            if (this.sessionData == null || !this.sessionData.containsKey("id")) {
                Globals.mainActivity.notifyImplicitlyLoginFailed();
                this.implicitLoginTry = false;
            } else {
                this.updateFromSessionData();
                this._login(this.login, this.password, this.projectCode);
            }
        }
    }

    /**
     * Clears the credentials held in memory and drops the singleton; any caller still holding this
     * object keeps its other fields.
     */
    public void logout() {

        Globals.login = false;
        this.password = "";
        this.api_key = "";
        this.login = "";
        this.projectCode = "";
        MainUserInfo.INSTANCE = null;

        Globals.mainActivity.clearAllPersistentData();
    }

    //region implement GeneralManagerListener

    @Override
    public void didFindJsonResult(JSONObject jsonObj, GeneralManager manager) {

        // A successful HTTP answer marks the connection up before parsing.
        Globals.connectionStatus = true;
        // Nulled so the next _login creates a new client.
        MainUserInfo.loginClient = null;

        JSONObject json_user;
        // A null response skips parsing but still counts as logged in. A missing "user" key makes
        // get throw a JSONException, which goes to didFailWithError and returns before hasLoggedIn
        // is set.
        if (jsonObj != null) {
            try {

                // user_sessions
                if (jsonObj.get("user") != null) {
                    json_user = jsonObj.getJSONObject("user");
                    if (json_user != null) {

                        // updateFromDict sets id, screenName, thumbnail and isAdmin but never
                        // touches sessionData, so id and thumbnail are copied into it here.
                        updateFromDict(json_user);
                        // save - additional fields
                        this.sessionData.put("id", this.id);
                        this.sessionData.put("screenThumbAddress", this.screenThumbAddress);

                        // getString throws on a missing key, so null means absent and the previous
                        // api_key is kept.
                        String api_key = null;
                        try { api_key = json_user.getString("api_key"); } catch (Exception ignored) {}
                        if (api_key != null) {
                            this.sessionData.put("api_key", api_key);
                            this.api_key = api_key;
                        }

                        String logo = null;
                        try { logo = json_user.getString("logo"); } catch (Exception ignored) {}
                        if (logo != null) {
                            this.sessionData.put("logo", logo);
                            this.logo = logo;
                        }

                        // Defaults to true and turns false only for an explicit "false" in any
                        // case; e.g. "False" gives false, and a missing key keeps true.
                        this.sessionData.put("canViewOtherUsers", "true");
                        this.canViewOtherUsers = true;

                        // The project code set by login is stored again together with the server
                        // answer.
                        Globals.mainServerAddress = "https://%project-host.example/api/";
                        Globals.mainServerAddress = Globals.mainServerAddress.replaceFirst("%", this.projectCode);
                        this.sessionData.put("projectCode", this.projectCode);

                        String view_other_members = "";
                        try { view_other_members = json_user.getString("view_other_members"); } catch (Exception ignored) {}
                        if (view_other_members != null) {
                            if ("false".equalsIgnoreCase(view_other_members)) {
                                this.sessionData.put("canViewOtherUsers", "false");
                                this.canViewOtherUsers = false;
                            }
                        }

                        String screen_name = null;
                        try { screen_name = json_user.getString("screen_name"); } catch (Exception ignored) {}
                        if (screen_name != null) {
                            this.sessionData.put("screenName", screen_name);
                            this.screenName = screen_name;
                        }

                        // Same rule as canViewOtherUsers: true unless follow_members is "false".
                        this.sessionData.put("allowFollowFunctionality", "true");
                        this.allowFollowFunctionality = true;
                        String follow_members = "";
                        try { follow_members = json_user.getString("follow_members"); } catch (Exception ignored) {}
                        if (follow_members != null) {
                            if ("false".equalsIgnoreCase(follow_members)) {
                                this.sessionData.put("allowFollowFunctionality", "false");
                                this.allowFollowFunctionality = false;
                            }
                        }

                        // Only a utype of exactly 1 sets isObserver; any other value leaves the
                        // earlier flag untouched instead of clearing it.
                        String utype = null;
                        try { utype = json_user.getString("utype"); } catch (Exception ignored) {}
                        if (utype != null) {
                            try {
                                if (Integer.parseInt(utype) == 1) {
                                    this.sessionData.put("isObserver", "true");
                                    this.isObserver = true;
                                }
                            } catch (NumberFormatException ignored) {}
                        }

                        // A language is accepted only if Globals.languages lists it; otherwise the
                        // previous one stays.
                        String language = "";
                        try { language = json_user.getString("language"); } catch (Exception ignored) {}
                        if (language != null && !language.isEmpty() && Globals.languages.contains(language)) {
                            this.sessionData.put("language", language);
                            this.language = language;
                        }

                        // An IOException here sends control to didFailWithError, even though the
                        // fields above were already updated.
                        this.saveData();

                        // Set only when a "user" object was present.
                        Globals.login = true;
                    }
                }

            } catch (IOException | JSONException e) {
                didFailWithError(e, manager);
                return;
            }
        }

        // The flag set by implicitLogin chooses the notification and is then cleared.
        this.hasLoggedIn = true;
        if (!this.implicitLoginTry) {
            Globals.mainActivity.notifyLoggedIn();
        } else {
            Globals.mainActivity.notifyImplicitlyLoggedIn();
        }
        this.implicitLoginTry = false;
    }
    @Override
    public void didFindJsonArray(JSONArray jsonArray, GeneralManager manager) {

        // An array answer only resets status and client; it sends no notification and leaves
        // hasLoggedIn unchanged.
        Globals.connectionStatus = true;
        MainUserInfo.loginClient = null;

    }
    @Override
    public void didFailWithError(Throwable error, GeneralManager manager) {

        // Connection status is re-read from the network so the branches below can tell offline
        // from server errors.
        Globals.connectionStatus = GeneralManager.isNetworkAvailable();

        if (this.implicitLoginTry) {
            // A relogin fails outright when the network is up or nothing is saved; offline with a
            // saved session it reports no connection instead.
            if (Globals.connectionStatus || this.sessionData.isEmpty()) {
                Globals.mainActivity.notifyImplicitlyLoginFailed();
            } else {
                // A language that Globals.languages no longer lists is dropped.
                if (this.language != null && !Globals.languages.contains(language)) {
                    this.language = null;
                }
                Globals.mainActivity.notifyImplicitNoConnection();
            }
            this.implicitLoginTry = false;
        } else {
            String message = null;
            // IOException online whose message mentions UnknownHostException gives
            // Project_not_found, and offline gives OFFLINE_ERROR. Any other IOException leaves the
            // message null. Non-IO errors, such as parse failures, give NO_RESPONSE_ERROR.
            if (error instanceof IOException) {
                if (Globals.connectionStatus == true && error.getMessage() != null && error.getMessage().contains("UnknownHostException")) {
                    message = Globals.context.getString(R.string.Project_not_found);
                } else if (Globals.connectionStatus != true) {
                    message = Globals.context.getString(R.string.OFFLINE_ERROR);
                }
            } else {
                message = Globals.context.getString(R.string.NO_RESPONSE_ERROR);
            }
            Globals.mainActivity.notifyDidFailWithError(message);
        }
    }
    @Override
    public void didFailWithMessage(String message, GeneralManager manager) {

        // The error is always shown; an implicit attempt additionally gets the implicit-failure
        // notice.
        Globals.connectionStatus = GeneralManager.isNetworkAvailable();
        MainUserInfo.loginClient = null;

        Globals.mainActivity.notifyDidFailWithError(message);
        if (this.implicitLoginTry) {
            Globals.mainActivity.notifyImplicitlyLoginFailed();
        }
        this.implicitLoginTry = false;
    }

    //endregion

    //region members
    public static AsyncHttpClient loginClient;
    //endregion
}
