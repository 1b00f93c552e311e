/*
 * Base for fragments that show posts in the refreshable list. updatePosts handles new content: the
 * subclass merges saved entries through checkToAddEntriesFromSaveManager, the adapter over
 * postsContents is then created or refreshed, and the list is scrolled.
 */
package gr.dorrafen.ui.generic;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.posts.PostsArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PostsFragment extends IndexFragment implements View.OnClickListener, PostInputViewListener
{
	public PostsArrayAdapter adapter;
	public List<PostEntryInfo> postsContents= new ArrayList<PostEntryInfo>(0);
	public boolean firstTimeUpdate= true;

  protected boolean hasUpdatedFromServer;
	protected List<AssetInfo> unsavedAssets = new ArrayList<AssetInfo>(0);
  protected ArrayList<PostEntryInfo> mutAllEntries = new ArrayList<PostEntryInfo>(0);
  protected RelativeLayout showWhiteBoardButton;

	abstract protected <T extends PostEntryInfo> void checkToAddEntriesFromSaveManager(List<T> contents);


  public <T extends PostEntryInfo> void updatePosts(List<T> contents, int previousPostsLength)
	{
    if (contents == null)
      return;

    // a previousPostsLength of -1 marks the first time the list is loaded
    if(previousPostsLength == -1) {
      // On first load the list stacks from the bottom and scrolls to the end; transcript mode is
      // turned off again before the method returns.
      listViewRefreshable.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
      listViewRefreshable.setStackFromBottom(true);
    }

    if (mainFragment != null)
      listViewRefreshable.completeRefreshing(mainFragment.refreshFromPullDownAction);
    else
      listViewRefreshable.completeRefreshing(false);

    // The adapter only ever sees postsContents, so contents reaches the screen only through what
    // this call places there.
    checkToAddEntriesFromSaveManager(contents);

		if (adapter == null)
		{
			adapter = new PostsArrayAdapter(Globals.context, R.layout.post_entry_row, postsContents, this);
			listViewRefreshable.setAdapter(adapter);
			listViewRefreshable.setOnItemClickListener(this);
		}
		else
		{
			adapter.contents=postsContents;
			adapter.notifyDataSetChanged();
		}

    final int ppl = previousPostsLength;

    Globals.mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        // The selection is the item count minus delta: with 50 posts and ppl 10 it is 40. On the
        // first update delta is 0, which selects the end. A later ppl of 0 leaves the scroll
        // alone.
        if (ppl != 0 || firstTimeUpdate) {

          delta = ppl > 0 ? ppl : 0;
          delta = firstTimeUpdate ? 0 : delta;
          listViewRefreshable.setSelection(adapter.contents.size() - delta);
        }

      }
    });

    listViewRefreshable.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		firstTimeUpdate = false;
  }

}
