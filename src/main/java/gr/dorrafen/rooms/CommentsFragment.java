/*
 * Shows one post entry followed by its comments and lets the user write a new comment, with or
 * without a photo. onCreateView builds the view once and reuses it. It uses the shared
 * StateVars.postCommentInfo to decide whether to fetch comments or redraw the ones already held.
 * updateComments rebuilds the rows as the entry, its comments, then the matching comments held by
 * the save manager. sendComment queues a new comment there and redraws. onDestroyView,
 * onViewCreated and preDestroyMe keep or clear the draft and the current entry in StateVars.
 */
package gr.dorrafen.rooms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.blogs.BlogEntryInfo;
import gr.dorrafen.blogs.BlogsMainFragment;
import gr.dorrafen.clearview.R;
import gr.dorrafen.generic.PostAssetInputFragment;
import gr.dorrafen.home.HomeMainFragment;
import gr.dorrafen.posts.PostCommentInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsAssetInputView;
import gr.dorrafen.social.SocialEntryInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.CVSaveInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostInputViewListener;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.ArrayList;
import java.util.List;

public class CommentsFragment extends PostAssetInputFragment implements View.OnClickListener, PostInputViewListener {

	public List<PostCommentInfo> postComments = new ArrayList<PostCommentInfo>(0);
	/**
	 * This is the adapter's backing list, and the adapter holds this same list object. Index 0 is
	 * the entry and the remaining rows are comments.
	 */
	public List<CVSaveInfo> postCommentsPlusPostEntry = new ArrayList<CVSaveInfo>(0);
	public PostEntryInfo topicEntryInfo;
	public PostCommentsArrayAdapter adapter;
	// LinearLayout =================
	private LinearLayout help_area;
	private boolean gotolast;
	// TouchableButton ==============
	private TouchableButton  infoButton;
	// TextView =====================
	private TextView titleView;
	
	/**
	 * The platform re-creates fragments through a public no-argument constructor. A fragment built
	 * this way has no topicEntryInfo.
	 */
	public CommentsFragment() {

	}
	
