/*
 * Inflates the logout popup into itself and fills in the logout label and the app version. One
 * click listener serves both the label and the outer container. The label opens a confirmation
 * through the main activity, with this view as the dialog listener, and any other view dismisses
 * the overlay. On the positive button the overlay is removed first and the user is logged out
 * after it.
 */
package gr.dorrafen.generic;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

/**
 * Full screen overlay with the logout action and the app version. The action asks first and on
 * OK logs the user out, which brings back the login form. A tap outside the framed box removes
 * the overlay.
 */
public class LogoutView extends FrameLayout implements View.OnClickListener, DialogInterface.OnClickListener {

	private final TextView logoutTextView;

	public LogoutView() {
		super(Globals.mainActivity);
		// Pages live in a ViewPager, which lays out only its pages and its decor views, so the
		// overlay comes as a full size decor view. Other parents convert these params.
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.isDecor = true;
		setLayoutParams(params);
		LayoutInflater.from(getContext()).inflate(R.layout.logout_popup, this, true);
		findViewById(R.id.logout_container_ll).setOnClickListener(this);
		// Taps inside the box are kept from reaching the container.
		findViewById(R.id.logout_border).setClickable(true);
		logoutTextView = (TextView) findViewById(R.id.logout_textwiew);
		logoutTextView.setText(R.string.TEXT_LOGOUT);
		logoutTextView.setOnClickListener(this);
		((TextView) findViewById(R.id.logout_version)).setText(Globals.mainActivity.app_ver);
	}

	@Override
	public void onClick(View v) {
		// Only the label leads to the dialog; the container is the other view wired to this
		// listener.
		if (v == logoutTextView) {
			Globals.mainActivity.showMessage(getResources().getString(R.string.TEXT_LOGOUT), true, this);
		} else {
			removeFromParent();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A negative or dismissed answer leaves the overlay up, so the user can choose again.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The overlay goes before logout runs, so it does not stay over whatever logout shows
			// next.
			removeFromParent();
			MainUserInfo.getInstance().logout();
		}
	}

	private void removeFromParent() {
		// Both paths may run after the view is already detached, so a missing parent is skipped.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
