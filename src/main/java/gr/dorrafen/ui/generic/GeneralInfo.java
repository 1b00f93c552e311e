/*
 * Models an info item on top of CVInfo. updateFromDict fills an item from server JSON,
 * getSaveLocalDict turns it into a map for local saving, and restoreFromSaveLocalDict reads such a
 * map back. Each JSON key is read in its own try, so a missing key leaves just that field
 * unchanged. Restoring accepts either the plain map or one nested under the "null" key.
 */
package gr.dorrafen.ui.generic;

import gr.dorrafen.assets.AssetInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralInfo extends CVInfo {
	private static final long serialVersionUID = 5743711336168011920L;
	public String title, shortDescr, body;
	public InfoType type;
	public AcceptanceType acceptanceType;
	public boolean enabled = true;
	public boolean isVisible = true;
	public boolean completed, isNew, hasRetrievedInfo;
	public Integer count = 0;
	public AssetInfo asset;
	public int cellHeight = 0;
	

	/**
	 * Writes into infoToSet, which need not be this object. It returns false only when dictInfo is
	 * null and true otherwise, even if every key was missing.
	 */
	public boolean updateFromDict(JSONObject dictInfo, GeneralInfo infoToSet) {
		if (dictInfo != null) {
			String valueStr = null;
			try {
				valueStr = dictInfo.getString("id");
				// A non-numeric id is caught and leaves the id unchanged.
				infoToSet.id = ((valueStr != null) ? Integer.valueOf(valueStr).intValue() : 0);
			}
			catch (NumberFormatException nfe) {}
			catch (JSONException e1) {}
			try {
				valueStr = dictInfo.getString("title");
				infoToSet.title = ((valueStr != null) ? valueStr : "");
			}
			catch (JSONException e) {}
			try {
				valueStr = dictInfo.getString("body");
				infoToSet.body = ((valueStr != null) ? valueStr : "");
			}
			catch (JSONException e) {}
			try {
				valueStr = dictInfo.getString("description");
				infoToSet.shortDescr = ((valueStr != null) ? valueStr : "");
			}
			catch (JSONException e) {}
			try {
				// A missing key makes get throw, and that exception is caught. A JSON null value
				// reads as the string "null", so it is skipped.
				if (dictInfo.get("asset") != null) {
					if (!"null".equalsIgnoreCase(dictInfo.getString("asset"))) {
						JSONObject dictAsset = (JSONObject)dictInfo.get("asset");
						AssetInfo newAsset = new AssetInfo();
						newAsset.updateFromDict(dictAsset);
						infoToSet.asset = newAsset;
					}
				}
			}
			catch (JSONException e) {}
			try {
				// A JSON null "accepted" sets AcceptReject, which "acceptance" then refines:
				// "TRUE" in any case keeps AcceptReject and any other value gives Enter. If
				// "acceptance" is missing, AcceptReject stays. A non-null "accepted" gives None. A
				// missing "accepted" leaves the field unchanged.
				valueStr = dictInfo.getString("accepted");
				if (valueStr.equalsIgnoreCase("null")) {
					infoToSet.acceptanceType = AcceptanceType.AcceptanceTypeAcceptReject;
					valueStr = dictInfo.getString("acceptance");
					if (valueStr != null) {
						infoToSet.acceptanceType = (valueStr.equalsIgnoreCase("TRUE") ? AcceptanceType.AcceptanceTypeAcceptReject : AcceptanceType.AcceptanceTypeEnter);
					}
				}
				else {
					infoToSet.acceptanceType = AcceptanceType.AcceptanceTypeNone;
				}
			}
			catch (JSONException e) {}
			try {
				valueStr = dictInfo.getString("completed");
				// Only "true" or "1", in any case, count as completed.
				infoToSet.completed = ("true".equalsIgnoreCase(valueStr) || "1".equalsIgnoreCase(valueStr));
			}
			catch (JSONException e) {
				// A missing "completed" key counts as completed.
				infoToSet.completed = true;
			}
			return true;
		}
		return false;
	}
	
	// Serializes this info into a map for local saving
	@Override
	public Map<String, Object> getSaveLocalDict() {
		// Enums are stored as enum objects, booleans as the strings "true" and "false", and the
		// asset as its own map or null. isNew, count, isVisible, hasRetrievedInfo and cellHeight
		// are not saved.
		Map<String, Object> dict = super.getSaveLocalDict();	
		dict.put("title", title);
		dict.put("shortDescr", shortDescr);
		dict.put("type", type);
		dict.put("body", body);
		dict.put("acceptanceType", acceptanceType);
		dict.put("asset", (asset != null ? asset.getSaveLocalDict() : null));
		dict.put("enabled", (enabled ? "true" : "false"));
		dict.put("completed", (completed ? "true" : "false"));
		return dict;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void restoreFromSaveLocalDict(Map<String, Object> dictToRestore) {
		// Restores the fields from a saved map, which may be nested under the "null" key
		if (dictToRestore != null) {
			super.restoreFromSaveLocalDict(dictToRestore);
			// Both branches restore the same fields; they differ only in which map the fields are
			// read from.
			if (dictToRestore.get("null") != null) {
				Map<String, Object> dict = (Map<String, Object>)dictToRestore.get("null");
				if (dict.get("title") != null) {
					title = String.valueOf(dict.get("title"));
				}
				if (dict.get("shortDescr") != null) {
					shortDescr = String.valueOf(dict.get("shortDescr"));
				}
				if (dict.get("type") != null) {
					// The cast needs the enum object that getSaveLocalDict stores; a map holding a
					// string here would throw.
					type = (InfoType)dict.get("type");
				}
				if (dict.get("enabled") != null) {
					enabled = "true".equalsIgnoreCase(String.valueOf(dict.get("enabled")));
				}
				if (dict.get("completed") != null) {
					completed = "true".equalsIgnoreCase(String.valueOf(dict.get("completed")));
				}
				if (dict.get("acceptanceType") != null) {
					acceptanceType = (AcceptanceType)dict.get("acceptanceType");
				}
				// Unlike title, body is reset to "" when missing, and asset is reset to null and
				// rebuilt only from a non-empty map.
				body = ((dict.get("body") != null) ? String.valueOf(dict.get("body")) : "");
				asset = null;
				if (dict.get("asset") != null) {
					Map<String, Object> assetDict = (Map<String, Object>)dict.get("asset");
					if (!assetDict.isEmpty()) {
						asset = new AssetInfo();
						asset.restoreFromSaveLocalDict(assetDict);
					}
				}
			}
			else {
				if (dictToRestore.get("title") != null) {
					title = String.valueOf(dictToRestore.get("title"));
				}
				if (dictToRestore.get("shortDescr") != null) {
					shortDescr = String.valueOf(dictToRestore.get("shortDescr"));
				}
				if (dictToRestore.get("type") != null) {
					type = (InfoType)dictToRestore.get("type");
				}
				if (dictToRestore.get("enabled") != null) {
					enabled = "true".equalsIgnoreCase(String.valueOf(dictToRestore.get("enabled")));
				}
				if (dictToRestore.get("completed") != null) {
					completed = "true".equalsIgnoreCase(String.valueOf(dictToRestore.get("completed")));
				}
				if (dictToRestore.get("acceptanceType") != null) {
					acceptanceType = (AcceptanceType)dictToRestore.get("acceptanceType");
				}
				body = ((dictToRestore.get("body") != null) ? String.valueOf(dictToRestore.get("body")) : "");
				asset = null;
				if (dictToRestore.get("asset") != null) {
					Map<String, Object> assetDict = (Map<String, Object>)dictToRestore.get("asset");
					if (!assetDict.isEmpty()) {
						asset = new AssetInfo();
						asset.restoreFromSaveLocalDict(assetDict);
					}
				}
			}
		}
	}

	public enum AcceptanceType {
		AcceptanceTypeNone,
		AcceptanceTypeEnter,
		AcceptanceTypeAcceptReject,
		AcceptanceTypeRejected
	}

	public enum InfoType {
		InfoTypeRoom,
		InfoTypeBlog,
		InfoTypeTopic,
		InfoTypeBlogEntry,
		InfoTypeNotification,
		InfoTypeDiary,
		InfoTypeEmail,
		InfoTypePM,
		InfoTypePoll,
		InfoTypeExtraDiaryQuestion,
		InfoTypeNews, 
		InfoTypeHomeTasks, 
		InfoTypeHomeNews, 
		InfoTypeHomeProfile, 
		InfoTypeHomeSocial,
		InfoTypePage,
		InfoTypeSocial,
		InfoTypeTaskText,
		InfoTypeEmpty
	}

}
