/*
 * A pull-to-refresh list whose release behavior depends on its PostsManager's hasMoreEntries flag
 * and on connectivity. postManager must be set before any touch arrives.
 */
package gr.dorrafen.posts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gr.dorrafen.ui.RefreshableListView;
import gr.dorrafen.ui.generic.Globals;

public class PostsRefreshableListView extends RefreshableListView {
	
	public PostsManager postManager;
	
	/**
	 * The context argument is ignored in favor of Globals.context.
	 */
	public PostsRefreshableListView(Context context) {
		super(Globals.context);
	}

	public PostsRefreshableListView(Context context, AttributeSet attrs){
		super(Globals.context, attrs);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// Records the first visible row's top during a drag; this needs at least one child.
			mHistoricalTop = getChildAt(0).getTop();
			break;
		case MotionEvent.ACTION_UP:
			if (!mIsRefreshing){
				// With no more entries, the header is hidden and the refresh completes at once.
				if (!postManager.hasMoreEntries) {
					mHeaderContainer.setVisibility(View.GONE);
					this.completeRefreshing(true);
				}
				if (mArrowUp && postManager.hasMoreEntries && Globals.connectionStatus){
					this.startRefreshing();
					
					// The settle height is half the drag plus the initial height; for example, a
					// 200px drag with a 60px initial height gives 160.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SETTLE, (int) (ev.getY( ) - mY) / 2 + mInitialHeight, 0));
				}else if (this.getChildAt(0).getTop() == 0){ // check only if the first item is visible
					mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOSE, (int) (ev.getY( ) - mY) / 2 + mInitialHeight, 0));
				}
				
			}else{
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SETTLE, (int) (ev.getY( ) - mY) / 2 + mInitialHeight, 0));
			}
			mIsPulling = false; 
			break;
		}
		// Every event is passed to handoverTouchEvent rather than super.onTouchEvent.
		return super.handoverTouchEvent(ev);
	}


}
