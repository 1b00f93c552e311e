/*
 * Keeps the home pager's page stack, with the welcome page created first at index 0 and later
 * pages appended on top. Each put method removes any earlier fragment of the same kind, calls its
 * prepare method, then calls notifyDataSetChanged and goToLastFragment. A prepare method builds
 * the fragment, links it to homeMainFragment and this adapter, makes it targetFragment and appends
 * it to fragmentsList, without notifying. That lets the constructor restore the social and
 * comments pages from StateVars before the pager reads the list. onClick acts as back: it drops
 * the top fragment and targets the one beneath it.
 */
package gr.dorrafen.home;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.posts.PostEntryInfo;
import gr.dorrafen.profile.ProfileExtraMainFragment;
import gr.dorrafen.profile.ProfileOptionsFragment;
import gr.dorrafen.profile.ProfilePrincipalMainFragment;
import gr.dorrafen.profile.ProfileQuestion;
import gr.dorrafen.rooms.CommentsFragment;
import gr.dorrafen.social.SocialInfo;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CheckLaterFragment;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.IndexFragment;
import gr.dorrafen.user.UserInfo;
import gr.dorrafen.utils.StateVars;

import java.util.ArrayList;

public class HomeViewPagerAdapter extends ClearViewPagerAdapter {


    public IndexFragment homeNewsFragment;
    public IndexFragment homeTasksFragment;
    public ProfileOptionsFragment profileOptionsFragment;
    public ProfilePrincipalMainFragment profilePrincipalFragment;
    public ProfileExtraMainFragment profileExtraFragment;
    public CommentsFragment commentsFragment;
    public DescriptionFragment descrFragment;
    public PostsSocialFragment socialFragment;
    public HomeWelcomeFragment welcomeFragment;
    public HomeMainFragment homeMainFragment;
    /**
     * Set only inside onClick, where it holds the fragment that becomes the target after the top
     * one is removed.
     */
    private ClearViewFragment newTargetFragment;

    /**
     * fragmentsList, pager and targetFragment are inherited from ClearViewPagerAdapter; this
     * constructor fills them before any page is shown.
     */
    public HomeViewPagerAdapter(FragmentManager fm, ViewPager pager, HomeMainFragment homeMainFragment) {
        super(fm);
        this.homeMainFragment = homeMainFragment;
        fragmentsList = new ArrayList<>(0);
        this.pager = pager;
        welcomeFragment = new HomeWelcomeFragment();
        welcomeFragment.mainFragment = homeMainFragment;

        welcomeFragment.pageAdapter = this;
        fragmentsList.add(welcomeFragment);
        targetFragment = welcomeFragment;

        // Restores pages from shared state, redirecting their listeners to the new
        // homeMainFragment. The comments page is only restored when a social page is, and it is
        // added after it, so it ends up on top.
        if (StateVars.socialInfo != null) {
            StateVars.socialInfo.listener = this.homeMainFragment;
            this.prepareNewSocialFragment(StateVars.socialInfo);
            if (StateVars.postCommentInfo != null) {
                StateVars.postCommentInfo.listener = this.homeMainFragment;
                this.prepareNewCommentsFragment(StateVars.postCommentInfo);
            }
        }


    }


    /**
     * Calls on homeMainFragment.homeManager, so homeMainFragment must be set and its tasks list
     * filled first.
     */
    public void putNewHomeTasksFragmentToList() {
        if (this.homeTasksFragment != null)
            removeFragment(this.homeTasksFragment, null, true);

        // A list holding exactly one InfoTypeEmpty entry gets a CheckLaterFragment built from that
        // entry; any other list, including an empty one (size 0 fails the check), gets a plain
        // IndexFragment.
        if (homeMainFragment.homeManager.tasks.size() == 1 && homeMainFragment.homeManager.tasks.get(0).type == GeneralInfo.InfoType.InfoTypeEmpty) {
            this.homeTasksFragment = new CheckLaterFragment(homeMainFragment.homeManager.tasks.get(0));
        } else {
            this.homeTasksFragment = new IndexFragment();
        }

        this.homeTasksFragment.mainFragment = homeMainFragment;
        this.homeTasksFragment.pageAdapter = this;
        this.homeTasksFragment.hasBackButton = true;
        this.homeTasksFragment.titleId = R.string.title_mytasks;
        fragmentsList.add(this.homeTasksFragment);
        this.targetFragment = homeTasksFragment;
        this.notifyDataSetChanged();
        this.goToLastFragment();
    }

