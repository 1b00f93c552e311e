/*
 * Callback through which a listener is given one video's stream address.
 */
package gr.dorrafen.utils;

/**
 * Told the playable address of a video, on the UI thread.
 */
public interface ViddlerUtilityListener {
	void notifyRetrievedVideoStreamUrl(String videoStreamUrl);
}
