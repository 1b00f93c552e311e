/*
 * Shows a topic's whiteboard as a slide-down panel of horizontally paged content: an optional HTML
 * body page, then one page per image, video or audio asset. updateContentsAndShowUp first restores
 * body and assets from a saved file and shows them, then requests JSON from the server. The nested
 * WhiteBoardManager parses that JSON, compares it with the current state, saves it and calls
 * fillMyContents. fillMyContents rebuilds the pages and pagesCount, and setupScrollView then
 * redraws the dots and shows the panel. Tapping a page opens the gallery or audio, or starts a
 * ViddlerInvoker thread that keeps asking for a video stream URL until one arrives. One shared
 * instance comes from getInstance and is cleared by dealloc.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.ButtonTag;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.posts.PostsInfo;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.ProgressStatusUtility;
import gr.dorrafen.utils.ViddlerUtility;
import gr.dorrafen.utils.ViddlerUtilityListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the pages and the hide button, and as the
 * ViddlerUtilityListener that receives stream URLs.
 */
public class WhiteboardView extends LinearLayout implements View.OnClickListener, ViddlerUtilityListener {
	// Constants
	private float totalHeight = 270;
	/**
	 * Length of the show and hide slide animations, in milliseconds.
	 */
	private long duration = 200;

	// Containers
	private LinearLayout container;
	private RelativeLayout hideMeButton;
	private LinearLayout contentLayout;
	private WebView webView;
	private LinearLayout dotsLayout;

	private TranslateAnimation showAnim;
	private TranslateAnimation hideAnim;

	/**
	 * Number of pages that fillMyContents added; zero makes showMeWithAnimation do nothing, and
	 * the snap logic divides the content width by it.
	 */
	protected int pagesCount;

	// Utils
	private ProgressStatusUtility progressStatusUtility;
	private LayoutInflater layoutInflater;

	// Scrollview
	private WhiteboardScrollView scrollView;

	// Data
	private List<AssetInfo> assets = new ArrayList<AssetInfo>(0);
	private String body;
	/**
	 * Set true after a parse succeeds; when local data is restored, a new server request is made
	 * only while this is false.
	 */
	private boolean dataHasBeenRetrieved = false;
	private String url;

	/**
	 * Read in didFindJsonResult; while false, a response with no body text and no assets goes to
	 * whiteBoardViewControllerDidLoadEmpty instead of refilling the pages.
	 */
	private boolean continueLoadingIfEmpty;
	private ButtonTag buttonTag;
	/**
	 * Dots are drawn only when pagesCount is between 1 and this limit.
	 */
	private int maxDots = 20;
	private PostsInfo info;

	// Listener
	public PostInputViewListener listener;
	public WhiteboardListener wbListener;

	// Managers
	public GeneralManager whiteBoardManager;
	private AsyncHttpClient httpClient;
	/**
	 * Reset to null at the start of each ViddlerInvoker run; its retry loop stops once this is
	 * set, and only the first URL received launches the video.
	 */
	public String retrievedViddlerAddress;

	public static WhiteboardView INSTANCE;
	private ViddlerInvoker invoker;
	private View myContainer;

	/**
	 * The arguments are used only when no instance exists yet; later calls return the existing
	 * view and ignore the postInfo, container and listener passed in.
	 */
	public static WhiteboardView getInstance(PostsInfo postInfo,
			View whiteboardsContainerView, WhiteboardListener wblistener) {
		if (INSTANCE == null) {
			INSTANCE = new WhiteboardView(postInfo, whiteboardsContainerView,
					wblistener);
		}
		return INSTANCE;
	}

	/**
	 * Inflates the whiteboard layout into this view, wires the child views, builds the request URL
	 * and prepares the fixed-height container and its animations.
	 */
	private WhiteboardView(PostsInfo postInfo,
			View whiteboardsContainerView, WhiteboardListener wblistener) {
		super(Globals.mainActivity);
		info = postInfo;
		myContainer = whiteboardsContainerView;
		wbListener = wblistener;
		progressStatusUtility = new ProgressStatusUtility();
		layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.whiteboard, this, true);
		scrollView = (WhiteboardScrollView) findViewById(R.id.whiteboard_content);
		scrollView.setOnClickListener(null);
		container = (LinearLayout) findViewById(R.id.whiteboard_container);
		contentLayout = (LinearLayout) findViewById(R.id.whiteboard_content_layout);
		dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
		hideMeButton = (RelativeLayout) findViewById(R.id.posts_slider_hide);
		hideMeButton.setOnClickListener(this);

