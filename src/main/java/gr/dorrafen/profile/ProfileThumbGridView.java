package gr.dorrafen.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.generic.GridViewScrollPositionListener;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.AssetThumbGridView;

import java.util.ArrayList;
import java.util.List;

public class ProfileThumbGridView extends AssetThumbGridView  {

	
	public GridViewScrollDirectionListener scrollDirectionListener;
	public GridViewScrollPositionListener scrollPositionListener;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * A null Yvelocity means the direction of the current gesture has not been decided yet, so it
	 * is decided only on the first move of each gesture, from the samples tracked since the down.
	 */
	private Integer maxVelocity = 0, Yvelocity;
	public int currentLineShowing = 1;
	public int perPage = -1;
	private Integer notifiedPage = -1;


	// Waits a second after the touch ends, then checks which pages became visible. It runs on the
	// thread pool, so its sleep does not hold up the app's other background tasks.
	private class AsyncCounter extends AsyncTask<Void, Void, Integer>{

	    @Override
	    protected Integer doInBackground(Void... idx) {
	    		try {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				} catch (Exception e1) {}

	        return 1;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {

	    	ProfileThumbGridView.this._checkNotifyReachedPage();
	    }
	}
	
	private List<Integer> pagesReached = new ArrayList<Integer>(2);
	public ProfileThumbGridView(Context context, AttributeSet attrs) {
		// The context argument is ignored in favour of Globals.context.
		super(Globals.context, attrs);
	}
	
	/**
	 * The down starts the tracked gesture here, since a thumbnail that takes the touch keeps it
	 * from onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (mVelocityTracker == null)
				mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();

        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
		
		switch (action) {
        case MotionEvent.ACTION_DOWN: {
            break;
        }
        case MotionEvent.ACTION_MOVE: {
        	_checkNotifyReachedPage();
            if (mVelocityTracker == null) {
                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                mVelocityTracker = VelocityTracker.obtain();
            }
            // Add each of the user's movements to the tracker.
            mVelocityTracker.addMovement(ev);
            if (Yvelocity == null){
                // Units of 1000 give pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);

            	Yvelocity = (int)VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);

                // maxVelocity is the largest speed seen since the view was created. It is never
                // reset between gestures.
                if (maxVelocity == 0)
                	maxVelocity = Math.abs(Yvelocity);
                else if (Math.abs(Yvelocity) > Math.abs(maxVelocity))
                	maxVelocity = Math.abs(Yvelocity);

        		if (scrollDirectionListener != null){
                	// The threshold is 20% of the peak. For example, with a peak of 2000 it
                	// reports "up" below -400 and "down" above 400 or at the top; in between it
                	// reports nothing.
                	if (Yvelocity < -(int)(maxVelocity * 0.2)){
                		scrollDirectionListener.notifyGridViewScrolledUp(true);
                	}
                	else if (this.getFirstVisiblePosition() == 0 || Yvelocity > (int)(maxVelocity * 0.2))
                		scrollDirectionListener.notifyGridViewScrolledUp(false);
                } 
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
        		// Cleared so the next gesture samples its velocity again.
        		Yvelocity = null;
        		if (mVelocityTracker != null)
        			mVelocityTracker.clear();
        		new AsyncCounter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            break;
        }
    }        
	    
		return super.onTouchEvent(ev);
	}
	
	private void _checkNotifyReachedPage(){
		// Runs only once perPage has been set. The first and last visible pages are each reported
		// unless the listener already lists them.
		if (perPage >= 0){
        	this.getReachedPageNumber();
        	if (notifiedPage != pagesReached.get(0) && scrollPositionListener != null && !scrollPositionListener.getPageIdx().contains(pagesReached.get(0))){
        		scrollPositionListener.notifyUnvisitedPageReached(pagesReached.get(0));
        		notifiedPage = pagesReached.get(0);
        	}
        	if (notifiedPage != pagesReached.get(1) && scrollPositionListener != null && !scrollPositionListener.getPageIdx().contains(pagesReached.get(1))){
        		scrollPositionListener.notifyUnvisitedPageReached(pagesReached.get(1));
        		notifiedPage = pagesReached.get(1);
        	}
        }
	}
	
	public List<Integer> getReachedPageNumber(){
		pagesReached.clear();
		// Pages are 1-based. With perPage 10, position 0 is treated as 1 and gives page 1, while
		// position 15 gives ceil(1.5) = 2.
		pagesReached.add((int)Math.ceil((float)(this.getFirstVisiblePosition() == 0 ? 1: this.getFirstVisiblePosition())/perPage));
		pagesReached.add((int)Math.ceil((float)(this.getLastVisiblePosition() == 0 ? 1: this.getLastVisiblePosition())/perPage));
		return pagesReached;
	}
}
