/*
 * One-method callback that passes the tapped asset to whatever shows the gallery.
 */
package gr.dorrafen.generic;

import gr.dorrafen.assets.AssetInfo;

/**
 * Opens the full screen gallery for a tapped image asset.
 */
public interface GalleryViewController {
	void prepareFullScreenGallery(AssetInfo asset);
}
