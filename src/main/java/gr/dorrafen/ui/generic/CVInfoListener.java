package gr.dorrafen.ui.generic;

/**
 * Callbacks a record's saveListener gets when saving finishes or fails.
 */
public interface CVInfoListener {

	public void infoDidFinishSaving(CVInfo info);

	public void infoDidFailWithError(Throwable error, CVInfo info);
	
	public void infoDidFailWithMessage(String errorMsg, CVInfo info);

}
