/*
 * Lists the app's main tabs, each binding a button view id, a title (empty for every tab), a tab
 * layout id, an icon drawable and the fragment class to show; fromId maps a clicked button id back
 * to its tab.
 */
package gr.dorrafen.ui;

import gr.dorrafen.blogs.BlogsMainFragment;
import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiariesMainFragment;
import gr.dorrafen.home.HomeMainFragment;
import gr.dorrafen.polls.PollsMainFragment;
import gr.dorrafen.ui.generic.ClearViewMainFragment;

public enum MainTabsEnum {

    HOME(R.id.button_home, "", R.id.tab_home, R.drawable.home_tab, HomeMainFragment.class), ROOMS(R.id.button_rooms, "", R.id.tab_rooms, R.drawable.rooms_tab, BlogsMainFragment.class), DIARIES(
            R.id.button_diaries, "", R.id.tab_diaries, R.drawable.diaries_tab,
            DiariesMainFragment.class), POLLS(R.id.button_polls, "", R.id.tab_polls, R.drawable.polls_tab,
            PollsMainFragment.class), BLOGS(R.id.button_blogs, "", R.id.tab_blogs, R.drawable.blogs_tab, BlogsMainFragment.class);

    public Class<? extends ClearViewMainFragment> fragmentClass;

    public int tabId;

    public String tabTitle;

    public int iconId;

    public int layoutId;

    /**
     * Arguments run tabId, title, layoutId, iconId, fragment, so in each constant the button id
     * comes first and the tab layout id third.
     */
    private MainTabsEnum(int tabId, String tabTitle, int layoutId, int iconId, Class<? extends ClearViewMainFragment> fragmentClass) {
        this.tabId = tabId;
        this.tabTitle = tabTitle;
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.fragmentClass = fragmentClass;
    }
    
    /**
     * Returns the first tab in declaration order whose button id matches; an id of zero or below,
     * or one with no match, gives null.
     */
    public static MainTabsEnum fromId(int tabId){
    	if (tabId > 0){
    		for (MainTabsEnum mte : MainTabsEnum.values()){
    			if (tabId == mte.tabId){
    				return mte;
    			}
    		}
    	}
    	return null;
    }

}
