/*
 * Holds one user's public profile and converts it both ways between a server JSON object and a
 * flat map used for local saving. updateFromDict reads the basic profile and derives canView from
 * isAdmin; updateFromFollowingDict adds the joined date and follower count. getSaveLocalDict and
 * restoreFromSaveLocalDict mirror each other's keys, and the asset is nested as AssetInfo's own
 * map.
 */
package gr.dorrafen.user;

import gr.dorrafen.assets.AssetInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {


    public AssetInfo asset;
    public int id;
    public String screenName;
    public String screenThumbAddress;
    public int countFollowing;
    public int extraId;
    public boolean canView;

//region constructors
    public UserInfo() {
        this.joined = "";
        this.screenName = "";
        this.screenThumbAddress = "";
        this.asset = null;
        // -1 marks a count not yet loaded; restoring from a saved map without the key gives 0
        // instead.
        this.countFollowing = -1;
        this.joined = "";
        this.canView = true;
    }
    /**
     * Ignores its argument and sets id to -1; the no-arg setup is not run, so the strings stay
     * null and canView false.
     */
    public UserInfo(Integer userId) {
        this.id = -1;
    }
    //endregion

    //region updates
    public Boolean updateFromDict(JSONObject incomingDict) {

        // Returns false only for a null object; every other missing or malformed field is skipped
        // and true is returned.
        if (incomingDict == null) {
            return false;
        }

        try {
            // A missing or non-numeric id is swallowed and the previous id kept.
            String id = incomingDict.getString("id");
            this.id = id != null ? Integer.valueOf(id) : 0;
        } catch (Exception ignored) {}

        // Name and thumbnail are reset before parsing, so missing keys clear them; the asset,
        // however, is kept when user_asset is absent.
        this.screenName = "";
        try { this.screenName = incomingDict.getString("screen_name"); } catch (Exception ignored) {}

        this.screenThumbAddress = "";
        try {
            Object o = incomingDict.get("user_asset");
            // A JSON null prints as "null", so this check skips it and only a real object builds a
            // new AssetInfo.
            if (o != null && !String.valueOf(o).equalsIgnoreCase("null")) {
                JSONObject asset = (JSONObject) o;
                AssetInfo newAsset = new AssetInfo();
                newAsset.updateFromDict(asset);
                this.asset = newAsset;
                this.screenThumbAddress = this.asset.addressLarge;
            }
        } catch (JSONException ignore) {}

        String admin = null;
        try { admin = incomingDict.getString("admin"); } catch (Exception ignored) {}
        // Only "true" or "1" makes an admin; e.g. "0", "false" or a missing key give false.
        if (admin != null) {
            this.isAdmin = false;
            if (  admin.equals("true") || admin.equals("1")  ) {
                this.isAdmin = true;
            }
        } else {
            this.isAdmin = false;
        }

        // canView is always the inverse of isAdmin.
        this.canView = true;
        if (this.isAdmin) {
            this.canView = false;
        }

        return true;
    }
    public void updateFromFollowingDict(JSONObject incomingDict) {

        this.updateFromDict(incomingDict);

        // A missing "joined" leaves an empty string; the count comes from "followers_counter", and
        // a bad value keeps the old count.
        this.joined = "";
        try { this.joined = incomingDict.getString("joined"); } catch (Exception ignored) {}

        try {
            String following_counter = incomingDict.getString("followers_counter");
            this.countFollowing = following_counter != null ? Integer.valueOf(following_counter) : 0;
        } catch (Exception ignored) {}
    }

    //endregion

    //region save/load


    public Map<String, Object> getSaveLocalDict() {

        // isAdmin is saved as "YES"/"NO", and the asset as its own nested map or null.
        Map<String, Object> mutDict = new HashMap<>(0);
        mutDict.put("asset", this.asset != null ? this.asset.getSaveLocalDict() : null);
        mutDict.put("id", this.id);
        mutDict.put("screenName", this.screenName);
        mutDict.put("screenThumbAddress", this.screenThumbAddress);
        mutDict.put("joined", this.joined);
        mutDict.put("countFollowing", this.countFollowing);
        mutDict.put("isAdmin", this.isAdmin ? "YES" : "NO");

        return mutDict;
    }
    /**
     * Missing keys keep current values, except asset (reset to null), countFollowing (0) and
     * isAdmin (false).
     */
    public void restoreFromSaveLocalDict(Map<String, Object> dict) {

        Object val = dict.get("screenName");
        if (val != null) {
            this.screenName = String.valueOf(val);
        }

        val = dict.get("screenThumbAddress");
        if (val != null) {
            this.screenThumbAddress = String.valueOf(val);
        }

        val = dict.get("id");
        if (val != null) {
            this.id = Integer.valueOf(String.valueOf(val));
        }

        this.asset = null;
        val = dict.get("asset");
        if (val != null) {
            Map<String, Object> assetDict = (Map<String, Object>) val;
            if (!assetDict.isEmpty()) {
                AssetInfo newAsset = new AssetInfo();
                newAsset.restoreFromSaveLocalDict(assetDict);
                this.asset = newAsset;
            }
        }

        val = dict.get("countFollowing");
        if (val != null) {
            this.countFollowing = Integer.valueOf(String.valueOf(val));
        } else {
            this.countFollowing = 0;
        }

        val = dict.get("joined");
        if (val != null) {
            this.joined = String.valueOf(val);
        }

        val = dict.get("isAdmin");
        this.isAdmin = false;
        // A missing entry prints as "null", which is not "YES", so the user is not an admin.
        if (String.valueOf(val).equals("YES")) {
            this.isAdmin = true;
        }
        this.canView = true;
        if (this.isAdmin) {
            this.canView = false;
        }
    }

    //endregion

    //region members
    public String joined;
    public boolean isAdmin;

    private static final long serialVersionUID = -7406078659094526511L;
    //endregion

}
