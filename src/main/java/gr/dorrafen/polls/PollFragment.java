/*
 * Shows one poll either as a list of options to pick or as a pie chart of results in a WebView.
 * The chart appears once the poll is answered, an answer is queued locally, or the user is an
 * observer. onCreateView inflates the view once and reuses it, fetching from the server on the
 * first visit and calling updateView after that. Tapping a row opens a confirmation, and
 * confirming queues a new PollOption for upload with CVSaveManager and redraws, so the chart then
 * counts the queued answer. The chart page is an HTML asset whose placeholder is replaced with the
 * poll's pie data.
 */
package gr.dorrafen.polls;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.TouchableButton;

@SuppressLint("ValidFragment")
public class PollFragment extends ClearViewFragment implements
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	PollInfo pollInfo;
	private PollOptionsArrayAdapter adapter;
	private RelativeLayout webViewLayout;
	private WebView webView;
	/**
	 * Set before the first server fetch, so later onCreateView calls redraw from local data
	 * instead of fetching again.
	 */
	private boolean hasUpdatedFromServer;
	/**
	 * selectedOption holds the tapped row until the dialog is answered; optionInQueue is this
	 * poll's answer still waiting in the save queue, if there is one.
	 */
	private PollOption selectedOption, optionInQueue;
	private int peopleAnswered;
	
	private SmartImageView headerImage;
	private TextView titleOverImage;
	private TextView titleWithoutImage;
	private RelativeLayout headerLayoutForImage;

	public PollFragment(PollInfo pollInfo) {
		super();
		this.pollInfo = pollInfo;
	}

	/**
	 * Base URL for the chart page, so relative references inside it resolve to app assets.
	 */
	static final String baseAssetsUrl = "file:///android_asset/";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept across calls; on reuse it is detached from its old parent
		// first, since a view can have only one parent.
		if (fragmentsView == null) {
			fragmentsView = inflater.inflate(R.layout.fragment_polls,
					container, false);
			backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
			listView = (ListView) fragmentsView.findViewById(R.id.polls_listview);
			webViewLayout = (RelativeLayout) fragmentsView.findViewById(R.id.polls_webview_rl);
			webView = (WebView) fragmentsView.findViewById(R.id.polls_webview);
			fragmentsView.findViewById(R.id.home_settings).setVisibility(View.GONE);
			((TextView) fragmentsView.findViewById(R.id.top_title)).setText(R.string.title_polls);
			titleWithoutImage = (TextView) fragmentsView.findViewById(R.id.poll_info_text2);
			titleOverImage = (TextView) fragmentsView.findViewById(R.id.poll_info_text1);
			headerImage = (SmartImageView) fragmentsView.findViewById(R.id.poll_info_img);
			headerLayoutForImage = (RelativeLayout) fragmentsView.findViewById(R.id.poll_info_status_ll);
			
		} else if (fragmentsView.getParent() != null) {
			((ViewGroup) fragmentsView.getParent()).removeView(fragmentsView);
		}
		
		// Both titles start hidden, and updateView turns on whichever one fits the header.
		titleWithoutImage.setVisibility(View.GONE);
		titleOverImage.setVisibility(View.GONE);

		// Only the page the pager currently targets loads data and reports to mainFragment.
		if (pageAdapter != null && mainFragment != null
				&& pageAdapter.targetFragment == this) {
			// Redraws only if a fetch was already started and the poll has a manager; otherwise it
			// starts the fetch and marks it as done.
			if (hasUpdatedFromServer && pollInfo.pollManager != null) {
				updateView();
			} else {
				hasUpdatedFromServer = true;
				pollInfo.updateFromServer();
			}
			if (pageAdapter != null) {
				backbutton.setOnClickListener(pageAdapter);
			}
			mainFragment.fragmentDidCreateView(this);
		}

		return fragmentsView;
	}

	public void updateView() {
		optionInQueue = CVSaveManager.getInstance()
				.getPollOptionFromSaveManager(pollInfo);
		// The chart replaces the option list once there is any answer, queued or already sent, or
		// the user is an observer.
		if (optionInQueue != null || pollInfo.answered
				|| MainUserInfo.getInstance().isObserver) {

			// a queued but not yet uploaded answer counts as one more respondent
			if (optionInQueue != null) {
				// For example, 10 recorded answers plus the queued one shows 11.
				peopleAnswered = pollInfo.totalAnswers + 1;
			} else {
				peopleAnswered = pollInfo.totalAnswers;
			}

			listView.setVisibility(View.GONE);
			webViewLayout.setVisibility(View.VISIBLE);
			webView.bringToFront();
			
			// A header image is used only when the poll asset has an original address, with the
			// title drawn over it; otherwise the image area is hidden and the plain title is
			// shown.
			if(pollInfo.asset != null && pollInfo.asset.addressOriginal != null){
				titleWithoutImage.setVisibility(View.GONE);
				headerLayoutForImage.setVisibility(View.VISIBLE);
				titleOverImage.setVisibility(View.VISIBLE);
				titleOverImage.setText(pollInfo.body + "\n" + peopleAnswered + " " + getResources().getString(R.string.answered_poll));
				headerImage.setImageUrl(pollInfo.asset.addressOriginal);
			}
			else{
				headerLayoutForImage.setVisibility(View.GONE);
				titleWithoutImage.setVisibility(View.VISIBLE);
				titleWithoutImage.setText(pollInfo.body + "\n" + peopleAnswered + " " + getResources().getString(R.string.answered_poll));
			}

			// The queued option goes to the chart only while the server has not yet marked the
			// poll as answered.
			updateChart(pollInfo.answered ? null : optionInQueue);

		} else {
			listView.setVisibility(View.VISIBLE);
			webViewLayout.setVisibility(View.GONE);
			
			if(pollInfo.asset != null && pollInfo.asset.addressOriginal != null){
				titleWithoutImage.setVisibility(View.GONE);
				titleOverImage.setVisibility(View.VISIBLE);
				headerLayoutForImage.setVisibility(View.VISIBLE);
				titleOverImage.setText(pollInfo.body);
				headerImage.setImageUrl(pollInfo.asset.addressOriginal);
			}
			else{
				headerLayoutForImage.setVisibility(View.GONE);
				titleWithoutImage.setVisibility(View.VISIBLE);
				titleWithoutImage.setText(pollInfo.body);
			}
			
			updateOptionsView();
		}
	}

	
	private void updateOptionsView() {
		// The adapter is created once; later calls point it at the current options list and
		// refresh it.
		if (adapter == null) {
			adapter = new PollOptionsArrayAdapter(Globals.context,
					R.layout.listview_row_polls, pollInfo.options, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			adapter.contents = pollInfo.options;
			adapter.notifyDataSetChanged();
		}
	}

	private void updateChart(PollOption option) {

		// With no options nothing is loaded, and the WebView keeps its previous content.
		if (!pollInfo.options.isEmpty()) {
			String pieHtmlName = "piechart.html";
			if (Globals.languageRTL) {
				pieHtmlName = "piechartrtl.html";
			}
			// The literal arrayToReplace in the page is swapped for the poll's pie data before
			// loading.
			String htmlContents = FileManager.readHtmlFromFile(pieHtmlName).replace("arrayToReplace", pollInfo.getPieArrayInfo(option));

			Globals.updateScreenSize();
			// Takes the smaller screen side: for example, 480 by 800 gives 480, which is below
			// 600, so the single-column layout is used.
			int smallerSide = Globals.screenHeight;

			if (smallerSide > Globals.screenWidth) {
				smallerSide = Globals.screenWidth;
			}

			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(false);
			if (smallerSide < 600) {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			} else {
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			}
			// Scale 1 is the smallest initial zoom, so the page starts fully zoomed out.
			webView.setInitialScale(1);

			webView.getSettings().setJavaScriptEnabled(true);

			webView.loadDataWithBaseURL(baseAssetsUrl, htmlContents, "text/html", "charset=UTF-8", null);
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		selectedOption = null;
		// Rows carry their PollOption in the view tag, and rows without one are ignored.
		final Object option = row.getTag();
		if (option != null && option instanceof PollOption) {
			selectedOption = (PollOption) option;
			// Passing this as the dialog listener sends the answer to onClick below.
			Globals.mainActivity.showMessage(getResources().getString(R.string.poll_option_select) + "\n" + selectedOption.title,
					true, this);
		}
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// A fresh option is built instead of queuing the list's own object. It copies id,
			// color and title and is marked as an idle update awaiting upload. The poll is then
			// flagged as changed, and updateView finds the option in the queue and shows the
			// chart.
			PollOption option = new PollOption(pollInfo);
			option.pollId = pollInfo.id;
			option.id = selectedOption.id;
			option.color = selectedOption.color;
			option.title = selectedOption.title;
			option.needsUploadAction = true;
			option.state = CVInfo.CVInfoState.CVInfoStateIdle;
			option.action = CVInfo.CVInfoAction.CVInfoActionUpdate;
			pollInfo.foundChangesAfterUpdate = true;
			CVSaveManager.getInstance().addInfoToQue(option);
			selectedOption = null;
			updateView();
			break;
		default:
			break;
		}
	}
}
