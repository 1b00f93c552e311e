/*
 * Hosts a tabbed app in one activity: onCreate fills the shared Globals, picks the locale and
 * either logs in implicitly or waits, and notifyLoggedIn then builds the home_main layout, the
 * five tab buttons and the first tab fragment. Tab fragments are made on demand by
 * _getMainFragment, cached in fragmentsMap and swapped into R.id.fragmentsContainer by
 * _replaceMainFragment or _constructAndFillHomeFragment, which also empty the page adapters of the
 * other tabs and switch the button images. Later events (picked assets, back presses, save manager
 * callbacks, connection changes, keyboard layout changes) are routed to whichever tab fragment and
 * page adapter currently exist. State is shared through the static fields of Globals and StateVars
 * and the static managers. notifyLoggedIn must run before any tab switch, since it creates
 * fragmentsMap, fragmentManager and the button views.
 */
package gr.dorrafen.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.blogs.BlogInfo;
import gr.dorrafen.blogs.BlogsMainFragment;
import gr.dorrafen.blogs.BlogsManager;
import gr.dorrafen.calendar.DiaryEntryFragment;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesMainFragment;
import gr.dorrafen.diaries.DiariesManager;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.generic.LatLonManager;
import gr.dorrafen.generic.PostAssetInputFragment;
import gr.dorrafen.home.HomeMainFragment;
import gr.dorrafen.home.HomeManager;
import gr.dorrafen.home.NotificationInfo;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.polls.PollsMainFragment;
import gr.dorrafen.polls.PollsManager;
import gr.dorrafen.profile.ProfileMainFragment;
import gr.dorrafen.rooms.RoomInfo;
import gr.dorrafen.rooms.RoomsMainFragment;
import gr.dorrafen.rooms.RoomsManager;
import gr.dorrafen.ui.MainTabsEnum;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.RefreshManager;
import gr.dorrafen.ui.generic.TextImageButton;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.AssetInputDialog;
import gr.dorrafen.utils.FileManager;
import gr.dorrafen.utils.FullScreenImageActivity;
import gr.dorrafen.utils.GalleryItemInfo;
import gr.dorrafen.utils.ImageManager;
import gr.dorrafen.utils.StateVars;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The view click listener serves the tab buttons. The dialog click listener does nothing, so
 * dialogs opened by notifyDidFailWithError with this as listener simply close when a button is
 * pressed.
 */
@SuppressLint("UseSparseArrays")
public class MainActivity extends FragmentActivity implements View.OnClickListener,  DialogInterface.OnClickListener {
	
	/**
	 * Null until notifyLoggedIn or _constructAndFillHomeFragment fetches the support fragment
	 * manager.
	 */
	public FragmentManager 			fragmentManager;
	private MainUserInfo			mainUserInfo;
	private LocationManager			locManager;
	public HomeMainFragment			homeMainFragment;
	public DiariesMainFragment		diariesMainFragment;
	public RoomsMainFragment		roomsMainFragment;
	public BlogsMainFragment		blogsMainFragment;
	public PollsMainFragment		pollsMainFragment;
	/**
	 * Caches one main fragment per tab id. notifyLoggedIn creates a fresh map, so the fragments
	 * are built again after each login.
	 */
	HashMap<Integer, Fragment>      fragmentsMap  = null;	
	/**
	 * Id of the tab button shown as selected. While null, which is the case until _setupButtons
	 * runs, onClick ignores every click.
	 */
	public Integer					activeTabButtonID = null;
	/**
	 * Tab button views keyed by their view id, filled by _setupButtons and read by
	 * toggleTabButtons.
	 */
	Map<Integer, TextImageButton>	tabButtonsViews = new HashMap<Integer, TextImageButton>(MainTabsEnum.values().length);
	List<Integer>					tabButtonsIdList = new ArrayList<Integer>(5);
	/**
	 * Each array holds {drawable id, string id}, for the selected look here and the unselected
	 * look in tabButtonsResourceIdsOff.
	 */
	Map<Integer, Integer[]>			tabButtonsResourceIdsOn = new HashMap<Integer, Integer[]>(5);
	Map<Integer, Integer[]>			tabButtonsResourceIdsOff = new HashMap<Integer, Integer[]>(5);
	/**
	 * Handed to the tab fragments when _getMainFragment creates them. Of these, only
	 * diariesManager is assigned in this class, by createManagers.
	 */
	public static HomeManager		homeManager;
	public static DiariesManager	diariesManager;
	public static RoomsManager		roomsManager;
	public static BlogsManager		blogsManager;
	private static PollsManager	  	pollsManager;
	/**
	 * Last info given to showInfo. For a notification of another type it ends up holding the
	 * notifier, not the notification.
	 */
	public GeneralInfo 				infoToShow = null;
	/**
	 * Null until notifyLoggedIn inflates home_main, which is why the layout listener checks it
	 * before changing its visibility.
	 */
	private LinearLayout			tabContent;
	public Class<? extends ClearViewFragment> assetInputCallerClass;
	public ViewGroup				viewGroup;
	private Locale					localeToUse;
	private Configuration			config;					
	private Resources 				customResource;
	/**
	 * Non-null only while an asset dialog is open. onBackPressed uses this to decide whether the
	 * back press just closes the dialog.
	 */
	private AssetInputDialog 		assetInputDialog;
	/**
	 * Fragment that asked for an asset. assetToUploadReady reads it to choose where the file goes,
	 * then clears it.
	 */
	public ClearViewFragment		assetInputDialogCaller;
	private Fragment 				fragment;
	/**
	 * Scratch list for suspendManagerSchedulers. It is empty again after each call.
	 */
	private ArrayList<ClearViewScheduledService>	schedulersCopy = new ArrayList<ClearViewScheduledService>(0);
	/**
	 * Stays null if the package lookup in onCreate fails.
	 */
	public String					app_ver;
	/**
	 * Set in the first onCreate of this instance, so the setup block below runs once per instance.
	 */
	public Boolean					hasBeenCreated = false;

	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null in place of savedInstanceState keeps the framework from restoring saved
        // fragments. The tab fragments are rebuilt from StateVars in notifyLoggedIn.
        super.onCreate(null);
        if (!MainActivity.this.hasBeenCreated) {
        	// The application context and this activity go into Globals before anything else in
        	// this block runs.
        	Globals.context = this.getApplicationContext();
        	Globals.mainActivity = this;
        	// getDir creates the folder if it is missing. The trailing slash lets callers append
        	// file names directly. clearAllPersistentData deletes this whole tree.
        	File appSaveRootFile =  this.getDir(Globals.context.getPackageName(), Context.MODE_PRIVATE);
        	Globals.appSaveRoot = appSaveRootFile.getAbsolutePath()+"/";
        	FileManager.sanitizeInstallations(this.getApplicationContext());
            Globals.latLonManager = new LatLonManager(this.getApplicationContext());
        	MainActivity.this.hasBeenCreated = true;
        	Globals.debug("MainActivity onCreate:"+this);
        	// Must come before findViewById(R.id.main), which looks inside this layout.
        	setContentView(R.layout.main);
    		try {
    		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
    		    app_ver = pInfo.versionName;
    		} catch (PackageManager.NameNotFoundException e) {
    		    e.printStackTrace();
    		}
    		viewGroup = (ViewGroup) findViewById(R.id.main);
    		// A stored user language wins. If building the Locale throws, or no language is
    		// stored, the device default is used. notifyLoggedIn repeats this choice after login.
    		String lang = MainUserInfo.getInstance().language;
    		if (lang != null) {
    			try {
    				localeToUse = new Locale(MainUserInfo.getInstance().language);
    			} catch (Exception e) {
    				localeToUse = Locale.getDefault();
    			}
    		} else {
    			localeToUse = Locale.getDefault();
    		}
    		setLanguageConfiguration(localeToUse);
        	// When not yet logged in, only the implicit login is started here. The R.layout.main
        	// content stays until notifyLoggedIn or notifyImplicitlyLoginFailed replaces it.
        	if (!Globals.login) {
        		_tryImplicitLogin();
        	} else {
        		this.notifyLoggedIn();
        	}
        	// Registered once, on the R.id.main group. Later content swaps happen inside that
        	// group, so the listener keeps working after login.
        	viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
	}
	
