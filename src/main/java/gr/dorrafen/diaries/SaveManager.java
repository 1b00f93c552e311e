/*
 * Keeps one lazily created SaveManager, whose getAssetsToDelete returns a new empty list on each
 * call.
 */
package gr.dorrafen.diaries;

import gr.dorrafen.assets.AssetInfo;

import java.util.ArrayList;
import java.util.List;

public class SaveManager {
	
	private static SaveManager INSTANCE;
	
	public static SaveManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SaveManager();
		}
		
		return INSTANCE;
	}
	
	
	public List<AssetInfo> getAssetsToDelete() {
		List<AssetInfo> assetsToDelete = new ArrayList<AssetInfo>();
		
		return assetsToDelete;
	}
	

}
