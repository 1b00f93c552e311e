/*
 * Single-method callback; the host decides how its thumbnail views are rebuilt.
 */
package gr.dorrafen.generic;

/**
 * Host of asset thumbnails. AssetThumbView calls it after it has dropped an asset, so the host
 * can rebuild its thumbnails.
 */
public interface AssetInputViewInterface {
	void updateAssetInputView();
}