    public void putNewHomeNewsFragmentToList() {
        if (this.homeNewsFragment != null)
            removeFragment(this.homeNewsFragment, null, true);
        // Same choice as for tasks: a single InfoTypeEmpty news entry shows CheckLaterFragment,
        // otherwise IndexFragment.
        if (homeMainFragment.homeManager.news.size() == 1 && homeMainFragment.homeManager.news.get(0).type == GeneralInfo.InfoType.InfoTypeEmpty) {
            this.homeNewsFragment = new CheckLaterFragment(homeMainFragment.homeManager.news.get(0));
        } else {
            this.homeNewsFragment = new IndexFragment();
        }
        this.homeNewsFragment.pageAdapter = this;
        this.homeNewsFragment.hasBackButton = true;
        this.homeNewsFragment.titleId = R.string.title_news;
        this.homeNewsFragment.mainFragment = homeMainFragment;
        fragmentsList.add(this.homeNewsFragment);
        this.targetFragment = homeNewsFragment;
        this.notifyDataSetChanged();
        this.goToLastFragment();
    }

    /**
     * Does not notify the pager; callers outside the constructor go through
     * putNewSocialFragmentToList.
     */
    public void prepareNewSocialFragment(GeneralInfo info) {

        // Globals.socialInfo is built only once. After that every call reuses it, so info only
        // matters on the first call.
        if (Globals.socialInfo == null) {
            Globals.socialInfo = new SocialInfo(info, homeMainFragment);
        }

        this.socialFragment = new PostsSocialFragment(Globals.socialInfo);
        this.socialFragment.mainFragment = homeMainFragment;
        this.socialFragment.titleId = R.string.title_social;
        this.socialFragment.pageAdapter = this;
        this.targetFragment = this.socialFragment;
        fragmentsList.add(this.socialFragment);
    }

    public void putNewSocialFragmentToList(GeneralInfo info) {
        if (this.socialFragment != null)
            this.removeFragment(this.socialFragment, null, true);
        prepareNewSocialFragment(info);
        this.notifyDataSetChanged();
        this.goToLastFragment();
    }

    /**
     * Returns the new fragment and, like the other prepare methods, appends without notifying the
     * pager.
     */
    public CommentsFragment prepareNewCommentsFragment(PostEntryInfo postEntryInfo) {
        commentsFragment = new CommentsFragment(postEntryInfo);
        commentsFragment.pageAdapter = this;
        commentsFragment.mainFragment = homeMainFragment;
        targetFragment = commentsFragment;
        fragmentsList.add(commentsFragment);

        // Once comments are open on top, the social page below is asked to clear unused assets.
        if (this.socialFragment != null)
            this.socialFragment.clearUnusedAssets();
        return commentsFragment;
    }

    public CommentsFragment putNewCommentsFragmentToList(PostEntryInfo postEntryInfo) {

        // The field is cleared after removal so the next block always builds a fresh comments
        // page.
        if (this.commentsFragment != null) {
            this.removeFragment(commentsFragment, null, true);
            commentsFragment = null;
        }

        if (this.commentsFragment == null) {
            this.prepareNewCommentsFragment(postEntryInfo);
            this.notifyDataSetChanged();
            this.goToLastFragment();
        }

        return this.commentsFragment;

    }

    public void putNewDescriptionFragmentToList(GeneralInfo info) {
        if (descrFragment != null)
            removeFragment(descrFragment, null, true);
        descrFragment = new DescriptionFragment();

        descrFragment.mainFragment = homeMainFragment;

        // Page entries show their own title text; every other type falls back to the news title
        // resource.
        if (info.type == GeneralInfo.InfoType.InfoTypePage) {
            descrFragment.titleStr = info.title;
        } else {
            descrFragment.titleId = R.string.title_news;
        }
        descrFragment.info = info;
        descrFragment.pageAdapter = this;
        targetFragment = descrFragment;

        fragmentsList.add(descrFragment);
        notifyDataSetChanged();
        this.goToLastFragment();
    }

