package gr.dorrafen.assets;

import org.json.JSONObject;

/**
 * Callbacks from AssetUploadManager to the object that started the upload.
 */
public interface AssetUploadListener {
	public void assetUploadManagerWithViddlerJsonResult(JSONObject jsonResult);
	public void assetUploadManagerWithJsonResult(JSONObject jsonResult);
	/**
	 * Reports current bytes out of total.
	 */
	public void assetUploadManagerProgress(long current, long total);
	public void assetUploadManagerdidFailWithError(Throwable error); 	//Sent if something goes wrong during upload
	public void assetUploadManagerdidFailWithMessage(String message);	//Sent with a failure message to show
}
