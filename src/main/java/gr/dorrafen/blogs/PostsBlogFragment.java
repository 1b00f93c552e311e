/*
 * Shows a blog's posts in a refreshable list under a text-and-asset input bar, and queues new
 * posts and likes with the global save manager. onCreateView builds the layout only on its first
 * call and reuses it afterwards. Each time this fragment is the page adapter's target, it either
 * redraws the posts the blog's posts manager already holds or starts a server update. The shown
 * blog is recorded in StateVars.blogInfo, which preDestroyMe clears while also stopping the posts
 * manager's scheduled saving. onClick routes taps from the header and input buttons, from like and
 * reply buttons carrying a ButtonTag, and from user avatars.
 */
package gr.dorrafen.blogs;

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
import gr.dorrafen.ui.generic.CVInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.PostInputViewListener;
import gr.dorrafen.ui.generic.WhiteboardView;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.ApiHandler;
import gr.dorrafen.utils.StateVars;
import gr.dorrafen.utils.TouchableButton;

import java.util.List;

/*** Representing a Posts View*/
public class PostsBlogFragment extends PostAssetInputFragment implements View.OnClickListener, PostInputViewListener {

    /**
     * Supplies the blog id, posts manager and parent posts ID used when loading and sending; every
     * lifecycle method here dereferences it.
     */
    public BlogInfo blogInfo;
    /**
     * When true, preDestroyMe also clears StateVars.roomInfo.
     */
    public boolean caseOfSingleTopic = false;
    private TouchableButton infoButton;
    private TextView titleView;
    private LinearLayout help_area;
    /**
     * Tag of the last like or reply button tapped, set in onClick.
     */
    private ButtonTag buttonTag;

