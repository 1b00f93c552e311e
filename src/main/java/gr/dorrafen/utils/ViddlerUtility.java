/*
 * Each instance takes the video id from an embed address once. Every retrieve call then sends one
 * request through a single static client shared by all instances. readyFileUrl searches the JSON
 * response, and only a url it finds reaches the listener; when no id was found, no request is sent
 * at all.
 */
package gr.dorrafen.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.ui.generic.Globals;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up the playable file of a Viddler video. Each call makes one request for the video's
 * details, viddler.videos.getDetails.json?key=..&video_id=<id>, and answers the listener, on the
 * calling thread's looper, with the url of the first file whose status is "ready" in
 * {"video":{"files":[{"status":..,"url":..}]}}. While the video is still being processed, or on
 * any failure, nothing is reported; the callers ask again.
 */
public class ViddlerUtility {
	private static final String DETAILS_ADDRESS =
			"https://www.viddler.com/api/v2/viddler.videos.getDetails.json?key=YOUR_VIDDLER_API_KEY&video_id=";
	private static final String EMBED_PATH = "/embed/";
	private static final AsyncHttpClient client = new AsyncHttpClient();

	private final String videoId;
	private final ViddlerUtilityListener listener;

	/**
	 * viddlerEmbeded is the embed address AssetInfo builds, http://www.viddler.com/embed/<id>/?...
	 */
	public ViddlerUtility(String viddlerEmbeded, ViddlerUtilityListener listener) {
		this.videoId = videoIdFromEmbed(viddlerEmbeded);
		this.listener = listener;
	}

	public void retrieveVideoStreamUrlFromViddler() {
		// An id that could not be found means no request is made.
		if (videoId.isEmpty()) {
			return;
		}
		client.get(Globals.context, DETAILS_ADDRESS + videoId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				String url = readyFileUrl(json);
				if (url != null) {
					listener.notifyRetrievedVideoStreamUrl(url);
				}
			}
		});
	}

	private static String readyFileUrl(JSONObject json) {
		// The opt getters return null or empty values instead of throwing, so a missing level ends
		// the search with null.
		JSONObject video = json.optJSONObject("video");
		JSONArray files = video == null ? null : video.optJSONArray("files");
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.optJSONObject(i);
			// The status is compared without case, and a ready file with an empty url is skipped
			// in favour of the next one.
			if (file != null && "ready".equalsIgnoreCase(file.optString("status"))
					&& !file.optString("url").isEmpty()) {
				return file.optString("url");
			}
		}
		return null;
	}

	private static String videoIdFromEmbed(String viddlerEmbeded) {
		// A null address gives an empty id, which retrieve treats as no video.
		if (viddlerEmbeded == null) {
			return "";
		}
		// Example: ".../embed/abc123/?x=1" gives "abc123", ".../embed/abc123" with no slash gives
		// everything after the path, and an address without "/embed/" gives "".
		int start = viddlerEmbeded.indexOf(EMBED_PATH);
		if (start < 0) {
			return "";
		}
		start += EMBED_PATH.length();
		int end = viddlerEmbeded.indexOf('/', start);
		return end < 0 ? viddlerEmbeded.substring(start) : viddlerEmbeded.substring(start, end);
	}
}
