/*
 * Static holder for the currently selected social, poll, diary, room, topic, blog and post items,
 * the current tab, draft texts and a list scroll position. These values are shared across screens.
 * clear() resets every field to its starting value.
 */
package gr.dorrafen.utils;

import gr.dorrafen.assets.AssetInfo;
import gr.dorrafen.blogs.BlogInfo;
import gr.dorrafen.diaries.DiaryEntryInfo;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.polls.PollInfo;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.rooms.RoomInfo;
import gr.dorrafen.rooms.TopicInfo;
import gr.dorrafen.social.SocialInfo;
import gr.dorrafen.ui.MainTabsEnum;

import java.util.ArrayList;
import java.util.List;

public class StateVars {
	
	public static SocialInfo socialInfo;
	/**
	 * clear() empties this list in place rather than replacing it, so any code holding the same
	 * list also sees it emptied.
	 */
	public static List<AssetInfo> unsavedAssets=new ArrayList<AssetInfo>(0);
	public static PollInfo pollInfo;
	public static MainTabsEnum tab;
	public static DiaryInfo diaryInfo;
	public static DiaryEntryInfo diaryEntryInfo;
	public static RoomInfo roomInfo;
	public static TopicInfo topicInfo;
	public static BlogInfo blogInfo;
	public static PostEntryInfo postCommentInfo;
	public static String postsEntryText;
	public static String postsCommentsEntryText;
	/**
	 * -1 means no saved position, and clear() restores it.
	 */
	public static int postsLastVisiblePosition=-1;

	public static void clear() {
		unsavedAssets.clear();
		pollInfo = null;
		tab = null;
		diaryInfo=null;
		diaryEntryInfo=null;
		roomInfo=null;
		topicInfo=null;
		postCommentInfo=null;
		postsEntryText=null;
		postsCommentsEntryText=null;
		postsLastVisiblePosition=-1;
		blogInfo=null;
		socialInfo=null;
	} 
	
}
