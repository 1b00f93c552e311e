/*
 * Callback contract through which GeneralManager hands each request's outcome, together with
 * itself, back to the caller.
 */
package gr.dorrafen.http;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GeneralManagerListener {
	
	public void didFindJsonResult(JSONObject json, GeneralManager manager);
	
	public void didFindJsonArray(JSONArray jsonArray, GeneralManager manager);

	public void didFailWithError(Throwable error, GeneralManager manager);
	
	public void didFailWithMessage(String error, GeneralManager manager);
}
