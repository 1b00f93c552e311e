/*
 * Shows an inflated loading indicator, and later a horizontal progress bar, inside a container
 * view. Every view change is posted to the main activity's UI thread, so callers can run on worker
 * threads. The no-argument constructor leaves container null, so with it only the overloads that
 * take a ViewGroup can be used. updateProgress throttles how often it posts.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;

public class ProgressStatusUtility {
	private ViewGroup container;
	/**
	 * Counts calls skipped since the last progress post.
	 */
	private int countToUpdateProgress = 0;
	private ProgressBar progressBar;
	private View progressItem;

	public ProgressStatusUtility() {
		LayoutInflater layoutInflater = (LayoutInflater) Globals.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the add methods attach it later.
		progressItem = layoutInflater.inflate(R.layout.loading_indicator, null);
	}

	public ProgressStatusUtility(View container) {
		this();
		this.container = (ViewGroup) container;
	}

	public void addProgressItems() {
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A view can have only one parent, and addView throws if the indicator is still
				// attached elsewhere.
				if (progressItem.getParent() != null)
					((ViewGroup) progressItem.getParent())
							.removeView(progressItem);
				container.addView(progressItem);
			}
		});
	}

	public void updateProgress(long current, long total) {
		// Calls only raise the counter until it exceeds 10, so the bar changes on every 12th call.
		// Because of this, the final value passed in may never be shown.
		if (countToUpdateProgress > 10) {
			countToUpdateProgress = 0;
			if (progressItem == null)
				return;
			// For example, current 3 and total 8 give 37.5, which is truncated to 37.
			float ratio = (float) current / total * 100;
			final int progress = (int) ratio;
			Globals.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The bar is created on the first throttled update, 30dp tall with 10dp
					// margins on the left, top and right, and its maximum is set to 100.
					if (progressBar == null) {
						progressBar = new ProgressBar(Globals.mainActivity,
								null, android.R.attr.progressBarStyleHorizontal);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) Globals.getDimensionInDp(30));
						layoutParams
								.setMargins(
										(int) Globals.getDimensionInDp(10),
										(int) Globals.getDimensionInDp(10),
										(int) Globals.getDimensionInDp(10),
										0);
						progressBar.setLayoutParams(layoutParams);
						container.addView(progressBar);
						progressBar.setMax(100);
					}
					progressBar.setProgress(progress);
				}
			});
		} else {
			countToUpdateProgress++;
		}
	}

	public void removeProgressItems() {
		if (progressItem == null)
			return;
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null)
					container.removeView(progressBar);
				container.removeView(progressItem);
			}
		});
	}

	public void addProgressItems(final ViewGroup container) {
		Globals.mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (progressItem.getParent() != null)
					((ViewGroup) progressItem.getParent())
							.removeView(progressItem);
				container.addView(progressItem);
			}
		});
	}

	/**
	 * Removes only the indicator. A progress bar added by updateProgress stays in place.
	 */
	public void removeProgressItems(final ViewGroup container) {
		if (progressItem == null)
			return;
		Globals.mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				container.removeView(progressItem);
			}
		});
	}
}