    public PostsBlogFragment() {}
    /**
     * The blog arrives through this constructor rather than through arguments, hence the
     * ValidFragment suppression; an instance made with the empty constructor has a null blogInfo.
     */
    public @SuppressLint("ValidFragment")PostsBlogFragment(BlogInfo info) {
        blogInfo = info;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated only once per instance, so the finds and listeners in this branch
        // run once.
        if (fragmentsView == null) {
            // Inflate the layout for this fragment
            fragmentsView = inflater.inflate(R.layout.fragment_posts, container, false);
            listViewRefreshable = (PostsRefreshableListView) fragmentsView.findViewById(R.id.posts_listview);
            listViewRefreshable.setOnRefreshListener(this);
            backbutton = (TouchableButton) fragmentsView.findViewById(R.id.home_back_button);
            if (pageAdapter != null) backbutton.setOnClickListener(pageAdapter);

            titleView = (TextView) fragmentsView.findViewById(R.id.top_title);

            infoButton = (TouchableButton) fragmentsView.findViewById(R.id.home_settings);
            ApiHandler.setBackground(infoButton, Globals.context.getResources()
                    .getDrawable(R.drawable.header_but_info2));
            infoButton.setOnClickListener(this);
            setupPostInputView(this, this);
            help_area = (LinearLayout) fragmentsView.findViewById(R.id.behind_edit);

            showWhiteBoardButton = (RelativeLayout) fragmentsView.findViewById(R.id.posts_slider);
            listViewRefreshable.isShowMore = true;
        } else {
            // A reused view can still be attached to its old container, and Android throws if a
            // child that already has a parent is added again.
            if (fragmentsView.getParent() != null) ((ViewGroup)fragmentsView.getParent()).removeView(fragmentsView);
        }
        // The whiteboard slider is hidden and made inert on every call, including for a reused
        // view.
        showWhiteBoardButton.setVisibility(View.GONE);
        showWhiteBoardButton.setOnClickListener(null);

        // A positive titleId resource takes precedence over titleStr.
        if (titleId > 0) titleView.setText(titleId);
        else titleView.setText(titleStr);
        titleView.setSelected(true);

        // The comparison is by identity: if this exact BlogInfo is already current, the view is
        // being rebuilt for it and its posts count as loaded; otherwise this blog becomes the
        // current one.
        if (StateVars.blogInfo != null && StateVars.blogInfo == blogInfo) {
            hasUpdatedFromServer = true;
        } else
            StateVars.blogInfo = blogInfo;

        // Posts are loaded and the main fragment notified only when this fragment is the adapter's
        // current target.
        if (pageAdapter != null && mainFragment != null && pageAdapter.targetFragment == this) {

            // The list's postManager is read after updateFromServer, so it gets whatever manager
            // the blog holds once that call returns.
            if (hasUpdatedFromServer && blogInfo.postsManager != null) {
                updatePosts(blogInfo.postsManager.entries, 0);
            } else {
                hasUpdatedFromServer = true;
                blogInfo.updateFromServer();
                ((PostsRefreshableListView) listViewRefreshable).postManager =
                        blogInfo.postsManager;
            }

            if (pageAdapter != null) backbutton.setOnClickListener(pageAdapter);
            mainFragment.fragmentDidCreateView(this);
        }
        return fragmentsView;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mainFragment must already be set before attachment, as it is dereferenced here.
        mainFragment.fragmentDidAttachView(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resumes the saving that preDestroyMe and sendPost cancel.
        if (blogInfo.postsManager != null)
            blogInfo.postsManager.restartScheduledSaving();

        // Restores unsent text kept in StateVars; -1 below means no scroll position was saved.
        if (StateVars.postsEntryText != null && !StateVars.postsEntryText.isEmpty())
            postInputView.textView.setText(StateVars.postsEntryText);

        if (StateVars.postsLastVisiblePosition > -1)
            listViewRefreshable.setSelection(StateVars.postsLastVisiblePosition);
    }

    public void onDestroyView() {
        WhiteboardView.dealloc();
        super.onDestroyView();
    }

    /**
     * Merges server entries with locally saved ones: saved entries flagged isNew are appended, and
     * others replace every entry with the same id. Example: contents with ids 5 and 6, plus saved
     * entries {id 6, not new} and {new draft}, give [5, saved 6, draft].
     */
    protected <T extends PostEntryInfo> void checkToAddEntriesFromSaveManager(List<T> contents) {
        List<PostEntryInfo> saveManagerEntries = Globals.saveManager
                .getPostEntriesWithPostsIDAndInfoType(blogInfo.id,
                        blogInfo.postsManager.entryInfoType);
        mutAllEntries.clear();
        mutAllEntries.addAll(contents);
        for (PostEntryInfo entrySaveInfo : saveManagerEntries) {
            if (entrySaveInfo.isNew) {
                mutAllEntries.add(entrySaveInfo);
                continue;
            }
            for (int i = 0; i < mutAllEntries.size(); i++) {
                PostEntryInfo entry = mutAllEntries.get(i);
                if (entry.id == entrySaveInfo.id)
                    mutAllEntries.set(i, entrySaveInfo);
            }
        }
        // postsContents becomes the same list object as mutAllEntries, so clearing either empties
        // both.
        postsContents = mutAllEntries;
    }

    public void onClick(View v) {
        // The fixed buttons are tested first; tagged like and reply buttons and avatars are
        // checked only when none of them matched.
        if (v.equals(infoButton)) {
            showInfo(blogInfo);
        } else if (v.equals(postInputView.photoButton)) {
            prepareToTakePhoto();
        } else if (v.equals(postInputView.sendButton)) {
            sendPost();
        } else if (v.getTag() != null && v.getTag() instanceof ButtonTag) {
            buttonTag = (ButtonTag) v.getTag();
            // A like restores the entry's locally saved fields, marks it idle with a like action
            // pending upload, queues it, then redraws the list and resets the input bar.
            if ("butLike".equalsIgnoreCase(buttonTag.identity)) {
                PostEntryInfo entryInfoToSave = (PostEntryInfo) buttonTag.info;
                entryInfoToSave.restoreFromLocalEssential();
                entryInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
                entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionLike;
                entryInfoToSave.needsUploadAction = true;
                Globals.saveManager.addInfoToQue(entryInfoToSave);
                updatePosts(blogInfo.postsManager.entries, 0);
                restorePostInputView();
            } else if ("butReply".equalsIgnoreCase(buttonTag.identity)) {
                PostEntryInfo entryInfo = (PostEntryInfo) buttonTag.info;
                entryInfo.listener = (BlogsMainFragment) mainFragment;
                entryInfo.restoreFromLocalEssential();
                ((BlogsMainFragment) mainFragment).blogsPageAdapter
                        .putNewCommentsFragmentToList(entryInfo);
                restorePostInputView();
            }
        } else if (v instanceof SmartImageView && v.getTag(Globals.userId) != null
                && v.getTag(Globals.userId) instanceof UserInfo) {
            ((BlogsMainFragment) mainFragment).putExtraProfileFragmentToList((UserInfo) v
                    .getTag(Globals.userId), this);
        }
    }

    private void sendPost() {
        // Nothing is sent when the text is empty and no asset view exists, or while a video is
        // still being prepared.
        if ((postInputView.textView.getText().length() <= 0 && assetInputView == null)
                || Globals.isPreparingVideo) return;

        // Scheduled saving is paused while the new entry is built and queued, then restarted at
        // the end.
        blogInfo.postsManager.cancelScheduledSaving();
        PostEntryInfo entryInfoToSave = (PostEntryInfo) CVInfo
                .getNewInstanceFromInfoType(blogInfo.postsManager.entryInfoType);
        entryInfoToSave.parentPostsID = blogInfo.parentPostsID;
        entryInfoToSave.users = blogInfo.postsManager.users;
        entryInfoToSave.postsID = blogInfo.id;
        entryInfoToSave.body = String.valueOf(postInputView.textView.getText());
        // Records the id of the newest entry already on the server, or Integer.MAX_VALUE when
        // there is none.
        entryInfoToSave.biggest = getBiggestID();
        entryInfoToSave.isNew = true;
        entryInfoToSave.postUser = MainUserInfo.getInstance();
        entryInfoToSave.postsManager = blogInfo.postsManager;
        entryInfoToSave.state = CVInfo.CVInfoState.CVInfoStateIdle;
        entryInfoToSave.action = CVInfo.CVInfoAction.CVInfoActionNew;
        entryInfoToSave.needsUploadAction = true;
        entryInfoToSave.commentType = blogInfo.postsManager.commentInfoType;
        // Assets are moved into unsavedAssets, and both the asset view's list and
        // StateVars.unsavedAssets are emptied, so they are not attached to the next post as well.
        if (assetInputView != null) {
            unsavedAssets.clear();
            unsavedAssets.addAll(assetInputView.assetsAddedPriorSendButtonPushed);
            assetInputView.assetsAddedPriorSendButtonPushed.clear();
            StateVars.unsavedAssets.clear();
            entryInfoToSave.updateAssetsToSave(unsavedAssets);
        }
        entryInfoToSave.postInit();
        Globals.saveManager.addInfoToQue(entryInfoToSave);
        updatePosts(blogInfo.postsManager.entries, -1);
        restorePostInputView();
        blogInfo.postsManager.restartScheduledSaving();
    }

    /**
     * The asset view is dropped only when it is attached, so the next updatePostAssets builds a
     * fresh one.
     */
    protected void restorePostInputView() {
        if (assetInputView != null && assetInputView.getParent() != null) {
            ((ViewGroup) assetInputView.getParent()).removeView(assetInputView);
            assetInputView = null;
        }
        postInputView.textView.setText("");
        postInputView.textView.setHint(getResources().getString(R.string.post_to_topic));
        postInputView.enableSendButton(false);
        postInputView.post_assets_container.setVisibility(View.GONE);
    }

    /**
     * Walks backwards and returns the id of the last entry not flagged isNew. Example: entries
     * with ids 3 and 7 followed by one unsent draft give 7; an empty list, or one holding only
     * drafts, gives Integer.MAX_VALUE.
     */
    private int getBiggestID() {
        if (postsContents.size() > 0) {
            for (int i = postsContents.size() - 1; i > -1; i--
                    ) {
                PostEntryInfo postEntryInfo = postsContents.get(i);
                if (postEntryInfo.isNew) continue;
                return postEntryInfo.id;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Keeps the spacer behind the input bar exactly as tall as the input bar's measured height.
     */
    public void postInputViewMeasureChange(int childMeasureWidth, int childMeasuredHeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) help_area
                .getLayoutParams();
        params.height = childMeasuredHeight;
        help_area.setLayoutParams(params);
    }

    public void dealloc() {
        postsContents.clear();
        WhiteboardView.dealloc();
    }

    /**
     * The posts manager is stopped and removed from the blog before the superclass teardown runs.
     */
    public void preDestroyMe(Boolean isFromUserAction) {
        StateVars.blogInfo = null;
        if (caseOfSingleTopic) StateVars.roomInfo = null;
        dealloc();
        if (blogInfo.postsManager != null) {
            blogInfo.postsManager.cancelScheduledSaving();
            blogInfo.postsManager = null;
        }
        clearUnusedAssets();
        super.preDestroyMe(isFromUserAction);
    }

    /**
     * The first asset creates the asset view and shows its container; later assets go into the
     * same view. Send is enabled even if the text is empty, which sendPost accepts while an asset
     * view exists.
     */
    public void updatePostAssets(AssetInfo asset) {
        if (assetInputView == null) {
            assetInputView = new PostsAssetInputView(this);
            assetInputView.updateAssetInputView(asset);
            postInputView.post_assets_container.addView(assetInputView);
            postInputView.post_assets_container.setVisibility(View.VISIBLE);
        } else {
            assetInputView.updateAssetInputView(asset);
        }
        postInputView.hasPhotos = true;
        postInputView.enableSendButton(true);
    }
}
