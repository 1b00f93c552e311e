/*
 * Holds application-wide static state and small helpers that every screen reads and writes: the
 * main activity and context, the server address, the locale and supported languages, shared date
 * formats and string constants, per-section update and resume flags, the loading indicator and the
 * screen sizes. Nothing here is instance state, and other code assigns the fields. The helpers
 * that go through mainActivity (dp conversion, the indicator toggles, the media intents and
 * updateScreenSize) need it set first. appSaveRoot is fixed at class load as the external storage
 * directory followed by "/clearview/". The static block fills the language list once at class
 * load. The two JSON readers turn server responses into strings and return an empty string instead
 * of throwing.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.generic.LatLonManager;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.polls.UIFont;
import gr.dorrafen.social.SocialInfo;
import gr.dorrafen.utils.GalleryItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	
	//CLEAR VIEW GLOBALS
	
	//..Main..//
	//The main servers ip address string...//
	public static String mainServerAddress;
	//The global context value/////////////...//
	public static Context context;
	///////////////////////////////////////...//
	public static boolean connectionStatus;
	//...............//
	
	//..Locale..//
	//The current language locale for date formats only..//
	public static Locale locale;
	//The current language code...//
	public static String lang;
	///////////////////////////...//
	//...............//
	
	//..SaveDirs..//
	//The root directory for the app's saved files..//
	public static String appSaveRoot = Environment.getExternalStorageDirectory()+"/clearview/";
	public static CVSaveManager saveManager;
	///////////////////////////////...//
	//...............//
	
	//..IF NEEDED BY THE DETECTED OS..//
	public static int screenWidth;
	/**
	 * Together with screenWidth above, this class writes these only in updateScreenSize, in
	 * physical pixels, and they stay 0 until it runs.
	 */
	public static int screenHeight;
	public static boolean useExpansion;
	public static Object obbFileManager;
	public static final double iPhone568ExtraSize = 0;
	//.....................................//
	
	//..ClearViewConstants..//
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String NULL = "null";
	public static final String LINE = "\n";
	public static final String SPACE = " ";
	public static final String EMPTY = "";
	public static final String ZERO = "0";
	public static final String ONE = "1";
	//Date/time separator...//
	public static final String Tsep = "T";
	////////////////////////////////////////////////////////////...//
	
	//..Asset content types..//
	public static final String IMAGE = "image";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";
	
	//..Button tags..//
	public static final String BUTTON_LIKE = "butLike";
	public static final String BUTTON_REPLY = "butReply";
	
	//...Date Callendar References...//
	public static final String sd = "1970-01-01";
	/**
	 * sd and xd are fixed strings in the yyyy-MM-dd pattern that datef and customf use, so either
	 * formatter can parse them.
	 */
	public static final String xd = "3025-01-01";
	//////////////////////////////////////////////////////////////
	
	//...Date Formats...//
	public static final SimpleDateFormat jsontf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Every formatter here is built at class load with the device's default locale, not with the
	 * locale field, which is assigned later. They are shared static instances, so a pattern or
	 * time zone change made through one field affects every caller.
	 */
	public static final SimpleDateFormat fulltf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	public static final SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat customf = new SimpleDateFormat("yyyy-MM-dd");  
    public static final SimpleDateFormat hourf = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat dayf = new SimpleDateFormat("dd");
	public static final SimpleDateFormat hoursonlyf = new SimpleDateFormat("HH");
	public static final SimpleDateFormat minutesonyf = new SimpleDateFormat("mm");
	/**
	 * This pattern matches the layout that Date.toString() produces (day name, month name, day,
	 * time, zone, year), so such strings can be parsed back into dates.
	 */
	public static final SimpleDateFormat postDatefz = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
	///////////////////////////...//
	
	//..Http 1-word consts..//
	public static final String POST = "POST";
	public static final Object PUT = "PUT";
	public static final String GET = "GET";
	///////////////////////////...//
	
	//..Debugging Is Enabled in this piece of code iff desired..//
	public static final boolean debugging = true;
	//////////////////////////////////////////////////////////////..//
	
	//Use with care
	public static void debug(String message){
		// debugging is a compile-time constant, so setting it false drops the body of all three
		// log helpers. Null messages are skipped rather than passed to Log.
		if(debugging){
			if(message!=null)
				Log.d("clear",message);
		}
	}
	
	/**
	 * This uses the same gate but logs under the tag "clearhttp", so logcat can filter HTTP
	 * traffic apart from "clear".
	 */
	public static void debugHttp(String message){
		if(debugging){
			if(message!=null)
				Log.d("clearhttp",message);
		}
	}
	
	/**
	 * This logs at error level under the same "clear" tag as debug.
	 */
	public static void debugError(String message){
		if(debugging){
			if(message!=null)
		    	Log.e("clear",message);
		}
	}

    //..Controllers and Fragments..//
    public static MainActivity mainActivity;
    public static ClearViewFragment currentActiveFragment;
    public static ClearViewFragment claimerFragment;

    //..Shared state between screens..//
    public static GeneralInfo infoToShow;
    public static DiaryInfo diaryWithExtraQuestion;
    public static DiaryEntryInfo diaryEntryWithExtraQuestion;
    public static SocialInfo socialInfo;
    public static UIFont defaultFont;

    //..Full screen image state..//
    public static String imageForFullScreen;
    public static AssetInfo imageInfoForFullScreen;
    public static int imageIdxShowing;

    //..Handlers of swing dimensions..//
	public static float getDimensionInDp(float dim){
		// Treats dim as density-independent pixels and returns physical pixels from the main
		// activity's display metrics. For example, 16 on a screen with density 2.0 gives 32.0.
		// mainActivity must be set.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dim,mainActivity.getResources().getDisplayMetrics());
	}
    ///////////////////////////////////////////////////////....////..//
    
    public static View EMBEDDED_VIDEO;

    public static final Boolean selected = true;
    public static final Boolean unselected = false;
    public static Boolean login = false;
    //...Temp global latlon manager if any..//
    public static LatLonManager latLonManager;

    //...Progress Indicator main loadingindicator...//
    public static ProgressBar loadingIndicator;

    /**
     * Reads the visibility on the calling thread and posts to the UI thread only when a change is
     * needed, so repeated calls while already hidden do nothing. It does nothing when no indicator
     * is registered. runOnUiThread runs the body at once when the caller is already on the UI
     * thread.
     */
    public static void hideLoadingIndicator(){
        if(loadingIndicator!=null){
            if(loadingIndicator.getVisibility()!=View.GONE) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Mirrors hideLoadingIndicator: it posts VISIBLE only when the indicator exists and is not
     * already visible. Both methods need mainActivity set whenever they post.
     */
    public static void showLoadingIndicator(){
        if(loadingIndicator!=null){
            if(loadingIndicator.getVisibility()!=View.VISIBLE) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public static boolean welcomePageLoaded = false;

    public static boolean notificationRequestFromActivity = false;

    //...Pending update notifications and resumed state per fragment...//
    public static boolean existsUpdateNotifHomeManager = false;
    public static boolean WelcomeHomeFragmentResumed = false;
    public static boolean HomeFragmentResumed = false;

    /**
     * Each section has a pair of flags, one existsUpdateNotif flag and one Resumed flag. This
     * class only initialises them to false.
     */
    public static boolean existsUpdateNotifBlogInfosManager = false;
    public static boolean BlogsFragmentResumed = false;

    public static boolean existsUpdateNotifRoomInfosManager = false;
    public static boolean RoomsFragmentResumed = false;

    public static boolean existsUpdateNotifPollsInfosManager = false;
    public static boolean PollsFragmentResumed = false;

    public static boolean existsUpdateNotifDiariesInfosManager = false;
    public static boolean DiariesFragmentResumed = false;

    //The current selected tab....//
    public static Integer currentTabId = null;

    //The current gallery items info that are showing //
    public static List<GalleryItemInfo> galleryItemsInfoShowing = new ArrayList<GalleryItemInfo>(0);

    //..GLOBAL GET SCREEN DIMENSIONS....//
    public static int displayWidth = 0;
    /**
     * These are separate from screenWidth and screenHeight. updateScreenSize does not write them,
     * so they stay 0 unless something else sets them.
     */
    public static int displayHeight = 0;

    //..Global SCHEDULERS HOLDING ClearViewScheduledService//
    public static Set<ClearViewScheduledService> schedulersSet = new HashSet<ClearViewScheduledService>(0);

    //..Image resource references and view tag keys..//
    public static SparseIntArray imgInverseIdReferences = new SparseIntArray(12);
    /**
     * These negative ints serve as keys for View.setTag(int, Object), as PostCommentRowView does
     * with userId. That method rejects keys whose top byte is below 2, and these negative values
     * pass the check.
     */
    public static int toggleableImgResource = -200;
    public static int tabSelected = -199;
    public static int userId = -204;
    public static int buttonEnabled = -208;
    public static int buttonDisabled = -211;

    //..Global Supported Languages List..........//
    public static List<String> languages = new ArrayList<String>(0);

    //..Description : Is this the default language rtl ?..........//
    public static Boolean languageRTL = false;
    public static Boolean isPreparingVideo = false;

    public static RefreshManager mainRefreshManager = new RefreshManager();

    /**
     * Runs once at class load, after the languages list above has been created, because static
     * initialisers run in textual order. It appends eight language codes, so the list order is the
     * order given here.
     */
    static
    {
        languages.add("en");
        languages.add("es");
        languages.add("de");
        languages.add("he");
        languages.add("da");
        languages.add("no");
        languages.add("sv");
        languages.add("fr");
    }

    //..Returns the joined error messages of an error response, or "" if none..//
    public static String getErrorFromJson(JSONObject jsonObj){
        // Returns "" when status is missing or is anything other than "error" (case ignored), so a
        // success response yields no message.
        try{
            if(!jsonObj.getString("status").equalsIgnoreCase("error")){
                return "";
            }
        }catch(JSONException e){
            return "";
        }
        try{
            // Each entry of errors is appended with a trailing carriage return, so ["A","B"] gives
            // "A\rB\r". An empty array returns "" without looking at message.
            JSONArray jArray = jsonObj.getJSONArray("errors");
            StringBuffer msgB = new StringBuffer();
            for(int i=0;i<jArray.length();i++){
                msgB.append(jArray.getString(i));
                msgB.append("\r");
            }
            return msgB.toString();
        }catch(JSONException e){
            //Falls back to the single message field
            try{
                return jsonObj.getString("message");
            }catch(JSONException e1){
            }
        }
        // This is reached when neither errors nor message can be read.
        return "";
    }

    public static void startVideoIntent(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        mainActivity.startActivity(intent);
    }

    public static void startAudioIntent(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "audio/*");
        mainActivity.startActivity(intent);
    }

    public static String getEmptyTaskMessageFromJson(JSONObject errorResponse){
        // Any exception, including a missing key or a null response, yields "".
        String s = "";
        try{
            s = errorResponse.getString("empty_task_title");
        }catch(Exception e){
        }
        return s;
    }

    //..Reads the real screen size, including system decorations where the API allows..//
    public static void updateScreenSize(){
        // Starts from getMetrics, which on some devices leaves out system decorations such as the
        // navigation bar. It then overwrites the sizes with full-display values where the platform
        // offers them.
        WindowManager w = mainActivity.getWindowManager();
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // On API 14 to 16, getRawWidth and getRawHeight are reached by reflection. If a call
        // fails, the getMetrics value stays for whichever dimension was not yet replaced.
        if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17){
            try{
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            }catch(Exception e){
            }
        }
        // From API 17, getRealSize fills a Point with the full display size. The two API ranges do
        // not overlap, so at most one override runs.
        if(Build.VERSION.SDK_INT >= 17){
            try{
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                screenWidth = realSize.x;
                screenHeight = realSize.y;
            }catch(Exception e){
            }
        }
    }

}
