/*
 * Serializable badge category built from server JSON: a title and the badges parsed from its
 * entries. It can also be turned into a plain map for local saving and rebuilt from one.
 */
package gr.dorrafen.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBadgeCategory implements Serializable
{
	private static final long serialVersionUID = -9151408246030451683L;
	
	public int id;
	public String title;
	public List<ProfileBadgeInfo> badges = new ArrayList<ProfileBadgeInfo>(0);
	
	
	/**
	 * Badges and title are reset first. On a JSONException the category keeps only the badges
	 * parsed before the failure and returns false.
	 */
	public boolean updateFromDict(JSONObject dict)
	{
		boolean success = true;
		
		badges.clear();
		
		title = "";
		try
		{
			title = dict.getString("title");
			
			JSONArray badgesDict = (JSONArray) dict.get("badges");
			
			for (int i=0; i<badgesDict.length(); i++)
			{
				JSONObject badgeDict = badgesDict.getJSONObject(i);
				
				ProfileBadgeInfo badge = new ProfileBadgeInfo();
				badge.updateFromDict(badgeDict.getJSONObject("badge"));
				badges.add(badge);
			}
		}
		catch (JSONException ex)
		{
			success = false;
		}
		
		return success;
	}
	
	public void postInit()
	{
	}
	
	private Map<String, Object> map = new HashMap<String, Object>(0);
	/**
	 * One map is reused per instance, so a map returned earlier changes on the next call.
	 */
	public Map<String, Object> getSaveLocalDict()
	{
		map.clear();
		
		map.put("title", title);
		map.put("badges", badges);
		
		return map;
	}
	@SuppressWarnings("unchecked")
	public void restoreFromSaveLocalDict(Map<String, Object> dict)
	{
		// A missing title becomes the string "null" through String.valueOf.
		title =  String.valueOf(dict.get("title"));
		badges = (List<ProfileBadgeInfo>) dict.get("badges");
	}
}
