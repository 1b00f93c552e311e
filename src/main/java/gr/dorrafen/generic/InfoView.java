/*
 * Inflates the popup layout into itself, fills an HTML template read from a file with the info's
 * title and body, and loads the result into the web view. The title is HTML-escaped before it goes
 * in, and the body is inserted as given, so its markup renders. A tap on the container removes the
 * view from whichever parent holds it, while the bordered box takes its own taps.
 */
package gr.dorrafen.generic;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.utils.FileManager;

/**
 * Full screen overlay showing an info's title and HTML body in a web view. A tap outside the
 * framed box removes it.
 */
public class InfoView extends FrameLayout implements View.OnClickListener {

	public InfoView(GeneralInfo info) {
		super(Globals.mainActivity);
		// Pages live in a ViewPager, which lays out only its pages and its decor views, so the
		// overlay comes as a full size decor view. Other parents convert these params.
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.isDecor = true;
		setLayoutParams(params);
		LayoutInflater.from(getContext()).inflate(R.layout.information_popup, this, true);
		findViewById(R.id.info_container_ll).setOnClickListener(this);
		// Taps inside the box are kept from reaching the container.
		findViewById(R.id.info_border).setClickable(true);
		// A null title or body becomes empty text, so the placeholder is still replaced and never
		// shows up in the page.
		String title = info.title == null ? "" : TextUtils.htmlEncode(info.title);
		String body = info.body == null ? "" : info.body;
		String htmlContents = FileManager.readHtmlFromFile("descr_no_image.html");
		// replace changes every occurrence, not just the first.
		htmlContents = htmlContents.replace("title_to_put", title);
		htmlContents = htmlContents.replace("text_to_put", body);
		WebView webView = (WebView) findViewById(R.id.information_webwiew);
		webView.loadData(htmlContents, "text/html; charset=UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		// A second tap after removal finds no parent and does nothing.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
