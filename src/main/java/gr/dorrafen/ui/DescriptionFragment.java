/*
 * Fragment that shows one GeneralInfo as a WebView page built from an HTML template. Depending on
 * the info's acceptance type, it offers an Enter button, Accept/Reject buttons, or no buttons.
 * Enter and Accept send an accepted request at once, while Reject asks for confirmation first. The
 * request is posted to user_permissions/change.json through a GeneralManager and one static HTTP
 * client shared by all instances. managerState moves from Idle to Accepting when a request starts
 * and back to Idle in every result and failure callback, so only one request runs at a time. On
 * success the info's acceptanceType is updated and saved locally, and the fragment either enters
 * the item or goes back.
 */
package gr.dorrafen.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import gr.dorrafen.blogs.BlogInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.home.NotificationInfo;
import gr.dorrafen.http.GeneralManager;
import gr.dorrafen.http.GeneralManagerListener;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.rooms.RoomInfo;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.RefreshManager;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.TouchableButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DescriptionFragment extends ClearViewFragment implements GeneralManagerListener, View.OnClickListener,
		DialogInterface.OnClickListener {

	public TouchableButton  butEnter,butAccept,butReject;
	private LinearLayout	bottomView;
	private RelativeLayout footerView;
	public WebView mainWebView;
	public GeneralInfo info;
	public View.OnClickListener parentClickListener;
	public String titleStr;
	public int titleId = 0;
	private String serverAddress;
	public boolean didAccept;
	public GeneralManager managerAccept;
	public AcceptManagerState managerState;
	/**
	 * Static, so all instances share one client: acceptInfo and preDestroyMe on any instance call
	 * cancelRequests on it, and preDestroyMe also sets it to null.
	 */
	private static AsyncHttpClient acceptRejectClient;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		boolean firstTimeViewCreation = false;
		
		super.onCreateView(inflater,container,savedInstanceState);
		
		// The view is kept across recreations, and a reused view may still be attached to its old
		// parent, so it is detached first, since a view can have only one parent.
		if(fragmentsView == null){
			firstTimeViewCreation = true;
			fragmentsView 	= inflater.inflate(R.layout.description, container,false);
		}else if(fragmentsView.getParent() != null){
			((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
		}
        // A positive titleId takes precedence over titleStr.
        if ( titleId > 0 )
        {
            ((TextView) fragmentsView.findViewById(R.id.top_title)).setText( titleId );
        }
        else
        {
            ((TextView) fragmentsView.findViewById(R.id.top_title)).setText( titleStr );
        }
		fragmentsView.findViewById(R.id.home_settings).setVisibility(View.GONE);
		
		myInstance = this;
		
		butEnter = (TouchableButton) fragmentsView.findViewById(R.id.descr_enter);
		butAccept = (TouchableButton) fragmentsView.findViewById(R.id.descr_accept);
		butReject = (TouchableButton) fragmentsView.findViewById(R.id.descr_reject);
		bottomView = (LinearLayout) fragmentsView.findViewById(R.id.bottom_view);
		
		mainWebView = (WebView) fragmentsView.findViewById(R.id.descr_webwiew);
		footerView = (RelativeLayout) fragmentsView.findViewById(R.id.descr_footer);


        WebSettings settings = mainWebView.getSettings();

        mainWebView.setWebChromeClient( new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

                return super.onCreateWindow(view, dialog, userGesture, resultMsg);
            }
        });

        // Links are loaded in this same WebView, and returning true marks each navigation as
        // handled here.
        mainWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

		settings.setJavaScriptCanOpenWindowsAutomatically( true );
		settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort( true );
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState( WebSettings.PluginState.ON );

		
		backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);

        // Each view creation resets the state to Idle, so a request left in Accepting does not
        // block new taps.
        managerState = AcceptManagerState.AcceptManagerStateIdle;
        serverAddress =  Globals.mainServerAddress + "user_permissions/change.json?";
		
		// Content is filled only on first creation and only when a page adapter is set, so a
		// reused view keeps the page it already loaded.
		if(pageAdapter != null){
			
			backbutton.setOnClickListener(pageAdapter);
			
			if(firstTimeViewCreation){
				fillMe();
			}
		}

		Globals.debug("DescriptionFragment onCreateView:"+this);
		return fragmentsView;
	}
	private void fillMe() {

		if(info != null){


			// The Enter type hides Accept/Reject. AcceptReject hides Enter. Any other type,
			// including None, hides all buttons together with the bottom and footer areas.
			if(info.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeEnter){

                butAccept.setVisibility(View.GONE);
                butReject.setVisibility(View.GONE);

				butEnter.setOnClickListener(this);
				
			    RelativeLayout.LayoutParams lp = 
		    			(android.widget.RelativeLayout.LayoutParams)mainWebView.getLayoutParams();
		    		
		    		lp.bottomMargin	= 0;
		    		
		    		mainWebView.setLayoutParams(lp);
		    		
			}else if( info.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeAcceptReject ){

                butEnter.setVisibility(View.GONE);
				
	    		butAccept.setOnClickListener(this);
	    		butReject.setOnClickListener(this);
	    		
	    		RelativeLayout.LayoutParams lp = 
	    			(android.widget.RelativeLayout.LayoutParams)mainWebView.getLayoutParams();
	    		
	    		lp.bottomMargin	= 0;
	    		
	    		mainWebView.setLayoutParams(lp);
	    		
			}else{
                butAccept.setVisibility(View.GONE);
                butReject.setVisibility(View.GONE);
				butEnter.setVisibility(View.GONE);
				
				bottomView.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				
			}

            // A video template is used when asset.viddlerID is non-empty and not the text "null",
            // otherwise an image template when addressOriginal is set, otherwise the no-image
            // page. When asset is set, its viddlerID must be non-null.
            String webHtmlFileName = "descr_no_image.html";
            Boolean hasImage, hasVideo;
            hasImage = hasVideo = false;

            if ( info.asset != null &&
                    !info.asset.viddlerID.isEmpty() && !info.asset.viddlerID.equalsIgnoreCase("null") ){
                hasVideo = true;
                webHtmlFileName = "descr_video.html";
            }
            else if ( info.asset != null && info.asset.addressOriginal != null ){
                hasImage = true;
                webHtmlFileName = "descr.html";
            }

            String htmlContents = FileManager.readHtmlFromFile(webHtmlFileName);
            // Only the title is HTML-encoded, so "Q & A" becomes "Q &amp; A", while the body is
            // inserted unchanged as markup.
            htmlContents = htmlContents.replace( "title_to_put" , TextUtils.htmlEncode( info.title ) );
			htmlContents = htmlContents.replace( "text_to_put" , info.body );

            if ( hasVideo ){
                htmlContents = htmlContents.replace( "viddler_video_address" , info.asset.viddlerEmbeded );
            }else if ( hasImage ){
                // For "pic.jpg?w=1" this keeps "pic.jpg". Because lastIndexOf is used, "a?b?c"
                // keeps "a?b". The result is written back into info.asset, so the shortened
                // address persists.
                if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && info.asset.addressSmall.contains( "?" ) ){         // strip the query string on API level 10
                    info.asset.addressSmall = info.asset.addressSmall.substring( 0 , info.asset.addressSmall.lastIndexOf( "?" ) );
                }
                htmlContents = htmlContents.replace( "image_to_put" , info.asset.addressSmall );
            }
            mainWebView.loadData(htmlContents, "text/html; charset=UTF-8", null);

		}
	}
	/**
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		Globals.debug("DescriptionFragment onDestroyView:"+this);
		super.onDestroyView();
	}
    @Override
    public void onDestroy() {
        // Releases the WebView when the fragment is destroyed, after which it must not be used.
        mainWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The WebView is paused by reflection, and any failure is printed and ignored, so the
            // fragment's pause still completes.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mainWebView, (Object[]) null);
        } catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The resume mirrors the pause above and uses the same reflection and error handling.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mainWebView, (Object[]) null);
        } catch(Exception e) { e.printStackTrace(); }
    }
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// Accept and Enter share one path, and both send accepted as true.
		switch(v.getId()){
		
			case R.id.descr_accept :
			case R.id.descr_enter :
				
				this.acceptInfo(true);
				
			break;
			case R.id.descr_reject :
				// Reject only asks for confirmation here: this fragment is the dialog listener,
				// and its positive button sends the rejection.
				Globals.mainActivity.showMessage(
                        Globals.context.getResources().getString( R.string.WARNING_REJECT ), true, this);
			break;
		}//end switch
	}//end onClick
	/** * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int) */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch(i){
            case DialogInterface.BUTTON_POSITIVE:
                // Only the positive button sends accepted as false, and negative or any other
                // button leaves everything unchanged.
                this.acceptInfo(false);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                break;
        }
    }
	
	public void acceptInfo(boolean accept){
		
		// Taps while a request is Accepting are ignored, which prevents duplicate requests.
		if(managerState == AcceptManagerState.AcceptManagerStateIdle){
			
			// Kept because the result callback has to know which choice was sent.
			didAccept = accept;

			String 
			itemType = "";
			GeneralInfo infoToAccept = info;
			
			// A notification is replaced by its notifier when that is a GeneralInfo, so the
			// request names the underlying item.
			if(infoToAccept instanceof NotificationInfo){
				
				NotificationInfo notificationInfo = (NotificationInfo)infoToAccept;
				
				if(notificationInfo.notifier instanceof GeneralInfo){
					infoToAccept =(GeneralInfo) notificationInfo.notifier;
				}
			}
			
			// Maps the item's class to the server item_type. Any other class leaves itemType
			// empty, so no request is sent and the state stays Idle.
			if(infoToAccept instanceof DiaryInfo){
				itemType = "Calendar";
			}else if(infoToAccept instanceof BlogInfo){
				itemType = "Lab";
			}else if(infoToAccept instanceof PollInfo){
				itemType = "Poll";
			}else if(infoToAccept instanceof RoomInfo){
				itemType = "Group";
			}
			
			if(itemType.length() > 0){
				
				Map<String, String> jsonMap = new HashMap<String, String>();
				jsonMap.put("api_key", MainUserInfo.getInstance().api_key);
				jsonMap.put("item_id", String.valueOf(infoToAccept.id));
	
				jsonMap.put("item_type", itemType);
				// Rejecting poll 12 sends {"api_key": ..., "item_id": "12", "item_type": "Poll",
				// "accepted": "0"}, with every value as a string.
				jsonMap.put("accepted", accept ? "1":"0");
				
				JSONObject json = new JSONObject(jsonMap);
				
				// The manager is created once per fragment and reused, with this fragment
				// receiving its callbacks.
				if(managerAccept == null){
					managerAccept = new GeneralManager();
					managerAccept.listener = this;
				}
				
				// Set before sending so the result callback takes the Accepting branch.
				managerState = AcceptManagerState.AcceptManagerStateAccepting;

                if ( acceptRejectClient != null ){
                    // Earlier requests on the shared client are cancelled before it is reused;
                    // otherwise a new client is made.
                    acceptRejectClient.cancelRequests( Globals.mainActivity, true );
                }else{
                    acceptRejectClient = new AsyncHttpClient();
                }

				managerAccept.retrieveDataFrom(
						acceptRejectClient, serverAddress, json, "POST", null, "retrieving data");
			}
		}
	}

    @Override
    public void preDestroyMe(Boolean isFromUserAction) {

        // Drops the references to info and the parent listener. Because the client is static,
        // cancelling and clearing it here affects every instance.
        info = null;
        parentClickListener = null;

        if ( acceptRejectClient != null ){
            acceptRejectClient.cancelRequests( Globals.mainActivity, true );
            acceptRejectClient = null;
        }

        super.preDestroyMe( isFromUserAction );
    }

    @Override
	public void didFindJsonResult(JSONObject result, GeneralManager manager) {
		
		// The loading indicator is hidden for every JSON result, whatever the state.
		Globals.hideLoadingIndicator();
		
		if(managerState == AcceptManagerState.AcceptManagerStateAccepting){//then we accepting something
			boolean homeManagerNeedsRefresh = true, otherNeedsRefresh = false;

			if(didAccept){
				
				// After an accept the acceptance type becomes None, so a later fill shows no
				// buttons. It is saved, and the fragment and info are handed to mainFragment on
				// the UI thread.
				info.acceptanceType =  GeneralInfo.AcceptanceType.AcceptanceTypeNone;
				info.saveLocallyBase();
				
				final DescriptionFragment	fragment	=  this;
			 	
				Globals.mainActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mainFragment.descriptionFragmentEnterForInfo(fragment, info);
						
					}
				});
				
			}else{
				
				// After a reject the type stays AcceptReject and is saved, and a back-button click
				// is then simulated through the page adapter to leave the fragment.
				info.acceptanceType	= GeneralInfo.AcceptanceType.AcceptanceTypeAcceptReject;
				info.saveLocallyBase();
				pageAdapter.onClick(backbutton);

			}
			if(homeManagerNeedsRefresh){
				// The home section is always marked for refresh after an accept or reject result.
				RefreshManager.homeManagerNeedsRefresh = true;
			}
			//what about the diaries
			if(otherNeedsRefresh && info instanceof DiaryInfo){
				RefreshManager.diariesManagerNeedsRefresh = true;
			}
		}else if(managerState == AcceptManagerState.AcceptManagerStateViewingNews){
			
		}//end if state
		
		
		// Any JSON result ends the request, so the state returns to Idle even when it was not
		// Accepting.
		managerState = AcceptManagerState.AcceptManagerStateIdle;
	}
	
	/**
	 * @see gr.dorrafen.http.GeneralManagerListener#didFindJsonArray(org.json.JSONArray, gr.dorrafen.http.GeneralManager)
	 */
	@Override
	public void didFindJsonArray(JSONArray arr, GeneralManager manager) {
		// An array result is not used beyond ending the request.
		managerState = AcceptManagerState.AcceptManagerStateIdle;
	}

	@Override
	public void didFailWithError(Throwable err, GeneralManager manager) {
		// Failures reset the state so the user can try again, and errors while showing the message
		// are ignored.
		managerState = AcceptManagerState.AcceptManagerStateIdle;
		try{
			Globals.mainActivity.notifyDidFailWithError(err.getLocalizedMessage());
		}catch (Exception ignore) {} 
	}

	@Override
	public void didFailWithMessage(String message, GeneralManager manager) {
		// A failure message is handled like an error: the state returns to Idle and the text is
		// passed to the main activity.
		managerState = AcceptManagerState.AcceptManagerStateIdle;
        try{
            Globals.mainActivity.notifyDidFailWithError(message);
        }catch (Exception ignore) {}
	}
	
	enum AcceptManagerState{
		AcceptManagerStateIdle,
		AcceptManagerStateAccepting,
		AcceptManagerStateViewingNews
	}

}
