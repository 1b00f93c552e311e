/*
 * Pairs an image name with its asset info for a full-screen gallery list.
 */
package gr.dorrafen.utils;

import gr.dorrafen.assets.AssetInfo;

public class GalleryItemInfo {

	public String imageName;
	public AssetInfo imageInfo;
	
	public GalleryItemInfo(String imageName, AssetInfo imageInfo) {
		this.imageInfo = imageInfo;
		this.imageName = imageName;
	}
}