	@SuppressLint("ValidFragment")
	public CommentsFragment(PostEntryInfo entryInfo) {

		topicEntryInfo = entryInfo;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated only once and kept in fragmentsView. On later calls it is only
		// detached from its old parent, because a view can have just one parent.
		if (fragmentsView == null) {

			fragmentsView = inflater.inflate(R.layout.fragment_comments, container, false);

			listView = (ListView)fragmentsView.findViewById(R.id.comments_listview);
			// Always-scroll keeps the list at its bottom as rows are added, until updateComments
			// turns this off.
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
			
			if (pageAdapter != null) {
				
				backbutton.setOnClickListener(pageAdapter);
				
			}
			
			titleView = (TextView)fragmentsView.findViewById(R.id.top_title);
			titleView.setText(getResources().getString(R.string.title_comments));
			titleView.setSelected(true);

			infoButton = (TouchableButton)fragmentsView.findViewById(R.id.home_settings);
			ApiHandler.setBackground(infoButton, Globals.context.getResources().getDrawable(R.drawable.header_but_info2));
			infoButton.setOnClickListener(this);

			setupPostInputView(this, this);
			
			fragmentsView.findViewById(R.id.posts_slider).setVisibility(View.GONE);
			help_area = (LinearLayout)fragmentsView.findViewById(R.id.behind_edit);
			
		}
		else if (fragmentsView.getParent() != null) {

			((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);

		}
		
		// If StateVars still points at this same entry, its comments were already fetched, so the
		// held ones are redrawn instead. Otherwise this entry becomes the current one.
		if (StateVars.postCommentInfo != null && StateVars.postCommentInfo == topicEntryInfo) {
			
			hasUpdatedFromServer = true;
			
		}
		else {
			
			StateVars.postCommentInfo = topicEntryInfo;
			
		}

		
		// Only the page the adapter currently targets loads or redraws comments and reports its
		// view to the main fragment.
		if (pageAdapter != null && mainFragment != null && pageAdapter.targetFragment == this) {
			
			if (!hasUpdatedFromServer) {
				
				hasUpdatedFromServer = true;
				topicEntryInfo.retrieveComments();
				topicEntryInfo.startScheduledRequests();
				
			}
			else {
				
				// Passing false leaves the scroll position alone, unless the list was empty
				// before.
				updateComments(topicEntryInfo.comments, false);
				
			}
		
			if (pageAdapter != null) {

				backbutton.setOnClickListener(pageAdapter);

			}

			mainFragment.fragmentDidCreateView(this);

		}
		
		return fragmentsView;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Restores the draft that onDestroyView kept, and the last visible row stored in
		// StateVars. A value of -1 or below means no row was stored.
		if (StateVars.postsCommentsEntryText != null && !StateVars.postsCommentsEntryText.isEmpty()) {
		
			postInputView.textView.setText(StateVars.postsCommentsEntryText);
			
		}
		
		if (StateVars.postsLastVisiblePosition > -1) {

			listView.setSelection(StateVars.postsLastVisiblePosition);

		}
		
	}
	
	/**
	 * A null list leaves everything untouched. The backing list is refilled in place, and a first
	 * fill always jumps to the end. For example, the entry, three comments and one saved comment
	 * make five rows.
	 */
	public void updateComments(List<PostCommentInfo> comments, boolean gotolast) {
		
		if (comments != null) {
			
			this.postComments = comments;

			if (postCommentsPlusPostEntry.isEmpty()) {
				gotolast = true;
			}
			postCommentsPlusPostEntry.clear();
			postCommentsPlusPostEntry.add(topicEntryInfo);
			postCommentsPlusPostEntry.addAll(postComments);
			postCommentsPlusPostEntry.addAll(checkToAddEntriesFromSaveManager());
			
			// The adapter is created on the first fill with this fragment as the click listener.
			// Later fills hand it the list and notify it.
			if (adapter == null) {
				
				adapter = new PostCommentsArrayAdapter(Globals.context, R.layout.post_entry_row, postCommentsPlusPostEntry, this);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
				
			}
			else {
				
				adapter.contents = postCommentsPlusPostEntry;
				adapter.notifyDataSetChanged();
				
			}

			// After jumping to the end, transcript mode is switched off so later changes no longer
			// snap the list to the bottom.
			if (gotolast) {
				listView.setSelection(postCommentsPlusPostEntry.size());
				
				listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
			}
			
			
		}

	}

	/**
	 * Picks the comment info type from the entry's class, defaulting to post comments. It then
	 * asks the save manager for comments with that type under this entry's id.
	 */
	private <T extends PostCommentInfo> List<PostCommentInfo> checkToAddEntriesFromSaveManager() {
		
		CVInfo.CVInfoType type = CVInfo.CVInfoType.CVInfoTypePostCommentInfo;
		if (topicEntryInfo instanceof TopicEntryInfo) {
			type = CVInfo.CVInfoType.CVInfoTypeTopicCommentInfo;
		} else if (topicEntryInfo instanceof BlogEntryInfo) {
			type = CVInfo.CVInfoType.CVInfoTypeBlogCommentInfo;
		} else if (topicEntryInfo instanceof SocialEntryInfo) {
			type = CVInfo.CVInfoType.CVInfoTypeSocialCommentInfo;
		}
		return Globals.saveManager.getPostCommentsWithEntryIDAndInfoType(topicEntryInfo.id, type);
		
	}

	/**
	 * Left empty: this fragment adds saved comments through the private no-argument overload in
	 * updateComments.
	 */
	@Override
	protected <T extends PostEntryInfo> void checkToAddEntriesFromSaveManager(List<T> contents) {
		
	}

	/**
	 * The asset view is removed and nulled only when it is attached. This matters because
	 * sendComment treats a non-null assetInputView as an attached photo.
	 */
	@Override protected void restorePostInputView() {
		
		if (assetInputView != null && assetInputView.getParent() != null) {
			
			((ViewGroup)assetInputView.getParent()).removeView(assetInputView);
			assetInputView = null;

		}
		
		postInputView.textView.setText("");
		postInputView.textView.setHint(getResources().getString(R.string.write_comment));
		postInputView.enableSendButton(false);
		postInputView.post_assets_container.setVisibility(View.GONE);

	}
	
	@Override
	public void onClick(View v) {
		
		// The info button shows the info of whatever the host type holds, and does nothing when
		// that page is null. An avatar tagged with a UserInfo under Globals.userId opens that
		// user's profile in the same host.
		if (v.equals(infoButton)) {

			if (mainFragment instanceof RoomsMainFragment) {

				if (((RoomsMainFragment)mainFragment).roomsPageAdapter.postsFragment != null) {

					showInfo(((RoomsMainFragment)mainFragment).roomsPageAdapter.postsFragment.topicInfo);

				}

			}
			else if (mainFragment instanceof BlogsMainFragment) {
				
				if (((BlogsMainFragment)mainFragment).blogsPageAdapter.postsFragment != null) {

					showInfo(((BlogsMainFragment)mainFragment).blogsPageAdapter.postsFragment.blogInfo);

				}
				
			}
			else if (mainFragment instanceof HomeMainFragment) {
				
				if (((HomeMainFragment)mainFragment).pageAdapter.socialFragment != null) {

					showInfo(((HomeMainFragment)mainFragment).pageAdapter.socialFragment.socialInfo);

				}
				
			}

		} else if (v.equals(postInputView.photoButton)) {

			prepareToTakePhoto();

		} else if (v.equals(postInputView.sendButton)) {

			sendComment();

		} else if (v instanceof SmartImageView && v.getTag(Globals.userId) != null && v.getTag(Globals.userId) instanceof UserInfo) {

			if (mainFragment instanceof RoomsMainFragment) {

				((RoomsMainFragment)mainFragment).putExtraProfileFragmentToList((UserInfo)v.getTag(Globals.userId), this);

			}
			else if (mainFragment instanceof BlogsMainFragment) {
				
				((BlogsMainFragment)mainFragment).putExtraProfileFragmentToList((UserInfo)v.getTag(Globals.userId), this);
				
			}
			else if (mainFragment instanceof HomeMainFragment) {

				((HomeMainFragment)mainFragment).pageAdapter.putExtraProfileFragmentToList((UserInfo)v.getTag(Globals.userId), this);

			}

		}

	}

	/**
	 * Nothing is sent while there is neither text nor an attached photo. Scheduled saving is
	 * cancelled before the comment is queued and restarted only after the list and input are
	 * reset.
	 */
	private void sendComment() {

		if (postInputView.textView.getText().length() > 0 || assetInputView != null) {
			
			topicEntryInfo.cancelScheduledSaving();

			PostCommentInfo commentInfoToSave;
			// The new instance's class comes from the entry's commentType. The cast requires it to
			// be a PostCommentInfo.
			commentInfoToSave = (PostCommentInfo) CVInfo.getNewInstanceFromInfoType(topicEntryInfo.commentType);
			commentInfoToSave.parentPostsID = topicEntryInfo.postsManager.parentPostsID;
			commentInfoToSave.postsID = topicEntryInfo.postsID;
			commentInfoToSave.entryID = topicEntryInfo.id;
			commentInfoToSave.body = String.valueOf(postInputView.textView.getText());
			commentInfoToSave.postUser = MainUserInfo.getInstance();
			commentInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
			commentInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionNew;
			commentInfoToSave.needsUploadAction = true;
			if (assetInputView != null) {

				// The photos move out of the input view and the shared StateVars list and belong
				// only to this comment. They are then not offered again with the next comment.
				unsavedAssets.clear();
				unsavedAssets.addAll(assetInputView.assetsAddedPriorSendButtonPushed);
				
				assetInputView.assetsAddedPriorSendButtonPushed.clear();
				
				StateVars.unsavedAssets.clear();
				
				commentInfoToSave.updateAssetsToSave(unsavedAssets);

			}
			commentInfoToSave.postInit();
			Globals.saveManager.addInfoToQue(commentInfoToSave);
			// Passing true jumps to the end of the list once the redraw is done.
			updateComments(topicEntryInfo.comments, true);
			restorePostInputView();
			topicEntryInfo.restartScheduledSaving();

		}

	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
        // mainFragment must already be set when the fragment attaches, or this call throws.
        mainFragment.fragmentDidAttachView(this);

	}

	@Override
	public void onDestroyView() {
		// Keeps the draft for onViewCreated while the page stays open; a page the user closed is out of its adapter.
		StateVars.postsCommentsEntryText = (pageAdapter != null) ? String.valueOf(postInputView.textView.getText()) : null;
		super.onDestroyView();
	}

	@Override
	public void preDestroyMe(Boolean isFromUserAction) {

		// Clearing StateVars.postCommentInfo makes a later page for the same entry fetch again in
		// onCreateView.
		topicEntryInfo.cancelScheduledSaving();
		
		StateVars.postCommentInfo = null;
		clearUnusedAssets();
		super.preDestroyMe(isFromUserAction);

	}

	@Override
	public void postInputViewMeasureChange(int inputW, int inputH) {
		// The spacer behind the input follows the input's measured height plus 18. For example, an
		// input of 120 gives 138.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)help_area.getLayoutParams();
		params.height = inputH + 18;
		help_area.setLayoutParams(params);
	}

	// Waits a short while for the fragment to be reattached before showing the asset
	public void updateCommentsAssets(AssetInfo asset) {
		
		// Each check that finds the fragment detached costs one 200 ms sleep on the calling
		// thread. If it is never detached, trials stays 0 and the asset is shown at once. If it is
		// still detached after six sleeps, trials ends at 7 and the method returns.
		int trials = 0;
		while (isDetached() && trials++ <= 5) {
			try {Thread.sleep(200);}
			catch (InterruptedException e) {}
		}
		if (trials >= 5) return;
			

		// The first asset creates the asset view inside the container and shows the container.
		// Later assets only update the existing view.
		if (assetInputView == null) {
			assetInputView = new PostsAssetInputView(this);
			assetInputView.updateAssetInputView(asset);
			postInputView.post_assets_container.addView(assetInputView);
			postInputView.post_assets_container.setVisibility(View.VISIBLE);
		}
		else {
			assetInputView.updateAssetInputView(asset);
		}
		// Enabling send here lets a photo alone be sent, which matches the condition in
		// sendComment.
		postInputView.hasPhotos = true;
		postInputView.enableSendButton(true);

	}
	
	public void dealloc () {
		
	}

}
