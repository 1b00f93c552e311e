/*
 * Shows the posts of one social topic in a refreshable list, with an input bar for writing posts,
 * attaching assets, liking and replying. onCreateView inflates the view once and reuses it, links
 * socialInfo into the shared StateVars, and either shows the cached entries or starts a server
 * update. onViewCreated restores the draft text and scroll position kept in StateVars, and
 * onDestroyView stores the draft there. New posts and likes are queued in Globals.saveManager and
 * the list is redrawn, while checkToAddEntriesFromSaveManager merges queued entries into the
 * server list before display. preDestroyMe unlinks StateVars, stops the posts manager's scheduled
 * saving and drops the manager.
 */
package gr.dorrafen.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.ButtonTag;
import gr.dorrafen.generic.PostAssetInputFragment;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsAssetInputView;
import gr.dorrafen.posts.PostsRefreshableListView;
import gr.dorrafen.social.SocialInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostInputViewListener;
import gr.dorrafen.ui.generic.WhiteboardView;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.List;

public class PostsSocialFragment extends PostAssetInputFragment implements View.OnClickListener, PostInputViewListener {

	/**
	 * Reused buffer for the merge. postsContents is pointed at this same list, so each new merge
	 * clears and refills what postsContents shows.
	 */
	private ArrayList<PostEntryInfo> mutAllEntries = new ArrayList<PostEntryInfo>(0);
	public SocialInfo socialInfo;
	public boolean caseOfSingleTopic = false;
	private ButtonTag buttonTag;
	/**
	 * Static, so an asset picked while no input view exists survives until the next onCreateView,
	 * which passes it to updatePostAssets; that call sets it back to null once the asset is shown.
	 */
	public static AssetInfo assetToUpdate;
	private TouchableButton infoButton;
	/**
	 * Spacer whose height postInputViewMeasureChange keeps equal to the input bar's measured
	 * height.
	 */
	private LinearLayout help_area;
	private TextView titleView;
	
	public PostsSocialFragment() {
		super();		
	}
	
