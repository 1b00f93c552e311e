package gr.dorrafen.testsupport;

import gr.dorrafen.main.MainActivity;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.user.MainUserInfo;

import java.lang.reflect.Field;

import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app again as a new process would, within this JVM: destroys the activity, then drops
 * the two process-wide values that decide how MainActivity starts (Globals.login and the signed-in
 * MainUserInfo), so the new MainActivity reads the saved session from its files. Everything else
 * (managers, caches) is left as it is.
 */
public final class Relaunch {
    private Relaunch() {}

    public static ActivityController<MainActivity> relaunch(ActivityController<MainActivity> running) {
        running.pause().stop().destroy();
        Globals.login = false;
        try {
            Field instance = MainUserInfo.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return App.launch();
    }
}
