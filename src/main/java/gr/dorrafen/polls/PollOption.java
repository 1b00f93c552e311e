/*
 * Models one answer option of a poll and sends a vote for it to the server. Its fields round-trip
 * through the superclass's local dictionary, and updateFromDict merges server JSON into them and
 * saves locally. A save starts in timeToStartSaving, which posts getSaveJson through an upload
 * manager. The object and error callbacks then release that manager, set state back to idle and
 * notify oListener on the UI thread; a successful reply also fills totalAnswers and extraData.
 */
package gr.dorrafen.polls;

import gr.dorrafen.clearview.R;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollOption extends CVSaveInfo
{
	private static final long serialVersionUID = -1676243202725330968L;

	/**
	 * Built once in the static block from Globals.mainServerAddress followed by
	 * "poll_answers/save", and shared by every instance; later changes to
	 * Globals.mainServerAddress are not picked up.
	 */
	private static StringBuilder serverAddress;
	public int pollId;
	public String title;
	public double percentage;
	public String color;
	/**
	 * Boxed so they can be absent: the constructor leaves both null, and restoreFromSaveLocalDict
	 * turns a missing entry into 0.
	 */
	public Integer answersCount;
	public Integer totalAnswers;
	public PollOptionListener oListener;
	
	// Implementation
	
	static 
	{
		serverAddress = new StringBuilder(Globals.mainServerAddress);
		serverAddress.append("poll_answers");
		serverAddress.append("/save");
	}
	
	/**
	 * title and color start as "" rather than null because updateFromDict calls equalsIgnoreCase
	 * on them before assigning anything.
	 */
	public PollOption(PollOptionListener listener)
	{
		super();
		this.title = "";
		this.color = "";
		infoType = CVInfo.CVInfoType.CVInfoTypePollOption;
		this.oListener = listener;
	}
	
	@Override
	public Map<String, Object> getSaveLocalDict() 
	{
		Map<String, Object> dictionary = super.getSaveLocalDict();
		
		// Add PollOption members
		dictionary.put("pollID", this.pollId);
		dictionary.put("title", this.title);
		dictionary.put("percentage", this.percentage);
		dictionary.put("color", this.color);
		dictionary.put("answersCount", this.answersCount);
		dictionary.put("totalAnswers", this.totalAnswers);
		
		return dictionary;
	}
	
	@Override
	public void restoreFromSaveLocalDict(Map<String, Object> inDict) 
	{
		if (inDict != null)
		{
			super.restoreFromSaveLocalDict(inDict);
			// Each value goes through String.valueOf before parsing, so a stored number or its
			// text form both restore; pollID and percentage must be present, since a missing entry
			// becomes "null" and does not parse.
			this.pollId = Integer.valueOf(String.valueOf(inDict.get("pollID")));
			this.title = String.valueOf(inDict.get("title"));
			this.percentage = Double.valueOf(String.valueOf(inDict.get("percentage")));
			this.color = String.valueOf(inDict.get("color"));
			this.answersCount = Integer.valueOf(String.valueOf((inDict.get("answersCount") == null) ? 0 : inDict.get("answersCount")));
			this.totalAnswers = Integer.valueOf(String.valueOf((inDict.get("totalAnswers") == null) ? 0 : inDict.get("totalAnswers")));
		}
	}	

	@Override
	public String getSavePath(String otherInfo) 
	{
		String path;
		
		if (otherInfo == null)
			path = "";
		else
			path = otherInfo;
		
		// Example: with otherInfo "a" and id 12 the path is the POLL_INFO string followed by
		// ".plist.a12"; a null otherInfo gives ".plist.12".
		return Globals.context.getString(R.string.POLL_INFO) + ".plist." + path + id;
	}
	
	public JSONObject getSaveJson()
	{
		// Vote request body with the current user's api_key, poll_answer.poll_option_id as the
		// text of id, poll_id, and the action/controller pair; if a put throws, the object built
		// so far is returned.
		JSONObject inputJson = new JSONObject();
		
		try 
		{
			inputJson.put("api_key", MainUserInfo.getInstance().api_key);
			
			JSONObject pollAnswerJson = new JSONObject();
			pollAnswerJson.put("poll_option_id", String.valueOf(id));
			
			inputJson.put("poll_answer", pollAnswerJson); 
			inputJson.put("poll_id", pollId);
			inputJson.put("action", "save");
			inputJson.put("controller", "poll_answers");

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return inputJson;
	}
	
	/**
	 * Each key is read in its own try block, so a missing key skips only that field. id and
	 * answersCount are overwritten without counting as a change. Title and color compare ignoring
	 * case, so a difference in case alone is neither flagged nor copied.
	 */
	public boolean updateFromDict(JSONObject dictionary)
	{
		// A flag to indicate there is new data
		boolean	 foundChanges;
		
		// Initialize
		foundChanges = false;
				
		// These members are always overwritten
		// id
		try 
		{
			this.id = dictionary.getInt("id");
		} 
		catch (JSONException e1) 
		{
			e1.printStackTrace();
		}
		
		// answersCount
		try
		{
			this.answersCount = dictionary.getInt("poll_answers_count");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// title
		try
		{
			if (!this.title.equalsIgnoreCase(dictionary.getString("title")))
			{
				foundChanges = true;
				this.title = dictionary.getString("title");
			}	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// percentage
		try
		{
			if (this.percentage != dictionary.getDouble("percentage"))
			{
				foundChanges = true;
				this.percentage = dictionary.getDouble("percentage");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// color
		try
		{
			if (!this.color.equalsIgnoreCase(dictionary.getString("color")))
			{
				foundChanges = true;
				this.color = dictionary.getString("color");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		this.saveLocally();
		
		return foundChanges;
	}
	
	@Override
	public void timeToStartSaving()
	{
		// Create an upload manager to save the PollOption to the server
		this.createUploadManager();
		// createUploadManager must run first because this call goes through the uploadManager
		// field it sets.
		uploadManager.retrieveDataFrom(null, PollOption.serverAddress.toString(), this.getSaveJson(), "POST", null);
	}	
	
	@Override
	public void didFindJsonArray(JSONArray jsonArray, GeneralManager caller)
	{
		// An array response to the upload is unexpected, report it as an error
		if (caller == uploadManager)
		{
			if (saveListener != null)
			{	
				this.saveListener.infoDidFailWithMessage(Globals.mainActivity.getResources().getString(R.string.ERROR_NOT_A_JSON), this);
			}
			
			// Release the uploadManager
			uploadManager = null;
			state = CVInfo.CVInfoState.CVInfoStateIdle;
		}
		
		// Runs for any caller, so state returns to idle even when the array came from another
		// manager.
		state = CVInfo.CVInfoState.CVInfoStateIdle;
	}
	

	@Override
	public void didFindJsonResult(JSONObject obj, GeneralManager caller) 
	{		
		try
		{
			// Expects poll_answer to hold a total_answers string parsed as an int and a
			// poll_options array copied into a new extraData list. Any exception is swallowed and
			// whatever was set before it is kept, and the save is still reported as finished.
			JSONObject pollAnswer = obj.getJSONObject("poll_answer");
			
			this.totalAnswers = Integer.parseInt(pollAnswer.getString("total_answers"));
			
			JSONArray pollOptions = pollAnswer.getJSONArray("poll_options");
			this.extraData = new ArrayList<Object>(pollOptions.length());
			for (int i = 0; i < pollOptions.length(); i++)
				this.extraData.add(pollOptions.get(i));
			
		}
		catch (Exception e){}
		
		// Inform the superclass
		this.didFinishSaving();
		
		// Release the uploadManager
		destroyUploadManager();
		
		// Inform the listener
		this.notifyPollOptionDidFinishSaving();
	}
	
	private void notifyPollOptionDidFinishSaving() 
	{
		if (oListener != null)
		{
			Globals.mainActivity.runOnUiThread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					oListener.pollOptionDidFinishSaving(PollOption.this);	
				}
			});
		}
	}

	/**
	 * On failure the manager is released first, then saveListener is told, state returns to idle,
	 * and oListener is notified on the UI thread; didFailWithMessage follows the same order.
	 */
	@Override
	public void didFailWithError(Throwable error, GeneralManager caller) 
	{
		// Release the uploadManager
		destroyUploadManager();
		
		if (this.saveListener != null)
		{
			this.saveListener.infoDidFailWithError(error, this);
		}

		state = CVInfo.CVInfoState.CVInfoStateIdle;
		
		this.notifyPollOptionDidFailSave();
	}
	
	@Override
	public void didFailWithMessage(String message, GeneralManager caller) 
	{
		// Release the uploadManager
		destroyUploadManager();
		
		if (this.saveListener != null)
		{
			this.saveListener.infoDidFailWithMessage(message, this);
		}
		
		state = CVInfo.CVInfoState.CVInfoStateIdle;
		
		this.notifyPollOptionDidFailSave();
	}
	
	private void notifyPollOptionDidFailSave() 
	{
		if (oListener != null)
		{
			Globals.mainActivity.runOnUiThread(new Runnable() 
			{	
				@Override
				public void run() 
				{
					oListener.pollOptionDidFailSaving(PollOption.this);	
				}
			});
		}	
	}
}
