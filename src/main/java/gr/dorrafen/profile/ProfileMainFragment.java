/*
 * Builds a profile screen with a header (name, since-text, avatar, follow controls and a save
 * button) and four tabs whose pages live in a ProfileViewPagerAdapter that is created on first
 * use. The profile data flows in through UserProfileListener callbacks. A local restore or a
 * server update fills the header and then replays a tab1 click to refresh the pages. Saving a new
 * avatar goes through CVInfoListener callbacks, which write the asset back into the profile and
 * into the MainUserInfo singleton and rerun updateHeader. Grid scroll events slide the header in
 * or out by animating its top margin.
 */
package gr.dorrafen.profile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.blogs.BlogsMainFragment;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.GridViewScrollDirectionListener;
import gr.dorrafen.home.HomeMainFragment;
import gr.dorrafen.rooms.RoomsMainFragment;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVInfoListener;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.ProfileQuestionsHandler;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.user.UserProfile;
import gr.dorrafen.user.UserProfileListener;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.TouchableButton;
import gr.dorrafen.utils.TouchableImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the tabs, the avatar, the follow and unfollow buttons and the
 * save button, so onClick dispatches on which view was pressed.
 */
public class ProfileMainFragment extends ClearViewFragment implements View.OnClickListener, GridViewScrollDirectionListener, UserProfileListener, CVInfoListener
{
	protected ClearViewPager pager;
	protected LinearLayout myContainer;
	public View loadingIndicator;
	protected SmartImageView headerImage;
	protected TouchableImageButton followButton, unfollowButton;
	protected TouchableButton saveButton;
	protected TextView title, followLabel;
	protected TextView subtitle;
	private ImageView img_overlay;
    public ProfileViewPagerAdapter profilePageAdapter;
    protected Button tab1,tab2,tab3,tab4, tab;
    protected LinearLayout headerSectionLayout;
    protected int headerSectionHeight;
    protected TranslateAnimation showAnim, hideAnim ;
    /**
     * This is the raw value passed to Globals.getDimensionInDp to get the slide distance of
     * showAnim and hideAnim; duration is in milliseconds.
     */
    protected float totalHeight        = 270;  
    protected long duration            = 600;
    /**
     * Holds the tabs in order tab1 to tab4; toggleTabs walks this list to repaint them.
     */
    public List<Button> tabList        = new ArrayList<Button>(4);
    protected boolean firstTimeCreation = false;
    
    static final String baseAssetsUrl  = "file:///android_asset/";
    protected boolean hasUpdatedFromServer = false;

    public UserProfile profile;  
    public int titleId;
    protected boolean triggeredFromLocalRestore;
	
	/**
	 * Android recreates fragments through this no-argument constructor; with it, profile stays
	 * null.
	 */
	public ProfileMainFragment(){}