	/**
	 * The annotation silences the lint rule that fragments be built only through the no-argument
	 * constructor; this one takes the topic directly.
	 */
	@SuppressLint("ValidFragment")
	public PostsSocialFragment(SocialInfo socialInfoP) {		
		socialInfo = socialInfoP;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept. On later calls it is detached from its old parent,
		// if it still has one, because Android refuses to add a view that already has a parent.
		if (fragmentsView == null) {
			fragmentsView = inflater.inflate(R.layout.fragment_posts, container, false);			
			listViewRefreshable = (PostsRefreshableListView) fragmentsView.findViewById(R.id.posts_listview);
			listViewRefreshable.setOnRefreshListener(this);
			backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
			if (pageAdapter != null) {
				backbutton.setOnClickListener(pageAdapter);
			}
			titleView = (TextView) fragmentsView.findViewById(R.id.top_title);
			infoButton = (TouchableButton) fragmentsView.findViewById(R.id.home_settings);
			ApiHandler.setBackground(infoButton, Globals.context.getResources().getDrawable(R.drawable.header_but_info2));
			infoButton.setOnClickListener(this);
			setupPostInputView(this, this);
			help_area = (LinearLayout) fragmentsView.findViewById(R.id.behind_edit);
			showWhiteBoardButton = (RelativeLayout) fragmentsView.findViewById(R.id.posts_slider);
			listViewRefreshable.isShowMore = true;			
		}
		else {
			if (fragmentsView.getParent() != null) ((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
		}
		
		// 0 means no title resource, so the layout's own text stays.
		if (titleId > 0) 
			titleView.setText(titleId);
		titleView.setSelected(true);
		// The whiteboard slider is hidden and unclickable on this page every time the view is
		// created.
		showWhiteBoardButton.setVisibility(ViewGroup.GONE);
		showWhiteBoardButton.setOnClickListener(null);
		
		// The same socialInfo already linked in StateVars means this topic's page is being shown
		// again, so its entries count as loaded and no server update starts.
		if (StateVars.socialInfo != null && StateVars.socialInfo == socialInfo) {
			hasUpdatedFromServer = true;
		}
		else {
			StateVars.socialInfo = socialInfo;			
		}

		// Only the adapter's current target page loads posts and reports to mainFragment; a page
		// created off screen keeps its view without loading.
		if ((pageAdapter != null) && (mainFragment != null) && pageAdapter.targetFragment == this) {
			if (hasUpdatedFromServer && (socialInfo.postsManager != null)) {
				updatePosts(socialInfo.postsManager.entries, 0);
			}
			else {		
				// The flag is set before updateFromServer so a later onCreateView shows the cached
				// entries instead of updating again; the list is then pointed at socialInfo's
				// posts manager.
				hasUpdatedFromServer = true;
				socialInfo.updateFromServer();
				((PostsRefreshableListView) listViewRefreshable).postManager = socialInfo.postsManager;
			}
			if (pageAdapter != null) {
				backbutton.setOnClickListener(pageAdapter);
			}
			mainFragment.fragmentDidCreateView(this);
		}
		// An asset picked while the view was gone is applied now.
		if (assetToUpdate != null) {
			updatePostAssets(assetToUpdate);			
		}
		return fragmentsView;
	}
	
	/**
	 * mainFragment must already be set when the fragment attaches, since it is called here without
	 * a null check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainFragment.fragmentDidAttachView(this);
	}
	
	/**
	 * Restores state kept in StateVars: the posts manager's scheduled saving restarts, a non-empty
	 * draft returns to the input field, and the list scrolls back to the saved position, where -1
	 * means none.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (socialInfo.postsManager != null) {
			socialInfo.postsManager.restartScheduledSaving();
		}
		if (StateVars.postsEntryText != null && !StateVars.postsEntryText.isEmpty()) {
			postInputView.textView.setText(StateVars.postsEntryText);
		}
		if (StateVars.postsLastVisiblePosition > -1) {
			listViewRefreshable.setSelection(StateVars.postsLastVisiblePosition);
		}
	}
		
	@Override
	public void onDestroyView() {
		// Keeps the draft for onViewCreated while the page stays open; a page the user closed is out of its adapter.
		StateVars.postsEntryText = (pageAdapter != null) ? String.valueOf(postInputView.textView.getText()) : null;
		WhiteboardView.dealloc();
		super.onDestroyView();
	}

	/**
	 * Builds postsContents from the server entries plus the entries queued in the save manager for
	 * this topic and entry type. Queued new entries are appended after the server entries. A
	 * queued entry that is not new replaces every entry already in the list with the same id, and
	 * is dropped if none matches. For example, server ids 5, 6, 7 with a queued edit of 6 and one
	 * new entry give 5, the queued 6, 7, then the new entry.
	 */
	@Override
	protected <T extends PostEntryInfo> void checkToAddEntriesFromSaveManager(List<T> contents) {
		List<PostEntryInfo> saveManagerEntries = Globals.saveManager.getPostEntriesWithPostsIDAndInfoType(socialInfo.id, socialInfo.postsManager.entryInfoType);
		mutAllEntries.clear();
		mutAllEntries.addAll(contents);
		for (PostEntryInfo entrySaveInfo : saveManagerEntries) {
			if (entrySaveInfo.isNew) {
				mutAllEntries.add(entrySaveInfo);
				continue;
			}
			for (int i = 0 ; i < mutAllEntries.size() ; i++) {
				PostEntryInfo entry = mutAllEntries.get(i);
				if (entry.id == entrySaveInfo.id) {
					mutAllEntries.set(i, entrySaveInfo);
				}
			}
		}
		postsContents = mutAllEntries;
	}
	
	/**
	 * Checked in order: the info button, the input bar's photo and send buttons, entry buttons
	 * carrying a ButtonTag, then avatar images tagged with a UserInfo under the Globals.userId
	 * key.
	 */
	@Override
	public void onClick(View v) {
		
		if (v.equals(infoButton)) {
			showInfo(socialInfo);
		}
		else if (v.equals(postInputView.photoButton)) {
			prepareToTakePhoto();
		}
		else if (v.equals(postInputView.sendButton)) {			
			sendPost();
		}
		else if ((v.getTag() != null) && (v.getTag() instanceof ButtonTag)) {			
			buttonTag = (ButtonTag) v.getTag();
			if ("butLike".equalsIgnoreCase(buttonTag.identity)) {
				// A like is queued as an idle entry with the like action and the upload flag set,
				// then the list is redrawn from the posts manager's entries.
				PostEntryInfo entryInfoToSave = (PostEntryInfo) buttonTag.info;
				entryInfoToSave.restoreFromLocalEssential();
				entryInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
				entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionLike;
				entryInfoToSave.needsUploadAction = true;
				Globals.saveManager.addInfoToQue(entryInfoToSave);
				updatePosts(socialInfo.postsManager.entries, 0);
				restorePostInputView();
			}
			else if ("butReply".equalsIgnoreCase(buttonTag.identity)) {
				PostEntryInfo entryInfo = (PostEntryInfo) buttonTag.info;
				// Reply opens a comments page for the entry through the home page adapter, with
				// the home fragment as the entry's listener; mainFragment must be a
				// HomeMainFragment for these casts.
				entryInfo.listener = (HomeMainFragment) mainFragment;
				entryInfo.restoreFromLocalEssential();
				((HomeMainFragment) mainFragment).pageAdapter.putNewCommentsFragmentToList(entryInfo);
				restorePostInputView();
			}
		}
		else if ((v instanceof SmartImageView) && (v.getTag(Globals.userId) != null) && (v.getTag(Globals.userId) instanceof UserInfo)) {
			((HomeMainFragment) mainFragment).pageAdapter.putExtraProfileFragmentToList((UserInfo) v.getTag(Globals.userId), this);
		}
			
	}
	
	private void sendPost() {
		// Sends only when there is text or an asset input view and no video is being prepared;
		// otherwise the tap does nothing.
		if (((postInputView.textView.getText().length() > 0) || (assetInputView != null)) && !Globals.isPreparingVideo) {
			// Scheduled saving is paused while the entry is built and queued, and restarted at the
			// end.
			socialInfo.postsManager.cancelScheduledSaving();
			PostEntryInfo entryInfoToSave = (PostEntryInfo) CVInfo.getNewInstanceFromInfoType(socialInfo.postsManager.entryInfoType);
			entryInfoToSave.parentPostsID = socialInfo.parentPostsID;
			entryInfoToSave.users = socialInfo.postsManager.users;
			entryInfoToSave.postsID = socialInfo.id;			
			entryInfoToSave.body = String.valueOf(postInputView.textView.getText());
			// biggest holds the id of the newest listed entry that is not new, from getBiggestID.
			entryInfoToSave.biggest = getBiggestID();
			entryInfoToSave.isNew = true;
			entryInfoToSave.postUser = MainUserInfo.getInstance();
			entryInfoToSave.postsManager = socialInfo.postsManager;
			entryInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
			entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionNew;
			entryInfoToSave.needsUploadAction = true;
			entryInfoToSave.commentType = socialInfo.postsManager.commentInfoType;
			if (assetInputView != null) {
				// Assets added before Send are moved onto the entry: copied into unsavedAssets,
				// then cleared from the input view and from StateVars.
				unsavedAssets.clear();
				unsavedAssets.addAll(assetInputView.assetsAddedPriorSendButtonPushed);
				assetInputView.assetsAddedPriorSendButtonPushed.clear();
				StateVars.unsavedAssets.clear();
				entryInfoToSave.updateAssetsToSave(unsavedAssets);
			}
			entryInfoToSave.postInit();			
			Globals.saveManager.addInfoToQue(entryInfoToSave);
			updatePosts(socialInfo.postsManager.entries, -1);
			restorePostInputView();
			socialInfo.postsManager.restartScheduledSaving();
		}
	}
	
	/**
	 * Resets the input bar to empty with the topic hint and a disabled send button. The asset
	 * input view is dropped only when it is attached to a parent.
	 */
	protected void restorePostInputView() {
		if ((assetInputView != null) && (assetInputView.getParent() != null)) {
			((ViewGroup) assetInputView.getParent()).removeView(assetInputView);
			assetInputView = null;
		}
		postInputView.textView.setText("");
		postInputView.textView.setHint(getResources().getString(R.string.post_to_topic));
		postInputView.enableSendButton(false);
		postInputView.post_assets_container.setVisibility(ViewGroup.GONE);
	}

	/**
	 * Scans from the end for the last entry that is not new and returns its id; an empty list or
	 * one with only new entries gives Integer.MAX_VALUE. For example, ids 3 and 8 followed by a
	 * new entry give 8.
	 */
	private int getBiggestID() {
		int biggest = Integer.MAX_VALUE;
		if (postsContents.size() > 0) {			
			PostEntryInfo postEntryInfo;
			for (int i = postsContents.size() - 1 ; i > -1 ; i--) {
				postEntryInfo = postsContents.get(i);
				if (!postEntryInfo.isNew) {
					biggest = postEntryInfo.id;
					break;
				}
			}
		}
		return biggest;
	}
	
	/**
	 * Copies the measured height onto help_area; the width is not used.
	 */
	public void postInputViewMeasureChange(int wid, int hei) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) help_area.getLayoutParams();
		param.height = hei;
		help_area.setLayoutParams(param);
	}