		initializeContentManager();

		// The request URL combines the server root, the user's api_key and this topic's id.
		StringBuilder sb = new StringBuilder(Globals.mainServerAddress);
		sb.append("groups/whiteboard.json?api_key=");
		sb.append(MainUserInfo.getInstance().api_key);
		sb.append("&topic_id=");
		sb.append(info.id);
		url = sb.toString();

		// Both animations move the panel by the container height minus the hide button height:
		// show starts that far up and slides to 0, and hide does the reverse.
		float buttonHeight = hideMeButton.getLayoutParams().height;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				container.getLayoutParams().width,
				(int) Globals.getDimensionInDp(totalHeight));
		container.setLayoutParams(params);
		showAnim = new TranslateAnimation(0, 0, -Globals
				.getDimensionInDp(totalHeight - buttonHeight), 0);
		showAnim.setDuration(duration);
		hideAnim = new TranslateAnimation(0, 0, 0, -Globals
				.getDimensionInDp(totalHeight - buttonHeight));
		hideAnim.setDuration(duration);
	}

	/**
	 * Dots are rebuilt on every fill, but the touch listener is attached only on the first fill so
	 * it is not added again on later refreshes.
	 */
	private void setupScrollView(boolean isInitialUpdate) {
		setupDots();
		if (isInitialUpdate) {
			scrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Snap example: content width 3000 with pagesCount 3 gives pages of 1000 px;
					// scrollX 1600 is page 1.6, and the fraction 0.6 > 0.5 rounds up to edge 2000,
					// so newPageNumber = (2000 - 1000) / 1000 + 1 = 2 and dot index 2 lights up.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Snap to the nearest page and highlight its dot
						float currentPosition = scrollView.getScrollX();
						float pageLengthInPx = contentLayout
								.getMeasuredWidth() / pagesCount;
						float currentPage = currentPosition
								/ pageLengthInPx;
						Boolean isBehindHalfScreen = (currentPage - (int) currentPage) > 0.5 ? true
								: false;
						float edgePosition;
						if (isBehindHalfScreen) {
							edgePosition = (1 + (int) currentPage) * pageLengthInPx;
						} else {
							edgePosition = (0 + (int) currentPage) * pageLengthInPx;
						}

						scrollView.scrollTo((int) edgePosition, 0);
						int newPageNumber = (int) ((edgePosition - pageLengthInPx) / pageLengthInPx) + 1;
						toggleDots(newPageNumber);
					}
					// Returning false lets the scroll view handle the touch as usual after the
					// snap.
					return false;
				}
			});
		}
		showMeWithAnimation();
	}

	/**
	 * Each show starts at the first page with the first dot highlighted.
	 */
	private void resetScrollView() {
		scrollView.scrollTo(0, 0);
		toggleDots(0);
	}

	/**
	 * One dot per page, with the first one blue for the starting page; with more pages than
	 * maxDots the row stays empty.
	 */
	private void setupDots() {
		dotsLayout.removeAllViews();
		if (pagesCount > 0 && pagesCount <= maxDots) {
			for (int i = 0; i < pagesCount; i++) {
				if (i == 0) {
					ImageView dotView = new ImageView(Globals.mainActivity);
					dotView.setImageResource(R.drawable.dot1_blue);
					dotsLayout.addView(dotView);
				} else {
					ImageView dotView = new ImageView(Globals.mainActivity);
					dotView.setImageResource(R.drawable.dot1);
					dotsLayout.addView(dotView);

				}
			}
		}
	}

	/**
	 * Highlights only the dot whose index equals currentPage; the dot children are assumed to
	 * match pagesCount as built by setupDots.
	 */
	private void toggleDots(int currentPage) {
		if (pagesCount > 0 && pagesCount <= maxDots && currentPage <= maxDots) {
			for (int i = 0; i < pagesCount; i++) {
				if (i == currentPage) {
					((ImageView) dotsLayout.getChildAt(i))
							.setImageResource(R.drawable.dot1_blue);
				} else {
					((ImageView) dotsLayout.getChildAt(i))
							.setImageResource(R.drawable.dot1);
				}
			}
		}
	}

	// region Initialization
	private void initializeContentManager() {
		// The manager delivers parsed JSON to didFindJsonResult, using the AsyncHttpClient passed
		// into each retrieveDataFrom call.
		whiteBoardManager = new WhiteBoardManager();
		httpClient = new AsyncHttpClient();
	}

	// endregion

	// region Button Actions
	@Override
	public void onClick(View v) {
		// Interrupting a running invoker wakes it from its sleep and ends its retry loop before
		// any new tap is handled.
		if (invoker != null)
			invoker.interrupt();
		// Pages carry a ButtonTag that selects the action; a click from a view without a tag hides
		// the panel.
		if (v.getTag() != null) {
			buttonTag = (ButtonTag) v.getTag();
			String contentType = buttonTag.identity;
			if (contentType.equalsIgnoreCase("image")) {
				// For images, info[0] is the list of image assets only and info[1] is this image's
				// index in that list.
				Object[] info = (Object[]) buttonTag.info;
				Globals.mainActivity.showFullScreenGallery(
						Integer.valueOf(String.valueOf(info[1])), (List<AssetInfo>) info[0]);

			} else if (contentType.equalsIgnoreCase("audio")) {
				Globals.startAudioIntent(String.valueOf(buttonTag.info));

			} else if (contentType.equalsIgnoreCase("video")) {
				// The progress indicator is placed inside the tapped page while the stream URL is
				// fetched.
				ViewGroup progressContainer = (ViewGroup) v
						.findViewById(R.id.whiteboard_loading_container);
				invoker = new ViddlerInvoker(String.valueOf(buttonTag.info), progressContainer,
						this);
				invoker.start();
			}

		} else {
			hideMeWithAnimation();
		}
	}

	// pragma mark Show/hide
	public void showMeWithAnimation() {
		// With zero pages nothing is shown. If the view is already inside the container it is only
		// made visible; otherwise it is added and slid in.
		if (this.pagesCount != 0) {
			resetScrollView();
			if (this.getParent() != null && this.getParent().equals(myContainer)) {
				this.setVisibility(View.VISIBLE);
			} else {
				((ViewGroup) myContainer).addView(this);
				this.setVisibility(View.VISIBLE);
				this.startAnimation(showAnim);
			}
		}
	}

	public void hideMeWithAnimation() {
		// The body web view is paused first so embedded video stops; the listener is told the
		// panel hid even if it was already hidden.
		pauseVideoWebViews();
		if (this.getVisibility() == View.VISIBLE) {
			this.startAnimation(hideAnim);
			this.setVisibility(View.INVISIBLE);
			((ViewGroup) myContainer).removeView(this);
		}
		wbListener.notifyWhiteboardDidHide();

	}

	// endregion

	// region Data Handling
	public void updateContentsAndShowUp() {
		// With a saved file, its content is shown at once and a silent refresh runs until one
		// parse succeeds. Without one, the request passes a status text so a progress message is
		// shown.
		if (restoreFromLocal()) {
			fillMyContents();
			if (!dataHasBeenRetrieved) {
				whiteBoardManager.retrieveDataFrom(httpClient, url, null,
						"GET", null);
			}
		} else {
			whiteBoardManager.retrieveDataFrom(httpClient, url, null,
					"GET", null, getResources()
							.getString(R.string.STATUS_RETRIEVEING_DATA));
		}
	}

	private boolean restoreFromLocal() {
		boolean isLocal = false;
		// The file is checked under appSaveRoot, while FileManager is given the path relative to
		// it.
		String filePath = info.getSavePath("whiteboard");
		File file = new File(Globals.appSaveRoot + filePath);
		if (file.exists()) {
			Map<String, Object> map = FileManager
					.readFromFile(filePath);
			restoreFromSaveLocalDict(map);
			isLocal = true;
		}
		return isLocal;
	}

	@SuppressWarnings("unchecked")
	private void restoreFromSaveLocalDict(Map<String, Object> map) {
		// A missing body becomes the string "null" through String.valueOf, which fillMyContents
		// treats as no body.
		body = String.valueOf(map.get("body"));
		restoreSaveLocalAssets((List<Map<String, Object>>) map.get("assets"));
	}

	/**
	 * Builds a fresh list from the saved maps and replaces assets as a whole.
	 */
	private void restoreSaveLocalAssets(List<Map<String, Object>> list) {
		List<AssetInfo> mutAssets = new ArrayList<AssetInfo>(0);
		for (Map<String, Object> map : list) {
			AssetInfo asset = new AssetInfo();
			asset.restoreFromSaveLocalDict(map);
			mutAssets.add(asset);
		}
		assets = mutAssets;
	}

	private void saveLocally() {
		String fileSavePath = info.getSavePath("whiteboard");
		// An empty save path skips saving.
		if (fileSavePath.length() > 0) {
			Map<String, Object> dict = getSaveLocalDict();
			FileManager.saveReplaceFile(fileSavePath, dict);
		}
	}

	private Map<String, Object> getSaveLocalDict() {
		Map<String, Object> dict = new HashMap<String, Object>(2);
		dict.put("body", body);
		dict.put("assets", getSaveLocalArrayAssets());
		return dict;
	}

	private List<Map<String, Object>> getSaveLocalArrayAssets() {
		List<Map<String, Object>> mutSaveAssets = new ArrayList<Map<String, Object>>(
				0);
		for (AssetInfo assetInfo : assets) {
			mutSaveAssets.add(assetInfo.getSaveLocalDict());
		}
		return mutSaveAssets;
	}

	// endregion

	// region WhiteboardManager Delegate
	public void notifyManagerDidFinishUpdate() {
		fillMyContents();
	}

	private void fillMyContents() {
		boolean isFirstUpdate = false;
		RelativeLayout thumbView;
		SmartImageView image;
		// isFirstUpdate is true only when no pages existed yet, which controls whether
		// setupScrollView attaches its touch listener.
		if (contentLayout.getChildCount() > 0) {
			contentLayout.removeAllViews();
		} else {
			isFirstUpdate = true;
		}
		this.pagesCount = 0;

		// No body page is added for a null, empty or "null" body, so the asset pages start at
		// index 0.
		if (body == null || body.isEmpty() || "null".equalsIgnoreCase(body)) {
		} else {
			thumbView = (RelativeLayout) layoutInflater.inflate(R.layout.whiteboard_bodytext, null);
			thumbView.setLayoutParams(new RelativeLayout.LayoutParams(Globals.displayWidth,
					LayoutParams.WRAP_CONTENT));
			webView = (WebView) thumbView.findViewById(R.id.whiteboard_webview);
			webView.setLayoutParams(new RelativeLayout.LayoutParams(Globals.displayWidth,
					LayoutParams.WRAP_CONTENT));
			WebSettings webSettings = webView.getSettings();
			// JavaScript and wide-viewport settings let the embedded iframes in the generated HTML
			// play and fit the page width.
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setJavaScriptEnabled(true);

			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webView.setWebChromeClient(new FullScreenWebChromeClient());
			webView.loadData(body, "text/html; charset=UTF-8", null);

			contentLayout.addView(thumbView);
			pagesCount++;
		}

		// First pass collects only image assets with thumbnails, so the gallery gets just images.
		// For example, assets [video, A, B] give the list [A, B], and tapping B passes index 1.
		List<AssetInfo> assetList = new ArrayList<AssetInfo>(0);
		for (int i = 0; i < assets.size(); i++) {
			AssetInfo asset = assets.get(i);
			if (asset != null && asset.contentType.contains("image")
					&& asset.addressThumb != null) {
				assetList.add(asset);
			}
		}
		for (int i = 0; i < assets.size(); i++) {
			final AssetInfo asset = assets.get(i);
			if (asset != null) {
				thumbView = (RelativeLayout) layoutInflater.inflate(R.layout.whiteboard_thumbview,
						null);
				thumbView.setLayoutParams(new RelativeLayout.LayoutParams(Globals.displayWidth,
						LayoutParams.WRAP_CONTENT));
				image = (SmartImageView) thumbView.findViewById(R.id.whiteboard_image);
				thumbView.setOnClickListener(this);
				if (asset.contentType.contains("image") && asset.addressThumb != null) {
					// The gallery's large image is taken from the original address.
					asset.addressLarge = asset.addressOriginal;
					image.setImageUrl(asset.addressThumb);
					Object[] info = new Object[]{assetList, assetList.indexOf(asset)};
					thumbView.setTag(new ButtonTag("image", info));

				} else if (asset.contentType.contains("video") && !asset.viddlerID.isEmpty()
						&& !asset.viddlerID.equalsIgnoreCase("null")) {
					image.setImageResource(R.drawable.audiovideo_play);
					thumbView.setTag(new ButtonTag("video", asset.viddlerEmbeded));

				} else if (asset.contentType.contains("audio") && asset.addressThumb != null) {
					image.setImageResource(R.drawable.audiovideo_play);
					thumbView.setTag(new ButtonTag("audio", asset.addressOriginal));

				} else
					continue;
				contentLayout.addView(thumbView);
				pagesCount++;
			}
		}
		setupScrollView(isFirstUpdate);
	}

	@Override
	public void notifyRetrievedVideoStreamUrl(String videoStreamUrl) {
		// The container is read before the interrupt; the interrupted invoker also removes its own
		// progress items in its catch block.
		ViewGroup progressContainer = invoker.progressContainer;
		invoker.interrupt();
		if (retrievedViddlerAddress == null) {
			retrievedViddlerAddress = videoStreamUrl;
			progressStatusUtility.removeProgressItems(progressContainer);
			Globals.startVideoIntent(retrievedViddlerAddress);
		}
	}

	// endregion

	// region Nested type: WhiteBoardManager
	private class WhiteBoardManager extends GeneralManager {

		@Override
		public void didFindJsonResult(JSONObject json) {
			try {
				// hasFoundChanges decides whether to save and refill; isEmpty stays true only when
				// no body text and no asset entries are found.
				boolean hasFoundChanges = false;
				boolean isEmpty = true;
				JSONObject dict = json.getJSONObject("whiteboard");
				JSONArray assetsDict = dict.getJSONArray("whiteboard_assets");
				List<AssetInfo> mutAssets = new ArrayList<AssetInfo>(assetsDict
						.length());
				AssetInfo newAsset;
				JSONArray bodyTexts = dict.getJSONArray("body");
				String bodyText = "";
				if (bodyTexts == null) {
					hasFoundChanges = true;
				} else {
					if (bodyTexts.length() > 0) {
						bodyText = "";
						// The viewport and iframes use the shorter screen side in dp. For
						// 1080x1920 at density 3, widthToUse is 360 and iframes are 360 by 202 px,
						// which is 16:9.
						float wideRatio = 16f / 9f;
						DisplayMetrics metrics = Globals.mainActivity
								.getResources().getDisplayMetrics();

						// Use the shorter screen side, converted to dp
						int widthToUse = Globals.displayWidth;
						if (widthToUse > Globals.displayHeight) {
							widthToUse = Globals.displayHeight;
						}
						widthToUse = (int) (widthToUse / metrics.density);

						String html = "<head>";
						html += "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />";
						html += "<meta name='viewport' content='width=" + widthToUse
								+ "; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;'>";
						html += "</head>";
						html += "<style>"
								+ "* {padding:0;margin:0;font-family:Helvetica Neue;font-size:12px;line-height:14px;color:#2f2f2f} p {padding:0px;margin:0px;} iframe {width:"
								+ widthToUse
								+ "px;height:"
								+ (int) (widthToUse / wideRatio)
								+ "px} .text {padding:10px;margin-bottom:10px;}</style>";
						html += "<body>";
						boolean found = false;
						// Each non-empty entry becomes its own div; entries that contain "iframe"
						// are wrapped as video, the rest get the padded text class.
						for (int i = 0; i < bodyTexts.length(); i++) {
							Object o = bodyTexts.get(i);
							if(o != null)
								bodyText = String.valueOf(o);
							else bodyText = "";
							if (!bodyText.isEmpty()) {
								if (bodyText.contains("iframe")) {
									html += "<div class='videodiv'>";
									html += bodyText;
									html += "</div>";
								} else {
									html += "<div class='text'>";
									html += bodyText;
									html += "</div>";
								}
								found = true;
								isEmpty = false;
							}
						}
						html += "</body>";
						// If every entry was empty, the body becomes an empty string and no body
						// page is added.
						if (found)
							bodyText = html;
						else
							bodyText = "";
					} else
						bodyText = "";
				}

				// A null current body compares as "", and the comparison ignores case.
				if (!bodyText
						.equalsIgnoreCase(body == null ? "" : body)) {
					hasFoundChanges = true;
					body = bodyText;
				}
				// Assets are compared by position: a new index or a different id at the same index
				// counts as a change, and so does a different total count below.
				for (int i = 0; i < assetsDict.length(); i++) {
					AssetInfo existentAsset = null;
					if (i < assets.size()) {
						existentAsset = assets.get(i);
					}
					JSONObject assetDict = assetsDict.getJSONObject(i);
					newAsset = new AssetInfo();
					JSONObject whiteBoardAsset = assetDict
							.getJSONObject("whiteboard_asset");
					if (whiteBoardAsset != null) {
						JSONObject assetData = whiteBoardAsset
								.getJSONObject("asset");
						if (assetData != null) {
							newAsset.updateFromDictAsMission(assetData);
							if (existentAsset == null) {
								hasFoundChanges = true;
							} else if (existentAsset.id != newAsset.id) {
								hasFoundChanges = true;
							}
							mutAssets.add(newAsset);
						}
					}

					// Any asset entry clears isEmpty, even one that produced no AssetInfo.
					isEmpty = false;
				}
				if (mutAssets.size() != assets.size()) {
					hasFoundChanges = true;
				}

				// On a change, the new assets replace the old ones, are saved locally and the
				// pages are rebuilt.
				if (hasFoundChanges) {
					assets = mutAssets;
					WhiteboardView.this.saveLocally();
					notifyManagerDidFinishUpdate();
				}

				// After that, pages are filled again unless the response was empty and
				// continueLoadingIfEmpty is false.
				if (!continueLoadingIfEmpty && isEmpty) {
					wbListener.whiteBoardViewControllerDidLoadEmpty();
				} else {
					notifyManagerDidFinishUpdate();
				}
				dataHasBeenRetrieved = true;
			} catch (Exception e) {
				dataHasBeenRetrieved = false;
				wbListener.whiteBoardViewControllerDidLoadEmpty();
			}
		}

		@Override
		public void didFailWithError(Throwable error) {
		}

		@Override
		public void didFailWithMessage(String message) {
			// Server messages are shown only when the request was a pull-down or was started with
			// a status message.
			if (wasLastRequestFromPullDown || wasLastRequestWithMessage) {
				Globals.mainActivity.showMessage(message, false, null);
			}
		}
	}

	// endregion

	public static void dealloc() {
		// Pauses the web view and drops the shared instance, so the next getInstance builds a new
		// view.
		if (INSTANCE != null) {
			INSTANCE.pauseVideoWebViews();
			INSTANCE = null;
		}
	}

	/**
	 * Calls WebView.onPause through reflection on the current body web view; any failure,
	 * including no body web view yet, is only printed.
	 */
	private void pauseVideoWebViews() {
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ViddlerInvoker extends Thread {

		/**
		 * Five rounds of ten seconds each give up to about fifty seconds of retries.
		 */
		private final int maxTries = 5;
		private int counter = 0;
		private ViddlerUtility viddlerUtility;
		public ViewGroup progressContainer;

		public ViddlerInvoker(String viddlerEmbeded, ViewGroup progressContainer,
				ViddlerUtilityListener listener) {
			viddlerUtility = new ViddlerUtility(viddlerEmbeded, listener);
			this.progressContainer = progressContainer;
		}

		@Override
		public void run() {
			retrievedViddlerAddress = null;
			// Each round shows progress and sends a stream URL request on the UI thread, then
			// sleeps ten seconds; the loop ends when a URL has arrived, the tries run out, or the
			// thread is interrupted.
			while (counter < maxTries && retrievedViddlerAddress == null) {
				Globals.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressStatusUtility.addProgressItems(progressContainer);
						viddlerUtility.retrieveVideoStreamUrlFromViddler();
					}
				});
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					progressStatusUtility.removeProgressItems(progressContainer);
					// Restores the interrupt flag that the caught InterruptedException cleared
					// before leaving the loop.
					Thread.currentThread().interrupt();
					break;
				}
				counter++;
			}
			if (counter >= maxTries) {

			}
		}
	}
}
