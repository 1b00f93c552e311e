/*
 * Imitates a restart of the app inside one JVM by clearing statics that MainActivity and its
 * managers read, then launching afresh through App. relaunch clears only the login flag and the
 * MainUserInfo singleton. newProcess first cancels every scheduled save service and nulls the
 * managers, the save manager, screen state and social info, then does the same. The old activity
 * is destroyed before statics are cleared, and the statics are cleared before the new launch reads
 * them.
 */
package gr.dorrafen.testsupport;

import gr.dorrafen.blogs.BlogsManager;
import gr.dorrafen.diaries.DiariesManager;
import gr.dorrafen.generic.ClearViewScheduledService;
import gr.dorrafen.home.HomeManager;
import gr.dorrafen.main.MainActivity;
import gr.dorrafen.polls.PollsManager;
import gr.dorrafen.rooms.RoomsManager;
import gr.dorrafen.ui.generic.CVSaveManager;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;
import gr.dorrafen.utils.StateVars;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.robolectric.android.controller.ActivityController;

/** Starts the app again as a new process would, within this JVM. */
public final class Relaunch {
    private Relaunch() {}

    /**
     * Destroys the activity, then drops the two process-wide values that decide how MainActivity
     * starts (Globals.login and the signed-in MainUserInfo), so the new MainActivity reads the saved
     * session from its files. Everything else (managers, caches) is left as it is.
     */
    public static ActivityController<MainActivity> relaunch(ActivityController<MainActivity> running) {
        running.pause().stop().destroy();
        forgetSession();
        return App.launch();
    }

    /**
     * As relaunch, and also drops the rest of what a new process would not hold: the background
     * services, the managers with the content they loaded, the outbox in memory and the screen
     * state. Only the saved files stay, so the new MainActivity fills its pages from them.
     */
    public static ActivityController<MainActivity> newProcess(ActivityController<MainActivity> running) {
        running.pause().stop().destroy();
        // Iterates over a copy so that any change cancelScheduledSaving makes to schedulersSet
        // cannot disturb the loop; the set is cleared afterwards in any case.
        for (ClearViewScheduledService service : new ArrayList<ClearViewScheduledService>(Globals.schedulersSet)) {
            service.cancelScheduledSaving();
        }
        Globals.schedulersSet.clear();
        CVSaveManager.INSTANCE = null;
        Globals.saveManager = null;
        HomeManager.INSTANCE = null;
        RoomsManager.INSTANCE = null;
        DiariesManager.INSTANCE = null;
        BlogsManager.INSTANCE = null;
        PollsManager.INSTANCE = null;
        MainActivity.homeManager = null;
        MainActivity.roomsManager = null;
        MainActivity.diariesManager = null;
        MainActivity.blogsManager = null;
        // pollsManager is nulled through reflection, which reaches the field whatever its access.
        setStatic(MainActivity.class, "pollsManager");
        StateVars.clear();
        Globals.socialInfo = null;
        Globals.connectionStatus = false;
        forgetSession();
        return App.launch();
    }

    private static void forgetSession() {
        Globals.login = false;
        // Cleared through reflection so the field can be reset whatever its access.
        setStatic(MainUserInfo.class, "INSTANCE");
    }

    private static void setStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target sets a static field; a final or primitive field would make set throw.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field becomes an unchecked failure, so the test stops at once.
            throw new IllegalStateException(e);
        }
    }
}