    @Override
    protected void onStart() {
      super.onStart();
      // Location updates run only between onStart and onStop, so they stop while the activity is
      // not visible.
      Globals.latLonManager.startLocating();
    }

    @Override
    protected void onStop() {
      super.onStop();
      Globals.latLonManager.stopLocating();
    }
	
	private void setLanguageConfiguration(Locale locale) {
		// A copy of the current configuration gets the new locale and is pushed into the
		// resources, so later string lookups use that language.
		config = new Configuration(getResources().getConfiguration());
		config.locale = locale;
	    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	    Globals.locale = locale;
	    // Right-to-left follows the stored user language, not the locale passed in. Only the code
	    // "he" turns it on, and a null user language turns it off even when the device default is
	    // used.
	    if (MainUserInfo.getInstance().language != null && MainUserInfo.getInstance().language.equals("he")) {
	    	Globals.languageRTL = true;
	    } else {
	    	Globals.languageRTL = false;
	    }
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		ApiHandler.getDisplaySize();
	}

	
    /**
     * Only the diaries singleton is fetched into its static field here.
     */
    public void createManagers() {
    	diariesManager = DiariesManager.getInstance();
    }
	
	private void _tryImplicitLogin() {
		MainUserInfo.getInstance().implicitLogin();
	}
	
	/**
	 * A successful implicit login goes through the same path as a form login.
	 */
	public void notifyImplicitlyLoggedIn() {
		notifyLoggedIn();
	}
	
    /**
     * Replaces the whole content with the login form. clearAllPersistentData also ends here.
     */
    public void notifyImplicitlyLoginFailed() {
        // The main group is looked up again and all of its children are replaced by the login
        // form, so any tab layout is discarded.
        viewGroup = (ViewGroup) findViewById(R.id.main);
        viewGroup.removeAllViews();
        viewGroup.addView(View.inflate(this,R.layout.login,  null));
	}
    
    public void login(View view) 
    {
        // Reads the three form fields. The login starts only when both username and password are
        // non-empty. The project code may be empty. Otherwise nothing happens and no message is
        // shown.
        Editable username = ((EditText)findViewById(R.id.username)).getText();
        Editable password = ((EditText)findViewById(R.id.password)).getText();
        Editable prjcode = ((EditText)findViewById(R.id.project_code)).getText();
        if((username != null && password != null) &&  (!username.toString().isEmpty() && !password.toString().isEmpty()))
        	MainUserInfo.getInstance().login(username, password, prjcode);
    }
    
    public void notifyImplicitNoConnection() {
        // With no connection during the implicit login, the app still goes to the logged-in tab
        // layout.
        this.notifyLoggedIn();
    }
    
