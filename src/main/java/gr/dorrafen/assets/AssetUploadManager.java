/*
 * Uploads user photos to the app's own server and runs a three-step video upload to an external
 * video service. Each request is sent with the inherited retrieveDataFrom on one static
 * AsyncHttpClient, and didFindJsonResult decides what a reply means from `state`, which the
 * sending method sets first. For video, beginViddlerSession authenticates, then
 * prepareToUploadVideo asks for an upload endpoint and token, and uploadVideo hands those to
 * VideoUploadManager, which reports straight to the listener. A failure tells the listener and
 * resets `state` to idle. Because one `state` field serves every request, an instance should have
 * only one request in flight.
 */
package gr.dorrafen.assets;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUploadManager extends GeneralManager {
    /**
     * The states the upload process can be in
     */
    enum AssetUploadManagerState {
        /**
         * The state after an image reply, after any failure, or when a session or prepare reply
         * has no usable object.
         */
        AssetUploadManagerStateIdle,
        AssetUploadManagerStateUploadingImage,
        AssetUploadManagerStateBeginingVideoSession,
        AssetUploadManagerStatePrepareUpload,
        AssetUploadManagerStateUploadingVideo,
        AssetUploadManagerStateDeletingAsset
    }

    // Properties
    public static AsyncHttpClient dclient = null;
    /**
     * Called without a null check for image replies and failures, so it must be set before any
     * begin method is called.
     */
    public AssetUploadListener listener;
    private AssetUploadManagerState state;

    // Private properties
    private String url;
    /**
     * Held from beginViddlerSession until uploadVideo passes it on.
     */
    private String videoPathToUpload;
    private String endpoint;
    private String token;
    private String recordToken;
    /**
     * Taken from the auth reply and appended to the prepare-upload URL.
     */
    private String sessionID;
    private boolean finishedUploadVideo;

    // Methods
    public void beginUploadingImageBase64Encoded(String base64Encoded)
    {
        // Set before the request so that didFindJsonResult sends the reply to the listener.
        state = AssetUploadManagerState.AssetUploadManagerStateUploadingImage;

        String apiKey = MainUserInfo.getInstance().api_key;

        // Prepare the params hash
        Map<String,Object> dict = new HashMap<String,Object>(5);
        dict.put("api_key", apiKey);
        Map<String,Object> photoDict = new HashMap<String,Object>(1);
        photoDict.put("photo_data", base64Encoded);
        dict.put("controller", "user_assets");
        dict.put("action", "create");
        // The photo is nested as a JSON object, giving {"api_key":…, "controller":"user_assets",
        // "action":"create", "user_asset":{"photo_data":"…"}}.
        dict.put("user_asset", new JSONObject(photoDict));

        // Setup client
        if (dclient == null)
        {
            // Created lazily and shared through a static field by every instance.
            dclient = new AsyncHttpClient();
        }

        // 120000 ms is two minutes; the setting stays on the shared client for later requests,
        // including the video steps, which set no timeout of their own.
        dclient.setTimeout(120000);

        // Setup url
        url = Globals.mainServerAddress + "user_assets/save";

        // Get data
        retrieveDataFrom(dclient, url, new JSONObject(dict), "POST", null);
    }

    /**
     * Same request as the method above, but with action "avatar" and the avatar URL.
     */
    public void beginUploadingImageBase64EncodedForProfile(String base64Encoded)
    {
        state = AssetUploadManagerState.AssetUploadManagerStateUploadingImage;

        String apiKey = MainUserInfo.getInstance().api_key;

        // Prepare the params hash
        Map<String,Object> dict = new HashMap<String,Object>(5);
        dict.put("api_key", apiKey);
        Map<String,Object> photoDict = new HashMap<String,Object>(1);
        photoDict.put("photo_data", base64Encoded);
        dict.put("user_asset", new JSONObject(photoDict));
        dict.put("controller", "user_assets");
        dict.put("action", "avatar");

        // Setup client
        if (dclient == null)
        {
            dclient = new AsyncHttpClient();
        }

        dclient.setTimeout(120000);

        // Setup url
        url = Globals.mainServerAddress + "user_assets/avatar";

        // Get data
        retrieveDataFrom(dclient, url, new JSONObject(dict), "POST", null);
    }

    /**
     * The path is stored because it is only used after two server round trips, in uploadVideo.
     */
    public void beginViddlerSession(String videoPathToUpload)
    {
        this.videoPathToUpload = videoPathToUpload;
        
        // Routes the auth reply to the branch that reads sessionid and starts the second step.
        state = AssetUploadManagerState.AssetUploadManagerStateBeginingVideoSession;

        // Setup url
        StringBuilder serverAddress = new StringBuilder("https://www.viddler.com");
        serverAddress.append("/api/v2/viddler.users.auth.json?key=").append("YOUR_VIDDLER_API_KEY");
        serverAddress.append("&user=").append("demo_user");
        serverAddress.append("&password=").append("YOUR_VIDDLER_PASSWORD");
        // get_record_token=1 asks the service to include a record_token in the auth reply.
        serverAddress.append("&get_record_token=").append(1);

        // Setup client
        if (dclient == null) {
            dclient = new AsyncHttpClient();
        }

        // Get data
        retrieveDataFrom(dclient, serverAddress.toString(), null, "GET", null);
    }

    /**
     * Second step, started only from didFindJsonResult once the auth reply has been read.
     */
    private void prepareToUploadVideo()
    {
        state = AssetUploadManagerState.AssetUploadManagerStatePrepareUpload;

        StringBuilder serverAddress = new StringBuilder("https://www.viddler.com");
        serverAddress.append("/api/v2/viddler.videos.prepareUpload.json?key=").append("YOUR_VIDDLER_API_KEY");
        // Appends whatever sessionID holds; if the auth reply had no sessionid, this is the value
        // from an earlier session, or null.
        serverAddress.append("&sessionid=").append(this.sessionID);

        // Setup client
        if (dclient == null) {
            dclient = new AsyncHttpClient();
        }

        // Get data
        retrieveDataFrom(dclient, serverAddress.toString(), null, "GET", null);
    }

    /**
     * Third step; it leaves `state` at PrepareUpload, and the upload result reaches the listener
     * through VideoUploadManager, not through this class.
     */
    private void uploadVideo()
    {
        this.finishedUploadVideo = false;

        // upload the video
        VideoUploadManager helper = new VideoUploadManager(this.endpoint, this.token, this.videoPathToUpload, this.listener);
        // Runs in the background, so this method returns before the upload ends.
        helper.upload();
    }

    // Loader Delegate methods
    @Override
    public void didFindJsonResult(JSONObject json) {
        if (state == AssetUploadManagerState.AssetUploadManagerStateUploadingImage) {
            Globals.debug("AssetUploadManager didFindJsonResult UploadingImage:" + json);
            // Going idle before calling the listener means a begin method called from inside the
            // listener keeps its new state.
            state = AssetUploadManagerState.AssetUploadManagerStateIdle;
            listener.assetUploadManagerWithJsonResult(json);
        } else if (state == AssetUploadManagerState.AssetUploadManagerStateBeginingVideoSession) {
            Globals.debug("AssetUploadManager didFindJsonResult BeginingVideoSession:" + json);
            try {
                // A reply without "auth" throws JSONException and is caught below, where it is
                // handled as a failure: the listener is told and the state returns to idle.
                JSONObject dictAuth = (JSONObject) json.get("auth");
                if (dictAuth != null) {
                    try {
                        // A missing sessionid is only logged, and the flow still goes on to the
                        // next step.
                        this.sessionID = dictAuth.getString("sessionid");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        this.recordToken = dictAuth.getString("record_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Chains the second request; its reply comes back into this method under
                    // PrepareUpload.
                    this.prepareToUploadVideo();
                }
                else {
                    // Nothing is sent to the listener on this path.
                    state = AssetUploadManagerState.AssetUploadManagerStateIdle;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                didFailWithError(e1);
            }
        } else if (state == AssetUploadManagerState.AssetUploadManagerStatePrepareUpload) {
            Globals.debug("AssetUploadManager didFindJsonResult BeginingPrepareUpload:" + json);
            try {
                JSONObject dictUpload = (JSONObject) json.get("upload");
                if (dictUpload != null) {
                    try {
                        this.endpoint = dictUpload.getString("endpoint");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        this.token = dictUpload.getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing endpoint or token is only logged, so the upload may start with
                    // null values.
                    this.uploadVideo();
                }
                else {
                    state = AssetUploadManagerState.AssetUploadManagerStateIdle;
                }
            } catch (JSONException e1) {
                // A reply without "upload" fails like the auth step above
                e1.printStackTrace();
                didFailWithError(e1);
            }
        } else if (state == AssetUploadManagerState.AssetUploadManagerStateDeletingAsset) {
            // Replies to a delete are only logged.
            Globals.debug("AssetUploadManager didFindJsonResult DeletingAsset:" + json);
        } else {
            // Replies that arrive while idle, for example after a failure, end up here.
            Globals.debug("AssetUploadManager didFindJsonResult invalid state:" + json);
        }
    }

    /**
     * Array replies are ignored in every state.
     */
    @Override
    public void didFindJsonArray(JSONArray json){}

    @Override
    public void didFailWithError(Throwable e) {
        Globals.debug("AssetUploadManager didFailWithError e:" + e);
        // Failures during a delete are not passed on.
        if (state != AssetUploadManagerState.AssetUploadManagerStateDeletingAsset) {
            // Send fail message to delegate
            listener.assetUploadManagerdidFailWithError(e);
        }
        // Reset in every case, so a late reply to the failed request falls into the invalid-state
        // branch.
        state = AssetUploadManagerState.AssetUploadManagerStateIdle;
    }

    @Override
    public void didFailWithMessage(String errorMsg) {
        Globals.debug("AssetUploadManager didFailWithMessage message:" + errorMsg);
        if (state != AssetUploadManagerState.AssetUploadManagerStateDeletingAsset) {
            // Send fail message to delegate
            listener.assetUploadManagerdidFailWithMessage(errorMsg);
        }
        else{
            if (errorMsg.contains("Deleted")) {

            }
        }
        state = AssetUploadManagerState.AssetUploadManagerStateIdle;
    }
}