    public void prepareNewProfileFragment(UserInfo user) {
        profilePrincipalFragment = new ProfilePrincipalMainFragment(user);
        profilePrincipalFragment.mainFragment = homeMainFragment;
        profilePrincipalFragment.titleId = R.string.title_social;
        profilePrincipalFragment.pageAdapter = this;
        targetFragment = profilePrincipalFragment;
        fragmentsList.add(profilePrincipalFragment);
    }

    public void putNewProfileFragmentToList(UserInfo user) {
        if (profilePrincipalFragment != null)
            removeFragment(profilePrincipalFragment, null, true);
        prepareNewProfileFragment(user);
        notifyDataSetChanged();
        this.goToLastFragment();
    }

    public void prepareExtraProfileFragment(UserInfo user, ClearViewFragment parentFragment) {
        // Receives the current profilePrincipalFragment, which is null if no principal profile
        // page was built yet.
        profileExtraFragment = new ProfileExtraMainFragment(user, profilePrincipalFragment, parentFragment);
        profileExtraFragment.mainFragment = homeMainFragment;
        profileExtraFragment.titleId = R.string.title_social;
        profileExtraFragment.pageAdapter = this;
        targetFragment = profileExtraFragment;
        fragmentsList.add(profileExtraFragment);
    }

    public void putExtraProfileFragmentToList(UserInfo user, ClearViewFragment parentFragment) {

        if (profileExtraFragment != null)
            removeFragment(profileExtraFragment, null, true);
        prepareExtraProfileFragment(user, parentFragment);
        notifyDataSetChanged();
        this.goToLastFragment();
    }

    /**
     * Unlike the other pages, no titleId is set here.
     */
    public void prepareProfileOptionsFragment(ProfileQuestion question) {
        profileOptionsFragment = new ProfileOptionsFragment(question);
        profileOptionsFragment.mainFragment = homeMainFragment;
        profileOptionsFragment.pageAdapter = this;
        targetFragment = profileOptionsFragment;
        fragmentsList.add(profileOptionsFragment);

    }

    public void putProfileOptionsFragmentToList(ProfileQuestion question) {
        if (profileOptionsFragment != null)
            removeFragment(profileOptionsFragment, null, true);
        prepareProfileOptionsFragment(question);
        notifyDataSetChanged();
        this.goToLastFragment();
    }


    @Override
    public void onClick(View v) {
        // The back action needs a pager; without one nothing changes.
        if (pager == null) {
            return;
        }
        newTargetFragment = null;

        //verify if we are in the profileOptionsFragment
        //1. check if the fragment was retrieved from the fragment list
        if (this.fragmentsList.contains(this.profileOptionsFragment) && profileOptionsFragment.updateOptionsQuestionFromUI() && this.fragmentsList.contains(this.profilePrincipalFragment)) {
            // Reached only when the options page is in the list, its UI answer is accepted, and
            // the principal profile is also present. The answer is copied to the questions
            // fragment and marked as a user change. Because of the && short-circuit,
            // updateOptionsQuestionFromUI is not called when the options page is absent.
            profilePrincipalFragment.profilePageAdapter.questionsFragment.updateQuestionUIFromOption(profileOptionsFragment.question);
            profilePrincipalFragment.profilePageAdapter.questionsFragment.userHasMadeChanges = true;
        }

        int fragmentsListSize = fragmentsList.size();

        // With one fragment, the welcome page, nothing is removed, so back never empties the
        // stack. Example: [welcome, social, comments] has size 3, so comments at index 2 is
        // removed and social at index 1 becomes the target.
        if (fragmentsListSize > 1) {
            ClearViewFragment fragmentToDestroy = (ClearViewFragment) fragmentsList.get(fragmentsListSize - 1);
            newTargetFragment = (ClearViewFragment) fragmentsList.get(fragmentsListSize - 2);
            if (fragmentToDestroy == null || newTargetFragment == null)
                return;
            // The click listener is detached from the leaving page's back button before the page
            // is removed.
            if (fragmentToDestroy.backbutton != null)
                fragmentToDestroy.backbutton.setOnClickListener(null);

            removeFragment(fragmentToDestroy, null, true);

            this.targetFragment = newTargetFragment;

            this.notifyDataSetChanged();
            this.goToLastFragment();
        }
    }


}
