package gr.dorrafen.ui.generic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.ui.DescriptionFragment;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host fragment for the pager. The listener methods are empty hooks for subclasses to override.
 */
public class ClearViewMainFragment extends Fragment implements GeneralManagerListener {
	public ClearViewPager pager;
	public ClearViewPagerAdapter pageAdapter;
	public boolean refreshFromPullDownAction = false;

	@Override
    public void onDetach() {
        super.onDetach();

        // Reset the support library's private child fragment manager through reflection.
        try {
            // Clearing the field makes the next attach build a new child manager rather than reuse
            // the one bound to the old host. The field name must match the support library. If it
            // is absent, detach fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Calls preDestroyMe on every child ClearViewFragment, then removes all pages in one
	 * transaction. commitAllowingStateLoss avoids an exception after state was saved, but the
	 * removal is lost if that state is restored. fragmentsList itself is left unchanged.
	 */
	public void destroyMyView() {
		if(pageAdapter != null) {
			List<Fragment> fragmentsList = pageAdapter.fragmentsList;
			if(fragmentsList != null && fragmentsList.size() > 0) {
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction trans = fragmentManager.beginTransaction();
				for(Fragment someFragment: fragmentsList) {
					if(someFragment instanceof ClearViewFragment) {
						ClearViewFragment frag = (ClearViewFragment)someFragment;
						frag.preDestroyMe(true);
					}
					trans.remove(someFragment);
				}
				trans.commitAllowingStateLoss();
			}
		}
	}
	
	public void indexMainFragmentDidSelectInfo(ClearViewFragment clearViewFragment, CVInfo anInfoPointer) {
		// No further implementation necessary.
	}
	
	public void indexMainFragmentDidRequestReload(ClearViewFragment clearViewFragment) {
		// No further implementation necessary for index in viewpager.
	}
	
	public void fragmentDidCreateView(ClearViewFragment clearViewFragment) {
		// No further implementation necessary.
	}
	
	public void descriptionFragmentEnterForInfo(DescriptionFragment fragment, GeneralInfo info) {
		// No further implementation necessary.
	}
	
	public void saveManagerDidSaveInfo(CVSaveManager inManager, CVInfo inInfo) {
		// No further implementation necessary.
	}
	
	public void saveManagerDidFailSaveInfo(CVSaveManager inManager, CVInfo inInfo) {
		// No further implementation necessary.
	}
	
	public void saveManagerWillSaveInfo(CVSaveManager inManager, CVInfo inInfo) {
		// No further implementation necessary.
	}
	
	@Override public void didFindJsonResult(JSONObject json, GeneralManager inManager) {
		// No further implementation necessary for main fragment.
	}
	@Override public void didFindJsonArray(JSONArray array, GeneralManager inManager) {
		// No further implementation necessary for main fragment.
	}
	@Override public void didFailWithError(Throwable error, GeneralManager inManager) {
		// No further implementation necessary for main fragment.
	}
	@Override public void didFailWithMessage(String inMessage, GeneralManager inManager) {
		// No further implementation necessary for main fragment.
	}

	public void fragmentDidAttachView(ClearViewFragment inFragment) {
		// No further implementation necessary
	}
}
