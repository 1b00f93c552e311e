/*
 * Chrome client for web views that also listens to a MediaPlayer: completion hides the custom
 * view, errors return false, and an empty View serves as the video loading indicator.
 */
package gr.dorrafen.ui.generic;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebChromeClient;

public class FullScreenWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onHideCustomView();
	}

	@Override
	public View getVideoLoadingProgressView() {
		return new View(Globals.context);
	}
}
