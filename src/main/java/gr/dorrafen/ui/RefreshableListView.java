/*
 * Tracks the pull in dispatchTouchEvent. A downward move past the touch slop, while the first row
 * sits at the top, starts a pull; this cancels the list's own gesture and sets the header's height
 * from the finger. onTouchEvent sees the release, may call startRefreshing, and then sends a
 * settle message. mHandler animates the height toward its target by halving the gap on each step.
 * completeRefreshing posts to the UI thread, where it resets the state and closes the header, so
 * all state is changed on the main thread.
 */
package gr.dorrafen.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gr.dorrafen.clearview.R;

/**
 * ListView with a pull-to-refresh header. Pulling down at the top opens the header, which follows
 * the finger at half speed; released past the header's own height it starts refreshing and
 * calls the OnRefreshListener. completeRefreshing closes it again. Item click positions do not
 * count the header.
 */
public class RefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(RefreshableListView listView);
	}

	// mHandler messages: what 0 settles the header open while refreshing (closed otherwise),
	// what 1 closes it. arg2 0 is a new request, which stops a running animation; arg2 1 is the
	// next step of an animation.
	protected static final int MSG_SETTLE = 0;
	protected static final int MSG_CLOSE = 1;
	/**
	 * About one frame between animation steps.
	 */
	private static final int STEP_DELAY_MS = 16;

	protected View mHeaderContainer;	// The list header row.
	private View mHeaderView;			// Its part whose height follows the pull.
	private View mArrow;
	private View mProgress;
	private TextView mText;
	/**
	 * Example: with a 100 px layout height, a pull must open the header past 100 px to arm a
	 * refresh, and a running refresh holds it at 100 px.
	 */
	private int mRefreshHeight;		// Pull height that arms a refresh, and the open height.
	private int mTouchSlop;
	private OnRefreshListener mListener;
	// For completeRefreshing. Not mHandler: posted runnables have what 0, which removeMessages(0)
	// would drop.
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	protected float mY;					// Finger y at which the current pull is measured from.
	protected int mHistoricalTop;		// Top of the first row at the last touch.
	protected int mInitialHeight;		// Header height when mY was taken.
	protected boolean mIsPulling;		// This gesture pulls the header; the list got a cancel.
	protected boolean mIsRefreshing;
	public boolean mArrowUp;			// Releasing now will refresh.
	public boolean isShowMore;			// Pulling loads older entries instead of refreshing.

	/**
	 * Each step moves half the remaining distance. From 120 toward 0 the heights run 60, 30, 15,
	 * 8, 4, 2 and then 0, which is seven steps of 16 ms.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A new request drops the queued steps of both kinds, so only one animation runs at a
			// time; follow-up steps carry arg2 1 and leave the queue alone.
			if (msg.arg2 == 0) {
				removeMessages(MSG_SETTLE);
				removeMessages(MSG_CLOSE);
			}
			// The target is read again on every step, so a refresh that ends in the middle of a
			// settle turns the settle into a close.
			int target = (msg.what == MSG_SETTLE && mIsRefreshing) ? mRefreshHeight : 0;
			int height = headerHeight();
			int next = height + (target - height) / 2;
			// Without this snap, integer division stalls: from 1 toward 0, 1 + (-1)/2 stays 1 for
			// ever.
			if (Math.abs(target - next) < 2) {
				next = target;
			}
			setHeaderHeight(next);
			if (next != target) {
				sendMessageDelayed(obtainMessage(msg.what, next, 1), STEP_DELAY_MS);
			}
		}
	};

	public RefreshableListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The smallest move that counts as a pull, so taps and small jitters do not open the
		// header.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The container is the row the list holds as its header; only the inner header view is
		// resized.
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(LayoutInflater.from(context).inflate(R.layout.refreshable_list_header, container, false));
		mHeaderContainer = container;
		mHeaderView = container.findViewById(R.id.refreshable_list_header);
		mArrow = container.findViewById(R.id.refreshable_list_arrow);
		mProgress = container.findViewById(R.id.refreshable_list_progress);
		mText = (TextView) container.findViewById(R.id.refreshable_list_text);

		ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
		// A fixed height in the layout becomes the refresh mark; a wrap or match height is
		// measured with no constraint instead.
		if (params.height > 0) {
			mRefreshHeight = params.height;
		} else {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRefreshHeight = mHeaderView.getMeasuredHeight();
		}
		// Starts closed. This overwrites the layout height, which is why that height was read
		// first.
		setHeaderHeight(0);
		resetHeader();
		// Not selectable, so the header row is never a click target.
		addHeaderView(mHeaderContainer, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the loading state and asks the listener to refresh. The caller then settles the
	 * header open with a what 0 message.
	 */
	protected void startRefreshing() {
		// Set first, so the settle sent on release keeps the header open at mRefreshHeight.
		mIsRefreshing = true;
		mArrow.clearAnimation();
		mArrow.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mText.setText(R.string.TEXT_LOADING);
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/**
	 * Ends any refresh and closes the header, animated after a pull-down. Called on every list
	 * update, from any thread; the work runs on the UI thread. A header held by the finger is
	 * closed on release instead.
	 */
	public void completeRefreshing(final boolean fromPullDown) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main looper, so these fields change only on the UI thread, like the
				// touch code that reads them.
				mIsRefreshing = false;
				mArrowUp = false;
				resetHeader();
				// During a pull the finger controls the height; the settle sent on release then
				// finds mIsRefreshing false and closes the header.
				if (mIsPulling) {
					return;
				}
				if (fromPullDown) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOSE, headerHeight(), 0));
				} else {
					// Drops any queued animation, so it cannot reopen the header after the jump to
					// 0.
					mHandler.removeMessages(MSG_SETTLE);
					mHandler.removeMessages(MSG_CLOSE);
					setHeaderHeight(0);
				}
			}
		});
	}

	/**
	 * The plain ListView touch handling, without this class's release handling.
	 */
	protected boolean handoverTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/**
	 * Pulls are tracked here, before the rows or onTouchEvent see them. Once a pull starts the
	 * list gets a cancel and no moves, so it neither scrolls nor clicks; the release then reaches
	 * onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts fresh: the pull origin and the starting height are taken at the
			// down event.
			mY = ev.getY();
			mInitialHeight = headerHeight();
			mHistoricalTop = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
			mIsPulling = false;
			// During a refresh the arrow state stays as it is, because the header shows progress.
			if (!mIsRefreshing) {
				mArrowUp = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsPulling) {
				if (!isAtTop()) {
					// The pull is measured from where the top is reached.
					mY = ev.getY();
					mInitialHeight = headerHeight();
					break;
				}
				// Only a downward move beyond the slop starts a pull: with a 16 px slop and a down
				// at y 100, the pull starts once y passes 116.
				if (ev.getY() - mY <= mTouchSlop) {
					break;
				}
				// startPull moves mY to this event, so the height below starts at mInitialHeight
				// with no jump.
				startPull(ev);
			}
			// Half the finger's travel plus the starting height: a 300 px drag from a closed
			// header gives 150, and dragging back above the origin stops at 0.
			int height = Math.max(0, (int) (ev.getY() - mY) / 2 + mInitialHeight);
			setHeaderHeight(height);
			// Flips only when the height crosses the mark, so the animation and text change once
			// per crossing. With a 100 px mark, going from 90 to 110 arms the refresh, and going
			// from 110 to 95 disarms it.
			if (!mIsRefreshing && (height > mRefreshHeight) != mArrowUp) {
				mArrowUp = !mArrowUp;
				if (mArrowUp) {
					mArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
					mText.setText(isShowMore ? R.string.TEXT_RELEASE_SHOW_MORE : R.string.TEXT_RELEASE_REFRESH);
				} else {
					resetHeader();
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel from outside ends the pull without a refresh; the settle keeps the header
			// open only if a refresh is already running.
			if (mIsPulling) {
				mIsPulling = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SETTLE, headerHeight(), 0));
			}
			break;
		}
		// Downs, cancels and moves that are not pulls reach the list as usual.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Releasing a pull past the mark refreshes; otherwise the header goes back.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && mIsPulling) {
			// Only an armed pull starts a refresh; a release during a running refresh just settles
			// the header.
			if (mArrowUp && !mIsRefreshing) {
				startRefreshing();
			}
			// Settles to mRefreshHeight if a refresh is now running, otherwise to 0.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SETTLE, headerHeight(), 0));
			// Cleared so that a later completeRefreshing closes the header itself.
			mIsPulling = false;
		}
		return handoverTouchEvent(ev);
	}

	/**
	 * Item positions passed to the click listener do not count the header.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		int headers = getHeaderViewsCount();
		// Header positions report no click. With one header, list position 3 reaches the listener
		// as 2; the id passes through unchanged.
		if (position < headers) {
			return false;
		}
		return super.performItemClick(view, position - headers, id);
	}

	private void startPull(MotionEvent ev) {
		mIsPulling = true;
		// A pull takes over from any running settle or close, so the animation does not fight the
		// finger.
		mHandler.removeMessages(MSG_SETTLE);
		mHandler.removeMessages(MSG_CLOSE);
		mY = ev.getY();
		mInitialHeight = headerHeight();
		// A running refresh keeps its loading header; otherwise the header goes back to the pull
		// prompt.
		if (!mIsRefreshing) {
			mArrowUp = false;
			resetHeader();
		}
		// The list gets a copy of this event as a cancel, which ends its pressed row and its
		// scroll tracking; the copy is recycled after use.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private boolean isAtTop() {
		// A hidden header never pulls. Otherwise the first position, the header, must be shown
		// with its top not scrolled off; a list with no laid-out children is not at the top.
		return mHeaderContainer.getVisibility() == View.VISIBLE
				&& getFirstVisiblePosition() == 0
				&& getChildCount() > 0
				&& getChildAt(0).getTop() >= 0;
	}

	private void resetHeader() {
		mArrow.clearAnimation();
		mArrow.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		// isShowMore picks which prompt the header shows.
		mText.setText(isShowMore ? R.string.TEXT_PULL_SHOW_MORE : R.string.TEXT_PULL_REFRESH);
	}

	private int headerHeight() {
		// The layout height is what defines the header's size, also during an animation.
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
		params.height = height;
		// Setting the params again makes the view lay out with the new height.
		mHeaderView.setLayoutParams(params);
	}
}
