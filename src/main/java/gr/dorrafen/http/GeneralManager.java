/*
 * Runs JSON HTTP requests through AsyncHttpClient and turns the library's success and failure
 * callbacks into four outcomes for a GeneralManagerListener. A caller starts a request with
 * retrieveDataFrom or postVideo. Unless another handler is given, the manager itself is the
 * response handler. Its onSuccess and onFailure overrides then hide the global loading indicator,
 * update the Globals connection status, clear isUpdating and route to didFindJsonResult,
 * didFindJsonArray, didFailWithError or didFailWithMessage. Those four drop the per-request client
 * and handler before notifying the listener. It also keeps a list of GeneralInfo contents, which
 * removeObsolete prunes and clearContents resets while cancelling any request in flight.
 */
package gr.dorrafen.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses inherit both the request helpers and the callback routing; the local save and restore
 * methods here do nothing or return null or false.
 */
public class GeneralManager extends JsonHttpResponseHandler {
	
	/**
	 * Client kept across calls for GET requests made without a caller client; each new GET cancels
	 * its earlier requests first, and cancel() also stops it.
	 */
	public AsyncHttpClient getClient;
	
	public double percentComplete;
	public long bytesReceived, expectedBytes;
	
	/**
	 * Client of the current request, set in retrieveDataFrom or postVideo and set to null when a
	 * result or failure is delivered.
	 */
	private AsyncHttpClient client;
	
	/**
	 * Handler the current request reports to; it is this manager when none is passed, and it is
	 * what the request methods return.
	 */
	protected JsonHttpResponseHandler jsonHttpResponseHandler;
	
	public Integer managerState;
	public GeneralManagerListener listener;
	
	public List<GeneralInfo> contents;
	public boolean hasClearedContents;
	public boolean hasBeenRestoredFromLocal;
	public boolean isUpdating;
	public boolean wasLastRequestFromPullDown;
	public boolean wasLastRequestWithMessage;
	
	public GeneralManager() {
		contents = new ArrayList<GeneralInfo>(0);
		// Starts true, the same state clearContents leaves behind.
		hasClearedContents = true;
		hasBeenRestoredFromLocal = false;
		isUpdating = false;
		wasLastRequestFromPullDown = false;
		wasLastRequestWithMessage = false;
	}
	
	
	/**
	 * Each of these four delivery methods first nulls the handler and the per-request client, so a
	 * finished request keeps no reference to them; with no listener set, the outcome is dropped.
	 */
	public void didFindJsonResult(JSONObject json) {
		jsonHttpResponseHandler = null;
		client = null;
		
		if (this.listener != null) {
			this.listener.didFindJsonResult(json, this);
		}
	}
	
	public void didFindJsonArray(JSONArray json) {
		jsonHttpResponseHandler = null;
		client = null;
		
		if (this.listener != null) {
			this.listener.didFindJsonArray(json, this);
		}
	}
	
	public void didFailWithError(Throwable e){
		
		jsonHttpResponseHandler = null;
		client = null;
		
		if (this.listener != null){
			this.listener.didFailWithError(e, this);
		}
	}
	
	public void didFailWithMessage(String errorMsg){
		
		jsonHttpResponseHandler = null;
		client = null;
		
		if (this.listener != null){
			this.listener.didFailWithMessage(errorMsg, this);
		}
	}
	
	/**
	 * Does nothing while isUpdating is true and then returns the handler of the earlier request.
	 * POST sends data.toString() as a UTF-8 JSON body. Any other method sends a GET, on the
	 * caller's client if one is given, or else on the shared getClient. Each path first cancels
	 * the chosen client's requests tied to Globals.context, so only the newest request on that
	 * client reports back.
	 */
	public JsonHttpResponseHandler retrieveDataFrom(AsyncHttpClient callerClient, String url, Object data, String method, JsonHttpResponseHandler handler) {
		
		if(!isUpdating){
			wasLastRequestFromPullDown = false;
			wasLastRequestWithMessage = false;
			client = callerClient;
			if (client == null) {
				client = new AsyncHttpClient();
			}
			if(handler == null){
				jsonHttpResponseHandler = this;
			}
			else{
				jsonHttpResponseHandler = handler;
			}
			if ("POST".equalsIgnoreCase(method)) {
				StringEntity entity = null;
		        try {
					// data must be non-null on the POST path, since toString is called on it.
					String postStr = data.toString(); 
					 entity = new StringEntity(postStr, "UTF8");
				}
				catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				 
				// Passing true interrupts requests that are already running, not only queued ones.
				client.cancelRequests(Globals.context, true);
				// Lets the underlying Apache client follow redirects that revisit a URL instead of
				// failing on them.
				client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
				client.post(Globals.context, url, entity, "application/json", jsonHttpResponseHandler);
			} else {
				if(callerClient != null){
					callerClient.cancelRequests(Globals.context, true);
					client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
					callerClient.get(Globals.context, url, jsonHttpResponseHandler);
				}
				else{
					// GET requests without a caller-supplied client go through this manager's own client
					if(getClient != null){
						getClient.cancelRequests(Globals.context, true);
					}
					else{
						getClient = new AsyncHttpClient();
					}
					getClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
					getClient.get(Globals.context, url, jsonHttpResponseHandler);
				}
				
			}
		}

		return jsonHttpResponseHandler;
	}
	
