/*
 * Shows the posts of one topic and lets the user add posts, likes and replies. The view is
 * inflated once and reused. Each time it is shown, the fragment either redraws the topic's cached
 * posts or asks the topic to fetch them, but only while it is the pager's current target.
 * StateVars holds the current topic, the draft text and the last scroll position, so a return to
 * the same topic skips the fetch and restores the draft and scroll. Every click goes through
 * onClick. New posts and likes are queued on Globals.saveManager and the list is then redrawn, and
 * checkToAddEntriesFromSaveManager merges those queued entries into the server list.
 */
package gr.dorrafen.posts;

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
import gr.dorrafen.rooms.RoomsMainFragment;
import gr.dorrafen.rooms.TopicInfo;
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostInputViewListener;
import gr.dorrafen.ui.generic.WhiteboardListener;
import gr.dorrafen.ui.generic.WhiteboardView;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.List;

/**
 * Acts as its own click listener, input-size listener and whiteboard listener, so several views
 * share the one onClick.
 */
public class PostsTopicFragment extends PostAssetInputFragment implements View.OnClickListener, PostInputViewListener, WhiteboardListener
{
	/**
	 * Android needs a public no-argument constructor to re-create a fragment, and this one leaves
	 * topicInfo unset.
	 */
	public PostsTopicFragment()
	{
		super();
	}
	/////////////////////////////////////////
	@SuppressLint("ValidFragment") public PostsTopicFragment(TopicInfo topicInfo)
	{
		super();
		// The topic supplies the title, whether a whiteboard exists, the posts manager and the IDs
		// stamped on new posts.
		this.topicInfo = topicInfo;
	}
	/////////////////////////////////////////
	private ButtonTag		buttonTag;
	private LinearLayout	help_area;
	private	TouchableButton	infoButton;
	public TopicInfo		topicInfo;
	private	TextView		titleView;
	private View			dummyClickableBackground;
	private RelativeLayout	whiteboardContainer;
	public WhiteboardView	whiteBoard;
	private boolean			firstTimeUpdate = true;
	/**
	 * When true, preDestroyMe also clears StateVars.roomInfo.
	 */
	public boolean			caseOfSingleTopic = false;
	/////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only the first call builds the view. Later calls reuse it after detaching it from its
		// old parent, because Android will not add a view that still has a parent.
		if(fragmentsView == null)
		{
			fragmentsView = inflater.inflate(R.layout.fragment_posts, container, false);
			// A blank full-screen layer placed under the whiteboard so that a tap outside the
			// whiteboard closes it.
			dummyClickableBackground = inflater.inflate(R.layout.full_screen_blank, null);
			dummyClickableBackground.setOnClickListener(this);

			/////////////////////////////////////////////////////////////
			listViewRefreshable = (PostsRefreshableListView)fragmentsView.findViewById(R.id.posts_listview);
			listViewRefreshable.setOnRefreshListener(this);
			/////////////////////////////////////////////////////////////
			backbutton = (TouchableButton)fragmentsView.findViewById(R.id.home_back_button);
			// The back button is wired here only if an adapter exists, and it is wired again below
			// once this fragment is the target.
			if(pageAdapter != null)
			{
				backbutton.setOnClickListener(pageAdapter);
			}
			//////////////////////////////////////////////////////////////
			titleView = (TextView)fragmentsView.findViewById(R.id.top_title);
			titleView.setText(topicInfo.title);
			///////////////////////////////////////////////////////////////
			infoButton = (TouchableButton)fragmentsView.findViewById(R.id.home_settings);
			// The header's settings button is reused as this topic's info button.
			infoButton.setBackgroundDrawable(Globals.context.getResources().getDrawable(R.drawable.header_but_info2));
			infoButton.setOnClickListener(this);
			/////////////////////////////////////
			setupPostInputView(this, this);
			help_area = (LinearLayout)fragmentsView.findViewById(R.id.behind_edit);
			showWhiteBoardButton = (RelativeLayout)fragmentsView.findViewById(R.id.posts_slider);
			whiteboardContainer = (RelativeLayout)fragmentsView.findViewById(R.id.posts_container_layout);
			//////////////////////////////////////////////////////////////
			listViewRefreshable.isShowMore = true;
		}
		else
		{if (fragmentsView.getParent() != null) ((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);}
		/////////////////////////////////////////////////////
		if(topicInfo.hasWhiteBoard)
		{
			// Only topics with a whiteboard get a working slider. Otherwise the slider is hidden
			// and its listener removed, so a reused view drops any earlier wiring.
			showWhiteBoardButton.setOnClickListener(this);
		}
		else
		{
			showWhiteBoardButton.setVisibility(View.GONE);
			showWhiteBoardButton.setOnClickListener(null);
		}
		/////////////////////////////////////////////////////
		if(StateVars.topicInfo != null
			&& StateVars.topicInfo == topicInfo)
		{hasUpdatedFromServer = true;}
		else
		{
			// If the shared topic is this same object, the fetch counts as done and cached posts
			// are redrawn below. Otherwise this topic becomes the shared current one and
			// hasUpdatedFromServer keeps its old value.
			StateVars.topicInfo = topicInfo;
		}
		/////////////////////////////////////////////////////
		if( pageAdapter != null && mainFragment != null
			&& pageAdapter.targetFragment == this)
		{
			//////////////////////////////////////////////////
			if(hasUpdatedFromServer && topicInfo.postsManager != null)
				{updatePosts(topicInfo.postsManager.entries,0);}
			else
			{
				// The flag is set before the request starts, so later view creations take the
				// cached branch instead of fetching again.
				hasUpdatedFromServer = true;
				// The list's manager is read from the topic after this call, so it gets whichever
				// manager the topic holds once retrieval has begun.
				topicInfo.retrieveFromServer(this);
				((PostsRefreshableListView)listViewRefreshable).postManager = topicInfo.postsManager;
			}
			if(pageAdapter != null){backbutton.setOnClickListener(pageAdapter);}
			// This is reached only when this fragment is the pager's target, so the main fragment
			// is told only about the visible page.
			mainFragment.fragmentDidCreateView(this);
		}
		return fragmentsView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mainFragment.fragmentDidAttachView(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A whiteboard from an earlier view is hidden, not reopened.
		if(whiteBoard != null)
		{
			whiteBoard.hideMeWithAnimation();
		}
		else if(StateVars.postsLastVisiblePosition == -1
				&& topicInfo.hasWhiteBoard)
		{
			// first visit of a topic with a whiteboard: show it up
			onClick(showWhiteBoardButton);
		}
		if(topicInfo.postsManager != null)
		{
			// Restarts the manager's scheduled saving, which preDestroyMe and sendPost cancel.
			topicInfo.postsManager.restartScheduledSaving();
		}
		if(StateVars.postsEntryText != null && !StateVars.postsEntryText.isEmpty())
		{
			// Restores unsent draft text kept in StateVars across view re-creation.
			postInputView.textView.setText(StateVars.postsEntryText);
		}
		if(StateVars.postsLastVisiblePosition > -1)
		{
			// A value of -1 means there is no saved position, which is also how a first visit is
			// detected above.
			listViewRefreshable.setSelection(StateVars.postsLastVisiblePosition);
		}
		titleView.setSelected(true);
	}

	@Override
	public void onDestroyView()
	{
		// The whiteboard is released through a static call, so it is dropped however it was
		// obtained.
		WhiteboardView.dealloc();
		super.onDestroyView();
	}
	/////////////////////////////////////////
	@Override
	protected <T extends PostEntryInfo> void checkToAddEntriesFromSaveManager(List<T> _contents)
	{
		// Example: server contents with IDs [5,6,7] and saved entries {id 6 not new, one new} give
		// [5, saved 6, 7, new]. New entries go last in save-manager order, and every server entry
		// with a matching ID is replaced.
		List<PostEntryInfo> saveManagerEntries = Globals.saveManager.getPostEntriesWithPostsIDAndInfoType(topicInfo.id, topicInfo.postsManager.entryInfoType);
		// mutAllEntries is a reused field that is cleared each time, and postsContents ends up
		// referring to this same list.
		mutAllEntries.clear();
		mutAllEntries.addAll(_contents);
		/////////////////////////////////////////////////////////////////////
		for (PostEntryInfo entrySaveInfo : saveManagerEntries)
		{
			if(entrySaveInfo.isNew)
			{
				mutAllEntries.add(entrySaveInfo);
			}
			else
			{
				for(int i=0;i<mutAllEntries.size(); i++)
				{
					PostEntryInfo entry = mutAllEntries.get(i);
					if(entry.id == entrySaveInfo.id)
					{
						mutAllEntries.set(i, entrySaveInfo); //select the one from SaveInfoFormat
					}
				}
			}
		}
		/////////////////////////////////////////////////////////////////////
		postsContents = mutAllEntries;
	}
	/////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		if(v.equals(showWhiteBoardButton))
		{
			// The whiteboard comes from a shared instance bound to this topic and container.
			whiteBoard = WhiteboardView.getInstance(topicInfo, whiteboardContainer, this);
			if(whiteBoard.getParent() != null)
			{((ViewGroup)whiteBoard.getParent()).removeView(whiteBoard);}
			// Both views are detached from any earlier parent before the blank layer is added,
			// because addView fails on a view that already has one.
			if(dummyClickableBackground.getParent() != null)
			{((ViewGroup)dummyClickableBackground.getParent()).removeView(dummyClickableBackground);}
			// The blank layer stays in the container until notifyWhiteboardDidHide removes it.
			whiteboardContainer.addView(dummyClickableBackground);
			whiteBoard.updateContentsAndShowUp();
		}
		else if(v.equals(dummyClickableBackground))
		{
			whiteBoard.hideMeWithAnimation();
		}
		else if(v.equals(infoButton))
		{
			showInfo(this.topicInfo);
		}
		else if(v.equals(postInputView.photoButton))
		{
			prepareToTakePhoto();
		}
		else if(v.equals(postInputView.sendButton))
		{
			sendPost();
		}
		else if(v.getTag() != null && v.getTag() instanceof ButtonTag)
		{	
			// Tag identities are compared ignoring case.
			buttonTag = (ButtonTag)v.getTag();
			//////////////////////////////////////////////////////////////////////////////////////////////
			if("butLike".equalsIgnoreCase(buttonTag.identity))
			{
				PostEntryInfo	  entryInfoToSave = (PostEntryInfo)buttonTag.info;
				// The entry is first restored from local data, then marked idle with a like action
				// and flagged for upload, so the save manager sends it.
				entryInfoToSave.restoreFromLocalEssential();
				entryInfoToSave.state  = CVInfo.CVInfoState.CVInfoStateIdle;
				entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionLike;
				entryInfoToSave.needsUploadAction = true;
				Globals.saveManager.addInfoToQue(entryInfoToSave);
				// The list is redrawn from the manager's entries right away, before the upload
				// happens.
				updatePosts(topicInfo.postsManager.entries,0);
				restorePostInputView();
			}
			else if("butReply".equalsIgnoreCase(buttonTag.identity))
			{	
				PostEntryInfo entryInfo = (PostEntryInfo)buttonTag.info;
				// The main fragment is cast to RoomsMainFragment, becomes the entry's listener and
				// receives a comments page for it.
				entryInfo.listener = (RoomsMainFragment)mainFragment;
				entryInfo.restoreFromLocalEssential();
				((RoomsMainFragment)mainFragment).roomsPageAdapter.putNewCommentsFragmentToList(entryInfo);
				restorePostInputView();
			}
		}
		else if(v instanceof SmartImageView
			&& v.getTag(Globals.userId) != null
			&& v.getTag(Globals.userId) instanceof UserInfo)
		{
			((RoomsMainFragment)mainFragment).putExtraProfileFragmentToList((UserInfo)v.getTag(Globals.userId), this);
		}
	}
	//////////////////////////////////////////////////////////////
	private void sendPost()
	{
		if( (postInputView.textView.getText().length()>0 || assetInputView != null) //an attached asset is enough even without text
			&& (!Globals.isPreparingVideo) )
		{
			// The posts refresher is paused while the entry is queued, and restarted after.
			topicInfo.postsManager.cancelScheduledSaving();
			// The entry's class comes from the manager's info type, so it matches the entries
			// already in the list.
			PostEntryInfo  entryInfoToSave = (PostEntryInfo)CVInfo.getNewInstanceFromInfoType(topicInfo.postsManager.entryInfoType);
			entryInfoToSave.parentPostsID  = topicInfo.parentPostsID;
			entryInfoToSave.users = topicInfo.postsManager.users;
			entryInfoToSave.postsID = topicInfo.id;
			entryInfoToSave.body = String.valueOf(postInputView.textView.getText());
			// The last non-new ID among current contents, found by getBiggestID.
			entryInfoToSave.biggest = getBiggestID();
			// Marking the entry new makes the merge append it and makes getBiggestID skip it.
			entryInfoToSave.isNew = true;
			entryInfoToSave.postUser = MainUserInfo.getInstance();
			entryInfoToSave.postsManager = topicInfo.postsManager;
			entryInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
			entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionNew;
			entryInfoToSave.needsUploadAction = true;
			//////////////////////////////////////////////////////////////////////////////
			entryInfoToSave.commentType = topicInfo.postsManager.commentInfoType;
			//////////////////////////////////////////////////////////////////////////////
			if(assetInputView != null)
			{
				// Assets are copied into unsavedAssets, then cleared from the input view and
				// StateVars, so they are attached to this one entry only.
				unsavedAssets.clear();
				unsavedAssets.addAll(assetInputView.assetsAddedPriorSendButtonPushed);
				assetInputView.assetsAddedPriorSendButtonPushed.clear();
				StateVars.unsavedAssets.clear();
				entryInfoToSave.updateAssetsToSave(unsavedAssets);
			}
			entryInfoToSave.postInit();
			Globals.saveManager.addInfoToQue(entryInfoToSave);
			updatePosts(topicInfo.postsManager.entries,-1);
			restorePostInputView();
			topicInfo.postsManager.restartScheduledSaving();
		}
	}
	///////////////////////////////////////
	@Override
	protected void restorePostInputView()
	{
		// The asset view is dropped only when it is attached, and setting it to null makes the
		// next asset build a fresh one.
		if(assetInputView != null && assetInputView.getParent() != null)
		{	
			((ViewGroup)assetInputView.getParent()).removeView(assetInputView);
			assetInputView = null;
		}
		postInputView.textView.setText("");
		postInputView.textView.setHint(getResources().getString(R.string.post_to_topic));
		postInputView.enableSendButton(false);
		postInputView.post_assets_container.setVisibility(View.GONE);
	}
	///////////////////////////////////////
	//id of the last entry that is not new, or Integer.MAX_VALUE if there is none
	private int getBiggestID()
	{
		if(this.postsContents.size() > 0)
		{
			// Example: IDs [3, 8, new, new] skip the two new entries from the end and return 8. An
			// empty list or an all-new list gives Integer.MAX_VALUE.
			for(int i = this.postsContents.size()-1; i>-1; i--)
			{
				PostEntryInfo postEntryInfo = postsContents.get(i);
				
				if(postEntryInfo.isNew == false)
				{
					return postEntryInfo.id;
				}
			}
		}
		return Integer.MAX_VALUE;
	}
	/////////////////////////////////////////////////////////////////////
	@Override
	public void postInputViewMeasureChange(int w, int h)
	{
		// The spacer behind the edit bar takes the input view's new height h, and w is not used.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)help_area.getLayoutParams();
		params.height = h;
		help_area.setLayoutParams(params);
	}
	/////////////////////////////////////////////////////////////////////
	public void dealloc()
	{
		// Because postsContents may be the merged list, this also empties mutAllEntries.
		postsContents.clear();
		WhiteboardView.dealloc();
	}
	/////////////////////////////////////////
	@Override
	public void whiteBoardViewControllerDidLoadEmpty()
	{
		// A whiteboard that loaded with no content is hidden again.
		if(whiteBoard != null)
		{whiteBoard.hideMeWithAnimation();}
	}

