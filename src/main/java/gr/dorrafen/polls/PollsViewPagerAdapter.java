/*
 * Manages the pages of the polls screen inside a pager: the polls list page comes first, and
 * detail pages for a poll, its description or a check-later view are added after it. Each put
 * method removes the existing page of its kind (the check-later one removes the list page
 * instead), adds a new page linked back to this adapter and the main fragment, makes it the
 * targetFragment and moves to the last page. onClick reverses this, dropping the detail page and
 * returning to the list page once the pager has redrawn.
 */
package gr.dorrafen.polls;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.DescriptionFragment;
import gr.dorrafen.ui.generic.CheckLaterFragment;
import gr.dorrafen.ui.generic.ClearViewFragment;
import gr.dorrafen.ui.generic.ClearViewPager;
import gr.dorrafen.ui.generic.ClearViewPagerAdapter;
import gr.dorrafen.ui.generic.GeneralInfo;
import gr.dorrafen.ui.generic.Globals;

import java.util.ArrayList;

public class PollsViewPagerAdapter extends ClearViewPagerAdapter {
    public ClearViewFragment newTargetFragment;
    public PollsMainFragment pollsMainFragment;

    public PollFragment pollFragment;
    public PollsFragment pollsFragment;

    public DescriptionFragment descrFragment;


    /**
     * A poll passed in opens its poll page if its acceptance type is None, and its description
     * page otherwise; either page follows the list page and becomes the target.
     */
    public PollsViewPagerAdapter(FragmentManager fm, ClearViewPager view, PollsMainFragment fragment, PollInfo poll) {
        super(fm);
        pollsMainFragment = fragment;
        fragmentsList = new ArrayList<>();
        pollsFragment = new PollsFragment();
        pollsFragment.titleId = R.string.title_polls;
        pollsFragment.pageAdapter = this;
        pollsFragment.mainFragment = pollsMainFragment;

        fragmentsList.add(pollsFragment);
        targetFragment = pollsFragment;
        pager = view;

        if (poll != null) {
            if (poll.acceptanceType == GeneralInfo.AcceptanceType.AcceptanceTypeNone) {
                this.prepareNewPollFragment(poll);
            } else {
                descrFragment = new DescriptionFragment();
                descrFragment.info = poll;
                descrFragment.mainFragment = pollsMainFragment;
                descrFragment.pageAdapter = this;
                targetFragment = descrFragment;
                fragmentsList.add(descrFragment);
            }
        }
    }

    public void putNewCheckLaterFragmentToList(GeneralInfo generalInfo) {
        if (pollsFragment != null) {
            // With the list page gone, onClick cannot return to it, because both of its branches
            // require pollsFragment.
            this.removeFragment(pollsFragment, null, true);
            pollsFragment = null;
        }

        checkLaterFragment = new CheckLaterFragment(generalInfo, Globals.context.getString(R.string.title_polls));
        checkLaterFragment.pageAdapter = this;
        checkLaterFragment.mainFragment = pollsMainFragment;
        targetFragment = checkLaterFragment;
        fragmentsList.add(checkLaterFragment);
        this.notifyDataSetChanged();
        goToLastFragment();
    }

    public PollFragment putNewPollFragmentToList(PollInfo pollInfo) {
        if (pollFragment != null) {
            this.removeFragment(pollFragment, null, true);
            pollFragment = null;
        }
        // Always true after the block above, so a new poll page is built on every call.
        if (pollFragment == null) {
            this.prepareNewPollFragment(pollInfo);
            this.notifyDataSetChanged();
            goToLastFragment();
        }
        return pollFragment;
    }

    /**
     * Neither notifies the pager nor moves it; callers do that, while the constructor runs before
     * any page is shown.
     */
    private void prepareNewPollFragment(PollInfo pollInfo) {
        pollFragment = new PollFragment(pollInfo);
        pollFragment.pageAdapter = this;
        pollFragment.mainFragment = pollsMainFragment;

        targetFragment = pollFragment;
        fragmentsList.add(pollFragment);
    }

    public DescriptionFragment putNewDescriptionFragment(PollInfo pollInfo) {
        if (descrFragment != null) {
            this.removeFragment(descrFragment, null, true);
            descrFragment = null;
        }
        if (descrFragment == null) {

            descrFragment = new DescriptionFragment();
            descrFragment.info = pollInfo;
            descrFragment.mainFragment = pollsMainFragment;
            descrFragment.pageAdapter = this;

            targetFragment = descrFragment;
            fragmentsList.add(descrFragment);

            this.notifyDataSetChanged();
            goToLastFragment();
        }

        return descrFragment;
    }

    /**
     * Action when leaving the poll or description fragment: destroys it and returns to the polls list.
     *
     * @param button the clicked view, or null
     */
    @Override
    public void onClick(View button) {
        Globals.hideLoadingIndicator();
        boolean shouldNotify = false;
        ClearViewFragment fragmentToDestroy = null;
        newTargetFragment = null;

        if (pager != null) {
            // With a poll page open, any click drops the description page. The poll page itself
            // closes only for a null button or its own back button, and only while the list page
            // is there to return to.
            if (this.pollFragment != null) {
                if (this.descrFragment != null) {
                    this.removeFragment(descrFragment, null, true);
                    this.descrFragment = null;
                }
                // Resolve whether the poll fragment should be destroyed
                boolean shouldGoBackToPollsFragment = false;
                if (button == null || button == pollFragment.backbutton)
                    shouldGoBackToPollsFragment = true;

                if (shouldGoBackToPollsFragment && pollsFragment != null) {
                    shouldNotify = true;

                    fragmentToDestroy = pollFragment;
                    newTargetFragment = pollsFragment;
                    pollFragment = null;
                }
            } else if (descrFragment != null && pollsFragment != null) {
                shouldNotify = true;
                fragmentToDestroy = descrFragment;
                // Clears the page's links to the poll and this adapter before it is removed.
                descrFragment.info = null;
                descrFragment.parentClickListener = null;
                descrFragment.pageAdapter = null;

                newTargetFragment = pollsFragment;
                descrFragment = null;
            }
            // All three must hold, so a click that changes nothing leaves the pager as it was.
            if (shouldNotify && fragmentToDestroy != null && newTargetFragment != null) {

                if (fragmentToDestroy.backbutton != null) {
                    // Stops the removed page's back button from calling onClick again.
                    fragmentToDestroy.backbutton.setOnClickListener(null);
                }
                this.removeFragment(fragmentToDestroy, null, true);
                targetFragment = newTargetFragment;
                this.notifyDataSetChanged();
                // Posted so the page change runs after notifyDataSetChanged; the index is looked
                // up then because removal shifts positions, e.g. [list, poll] becomes [list] and
                // the list page is at index 0.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        int idx = fragmentsList.indexOf(newTargetFragment);
                        pager.setCurrentItem(idx);
                        // targetFragment is set to the page at the resolved index.
                        targetFragment = (ClearViewFragment) getItem(idx);

                        newTargetFragment = null;
                    }
                });
            }
        }
    }
}