	/**
	 * The flag is set after the inner call because the inner method resets
	 * wasLastRequestWithMessage to false.
	 */
	public JsonHttpResponseHandler retrieveDataFrom(AsyncHttpClient callerClient, String url, Object data, String method, JsonHttpResponseHandler responseHandler, String loadingMessage) {

		setLoadingMessage(loadingMessage);
		JsonHttpResponseHandler retHandler = retrieveDataFrom(callerClient, url, data, method, responseHandler);
		
		wasLastRequestWithMessage = true;
		
		return retHandler;
	}
	
	/**
	 * Variant for form data: POST sends the name-value pairs URL-encoded, while any other method
	 * always does a GET through getClient and ignores callerClient. It sets no circular-redirect
	 * parameter; the isUpdating guard and the choice of handler match retrieveDataFrom.
	 */
	public JsonHttpResponseHandler postVideo(AsyncHttpClient callerClient, String url, List<? extends NameValuePair> data, String method, JsonHttpResponseHandler handler) {
		
		if(!isUpdating){
			wasLastRequestFromPullDown = false;
			wasLastRequestWithMessage = false;
			client = callerClient;
			if (client == null) {
				client = new AsyncHttpClient();
			}
			if(handler == null){
				jsonHttpResponseHandler = this;
			}
			else{
				jsonHttpResponseHandler = handler;
			}
			if ("POST".equalsIgnoreCase(method)) {
				UrlEncodedFormEntity entity = null;
		        try {
					 entity = new UrlEncodedFormEntity(data);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				client.cancelRequests(Globals.context, true);
				client.post(Globals.context, url, entity, "application/x-www-form-urlencoded", jsonHttpResponseHandler);
			} else {
				
				if(getClient != null){
					getClient.cancelRequests(Globals.context, true);
				}
				else{
					getClient = new AsyncHttpClient();
				}
				getClient.get(Globals.context, url, jsonHttpResponseHandler);
			}
		}
		
		return jsonHttpResponseHandler;
	}
	
	/**
	 * These overrides run only when this manager was the handler given to the client; each one
	 * hides the loading indicator and clears isUpdating before routing onward.
	 */
	@Override
	public void onSuccess(int statusCode, JSONArray jsonArray) {
		removeLoadingViewController();
		Globals.mainActivity.notifyConnectionStatusChanged(true);
		Globals.connectionStatus = true;
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post Success:" + jsonArray);
		didFindJsonArray(jsonArray);
	}
	@Override
	public void onSuccess(int statusCode, JSONObject json) {
		removeLoadingViewController();
		Globals.mainActivity.notifyConnectionStatusChanged(true);
		Globals.connectionStatus = true;
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post Success:" + json);
		
		// A JSON object can still carry a server error; if Globals finds a non-empty message, it
		// is reported as a failure instead of a result.
		String message = Globals.getErrorFromJson(json);
		if (message.isEmpty()) {
			didFindJsonResult(json);
		} else {
			didFailWithMessage(message);
		}
	}
	
	@Override
	public void onFailure(Throwable e) {
		removeLoadingViewController();
		// This overload is treated as a connection failure, so the main activity is told the app
		// is offline.
		Globals.mainActivity.notifyConnectionStatusChanged(false);
		Globals.connectionStatus = false;
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post F1:" + e.getMessage());
			
		didFailWithError(e);
	}
	
	@Override
	public void onFailure(int statusCode, Throwable e, String message) {
		removeLoadingViewController();
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post F2:" + e.getMessage());
		didFailWithMessage(message);
	}

	
	@Override
	public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
		isUpdating = false;
		removeLoadingViewController();
		
		// Status 0 with no body counts as no connection; any real HTTP status leaves the
		// connection flag alone.
		if (statusCode == 0 && errorResponse == null) {
			Globals.mainActivity.notifyConnectionStatusChanged(false);
			Globals.connectionStatus = false;
		}
		
		if (errorResponse != null) {
			String message = Globals.getErrorFromJson(errorResponse);
			if (message.isEmpty()) {
				// An error body with no error message but a non-empty empty-task message is
				// delivered as a result, not a failure; with neither message, the throwable is
				// reported.
				if (!Globals.getEmptyTaskMessageFromJson(errorResponse).isEmpty()) {
					didFindJsonResult(errorResponse);
				} else {
					Globals.debugHttp(getClass().getName() + " post F4:" + e.getMessage());
					didFailWithError(e);
				}
			} else {
				Globals.debugHttp(getClass().getName() + " post F3:" + message);
				didFailWithMessage(message);
			}
		} else {
			Globals.debugHttp(getClass().getName() + " post F5:" + e.getMessage());
			didFailWithError(e);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Throwable e, JSONArray errorResponse) {
		removeLoadingViewController();
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post F6:" + e.getMessage());
		didFailWithError(e);
	}
	
	@Override
	public void onFailure(String responseBody, Throwable e) {
		removeLoadingViewController();
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post F7:" + e.getMessage());
		didFailWithError(e);
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		removeLoadingViewController();
		isUpdating = false;
		Globals.debugHttp(getClass().getName() + " post F8:" + e.getMessage());
		String message = Globals.getErrorFromJson(errorResponse);
		if(message.isEmpty()){
			didFailWithError(e);
		}
		else{
			didFailWithMessage(message);
		}
	}
	
	/**
	 * removeObsolete still calls this after pruning, so an override here persists the pruned list.
	 */
	public void saveLocally() {
		
	}
	
	public Map getSaveLocalDict() {
		return null;
	}
	
	private Object getSaveLocalBlogs() {
		return null;
	}
	
	public boolean restoreFromLocal() {
		return false;
	}
	
	public void restoreFromSaveLocalDict(JSONObject dict) {
		
	}
	
	/**
	 * Builds a new list without entries whose acceptanceType is rejected, keeping the order, and
	 * swaps it in and saves only if something was dropped; for example, three entries with one
	 * rejected leave two and return true.
	 */
	public boolean removeObsolete() {
		boolean foundChanges = false;
		List<GeneralInfo> mutContents = new ArrayList<GeneralInfo>(0);
		for (GeneralInfo info: contents) {
			boolean shouldAdd = true;
			if (info.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeRejected) {
				shouldAdd = false;
				foundChanges = true;
			}
			
			if (shouldAdd) {
				mutContents.add(info);
			}
		}
		
		if (foundChanges) {
			this.contents = mutContents;
			saveLocally();
		}
		
		return foundChanges;
	}
	
	
	/**
	 * Only turns on the global indicator; loadingMessage is not used.
	 */
	public void setLoadingMessage(String loadingMessage) {
		Globals.showLoadingIndicator();
	}
	
	public void removeLoadingViewController() {
		Globals.hideLoadingIndicator();
	}
	
	/**
	 * Replaces the list instead of emptying it, so any holder of the old list keeps its entries;
	 * cancel then stops requests and resets isUpdating.
	 */
	public void clearContents() {
		hasClearedContents = true;
		contents = new ArrayList<GeneralInfo>();
		cancel();
		hasBeenRestoredFromLocal = false;
	}
	
	
	
	/**
	 * Needs Globals.context to be set; returns true only when an active network exists and reports
	 * itself connected.
	 */
	public static boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager)Globals.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Stops both the shared GET client and the current request's client and drops the handler, so
	 * the guard lets a new request start; the client field itself is kept.
	 */
	public void cancel() {
		Globals.debug("canceling manager");
		removeLoadingViewController();
		
		if(getClient != null){
			getClient.cancelRequests(Globals.context, true);
		}
		
		if(client != null){
			client.cancelRequests(Globals.context, true);
		}
		
		jsonHttpResponseHandler = null;
		
		isUpdating = false;
	}
	
	
	
	/**
	 * True only when the first entry is of the empty type; an empty list gives false.
	 */
	public Boolean shouldShowEmpty(){
		Boolean shouldShowEmpty = false;
		if(contents.isEmpty()){
			shouldShowEmpty = false;
		}
		else{
			GeneralInfo firstInfo = contents.get(0);
			if(firstInfo.type == GeneralInfo.InfoType.InfoTypeEmpty){
				shouldShowEmpty = true;
			}
		}
		
		return shouldShowEmpty;
	}
	
	public GeneralInfo getTheEmptyInfo(){
		// Falls back to a new GeneralInfo when the list is empty, so callers never get null;
		// otherwise it returns the first entry whatever its type.
		GeneralInfo emptyInfo = contents.isEmpty()?new GeneralInfo():contents.get(0);
		
		return emptyInfo;
	}
}
