/*
 * Models one media asset (photo, video or audio) for a saved info item. The asset is filled from
 * server JSON, written to a local map and restored from it, or marked as a new local file to
 * upload. For a new file, setNewImageToUpload sets the file path and the content type. beginSaving
 * then checks that the file exists and starts an image or video upload through a fresh
 * AssetUploadManager, with this asset as its listener. The listener callbacks parse the reply,
 * refresh thumbView, and on success call didFinishSaving and delete the local file and its
 * thumbnail. thumbView, saveListener and state are shared by all of these steps.
 */
package gr.dorrafen.assets;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.ImageManager;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetInfo extends CVInfo implements AssetUploadListener, Serializable {

	private static final long serialVersionUID = 6344576491054914693L;
	
	public String contentType;
	public String viddlerID;
	public String addressSmall;
	public String addressLarge;
	public String addressOriginal;
	public String addressThumb;
	public boolean isAudio;
	public Integer numberOfVideosInGroup;

	/**
	 * Thumbnail tile that the upload callbacks refresh with progress and the final image. It may
	 * be null, and every use checks for that.
	 */
	public AssetThumbView thumbView;
	public BasicAssetThumbView basicThumbView;
	public boolean isForProfile;
	public boolean isFromLocal;
	
	public boolean hasInfoFromViddler;
	public boolean isDeleted;
	
	public String viddlerEmbeded;
	public String viddlerThumb;

	public String filePathToUpload;
	public boolean isUploadingVideo;
	public String viddlerAddress;
	public boolean isVideoLocal; //Set to false once the upload has finished
		
	/**
	 * A new instance is made on each beginUploadImage or beginUploadVideo call, so only the latest
	 * upload's manager is kept.
	 */
	public AssetUploadManager assetUploadManager;

	/**
	 * Only sets the id. This class's other fields keep Java defaults, so the address fields and
	 * filePathToUpload are null, not the empty strings the no-argument constructor sets.
	 */
	public AssetInfo(Integer id) {
		this.id = id;
	}

	/**
	 * Address fields and filePathToUpload start as "" so later calls such as length() on the path
	 * can run. contentType stays null until a parse or setNewImageToUpload sets it.
	 */
	public AssetInfo() {
		this.isForProfile = false;
		this.isFromLocal = false;
		this.hasInfoFromViddler = false;
		this.isDeleted = false;
		
		this.addressLarge = "";
		this.addressOriginal = "";
		this.addressThumb = "";
		this.addressSmall = "";
		this.numberOfVideosInGroup = 0;
		this.isUploadingVideo = false;
		this.filePathToUpload = "";
		
		this.infoType = CVInfoType.CVInfoTypeAssetInfo;
		isVideoLocal = false;
		
	}

	/**
	 * Marks the asset saved before parsing and reads the fields in order. If a key is missing,
	 * parsing stops there, and fields read before it keep their new values. Returns true for any
	 * non-null object, even when parsing stopped early, and false only for null. Example:
	 * {"id":"7","video_id":"null",...} gives id 7 and an empty viddlerID.
	 */
	public boolean updateFromDict(JSONObject jsonObj) {
		boolean result = false;
		
		state = CVInfoState.CVInfoStateSaved;
		
		if (jsonObj != null) {
			
			try {
				this.id = Integer.valueOf(jsonObj.getString("id"));
				this.viddlerID = jsonObj.getString("video_id");
				
				if (this.viddlerID.isEmpty() || this.viddlerID.equalsIgnoreCase("null")) {
					// Do nothing, this is a regular photo asset
					this.viddlerID = "";
				} else {
					// Video asset: build the embed address from this viddlerID
					this.updateFromViddlerID(this.viddlerID);
				}
				
				// Read after updateFromViddlerID, so the server's content_type replaces the
				// "video" that call set.
				this.contentType = jsonObj.getString("content_type");
				
				this.addressSmall = jsonObj.getString("small");
				this.addressLarge = jsonObj.getString("large");
				this.addressOriginal = jsonObj.getString("original");
				this.addressThumb = jsonObj.getString("thumb");
				
				this.isAudio = false;
				// Substring match, so "audio/mpeg" marks the asset as audio.
				if (this.contentType.contains("audio")) {
					this.isAudio = true;
				}
				
				this.isFromLocal = false;
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Parses a photo-only reply. No id is read, small and large are cleared, and the thumbnail
	 * comes from the "polaroid" key. A missing original or polaroid key becomes "". jsonObj must
	 * not be null, because there is no check.
	 */
	public void updateFromDictAsPhoto(JSONObject jsonObj) {

		this.state = CVInfoState.CVInfoStateSaved;
		this.viddlerID = "";
		
		this.addressSmall  = "";
		this.addressLarge = "";
		this.needsUploadAction = false;
		this.contentType = "image";
		this.isFromLocal = false;
		
		try {
			this.addressOriginal = jsonObj.getString("original");
		} catch (JSONException e) {
			this.addressOriginal = "";	
		} 
		
		try {
			this.addressThumb = jsonObj.getString("polaroid");
		} catch (JSONException e) {
			this.addressThumb = "";
		} 
		
	}

	public void setNewThumbViewAndPutImage(AssetThumbView newThumbView) {
		
	}

	public void setNewVideoToUpload(String newVideoToUpload) {

	}
	
	/**
	 * Encodes the file at filePathToUpload as base64 and sends it to the profile or the regular
	 * image upload. The listener is set before the upload starts so that the reply reaches
	 * assetUploadManagerWithJsonResult on this asset.
	 */
	public void beginUploadImage() {

		String base64FileData = ImageManager.encodeTobase64(filePathToUpload);
		
		assetUploadManager = new AssetUploadManager();
		
		if (isForProfile) {
			this.assetUploadManager.listener = this;
			this.assetUploadManager.beginUploadingImageBase64EncodedForProfile(base64FileData);
		} else {
			this.assetUploadManager.listener = this;
			this.assetUploadManager.beginUploadingImageBase64Encoded(base64FileData);
		}
		
	}

	/**
	 * Starts a video session with the local file path only for non-profile assets. For a profile
	 * asset, a manager is created but no upload starts.
	 */
	public void beginUploadVideo() {

		this.assetUploadManager = new AssetUploadManager();
		
		if (!isForProfile) {
			this.assetUploadManager.listener = this;
			this.assetUploadManager.beginViddlerSession(filePathToUpload);
		}
		
	}

	/**
	 * Expects the reply to hold a "user_asset" object and parses it with updateFromDict. It then
	 * refreshes the tile: profile assets load the large image, video assets load the embed
	 * address, and others load the thumbnail. isVideoLocal is cleared first, even when the reply
	 * turns out to be a failure.
	 */
	@Override
	public void assetUploadManagerWithJsonResult(JSONObject json) {
		
		isVideoLocal = false;
		
		JSONObject obj;
		try {
			obj = (JSONObject) json.get("user_asset");
			this.updateFromDict(obj);
			
			if (this.thumbView != null) {
				this.thumbView.progressStatusUtility.removeProgressItems();
				if (this.isForProfile) {
					this.thumbView.loadThumbFromWeb(this.addressLarge);
				} else {
					if (this.hasInfoFromViddler) {
						this.thumbView.loadDefaultVideoThumbWithWebView(this.viddlerEmbeded);
					} else {
						this.thumbView.loadThumbFromWeb(this.addressThumb);
					}
					
				}
			}
			
		} catch (JSONException e) {
			// A reply without "user_asset" is a failed upload: the asset is not saved and its
			// local files are kept.
			assetUploadManagerdidFailWithMessage(Globals.mainActivity.getResources().getString(R.string.ERROR_NOT_A_JSON));
			return;
		}

		// Reached only when "user_asset" was present, so a failed reply never deletes the local
		// files.
		didFinishUpload();
	}
	
	/**
	 * Handles the video upload reply in a fixed order. If the reply has an error with details,
	 * that is reported to saveListener and nothing else runs. Otherwise the "video" object is
	 * read. If it is missing, the error description or a generic message is shown instead. On
	 * success, the thumbnail and url are stored, the id is applied, and the upload is finished.
	 * hasInfoFromViddler is set true on every path.
	 */
	@Override
	public void assetUploadManagerWithViddlerJsonResult(JSONObject json) {

		isVideoLocal = false;
		hasInfoFromViddler = true;
		String newViddlerID = "";
		
		JSONObject vid = null;
		try {
			// Uses the exception as the branch. Any failure here, such as no "error" key or an
			// error without "details", falls through to reading "video".
			String errorMsg = json.getJSONObject("error").getString("details");
			if (saveListener != null) {
				saveListener.infoDidFailWithMessage(errorMsg, this);
			}			
		} catch (Exception e1) {
			
			try {
				vid = (JSONObject) json.get("video");
				newViddlerID = vid.getString("id");
			} catch (JSONException e) {
				
				try {
					
					JSONObject errorDict = (JSONObject) json.get("error");
					
					Globals.mainActivity.showMessage(errorDict.getString("description"), false, null);
					
				} catch (JSONException e2) {
					
					// Video upload error
					Globals.mainActivity.showMessage("Video upload error", false, null);

				}
				
				// The message is already shown, so the listener gets an empty one. The asset is not
				// saved and its local file is kept.
				if (saveListener != null) {
					saveListener.infoDidFailWithMessage("", this);
				}
				return;
			}
			
			try {			
				// vid is non-null here, because the get above succeeded. A missing key still falls
				// back to "".
				this.viddlerThumb = vid != null ? vid.getString("thumbnail_url") : "";
			} catch (JSONException e) {
				this.viddlerThumb = "";
			}
			
			try {			
				this.viddlerAddress = vid != null ? vid.getString("url") : "";
			} catch (JSONException e) {
				this.viddlerAddress = "";
			}
			
			this.updateFromViddlerID(newViddlerID);
			
			if (this.thumbView != null) {
				this.thumbView.progressStatusUtility.removeProgressItems();
				this.thumbView.loadThumbFromWeb(this.viddlerThumb);
			}
			
			didFinishUpload();			
		}
		
	}
	
	/**
	 * Forwards byte counts to the tile's progress indicator when a tile exists, and logs every
	 * call.
	 */
	public void assetUploadManagerProgress(long current, long total) {
		
		Globals.debug("upload progress:" + current + " total:" + total);
		
		if (this.thumbView != null) {
			this.thumbView.progressStatusUtility.updateProgress(current, total);
		}
	}
	
	/**
	 * Reports the save as finished first, then removes the local upload file and its thumbnail and
	 * clears filePathToUpload.
	 */
	private void didFinishUpload() {
		
		this.didFinishSaving();
		this.deleteFilesToUpload();
		
	}
	
	/**
	 * Resets state to Idle after notifying the listener. The message-based failure below leaves
	 * state unchanged.
	 */
	@Override
	public void assetUploadManagerdidFailWithError(Throwable error) {
		if (this.saveListener != null) {
			this.saveListener.infoDidFailWithError(error, this);
		}

		this.state = CVInfoState.CVInfoStateIdle;
	}
	
	@Override
	public void assetUploadManagerdidFailWithMessage(String msg) {
		if (this.saveListener != null) {
			this.saveListener.infoDidFailWithMessage(msg, this);
		}
	}
	
	public void cancelUpload() {
	}
	
	/**
	 * Starts from the superclass map and adds this asset's fields. A null contentType is stored as
	 * "", and the field itself is changed to "". The booleans go in as Boolean objects, and
	 * restoreFromSaveLocalDict reads them back by text.
	 */
	@Override
	public Map<String, Object> getSaveLocalDict() {
		
		Map<String, Object> assetMap = new HashMap<String, Object>(1);
		assetMap.putAll(super.getSaveLocalDict());
		
		if (contentType == null) {
			contentType = "";
		}
		
		assetMap.put("contentType", contentType);
		
		assetMap.put("addressSmall", addressSmall);
		assetMap.put("addressLarge", addressLarge);
		assetMap.put("addressOriginal", addressOriginal);
		assetMap.put("addressThumb", addressThumb);
		
		assetMap.put("viddlerID", viddlerID);
		assetMap.put("viddlerAddress", viddlerAddress);
		assetMap.put("filePathToUpload", filePathToUpload);
		
		assetMap.put("isDeleted", isDeleted);
		assetMap.put("isAudio", isAudio);
		
		return assetMap;
	}

	/**
	 * Restores from a map made by getSaveLocalDict and marks the asset as local. String.valueOf
	 * turns a missing key into the text "null". That text is cleared only for viddlerID. The
	 * address fields keep "null" as their value.
	 */
	public void restoreFromSaveLocalDict(Map<String, Object> assetMap) {
		
		super.restoreFromSaveLocalDict(assetMap);
		this.isFromLocal = true;
		
		this.contentType = String.valueOf(assetMap.get("contentType"));
		
		
		this.addressSmall = String.valueOf(assetMap.get("addressSmall"));
		this.addressLarge = String.valueOf(assetMap.get("addressLarge"));
		this.addressOriginal = String.valueOf(assetMap.get("addressOriginal"));
		this.addressThumb = String.valueOf(assetMap.get("addressThumb"));
		
		this.viddlerID = String.valueOf(assetMap.get("viddlerID"));
		this.viddlerAddress = String.valueOf(assetMap.get("viddlerAddress"));
		this.filePathToUpload = String.valueOf(assetMap.get("filePathToUpload"));
		
		this.isDeleted = false;
		// Matches case-insensitively, so both a Boolean true and the text "TRUE" restore as true.
		// Anything else gives false.
		if ("true".equalsIgnoreCase(String.valueOf(assetMap.get("isDeleted")))) {
			this.isDeleted = true;
		}
		
		this.isAudio = false;
		if ("true".equalsIgnoreCase(String.valueOf(assetMap.get("isAudio")))) {
			this.isAudio = true;
		}
		
		if (this.viddlerID.compareTo("null") == 0) {
			this.viddlerID = "";
		}
		
		// A non-empty id rebuilds the embed address and forces contentType to "video", overriding
		// the stored value.
		if (this.viddlerID.length() > 0) {
			this.updateFromViddlerID(this.viddlerID);
		}
		
		// For a video, updateFromViddlerID above has already set the state to Saved, even when
		// needsUploadAction is true.
		if (!this.needsUploadAction) {
			state = CVInfoState.CVInfoStateSaved;
		}
	}
	
	/**
	 * Marks the asset as a saved video and builds the embed address from the id plus fixed query
	 * flags, with autoplay off. Callers pass "" for no video only after checking for it, because
	 * this method does not check.
	 */
	public void updateFromViddlerID(String newViddlerID) {

		this.state = CVInfoState.CVInfoStateSaved;
		this.contentType = "video";
		this.hasInfoFromViddler = true;
		this.viddlerID = newViddlerID;
		this.viddlerEmbeded = "http://www.viddler.com/embed/" + this.viddlerID + "/?f=1&autoplay=0";
		
	}

	/**
	 * Reads each key on its own, so a missing key keeps the field's earlier value. Only a missing
	 * id skips the rest, through the Exception thrown at that point. The thumbnail comes from the
	 * "mission" key. A null dict changes nothing, not even the state.
	 */
	public void updateFromDictAsMission(JSONObject dict) {

		if (dict != null) {
			// Set before the id check, so even a dict without an id leaves the asset marked Saved.
			this.state = CVInfoState.CVInfoStateSaved;
			try {
				try {
					this.id = dict.getInt("id");
				} catch (JSONException e) {
					throw new Exception(); //Skip the rest if there isn't a valid id
				}

				try {
					this.viddlerID = dict.getString("video_id");
					
					// A JSON null comes back from getString as the text "null", which means no video.
					if (!this.viddlerID.isEmpty() && !this.viddlerID.equalsIgnoreCase("null")) {
						// Video asset: build the embed address from this viddlerID
						this.updateFromViddlerID(this.viddlerID);
					} else {
						this.viddlerID = "";
					}
				} catch (JSONException e) {}

				try {
					this.contentType = dict.getString("content_type");
					
					this.isAudio = false;
					if (this.contentType.contains("audio")) {
						this.isAudio = true;
					}	
					
				} catch (JSONException e) {}

				try {
					this.addressOriginal = dict.getString("original");
				} catch (JSONException e) {}

				try {
					this.addressThumb = dict.getString("mission");
				} catch (JSONException e) {}

				this.addressSmall = "";
				this.addressLarge = "";

				this.isFromLocal = false;

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}		
	}

	public boolean prepareToDelete() {
		boolean okToDelete = true;
		
		return okToDelete;
	}

	/**
	 * Clears the path after deleting, so a second call sees length 0 and does nothing.
	 */
	public void deleteFilesToUpload() {
		
		AssetInfo.deleteFileAndThumbnail(this.filePathToUpload);
		this.filePathToUpload = "";
		
	}
	
	/**
	 * An empty path deletes nothing. Otherwise the file and its thumbnail, named "T" by
	 * generateThumbPath, are deleted.
	 */
	public static void deleteFileAndThumbnail(String filePath) {
		
		if (filePath.length() > 0) {

			FileManager.deleteRecursive(new File(filePath));
			FileManager.deleteRecursive(new File(generateThumbPath(filePath)));
			
		}
		
	}

	/**
	 * Marks the asset as a new local file waiting for upload. Both the original address and the
	 * upload path point to savedPath. The mime type becomes contentType, which beginSaving tests
	 * for "image". Example: "/x/p.jpg" gets the thumbnail path "/x/pT.jpg".
	 */
	public void setNewImageToUpload(String savedPath,
			String mimeTypeFromPath) {
		this.contentType = mimeTypeFromPath;
		this.hasInfoFromViddler = false;
		this.needsUploadAction = true;
		this.action = CVInfoAction.CVInfoActionNew;
		this.addressOriginal = savedPath;
		this.filePathToUpload = savedPath;
		this.addressThumb = AssetInfo.generateThumbPath(savedPath);		
	}

	/**
	 * Shows progress first, then acts on the pending action. A New action needs the file to exist,
	 * or saveListener gets an empty failure message, so saveListener must be set. A contentType
	 * containing "image" goes to the image upload, and any other type goes to the video upload.
	 * Actions other than New and Delete only show progress.
	 */
	public void beginSaving() {

		if (this.thumbView != null) {
			this.thumbView.progressStatusUtility.addProgressItems();
		}
		
		if (this.action == CVInfoAction.CVInfoActionNew) {
			if (FileManager.fileExistsAtPath(this.filePathToUpload)) {
				if (this.contentType.contains("image")) {
					this.beginUploadImage();
				} else {
					this.beginUploadVideo();
				}	
			} else {
				this.saveListener.infoDidFailWithMessage("", this);
			}
			
		} else if (this.action == CVInfoAction.CVInfoActionDelete) {
			this.beginDelete();
		}		
	}
	
	private void beginDelete() {

	}
	
	/**
	 * Inserts "T" before the last dot in the whole path. Example: "/d/c.jpg" gives "/d/cT.jpg".
	 * With no extension, a dot in a folder name is used instead: "/d/a.b/c" gives "/d/aT.b/c". A
	 * path with no dot returns null.
	 */
	public static String generateThumbPath (String savedPath) {
		String thumb = null;
		if (savedPath.contains(".")) {
			thumb = savedPath.substring(0, savedPath.lastIndexOf('.')) + "T" + savedPath.substring(savedPath.lastIndexOf('.'), savedPath.length());
		}
		return thumb;
	}

}