	/**
	 * The non-default constructor creates the UserProfile with this fragment as its listener, so
	 * the restore and update callbacks below arrive here.
	 */
	@SuppressLint("ValidFragment")
	public ProfileMainFragment(UserInfo user)
	{
		profile = new UserProfile(this);
		if(user != null){
			profile.updateFromUserInfo(user);
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The inflated view is kept in fragmentsView and reused when the fragment is shown again,
		// so lookups, listeners and animations are set up only the first time.
		if(fragmentsView == null)
		{
			headerSectionLayoutIsHidden = false;
			fragmentsView  = inflater.inflate(R.layout.fragment_profile_main, container, false);
			headerSectionLayout = (LinearLayout)fragmentsView.findViewById(R.id.profile_header_container);
			myContainer    = (LinearLayout)fragmentsView.findViewById(R.id.profile);	
			backbutton     = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
			pager = (ClearViewPager) fragmentsView.findViewById(R.id.profile_viewpager);
			img_overlay = (ImageView) fragmentsView.findViewById(R.id.profile_img_overlay);
			
			//The settings button of the header is reused as the save button
			saveButton     = (TouchableButton)fragmentsView.findViewById(R.id.home_settings);
			ApiHandler.setBackground(saveButton, getResources().getDrawable(R.drawable.form_but_save2));
			saveButton.setText(getResources().getString(R.string.TEXT_SAVE));
			
			// Width is switched to WRAP_CONTENT so the button grows to fit the save text instead
			// of keeping the settings button's size.
			saveButton.setPadding(8, 0, 8, 0);
			RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
			prm.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			saveButton.setLayoutParams(prm);

			// A null status is treated like an existing connection, so the button starts enabled.
			setupSaveButton(null);
			
			//Initializing the header
			TextView top_title = (TextView)fragmentsView.findViewById(R.id.top_title);
			top_title.setText("");
			title          = (TextView)fragmentsView.findViewById(R.id.profile_title);		
			subtitle       = (TextView)fragmentsView.findViewById(R.id.profile_description);	
			headerImage    = (SmartImageView)fragmentsView.findViewById(R.id.profile_img);
			headerImage.setOnClickListener(this);
			
			loadingIndicator = fragmentsView.findViewById(R.id.profileImgLoadingIndicator);
			
			followButton   = (TouchableImageButton)fragmentsView.findViewById(R.id.follow_button);
			unfollowButton = (TouchableImageButton)fragmentsView.findViewById(R.id.unfollow_button);
			followLabel    = (TextView)fragmentsView.findViewById(R.id.follow_label);			

			setupTabs();
			
			// Both animations keep their end position (fillAfter); showAnim slides down from the
			// computed height to zero and hideAnim slides the other way.
			showAnim = new TranslateAnimation(0, 0, -Globals.getDimensionInDp(totalHeight), 0 );

			showAnim.setDuration(duration); 
			showAnim.setFillAfter( true ); 

			hideAnim = new TranslateAnimation( 0, 0,0, -Globals.getDimensionInDp(totalHeight) ); 

			hideAnim.setDuration(duration); 
			hideAnim.setFillAfter( true );
			firstTimeCreation = true;
		}
		else
		{
			firstTimeCreation = false;
			// A View can have only one parent, so the cached view is detached from its previous
			// container before it is returned again.
			ViewGroup parent = (ViewGroup)fragmentsView.getParent();
			if (parent != null) parent.removeView(fragmentsView);
		}
				
        backbutton.setOnClickListener(pageAdapter);
        return fragmentsView;
	}
	
	/**
	 * Posts to the UI thread so it can be called from connectionStatusChanged on any thread. Only
	 * an explicit false dims the button to half alpha and drops its listener. True or null
	 * restores full alpha and the click handler.
	 */
	private void setupSaveButton(Boolean connExists)
	{
		final Boolean exists = connExists;
		Globals.mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if((exists != null) && !exists)
				{
					ApiHandler.setAlpha(saveButton, 0.5f);
					saveButton.setOnClickListener(null);
				}
				else
				{
					ApiHandler.setAlpha(saveButton, 1);
					saveButton.setOnClickListener(ProfileMainFragment.this);
				}
			}
		});
	}
	
	@Override
    public void connectionStatusChanged(boolean connExists)
    {
		setupSaveButton(connExists);
    	super.connectionStatusChanged(connExists);
    }

	public void onResume() 
	{
		super.onResume();	
	}

	private boolean headerSectionLayoutIsHidden;
	
	protected void setupTabs()
	{	     
		tab1 = (Button)fragmentsView.findViewById(R.id.profile_tab1);
		tab2 = (Button)fragmentsView.findViewById(R.id.profile_tab2);
		tab3 = (Button)fragmentsView.findViewById(R.id.profile_tab3);
		tab4 = (Button)fragmentsView.findViewById(R.id.profile_tab4);

		//Setting the tab images via code, using the ApiHandler
		ApiHandler.setBackground(tab1, getResources().getDrawable(R.drawable.profile_tab1));
		// The normal drawable id is stored on the tab itself so toggleTabs can look up its inverse
		// image later.
		tab1.setTag(Globals.toggleableImgResource,R.drawable.profile_tab1);
		ApiHandler.setBackground(tab2, getResources().getDrawable(R.drawable.profile_tab2));
		tab2.setTag(Globals.toggleableImgResource,R.drawable.profile_tab2);
		ApiHandler.setBackground(tab3, getResources().getDrawable(R.drawable.profile_tab3));
		tab3.setTag(Globals.toggleableImgResource,R.drawable.profile_tab3);
		ApiHandler.setBackground(tab4, getResources().getDrawable(R.drawable.profile_tab4));
		tab4.setTag(Globals.toggleableImgResource,R.drawable.profile_tab4);
		
		//Setting the on click listeners of the tabs
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);			
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		
		tabList.add(tab1);
		tabList.add(tab2);
		tabList.add(tab3);
		tabList.add(tab4);

		//setting the appropriate flags
		tab1.setTag(Globals.tabSelected, Globals.unselected);
		tab2.setTag(Globals.tabSelected, Globals.unselected);
		tab3.setTag(Globals.tabSelected, Globals.unselected);
		tab4.setTag(Globals.tabSelected, Globals.unselected);
	}
	
	@Override
	public void onClick(View v)
	{ 
		// Tabs 2 to 4 are pages of the pager that tab1 builds, so tab1 builds it first when they
		// are pressed before it.
		if(profilePageAdapter == null && (v.equals(tab2) || v.equals(tab3) || v.equals(tab4)))
			onClick(tab1);
		if(v.equals(tab1))
		{
			// A tab counts as selected only when its tabSelected tag, turned into a string, parses
			// as true. Pressing an already selected tab skips toggling and page creation.
			if(!Boolean.parseBoolean(String.valueOf(tab1.getTag(Globals.tabSelected))))
			{
				toggleTabs(tab1);
				//Initialize  profile questions view if its not initialized.
				
				if(profilePageAdapter == null){
					profilePageAdapter = new ProfileViewPagerAdapter(getChildFragmentManager(), pager, this ,null);
					pager.setAdapter(profilePageAdapter);
				}
				// Runs on every first selection of tab1, including each replayed click from the
				// profile callbacks.
				profilePageAdapter.putNewProfileQuestionsFragmentToList((ProfileQuestionsHandler)mainFragment);
			} else {
				// When tab1 is already selected, a click only refreshes the questions page, if it
				// is in the pager, and the host's options page.
				if(profilePageAdapter.fragmentsList.contains(profilePageAdapter.questionsFragment)) {
					profilePageAdapter.questionsFragment.updateContents(true);
					updateOptionsFragmentContents();
				}
			}
		}
		else if(v.equals(tab2))
		{
			if(!Boolean.parseBoolean(String.valueOf(tab2.getTag(Globals.tabSelected))))
			{
				toggleTabs(tab2);

				//Handle Badges
				profilePageAdapter.putNewBadgesFragmentToList();
			}
		}
		else if(v.equals(tab3))
		{
			if(!Boolean.parseBoolean(String.valueOf(tab3.getTag(Globals.tabSelected))))
			{
				toggleTabs(tab3);

				//Handle Photos
				profilePageAdapter.putNewPhotosFragmentToList();
			}
		}
		else if(v.equals(tab4))
		{
			if(!Boolean.parseBoolean(String.valueOf(tab4.getTag(Globals.tabSelected))))
			{
				toggleTabs(tab4);

				//Handle followers
				profilePageAdapter.putNewFollowFragmentToList((View.OnClickListener)mainFragment);
			}
		}
		else if(v.equals(headerImage))
		{	
			// Only the user's own profile can change its avatar; requestAsset gets this fragment
			// so the chosen asset can come back to it.
			if(profile.id == MainUserInfo.getInstance().id)
				Globals.mainActivity.requestAsset(this);
		}
		else if(v.equals(followButton))
		{
			profile.followUser();
		}
		else if(v.equals(unfollowButton))
		{
			profile.unFollowUser();
		}
		else if(v.equals(saveButton))
		{
			if(profilePageAdapter != null && profilePageAdapter.questionsFragment != null)
			{
				if(!profilePageAdapter.questionsFragment.onSaveButtonPress())
				{
					//Failed
				}
			}
		}
	}
		
	public void showMeWithAnimation()
	{
		// The flag makes repeated scroll notifications no-ops until the header has gone the other
		// way.
		if(headerSectionLayoutIsHidden)
		{
			headerSectionLayoutIsHidden = false;
			 LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)headerSectionLayout.getLayoutParams();
			 lp.topMargin = (int)Globals.getDimensionInDp(0);
			 headerSectionLayout.setLayoutParams(lp);
			
			Animation a = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)headerSectionLayout.getLayoutParams();
					lp.topMargin = (int)(0 * interpolatedTime);
					headerSectionLayout.setLayoutParams(lp);
				}
			};
			
			a.setDuration(300);
			headerSectionLayout.startAnimation(a);
		}
	}
	
	public void hideMeWithAnimation()
	{
		if(!headerSectionLayoutIsHidden)
		{
			headerSectionLayoutIsHidden = true;
			 LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)headerSectionLayout.getLayoutParams();
			 lp.topMargin = (int)Globals.getDimensionInDp(0);
			 headerSectionLayout.setLayoutParams(lp);
			 
			 // Target margin for the hide animation. applyTransformation scales it by
			 // interpolatedTime, so at 0.5 the margin is half of it, and at 1.0 it is the full
			 // value.
			 final int newTopMargin = (int)Globals.getDimensionInDp(-142);
			
			Animation a = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)headerSectionLayout.getLayoutParams();
					lp.topMargin = (int)(newTopMargin * interpolatedTime);
					headerSectionLayout.setLayoutParams(lp);
				}
			};
			
			a.setDuration(300);
			headerSectionLayout.startAnimation(a);
		}
	}
	
	/**
	 * Hides the header entirely; AnimTask calls it once an animation has ended.
	 */
	public void notifyAnimEnded(TranslateAnimation animation)
	{
		headerSectionLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void notifyGridViewScrolledUp(boolean scrolledUp)
	{
		// Scrolling up hides the header and scrolling down shows it.
		if(scrolledUp) hideMeWithAnimation();
		else showMeWithAnimation();
	}
	
	protected void retrieveProfileFromServer(){
		//request from server
		profile.retrieveUserDetailsFromServer();
	}
	
	@Override
	public void userProfileDidFinishRestoreFromLocal(UserProfile info) {
		// Set before the click so updateOptionsFragmentContents skips the host's options page for
		// data that came only from local storage.
		triggeredFromLocalRestore = true;
		Globals.mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onClick(tab1);
			}
		});
	}	
	@Override
	public void userProfileDidFinishUpdate(UserProfile profile) {
		// Marks server data as present, so later updateHeader calls do not fetch again until
		// infoDidFinishSaving clears the flag.
		hasUpdatedFromServer = true;
		triggeredFromLocalRestore = false;
		final UserProfile info = profile;
		Globals.mainActivity.runOnUiThread(new Runnable()
		{
			public void run(){
				try{
					updateHeaderContents(info);	
					/* Perform clicking on tab to refresh ui*/
					onClick(tab1);
				}catch(IllegalStateException e){ //Fragment not attached to activity
				}
			}
		});
	}
	
	@Override
	public void userProfileDidFinishFollowUnfollow(UserProfile profile) {}
	@Override
	public void userProfileDidFailWithError(UserProfile profile, Throwable error) {}	
	@Override
	public void userProfileDidFailWithMessage(UserProfile profile, String error) {}
	@Override
	public void preDestroyMe(Boolean isFromUserAction)
	{
		if(profilePageAdapter != null){
			// The adapter's pages are emptied before the base class tears the fragment down.
			profilePageAdapter.emptyAdapter(true, true);
		}
		super.preDestroyMe(isFromUserAction);
	}
	
	protected void updateHeaderContents(UserProfile profile){
		title.setText(profile.screenName);
		subtitle.setText(profile.since);
		
		// An empty thumbnail address falls back to the bundled avatar drawable.
		if(!profile.screenThumbAddress.isEmpty()){
			headerImage.setImageUrl(profile.screenThumbAddress);
		}else{
			headerImage.setImageDrawable(getResources().
					getDrawable(R.drawable.avatar));
		}
	}
	
	/**
	 * Repaints every tab in tabList and marks only the pressed tab selected. For example, pressing
	 * tab2 gives tab2 the drawable that imgInverseIdReferences maps from R.drawable.profile_tab2,
	 * while tab1, tab3 and tab4 get back their stored normal drawables.
	 */
	public void toggleTabs(Button pressedTab)
	{
		for(int i=1; i<=tabList.size(); i++)
		{
			tab = tabList.get(i-1);
			ApiHandler.setBackground(tab, getResources().getDrawable(tab.equals(pressedTab)?Globals.imgInverseIdReferences.get(Integer.valueOf(String.valueOf(tab.getTag(Globals.toggleableImgResource)))):Integer.valueOf(String.valueOf(tab.getTag(Globals.toggleableImgResource)))));
			
			if(tab.equals(pressedTab))
			{
				tab.setTag(Globals.tabSelected, Globals.selected);
			}
			else
			{
				tab.setTag(Globals.tabSelected, Globals.unselected);
			}
		}
	}
	
	public void updateHeader() {
		
		// The avatar overlay and the save button appear only when the profile belongs to the
		// signed-in user.
		if(profile.id == MainUserInfo.getInstance().id) {
			img_overlay.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
		} else {
			img_overlay.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
		
		// The first time, cached data is restored and shown at once, and the server is still asked
		// for fresh data. Afterwards, or when nothing is restored, the server is asked only until
		// an update has arrived.
		if(!hasUpdatedFromServer && !profile.restoredFromLocal && profile.restoreFromLocal()) {
			updateHeaderContents(this.profile); 
			if(!hasUpdatedFromServer) retrieveProfileFromServer();	
		} 
		else {
			if(!hasUpdatedFromServer){
				retrieveProfileFromServer();
			}
		}
	}
	
	public void saveUpdateHeaderImg(AssetInfo asset) {
		asset.saveListener = this;
		saveHeaderImg(asset);
	}
	
	private void saveHeaderImg(AssetInfo asset) {
		asset.beginSaving();
	}

	@Override
	public void infoDidFinishSaving(CVInfo asset) {
		// The new asset is copied into both this profile and the MainUserInfo singleton, so other
		// screens see the same avatar.
		profile.asset = (AssetInfo)asset;
		profile.screenThumbAddress = ((AssetInfo) asset).addressLarge;
		MainUserInfo.getInstance().asset = (AssetInfo)asset;
		MainUserInfo.getInstance().screenThumbAddress = profile.screenThumbAddress;
		// Clearing both flags makes updateHeader restore from the just-saved local copy and
		// request the server again.
		profile.restoredFromLocal = false;
		profile.saveLocally();
		hasUpdatedFromServer = false;
		updateHeader();
		
		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void infoDidFailWithError(Throwable e, CVInfo info) {
		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void infoDidFailWithMessage(String message, CVInfo info) {
		loadingIndicator.setVisibility(View.GONE);
	}

	/**
	 * Passes the questions page's profile to the options page of whichever host (home, rooms or
	 * blogs) holds this fragment. This happens only when that options page is currently in the
	 * host's adapter list and the refresh was not triggered by a local restore.
	 */
	public void updateOptionsFragmentContents() {
		//Update Options fragment, thus also the subqueston fragments too
		if(!triggeredFromLocalRestore && mainFragment instanceof HomeMainFragment){
			if(( (HomeMainFragment)(this.mainFragment)).pageAdapter.fragmentsList.contains(( (HomeMainFragment)(this.mainFragment)).pageAdapter.profileOptionsFragment))
				( (HomeMainFragment)(this.mainFragment)).pageAdapter.profileOptionsFragment.updateQuestion(profilePageAdapter.questionsFragment.profile);
		} else if(!triggeredFromLocalRestore && mainFragment instanceof RoomsMainFragment){
			if(( (RoomsMainFragment)(this.mainFragment)).roomsPageAdapter.fragmentsList.contains(( (RoomsMainFragment)(this.mainFragment)).roomsPageAdapter.profileOptionsFragment))
				( (RoomsMainFragment)(this.mainFragment)).roomsPageAdapter.profileOptionsFragment.updateQuestion(profilePageAdapter.questionsFragment.profile);
		} else if(!triggeredFromLocalRestore && mainFragment instanceof BlogsMainFragment){
			if(( (BlogsMainFragment)(this.mainFragment)).blogsPageAdapter.fragmentsList.contains(( ((BlogsMainFragment)mainFragment)).blogsPageAdapter.profileOptionsFragment))
				( (BlogsMainFragment)(this.mainFragment)).blogsPageAdapter.profileOptionsFragment.updateQuestion(profilePageAdapter.questionsFragment.profile);
		}
	}
	
	//Class for the Async Task
	class AnimTask extends AsyncTask<TranslateAnimation,Void,Integer>
	{
		private TranslateAnimation[] animations;
		private boolean busy = false;
		
		@Override
		protected Integer doInBackground(TranslateAnimation... animation)
		{
			// The array is kept so onPostExecute, which only receives the result, can pass the
			// animation on.
			animations = animation;
			busy = true;
			do
			{
				if(animation[0].hasEnded())
				{
					busy = false;	
				}
			}while(busy);
			return 1;
		}
		
		protected void onPostExecute(Integer result)
		{
			notifyAnimEnded(animations[0]);
		}
		
	}
}