    public void notifyLoggedIn() {
        // The locale is chosen again here because the user language may only be known after login.
        Globals.login = true;
        if (MainUserInfo.getInstance().language != null) {
        	try {
        		localeToUse = new Locale(MainUserInfo.getInstance().language);
        	} catch (Exception e) {
        		localeToUse = Locale.getDefault();
        	}
        } else {
        	localeToUse = Locale.getDefault();
        }
        setLanguageConfiguration(localeToUse);
  		// The save manager and managers are set up before scheduled saving restarts and before any
  		// tab fragment is built.
  		Globals.saveManager = CVSaveManager.getInstance();
        createManagers();
        Globals.saveManager.restartScheduledSaving();
        // The login or startup content is dropped and replaced by the tab layout. The loading
        // indicator and tab_content live in that layout.
        viewGroup.removeAllViews();
        viewGroup.addView(View.inflate(this, R.layout.home_main, null));
        tabContent = (LinearLayout) viewGroup.findViewById(R.id.tab_content);
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.mainLoadingIndicator);
        Globals.loadingIndicator = loadingIndicator;
        fragmentManager = getSupportFragmentManager();
		fragmentsMap = new HashMap<Integer, Fragment>(5);
        // Buttons must exist before a tab is shown, since toggleTabButtons looks them up in
        // tabButtonsViews.
        _setupButtons();
        _setupListViewRowImageReferences();
        RefreshManager.setAllNeedsRefresh();
        // Reopens the tab stored in StateVars. HOME or no stored tab builds the home fragment,
        // because _replaceMainFragment does not handle the home tab.
        if (StateVars.tab != MainTabsEnum.HOME && StateVars.tab != null) {
			_replaceMainFragment(StateVars.tab.tabId, null, null);
		} else {
			_constructAndFillHomeFragment();
		}
	}
	
	public void passwordhint(View view) {
        // Shows an information dialog with only an OK button and no listener, so the button just
        // closes it.
        showMessage(this.getString(R.string.WARNING_RESET_PASSWORD), false, null);
	}
	
	private void _constructAndFillHomeFragment(){
		// Set before the home fragment is attached, as it is for every tab switch in this class.
		Globals.notificationRequestFromActivity = true;
        Fragment mainFragment = _getMainFragment(MainTabsEnum.HOME.tabId);
        fragmentManager = getSupportFragmentManager();
        // The transaction may run after the activity state is saved, because
        // commitAllowingStateLoss accepts losing it then.
        FragmentTransaction trans = fragmentManager.beginTransaction(); 
        trans.replace(R.id.fragmentsContainer, mainFragment);
        trans.commitAllowingStateLoss();
        this.toggleTabButtons(MainTabsEnum.HOME.tabId);
        // Empties the page adapters of every tab except home, so only one tab keeps its pages in
        // memory.
        this.cleanPageAdapters(MainTabsEnum.HOME.tabId);
        StateVars.tab = MainTabsEnum.HOME;
	}
	
	private void _setupListViewRowImageReferences() {
        // Maps each normal drawable to its highlighted variant. Some keys share one value: both
        // arrows map to arrow_on, and both entry marks map to entry_marked_white.
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon2,R.drawable.table_row_icon2_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon3,R.drawable.table_row_icon3_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon4,R.drawable.table_row_icon4_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon5,R.drawable.table_row_icon5_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon6,R.drawable.table_row_icon6_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon7,R.drawable.table_row_icon7_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon8,R.drawable.table_row_icon8_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon9,R.drawable.table_row_icon9_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon10,R.drawable.table_row_icon10_on);
        Globals.imgInverseIdReferences.put(R.drawable.table_row_icon11,R.drawable.table_row_icon11_on);
        Globals.imgInverseIdReferences.put(R.drawable.arrow_black,R.drawable.arrow_on);
        Globals.imgInverseIdReferences.put(R.drawable.arrow_blue,R.drawable.arrow_on);
        Globals.imgInverseIdReferences.put(R.drawable.entry_marked2,R.drawable.entry_marked_white);
        Globals.imgInverseIdReferences.put(R.drawable.entry_not_marked2,R.drawable.entry_marked_white);
        Globals.imgInverseIdReferences.put(R.drawable.poll_tick_empty,R.drawable.poll_tick);
        Globals.imgInverseIdReferences.put(R.drawable.profile_tab1,R.drawable.profile_tab1_on);
        Globals.imgInverseIdReferences.put(R.drawable.profile_tab2,R.drawable.profile_tab2_on);
        Globals.imgInverseIdReferences.put(R.drawable.profile_tab3,R.drawable.profile_tab3_on);
        Globals.imgInverseIdReferences.put(R.drawable.profile_tab4,R.drawable.profile_tab4_on);
	}
	
	private void _setupButtons(){
		// Home starts as the selected tab. Its button gets the on image and the tab_bg_on
		// background, and the other four get the off image and tab_bg.
		activeTabButtonID = R.id.button_home;
		tabButtonsIdList.add(R.id.button_home);
		tabButtonsIdList.add(R.id.button_rooms);
		tabButtonsIdList.add(R.id.button_diaries);
		tabButtonsIdList.add(R.id.button_polls);
		tabButtonsIdList.add(R.id.button_blogs);
		tabButtonsResourceIdsOff.put(R.id.button_home, new Integer[]{R.drawable.tab_button1,R.string.TITLE_HOME}); //image, text
		tabButtonsResourceIdsOff.put(R.id.button_rooms, new Integer[]{R.drawable.tab_button2,R.string.title_rooms});
		tabButtonsResourceIdsOff.put(R.id.button_diaries, new Integer[]{R.drawable.tab_button3,R.string.title_diaries});
		tabButtonsResourceIdsOff.put(R.id.button_polls, new Integer[]{R.drawable.tab_button4,R.string.title_polls});
		tabButtonsResourceIdsOff.put(R.id.button_blogs, new Integer[]{R.drawable.tab_button5,R.string.title_blogs});
		tabButtonsResourceIdsOn.put(R.id.button_home, new Integer[]{R.drawable.tab_button1_on,R.string.TITLE_HOME}); //image, text
		tabButtonsResourceIdsOn.put(R.id.button_rooms, new Integer[]{R.drawable.tab_button2_on,R.string.title_rooms});
		tabButtonsResourceIdsOn.put(R.id.button_diaries, new Integer[]{R.drawable.tab_button3_on,R.string.title_diaries});
		tabButtonsResourceIdsOn.put(R.id.button_polls, new Integer[]{R.drawable.tab_button4_on,R.string.title_polls});
		tabButtonsResourceIdsOn.put(R.id.button_blogs, new Integer[]{R.drawable.tab_button5_on,R.string.title_blogs});		
		// Button ids are listed in display order. Each view must be a TextImageButton in the
		// inflated home_main layout, or the cast fails.
		for (int i = 0; i < tabButtonsIdList.size(); i++) {
			int id = tabButtonsIdList.get(i);
			TextImageButton tabButton = (TextImageButton) findViewById(id);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabButton.textContainer.getLayoutParams();
			// setup takes the string id first and the drawable id second, which is the reverse of
			// the array order.
			tabButton.setup(tabButtonsResourceIdsOn.get(id)[1], tabButtonsResourceIdsOn.get(id)[0]);
			if (id == R.id.button_home) {
				tabButton.setup(tabButtonsResourceIdsOn.get(id)[1], tabButtonsResourceIdsOn.get(id)[0]);
				tabButton.setBackgroundResource(R.drawable.tab_bg_on);
			} else {
				tabButton.setup(tabButtonsResourceIdsOff.get(id)[1], tabButtonsResourceIdsOff.get(id)[0]);
				tabButton.setBackgroundResource(R.drawable.tab_bg);
			}
			tabButtonsViews.put(id, tabButton);
			tabButton.setOnClickListener(this);
		}
	}
	
	private void  _replaceMainFragment(Integer tabId, GeneralInfo info, CVInfo extraInfo) {
		// A null tab id does nothing. An id with no cached or creatable fragment also returns
		// before any state changes.
		if (tabId != null) {
			fragment = _getMainFragment(tabId);
			if (fragment == null) return;
			// Marks every tab for refresh before the switch, so the new fragment reloads its data.
			_initializeProperControllers(tabId);
			// The fragment's fields are set before the transaction, so the fragment has them when
			// it is attached.
			if (tabId.intValue() == MainTabsEnum.DIARIES.tabId) {
				StateVars.tab = MainTabsEnum.DIARIES;
				Globals.notificationRequestFromActivity = true;
				diariesMainFragment.diaryInfo = (DiaryInfo) info;
				// With no info passed, the diary and entry last stored in StateVars are shown
				// again.
				if (info == null) {
					diariesMainFragment.diaryInfo = StateVars.diaryInfo;
					diariesMainFragment.diaryEntryInfo = StateVars.diaryEntryInfo;
				}
				// An extra info is treated as a diary entry. The diary list is updated from the
				// server and the entry's diary is looked up by diaryID.
				if (extraInfo != null) {
					diariesMainFragment.diaryEntryInfo = (DiaryEntryInfo)extraInfo;
					diariesManager.updateFromServer(false);
					diariesMainFragment.diaryInfo = diariesManager.getDiaryWithID(diariesMainFragment.diaryEntryInfo.diaryID);
					if (diariesMainFragment.diaryInfo == null) {
						diariesMainFragment.diaryInfo = new DiaryInfo();
						diariesMainFragment.diaryInfo.id = diariesMainFragment.diaryEntryInfo.diaryID;
						diariesMainFragment.diaryInfo.acceptanceType = GeneralInfo.AcceptanceType.AcceptanceTypeNone;
					}
					// Stored globally as the entry and diary whose extra question is to be shown.
					Globals.diaryEntryWithExtraQuestion = diariesMainFragment.diaryEntryInfo;
					Globals.diaryWithExtraQuestion = diariesMainFragment.diaryInfo;
				}
			} else if (tabId.intValue() == MainTabsEnum.ROOMS.tabId) {
				StateVars.tab = MainTabsEnum.ROOMS;
				Globals.notificationRequestFromActivity = true;
				// The info is cast to the tab's type, so showInfo must pass a RoomInfo here, and
				// the same holds for blogs and polls below.
				roomsMainFragment.roomInfo = (RoomInfo) info;
			} else if (tabId.intValue() == MainTabsEnum.BLOGS.tabId) {
				StateVars.tab = MainTabsEnum.BLOGS;
				Globals.notificationRequestFromActivity = true;
				blogsMainFragment.blogInfo = (BlogInfo) info;
			} else if (tabId.intValue() == MainTabsEnum.POLLS.tabId) {
				StateVars.tab = MainTabsEnum.POLLS;
				Globals.notificationRequestFromActivity = true;
				pollsMainFragment.pollInfo= (PollInfo) info;
			} else {
				return;
			}
			// Swaps the new tab into the shared container. Adapters of the other tabs are emptied
			// next, and the buttons are switched last.
			fragmentManager.beginTransaction().replace(R.id.fragmentsContainer, fragment).commitAllowingStateLoss();
			this.cleanPageAdapters(tabId);
	        this.toggleTabButtons(tabId);
	        // Asks the VM to collect the adapters that were just emptied. This is a request only.
	        System.gc();
		}
	}
	
	/**
	 * Empties and drops the page adapter of every tab other than tabId. Tab ids are the button
	 * view ids, so 0, as clearAllPersistentData passes, matches none and every adapter is emptied.
	 */
	public void cleanPageAdapters(int tabId) {
        if (tabId != MainTabsEnum.HOME.tabId && homeMainFragment != null && homeMainFragment.pageAdapter != null) {
        	homeMainFragment.pageAdapter.emptyAdapter(true,true);
			homeMainFragment.pageAdapter = null;	
        }
        if (tabId != MainTabsEnum.ROOMS.tabId && roomsMainFragment != null && roomsMainFragment.roomsPageAdapter != null) {
        	roomsMainFragment.roomsPageAdapter.emptyAdapter(true,true);
			roomsMainFragment.roomsPageAdapter = null;	
        }
        if (tabId != MainTabsEnum.BLOGS.tabId && blogsMainFragment != null && blogsMainFragment.blogsPageAdapter != null) {
        	blogsMainFragment.blogsPageAdapter.emptyAdapter(true,true);
			blogsMainFragment.blogsPageAdapter = null;	
        }
        if (tabId != MainTabsEnum.DIARIES.tabId && diariesMainFragment != null && diariesMainFragment.pageAdapter != null) {
        	diariesMainFragment.pageAdapter.emptyAdapter(true,true);
			diariesMainFragment.pageAdapter = null;	
        }
        if (tabId != MainTabsEnum.POLLS.tabId && pollsMainFragment != null && pollsMainFragment.pollsPageAdapter != null) {
        	pollsMainFragment.pollsPageAdapter.emptyAdapter(true,true);
			pollsMainFragment.pollsPageAdapter = null;	
        }
	}
	
	private void _initializeProperControllers(Integer tabId) {
		// The tab id is not used. Every switch marks all tabs as needing a refresh.
		RefreshManager.setAllNeedsRefresh();
	}

	
	private Fragment _getMainFragment(Integer tabId) {
	    Fragment mainFragment;
		// A cached fragment is returned as is. Only a miss creates a new one.
		if (!fragmentsMap.containsKey(tabId)) {
        	// A null id is taken as home, and the new fragment is cached under the home id.
        	if (tabId == null) {
        		tabId = MainTabsEnum.HOME.tabId;
        	}
        	mainFragment = null;
	    	MainTabsEnum[] tabs = MainTabsEnum.values();
	    	// The branch is chosen by the position in MainTabsEnum.values(), so that order must be
	    	// home, rooms, diaries, polls, blogs. Each new fragment gets its manager and replaces
	    	// the public field for its tab.
	    	for (int i = 0; i < tabs.length; i++) {
	        	MainTabsEnum candidate = tabs[i];
	            if (tabId.intValue() != candidate.tabId) continue;
	            if (i == 0) { //home tab
		            homeMainFragment = new HomeMainFragment();
		            homeMainFragment.homeManager = homeManager;
	            	mainFragment = homeMainFragment;
	            	fragmentsMap.put(tabId, mainFragment);
	            } else if (i == 1) {  //rooms
	            	roomsMainFragment = new RoomsMainFragment();
	            	roomsMainFragment.roomsManager = roomsManager;
	            	mainFragment = roomsMainFragment;
	            	fragmentsMap.put(tabId, mainFragment);
	            } else if (i == 2) {  //diaries
	            	diariesMainFragment = new DiariesMainFragment();
	            	diariesMainFragment.diariesManager = diariesManager;
	            	mainFragment = diariesMainFragment;
	            	fragmentsMap.put(tabId, mainFragment);
	            } else if (i == 3) { //polls
	            	pollsMainFragment = new PollsMainFragment();
	            	pollsMainFragment.pollsManager = pollsManager;
	            	mainFragment = pollsMainFragment;
	            	fragmentsMap.put(tabId, mainFragment);
	            } else if (i == 4) {  //blogs
	            	blogsMainFragment = new BlogsMainFragment();
	            	blogsMainFragment.blogsManager = blogsManager;
	            	mainFragment = blogsMainFragment;
	            	fragmentsMap.put(tabId, mainFragment);
	            } 
	            // Stops at the first enum entry whose id matches.
	            break;
	        }
    	} else mainFragment = fragmentsMap.get(tabId);
        // Null when no enum entry matches. _replaceMainFragment then returns without switching.
        return mainFragment;
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Request codes 0 to 3 are handled the same way. Any other code is ignored.
	    switch (requestCode) {
	    	case 0:
	    	case 1:
	    	case 2:
	    	case 3:
	    		// Cleared for every handled result, so a cancelled pick leaves the flag false.
	    		Globals.isPreparingVideo = false;
	
	    		if (resultCode == RESULT_OK) {
	    			Globals.isPreparingVideo = true;
	    			ImageManager imageManager = new ImageManager();
	    			// Uses the data uri of the result when there is one. Otherwise it uses the
	    			// capture uri kept by AssetInputDialog.
	    			imageManager.resizeAndSave(intent != null && intent.getData() != null ? intent.getData() : AssetInputDialog.captureUri);
	    		}
	    		break;
	    	default:
	    		break;
	    }
	}

	public void requestAsset(final ClearViewFragment fragment) {
		// The caller is stored even when no dialog opens, so assetToUploadReady can later route
		// the file.
		assetInputDialogCaller = fragment;
		Boolean onlyWithPhotosChoices = false;
		// A caller that is not a PostAssetInputFragment gets no dialog while offline and only
		// photo choices while online. A null caller or a PostAssetInputFragment gets every choice.
		if (fragment != null && !(fragment instanceof PostAssetInputFragment)) {
			if (!Globals.connectionStatus) {
				return;  
			} else {
				onlyWithPhotosChoices = true;
			}
		}
		showAssetInputDialog(onlyWithPhotosChoices);
	}
	
	public void assetToUploadReady(final String savedPath, final String mimeType) {
	    Globals.debug("MainActivity assetToUploadReady:"+this);
	    // Routes the saved file by priority: a profile caller first, then an open diary entry,
	    // then the rooms, blogs and home adapters, checked in that order. Only the first matching
	    // branch runs.
	    if (assetInputDialogCaller != null && assetInputDialogCaller instanceof ProfileMainFragment) {
	        ((ProfileMainFragment) assetInputDialogCaller).loadingIndicator.setVisibility(View.VISIBLE);
	        final AssetInfo asset = new AssetInfo();
	        asset.filePathToUpload = savedPath;
	        asset.isForProfile = true;
	        asset.setNewImageToUpload(savedPath, mimeType);
	        runOnUiThread(new Runnable() {
	            public void run() {
	                ((ProfileMainFragment)assetInputDialogCaller).saveUpdateHeaderImg(asset);
	            }
	        });
	    } else if (StateVars.diaryEntryInfo != null) {
	        // For a diary entry, the asset is always added to StateVars.unsavedAssets. The entry
	        // fragment is updated only when it is the adapter's current target.
	        final AssetInfo info = new AssetInfo();
	        info.filePathToUpload = savedPath;
	        info.isForProfile = false;
	        info.setNewImageToUpload(savedPath, mimeType);
	        StateVars.unsavedAssets.add(info);
	        if (diariesMainFragment != null && diariesMainFragment.pageAdapter != null && diariesMainFragment.pageAdapter.targetFragment == diariesMainFragment.pageAdapter.diaryEntryFragment) {
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    diariesMainFragment.pageAdapter.diaryEntryFragment.updateAssets(info);
	                }
	            });
	        }
	    } else if (roomsMainFragment != null && roomsMainFragment.roomsPageAdapter != null) {
	        // The first non-null adapter among rooms, blogs and home wins. If its target is
	        // neither comments nor posts, the file is not attached anywhere.
	        if (roomsMainFragment.roomsPageAdapter.commentsFragment != null && roomsMainFragment.roomsPageAdapter.targetFragment == roomsMainFragment.roomsPageAdapter.commentsFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    roomsMainFragment.roomsPageAdapter.commentsFragment.updateCommentsAssets(asset);
	                }
	            });
	        } else if (roomsMainFragment.roomsPageAdapter.postsFragment != null && roomsMainFragment.roomsPageAdapter.targetFragment == roomsMainFragment.roomsPageAdapter.postsFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    roomsMainFragment.roomsPageAdapter.postsFragment.updatePostAssets(asset);
	                }
	            });
	        }
	    } else if (blogsMainFragment != null && blogsMainFragment.blogsPageAdapter != null) {
	        if (blogsMainFragment.blogsPageAdapter.commentsFragment != null && blogsMainFragment.blogsPageAdapter.targetFragment == blogsMainFragment.blogsPageAdapter.commentsFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    blogsMainFragment.blogsPageAdapter.commentsFragment.updateCommentsAssets(asset);
	                }
	            });
	        } else if (blogsMainFragment.blogsPageAdapter.postsFragment != null && blogsMainFragment.blogsPageAdapter.targetFragment == blogsMainFragment.blogsPageAdapter.postsFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    blogsMainFragment.blogsPageAdapter.postsFragment.updatePostAssets(asset);
	                }
	            });
	        }
	    } else if (homeMainFragment != null && homeMainFragment.pageAdapter != null) {
	        // Home uses socialFragment in the role that postsFragment plays for rooms and blogs.
	        if (homeMainFragment.pageAdapter.commentsFragment != null && homeMainFragment.pageAdapter.targetFragment == homeMainFragment.pageAdapter.commentsFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    homeMainFragment.pageAdapter.commentsFragment.updateCommentsAssets(asset);
	                }
	            });
	        } else if (homeMainFragment.pageAdapter.socialFragment != null && homeMainFragment.pageAdapter.targetFragment == homeMainFragment.pageAdapter.socialFragment) {
	            final AssetInfo asset = new AssetInfo();
	            asset.filePathToUpload = savedPath;
	            asset.isForProfile = false;
	            asset.setNewImageToUpload(savedPath, mimeType);
	            runOnUiThread(new Runnable() {
	                public void run() {
	                    homeMainFragment.pageAdapter.socialFragment.updatePostAssets(asset);
	                }
	            });
	        }
	    }
	    // Cleared after routing, so the next pick starts with no caller unless requestAsset sets
	    // one again.
	    assetInputDialogCaller = null;
	}

	
	 public void showAssetInputDialog(Boolean onlyPhotosChoices) {
	         // Constructing the dialog is what shows it. hideAssetInputDialog is the only place in
	         // this class that closes it.
	         assetInputDialog = new AssetInputDialog(onlyPhotosChoices);
	 }

	
	 public void hideAssetInputDialog() {
	         // Requires an open dialog. onBackPressed calls this only when assetInputDialog is
	         // non-null.
	         assetInputDialog.removeDialog();
	         assetInputDialog = null;
	 }

	@Override
	public void onClick(View v) {
		// Clicks before _setupButtons, while the id is still null, are ignored.
		if (activeTabButtonID != null) {
			// Pressing the selected tab sends that tab's adapter back to its root page, but only
			// while its fragment is resumed and it has an adapter.
			if (activeTabButtonID == v.getId()) { //pressed already selected tab
				Globals.hideLoadingIndicator();
				switch(MainTabsEnum.fromId(activeTabButtonID)) {
					case HOME: {
						if (Globals.HomeFragmentResumed && homeMainFragment.pageAdapter != null) {
							homeMainFragment.pageAdapter.gotoRootFragment();
						}
						break;
					}
					case BLOGS: {
						if (Globals.BlogsFragmentResumed && blogsMainFragment.blogsPageAdapter != null) {
							blogsMainFragment.blogsPageAdapter.gotoRootFragment();
						}
						break;
					}
					case DIARIES: {
						if (Globals.DiariesFragmentResumed && diariesMainFragment.pageAdapter != null) {
							diariesMainFragment.pageAdapter.gotoRootFragment();
						}
						// falls through to the rooms check
					}
					case ROOMS: {
						if (Globals.RoomsFragmentResumed && roomsMainFragment.roomsPageAdapter != null) {
							roomsMainFragment.roomsPageAdapter.gotoRootFragment();
						}
						break;
					}
					case POLLS: {
						if (Globals.PollsFragmentResumed && pollsMainFragment.pollsPageAdapter != null) {
							pollsMainFragment.pollsPageAdapter.gotoRootFragment();
						}
						break;
					}
				}
			} else { //pressed a different tab
				// Tab ids are compared with button view ids, so a button id selects its tab
				// directly.
				if (v.getId() == MainTabsEnum.HOME.tabId) {
					_constructAndFillHomeFragment();
				} else {
					Globals.notificationRequestFromActivity = true;
					// If switching fails with an exception, the app falls back to the home tab.
					try {
						_replaceMainFragment(v.getId(), null, null);
					} catch (Exception e) {
						activeTabButtonID = MainTabsEnum.HOME.tabId;
						_constructAndFillHomeFragment();
					}
				}
				
				
			}
		}
	}
	
	public void toggleTabButtons(int buttonId) { //pointer to newly pressed tab button id
		// Only the image and the background change. The text set up in _setupButtons stays.
		// Example: with home selected and rooms pressed, home gets tab_button1 with tab_bg, and
		// rooms gets tab_button2_on with tab_bg_on.
		if (activeTabButtonID != null) {
		    TextImageButton button = tabButtonsViews.get(activeTabButtonID);
		    button.setImageResource(tabButtonsResourceIdsOff.get(activeTabButtonID)[0]);
			button.setBackgroundResource(R.drawable.tab_bg);
		}
		// The id must be one of the five button ids, or the lookup returns null and the call
		// fails.
		TextImageButton button = tabButtonsViews.get(buttonId);
	    button.setImageResource(tabButtonsResourceIdsOn.get(buttonId)[0]);
		button.setBackgroundResource(R.drawable.tab_bg_on);
		activeTabButtonID = buttonId;
	}

	public void notifyDidFailWithError(String errStr) {
        // Shows the error with only an OK button. This activity is the listener, and its dialog
        // onClick does nothing.
        this.showMessage(errStr, false, this);	
	}

	@Override
	 public void onClick(DialogInterface dialog, int which) {
	}

    public Dialog showMessage(String body, boolean buttonsOnly, DialogInterface.OnClickListener clickListener) {
       	// The dialog shows only the message view. Both buttons share one listener, which can tell
       	// them apart by the which argument.
       	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	TextView title = new TextView(this);
    	title.setText("");
    	title.setPadding(10, 10, 10, 10);
    	title.setGravity(Gravity.CENTER);
    	title.setTextSize(23);
    	TextView msg = new TextView(this);
    	msg.setText(body);
    	msg.setPadding(10, 10, 10, 10);
    	msg.setGravity(Gravity.CENTER);
    	msg.setTextSize(18);
    	builder.setView(msg);
    	// Not cancelable, so only the buttons close it.
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.ok, clickListener);
    	// True adds a cancel button next to OK.
    	if (buttonsOnly) {
    		builder.setNegativeButton(R.string.cancel, clickListener);
    	}
    	AlertDialog dialog = builder.create();
    	dialog.show();
   	
        return dialog;
     }

	@Override
	protected void onDestroy() {
    	Globals.debug("MainActivity onDestroy:"+this);
		super.onDestroy();
	}

	public void showSettings(View view) {
		Object frag = view.getTag();
		if (frag != null && frag instanceof ClearViewFragment) {
			((ClearViewFragment)frag).showLogout();
		}
	}
	
	public void showExtraInfo(CVInfo cvInfo, Object controller) {
		// The notifier of the notification must be a diary entry, because _replaceMainFragment
		// casts the extra info to DiaryEntryInfo. The controller argument is not used.
		_replaceMainFragment(MainTabsEnum.DIARIES.tabId, null, (CVInfo) ((NotificationInfo)cvInfo).notifier);
	}

	public boolean showInfo(GeneralInfo info, Object controller) {
		// Returns true only for notifications of the email, news, PM, page and task-text types.
		boolean showDescr = false;
		infoToShow = info;
		if (infoToShow instanceof NotificationInfo) {
			if (infoToShow.type == GeneralInfo.InfoType.InfoTypeEmail || infoToShow.type == GeneralInfo.InfoType.InfoTypeNews || infoToShow.type == GeneralInfo.InfoType.InfoTypePM || infoToShow.type == GeneralInfo.InfoType.InfoTypePage || infoToShow.type == GeneralInfo.InfoType.InfoTypeTaskText) {
				showDescr = true;
			} else {
				// Other notifications are replaced by their notifier. For example, a notification
				// whose notifier is a PollInfo opens the polls tab with that poll.
				infoToShow = (GeneralInfo) ((NotificationInfo)info).notifier;
			}
		}
		// Picks the tab from the runtime type. An info of none of these four types switches
		// nothing.
		if (infoToShow instanceof DiaryInfo) {
			_replaceMainFragment(MainTabsEnum.DIARIES.tabId, infoToShow, null);
		} else if (infoToShow instanceof RoomInfo) {
			_replaceMainFragment(MainTabsEnum.ROOMS.tabId, infoToShow, null);
		} else if (infoToShow instanceof BlogInfo) {
			_replaceMainFragment(MainTabsEnum.BLOGS.tabId, infoToShow, null);
		} else if (infoToShow instanceof PollInfo) {
			_replaceMainFragment(MainTabsEnum.POLLS.tabId, infoToShow, null);
		}
		return showDescr;
	}

	/**
	 * An open asset dialog takes the back press alone. Otherwise the first tab whose resumed flag
	 * is set decides, in the order diaries, home, blogs, rooms, polls. At a tab's root fragment
	 * (its list page, or the check-later page that replaces an empty list) the system back runs.
	 * Deeper, the page adapter steps back. Blogs, rooms and polls cancel
	 * their manager on every back press, while diaries and home cancel only at the root. Blogs,
	 * rooms and polls ignore back when their adapter is null; diaries and home then run the system
	 * back.
	 */
	@Override
	public void onBackPressed() {
		if (assetInputDialog != null) {
			this.hideAssetInputDialog();
		} else {
			// The loading indicator is hidden before the back press is routed to a tab.
			Globals.hideLoadingIndicator();
			if (Globals.DiariesFragmentResumed) {
				if (diariesMainFragment == null || diariesMainFragment.pageAdapter == null || diariesMainFragment.pageAdapter.targetFragment == diariesMainFragment.pageAdapter.diariesFragment || diariesMainFragment.pageAdapter.targetFragment == diariesMainFragment.pageAdapter.checkLaterFragment) {
					if (diariesManager != null) {
						diariesManager.cancel();
					}
					super.onBackPressed();
				} else {
					((ClearViewFragment)diariesMainFragment.pageAdapter.targetFragment).pageAdapter.onBackPressed();
				}
			} else if (Globals.HomeFragmentResumed) {
				if (homeMainFragment != null && homeMainFragment.pageAdapter != null) {
					if (homeMainFragment.pageAdapter.targetFragment == homeMainFragment.pageAdapter.welcomeFragment) {
						if (homeManager != null) {
							homeManager.cancel();
						}
						super.onBackPressed();
					} else {
						homeMainFragment.pageAdapter.onBackPressed();
					}
				} else {
					super.onBackPressed();
				}
			} else if (Globals.BlogsFragmentResumed) {
				if (blogsMainFragment != null && blogsMainFragment.blogsPageAdapter != null) {
					if(blogsManager != null) { 
						blogsManager.cancel();
					}
					if (blogsMainFragment.blogsPageAdapter.targetFragment == blogsMainFragment.blogsPageAdapter.blogsFragment || blogsMainFragment.blogsPageAdapter.targetFragment == blogsMainFragment.blogsPageAdapter.checkLaterFragment) {
						super.onBackPressed();
					} else {
						blogsMainFragment.blogsPageAdapter.onBackPressed();
					}
				}
			} else if (Globals.RoomsFragmentResumed) {
				if (roomsMainFragment != null && roomsMainFragment.roomsPageAdapter != null) {
					if(roomsManager != null) { 
						roomsManager.cancel();
					}
					if (roomsMainFragment.roomsPageAdapter.targetFragment == roomsMainFragment.roomsPageAdapter.roomsFragment || roomsMainFragment.roomsPageAdapter.targetFragment == roomsMainFragment.roomsPageAdapter.checkLaterFragment) {
						super.onBackPressed();
					} else {
						roomsMainFragment.roomsPageAdapter.onBackPressed();
					}
				}
			} else if (Globals.PollsFragmentResumed) {
				if (pollsMainFragment != null && pollsMainFragment.pollsPageAdapter != null) {
					if(pollsManager != null) {
						pollsManager.cancel();
					}
					if (pollsMainFragment.pollsPageAdapter.targetFragment == pollsMainFragment.pollsPageAdapter.pollsFragment || pollsMainFragment.pollsPageAdapter.targetFragment == pollsMainFragment.pollsPageAdapter.checkLaterFragment) {
						super.onBackPressed();
					} else {
						pollsMainFragment.pollsPageAdapter.onBackPressed();
					}
				}
			} else {
				super.onBackPressed();
			}
		}
	}
	
	

	public void saveManagerDidSaveInfo(CVSaveManager manager, CVInfo info) {
		// Every existing receiver is told about the save. The home manager hears first and the
		// home fragment last. A saved diary entry also reaches the home manager through
		// didSaveDiaryEntry.
		if (homeManager != null) {
			 homeManager.didSaveInfo(info);
		 }
		if (diariesMainFragment != null) {
			diariesMainFragment.saveManagerDidSaveInfo(manager, info);
		}
		if (roomsMainFragment != null) {
			roomsMainFragment.saveManagerDidSaveInfo(manager, info);
		}
		if (blogsMainFragment != null) {
			blogsMainFragment.saveManagerDidSaveInfo(manager, info);
		}
		if (homeManager != null && info.infoType == CVInfo.CVInfoType.CVInfoTypeDiaryEntryInfo) {
			 homeManager.didSaveDiaryEntry((DiaryEntryInfo) info);
		}
		if (homeMainFragment != null) {
			homeMainFragment.saveManagerDidSaveInfo(manager, info);
		}
	}

	public void saveManagerDidFailSaveInfo(CVSaveManager manager, CVInfo info) {
		// Failures reach only the diaries and home fragments.
		if (diariesMainFragment != null) {
			diariesMainFragment.saveManagerDidFailSaveInfo(manager, info);
		}
		if (homeMainFragment != null) {
			homeMainFragment.saveManagerDidFailSaveInfo(manager, info);
		}
	}

	public void saveManagerWillSaveInfo(CVSaveManager manager, CVInfo info) {
		// The will-save notice reaches the diaries, rooms and home fragments, if they exist.
		if (diariesMainFragment != null) {
			diariesMainFragment.saveManagerWillSaveInfo(manager, info);
		}
		if (roomsMainFragment != null) {
			roomsMainFragment.saveManagerWillSaveInfo(manager, info);
		}
		if (homeMainFragment != null) {
			homeMainFragment.saveManagerWillSaveInfo(manager, info);
		}
	}
	
	public void showFullScreenGallery(int position, List<AssetInfo> assets) {
		// The gallery is passed through Globals. The list is rebuilt from the assets, each item
		// with an empty string as its first argument, and the start index is stored, before the
		// activity starts. The position is not checked against the list size.
		Globals.galleryItemsInfoShowing.clear();
		for (AssetInfo asset : assets) {
			GalleryItemInfo item = new GalleryItemInfo("", asset);
			Globals.galleryItemsInfoShowing.add(item);
		}
		Globals.imageIdxShowing = position;
		// Built with the application context. The gallery activity reads its items from Globals.
		Intent intent = new Intent(Globals.context, FullScreenImageActivity.class);
		this.startActivity(intent);
	}
	
	public void notifyConnectionStatusChanged(boolean connExists) {
		// Scheduled saving restarts only when a connection comes back. A lost connection does not
		// stop it here.
		if (Globals.saveManager != null && connExists)  {
			Globals.saveManager.restartScheduledSaving();
		}
		// Only the first tab, in the order home, diaries, rooms, blogs, polls, whose adapter has a
		// target fragment is told. cleanPageAdapters normally leaves only the shown tab with an
		// adapter.
		if (homeMainFragment != null && homeMainFragment.pageAdapter != null && homeMainFragment.pageAdapter.targetFragment != null) {
			homeMainFragment.pageAdapter.targetFragment.connectionStatusChanged(connExists);
		} else if (diariesMainFragment != null && diariesMainFragment.pageAdapter != null && diariesMainFragment.pageAdapter.targetFragment != null) {
			diariesMainFragment.pageAdapter.targetFragment.connectionStatusChanged(connExists);
		} else  if (roomsMainFragment != null && roomsMainFragment.roomsPageAdapter != null && roomsMainFragment.roomsPageAdapter.targetFragment != null) {
			roomsMainFragment.roomsPageAdapter.targetFragment.connectionStatusChanged(connExists);
		} else  if (blogsMainFragment != null && blogsMainFragment.blogsPageAdapter != null && blogsMainFragment.blogsPageAdapter.targetFragment != null) {
			blogsMainFragment.blogsPageAdapter.targetFragment.connectionStatusChanged(connExists);
		} else  if (pollsMainFragment != null && pollsMainFragment.pollsPageAdapter != null && pollsMainFragment.pollsPageAdapter.targetFragment != null) {
			pollsMainFragment.pollsPageAdapter.targetFragment.connectionStatusChanged(connExists);
		}
	}
    
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The difference between the root view and the main group heights. Example: root 1920
            // and group 1200 give 720, which is above 100, so the tab bar is hidden.
            int heightDiff = viewGroup.getRootView().getHeight() - viewGroup.getHeight();
            View bottomView = null;
            // The diary entry's bottom bar is hidden and shown with the tab bar only while a
            // DiaryEntryFragment is the diaries target.
            if (diariesMainFragment != null && diariesMainFragment.pageAdapter != null && diariesMainFragment.pageAdapter.targetFragment instanceof DiaryEntryFragment) {
            	DiaryEntryFragment diaryEntryFragment = diariesMainFragment.pageAdapter.diaryEntryFragment;
            	if (diaryEntryFragment != null) {
            		bottomView = diaryEntryFragment.bottomView;
            	}
            }
            if (heightDiff > 100) { // a large height difference is taken as the soft keyboard being shown
                if (tabContent != null && tabContent.getVisibility() == View.VISIBLE){
                    	tabContent.setVisibility(View.GONE);
                }
                if (bottomView != null && bottomView.getVisibility() == View.VISIBLE){
                	bottomView.setVisibility(View.GONE);
                }
            } else { // Closing keyboard
            	// Each view is shown again only if it is GONE, so a view that is hidden in some
            	// other way stays hidden.
            	if (tabContent != null && tabContent.getVisibility() == View.GONE){
                	tabContent.setVisibility(View.VISIBLE);
            	}
            	if (bottomView != null && bottomView.getVisibility() == View.GONE){
                	bottomView.setVisibility(View.VISIBLE);
            	}
            }
        }
    };

    /**
     * Cancelling runs over a copy, so a cancel that changes schedulersSet does not disturb the
     * iteration. The cancelled schedulers are put back in the set, so restartManagerSchedulers
     * starts again every one that was running.
     */
    public void suspendManagerSchedulers(){
    	Iterator<ClearViewScheduledService> iter = Globals.schedulersSet.iterator(); 
    	while (iter.hasNext()) {
    		ClearViewScheduledService elem = iter.next();
    		schedulersCopy.add(elem);
    	}
		for (int i = 0; i < schedulersCopy.size(); i++) {
			ClearViewScheduledService scheduler = schedulersCopy.get(i);
			scheduler.cancelScheduledSaving();
		}
    	Globals.schedulersSet.addAll(schedulersCopy);
		schedulersCopy.clear();
    }
    
    @Override
    public void onDetachedFromWindow() {
    	// Scheduled saving stops while the window is detached. onAttachedToWindow restarts it.
    	this.suspendManagerSchedulers();
    	super.onDetachedFromWindow();
    }
    
    @Override
    public void onAttachedToWindow() {
    	// Restarts every scheduler still in Globals.schedulersSet. After cleanManagers the set is
    	// empty, so nothing restarts.
    	this.restartManagerSchedulers();
    	super.onAttachedToWindow();
    }
    
    /**
     * Runs over a copy, since each restart removes its scheduler from the set and adds it again.
     * An exception from one scheduler is swallowed, so the rest are still restarted.
     */
    public void restartManagerSchedulers(){
    	Iterator<ClearViewScheduledService> iter = new ArrayList<ClearViewScheduledService>(Globals.schedulersSet).iterator(); 
    	while (iter.hasNext()) {
    		try {
    	    	ClearViewScheduledService scheduler = iter.next();
    	    	scheduler.restartScheduledSaving();
    		} catch (Exception e) {
        	}
    	}
    }
    
    public void cleanManagers() {
    	this.suspendManagerSchedulers();
    	// Emptying the set after the suspend keeps a later restartManagerSchedulers from reviving
    	// these schedulers.
    	Globals.schedulersSet.clear();
    	this.clearManagers();
    }
    
    private void clearManagers() {
       // Drops the singleton instance of each of the five managers.
       HomeManager.INSTANCE = null;
       RoomsManager.INSTANCE = null;
       DiariesManager.INSTANCE = null;
       BlogsManager.INSTANCE = null;
       PollsManager.INSTANCE = null;
    }
    
    private void cleanFragments() {
        // Drops the activity's references to the five tab fragments. fragmentsMap is not touched
        // here.
        if (blogsMainFragment != null) {
        	blogsMainFragment = null;
        }
        if (diariesMainFragment != null) {
        	diariesMainFragment = null;
        }
        if (pollsMainFragment != null) {
        	pollsMainFragment = null;
        }
        if (roomsMainFragment != null) {
        	roomsMainFragment = null;
        }
        if (homeMainFragment != null) {
        	homeMainFragment = null;
        }
    }
   
    public void clearAllPersistentData() {
    	// Schedulers are cancelled and dropped before the adapters, fragments, StateVars and the
    	// saved files under appSaveRoot are wiped.
    	this.cleanManagers();
    	this.cleanPageAdapters(0);
    	this.cleanFragments();
    	StateVars.clear();
        FileManager.deleteRecursive(new File(Globals.appSaveRoot));
        // The save manager's pending list is emptied as well, and the login form then replaces the
        // whole content.
        CVSaveManager.getInstance().mutToSaveInfos.clear();
    	this.notifyImplicitlyLoginFailed();
    }
    
}
