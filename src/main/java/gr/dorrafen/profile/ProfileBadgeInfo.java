/*
 * One badge's title and image address, read from JSON or from a saved map.
 */
package gr.dorrafen.profile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBadgeInfo implements Serializable
{
	private static final long serialVersionUID = 9150443998538168676L;
	
	public String title;
	public String imageAddress;
	
	
	public ProfileBadgeInfo()
	{
		
	}
	
	
	/**
	 * Each field falls back to an empty string when its key is missing, so this always returns
	 * true.
	 */
	public boolean updateFromDict(JSONObject dict)
	{
		title = "";
		try
		{
			title = dict.getString("badge_title");
		}
		catch (JSONException ex) {}
		
		imageAddress = "";
		try
		{
			imageAddress = dict.getString("badge_image");
		}
		catch (JSONException ex) {}
		
		return true;
	}
	
	private Map<String, Object> mutMap = new HashMap<String, Object>(0);
	/**
	 * One map is reused per instance, as in ProfileBadgeCategory.
	 */
	public Map<String, Object> getSaveLocalDict()
	{
		mutMap.clear();
		
		mutMap.put("title", title);
		mutMap.put("imageAddress", imageAddress);
		return mutMap;
	}
	public void restoreFromSaveLocalDict(Map<String, Object> dict)
	{
		// Missing keys become the string "null" rather than null.
		title =  String.valueOf(dict.get("title"));
		imageAddress =  String.valueOf(dict.get("imageAddress"));
	}
}