	/**
	 * Clears the shown entries, which after a merge is the same list as mutAllEntries, and
	 * releases the whiteboard.
	 */
	public void dealloc() {
		postsContents.clear();
		WhiteboardView.dealloc();
	}
	
	@Override
	public void preDestroyMe(Boolean isFromUserAction) {
		StateVars.socialInfo = null;	
		dealloc();
		if (socialInfo.postsManager != null) {
			socialInfo.postsManager.cancelScheduledSaving();
			socialInfo.postsManager = null;
		}
		clearUnusedAssets();
		super.preDestroyMe(isFromUserAction);
	}
	
	/**
	 * Without an input view the asset waits in assetToUpdate. Otherwise the first asset creates
	 * and shows the asset input view, later ones are added to it, and the send button is enabled.
	 */
	public void updatePostAssets(AssetInfo asset) {
		if (postInputView == null) {
			assetToUpdate = asset;
		}
		else {
			if (assetInputView == null) {			
				assetInputView = new PostsAssetInputView(this);
				assetInputView.updateAssetInputView(asset);
				postInputView.post_assets_container.addView(assetInputView);
				postInputView.post_assets_container.setVisibility(ViewGroup.VISIBLE);
			}
			else {
				assetInputView.updateAssetInputView(asset);
			}			
			postInputView.hasPhotos = true;
			postInputView.enableSendButton(true);
			assetToUpdate = null;
		}
	}
}
