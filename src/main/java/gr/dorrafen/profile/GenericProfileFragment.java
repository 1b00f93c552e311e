/*
 * Shared base for profile tab fragments: it keeps their contents in a local file and reports the
 * vertical direction of touch scrolling to a listener. Saving and restoring go through the hooks
 * getSavePath, getSaveLocalDict and restoreFromSaveLocalDict, which subclasses override. They run
 * only when the owning main fragment is a ProfilePrincipalMainFragment. onTouch measures each
 * gesture's velocity once and tells scrollDirectionListener whether content moved up or down. It
 * always returns false, so the touched view still handles the event itself.
 */
package gr.dorrafen.profile;

import android.support.v4.app.Fragment;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GenericProfileFragment extends Fragment implements View.OnTouchListener
{
	public ProfileMainFragment mainFragment;
	/**
	 * Subclasses such as ProfileBadgesFragment skip local restore and the server load while this
	 * is true.
	 */
	public Boolean isBlank = false;
	protected boolean updatedFromServer = false;
	
	protected ListView listView;
	protected ScrollView scrollView;
	protected View fragmentsView;
	// scrolling
	protected GridViewScrollDirectionListener scrollDirectionListener;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Y velocity of the current gesture. It is null between gestures and after an up, so the next
	 * move measures again.
	 */
	private Float Yvelocity;
	
	///////////////// restore mode
	public int currentLineShowing = 1;
	protected List<Integer> pagesReached = new ArrayList<Integer>(2);
	
	
	/**
	 * Writes the subclass's save map to its save path, replacing any earlier file; for other main
	 * fragment types nothing is saved.
	 */
	public void saveLocally()
	{
		if (mainFragment instanceof ProfilePrincipalMainFragment)
		{
			String fileSavePath = getSavePath();
			Map<String, Object> saveDict = getSaveLocalDict();
			FileManager.saveReplaceFile(fileSavePath, saveDict);
		}
	}
	/**
	 * Returns true only after a save file was found and handed to restoreFromSaveLocalDict. It
	 * returns false for non-principal main fragments or when no file exists.
	 */
	protected Boolean restoreFromLocal()
	{
		Boolean success;
		
		if (mainFragment instanceof ProfilePrincipalMainFragment)
		{
			String filePath = getSavePath();
			File inFile = new File(Globals.appSaveRoot + filePath); 
			if (inFile.exists())
			{
				Map<String, Object> saveDict = FileManager.readFromFile(filePath);
				restoreFromSaveLocalDict(saveDict);
				success = true;
			}
			else
				success = false;
		}
		else
			success = false;
		
		return success;
	}
	/**
	 * The default hooks do nothing or return null; a subclass that saves locally overrides all
	 * three.
	 */
	protected void restoreFromSaveLocalDict(Map<String, Object> map) {}
	protected String getSavePath() {return null;}
	protected Map<String,Object> getSaveLocalDict(){return null;}
	
	protected void checkUpdateMainFragmentsHeader()
	{
		if(mainFragment instanceof ProfilePrincipalMainFragment)
		{
			((ProfilePrincipalMainFragment)mainFragment).updateHeader();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final int action = event.getActionMasked();
		final int pointerIndex = event.getActionIndex();
		final int pointerId = event.getPointerId(pointerIndex);
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Obtain the velocity tracker lazily; it gets every event of the gesture
			if (mVelocityTracker == null)
				mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if (mVelocityTracker == null)
				mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			// Direction is decided once per gesture, on its first move that gives a velocity. A
			// child that took the down leaves the list only its moves, and the first one alone
			// gives none. Later moves are skipped until the next ACTION_UP.
			if (Yvelocity == null || Yvelocity == 0)
			{
				// Velocity in pixels per second
				mVelocityTracker.computeCurrentVelocity(1000);
				
				// We register the initial velocity of the fling
				Yvelocity = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
				
				if (scrollDirectionListener != null)
				{
					// The ±50 px/s band ignores slow drifts. For example, -120 reports scrolled up
					// and 80 reports down. A velocity of -30 reports down only when the list shows
					// its first row, and otherwise reports nothing.
					if (Yvelocity < -50)
						scrollDirectionListener.notifyGridViewScrolledUp(true);
					else if ((listView != null && listView.getFirstVisiblePosition() == 0) || (Yvelocity > 50))
						scrollDirectionListener.notifyGridViewScrolledUp(false);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			Yvelocity = null;
			if (mVelocityTracker != null)
				mVelocityTracker.clear();
			break;
		}
		default:
			break;
		}
		return false;
	}
	
	public abstract void preDestroyMe(Boolean isFromUserAction);
}
