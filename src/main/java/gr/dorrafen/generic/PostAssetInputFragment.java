/*
 * Base for pages with an input bar. Subclasses call setupPostInputView after inflating,
 * prepareToTakePhoto hands the pick to the main activity, and clearUnusedAssets tears down the
 * asset strip. The two protected fields are shared with subclasses, and either may be null at the
 * time of a call, so each use checks for it.
 */
package gr.dorrafen.generic;

import android.view.View;
import android.view.ViewGroup;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostsAssetInputView;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostInputView;
import gr.dorrafen.ui.generic.PostInputViewListener;
import gr.dorrafen.ui.generic.PostsFragment;

/**
 * A posts or comments page with the text, photo and send bar. Picked assets are shown in
 * assetInputView, which the subclasses create on the first pick.
 */
public abstract class PostAssetInputFragment extends PostsFragment {

	protected PostInputView postInputView;			// Set in onCreateView by setupPostInputView.
	protected PostsAssetInputView assetInputView;	// Null until an asset is picked.

	/**
	 * fragmentsView must already be inflated.
	 */
	protected void setupPostInputView(View.OnClickListener clickListener, PostInputViewListener viewListener) {
		// Throws if fragmentsView is still null, which is why it must be inflated before this
		// call.
		postInputView = (PostInputView) fragmentsView.findViewById(R.id.posts_input);
		postInputView.setMyListeners(clickListener, viewListener);
	}

	/**
	 * The picked asset comes back through MainActivity.assetToUploadReady.
	 */
	protected void prepareToTakePhoto() {
		Globals.mainActivity.requestAsset(this);
	}

	/**
	 * Deletes the assets that were picked but not sent and empties the bar's asset strip. Safe
	 * before the view exists.
	 */
	public void clearUnusedAssets() {
		if (assetInputView != null) {
			// The strip does its own cleanup before it is detached and dropped.
			assetInputView.preDestroyMe();
			if (assetInputView.getParent() != null) {
				((ViewGroup) assetInputView.getParent()).removeView(assetInputView);
			}
			// Cleared so the next pick creates a new strip instead of reusing this one.
			assetInputView = null;
		}
		if (postInputView != null) {
			// The flag and the container are reset together, so the bar neither counts photos nor
			// shows an empty strip.
			postInputView.hasPhotos = false;
			postInputView.post_assets_container.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties the bar after a send, like or reply.
	 */
	protected abstract void restorePostInputView();
}