	@Override
	public void notifyWhiteboardDidHide()
	{
		// This undoes the addView made when the whiteboard was opened.
		whiteboardContainer.removeView(dummyClickableBackground);
	}
	/////////////////////////////////////////
	@Override
	public void preDestroyMe(Boolean isFromUserAction)
	{
		// Shared state is cleared first, so the next topic view does not take this one as already
		// loaded.
		StateVars.topicInfo = null;
		if(caseOfSingleTopic)
		{StateVars.roomInfo = null;}
		dealloc();
		if(topicInfo.postsManager != null)
		{
			topicInfo.postsManager.cancelScheduledSaving();
			// Saving is cancelled before the manager is dropped, so its schedule does not keep
			// running for a closed topic.
			topicInfo.postsManager = null;
		}
		clearUnusedAssets();
		super.preDestroyMe(isFromUserAction);
	}

	public void updatePostAssets(AssetInfo asset)
	{
		// The first asset creates the asset view and shows its container, and later assets are
		// added to that existing view.
		if(assetInputView == null)
		{
			assetInputView = new PostsAssetInputView(this);
			assetInputView.updateAssetInputView(asset);
			postInputView.post_assets_container.addView(assetInputView);
			postInputView.post_assets_container.setVisibility(View.VISIBLE);
		}
		else
		{assetInputView.updateAssetInputView(asset);}
		/////////////////////////////////////////////////
		postInputView.hasPhotos = true;
		// Send is enabled even with empty text, which matches sendPost accepting an attached asset
		// alone.
		postInputView.enableSendButton(true);
	}
}
