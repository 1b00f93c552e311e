/*
 * Checks that a fresh launch with no saved session lands on the sign-in form, where username and
 * password are EditText fields and a project code view exists.
 */
package gr.dorrafen.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import gr.dorrafen.clearview.R;
import gr.dorrafen.testsupport.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTheLoginFormWhenNoSessionIsSaved() {
        MainActivity activity = App.launch().get();
        assertTrue(activity.findViewById(R.id.username) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        // Only presence is checked for the project code, so its view can change type without
        // failing this.
        assertNotNull(activity.findViewById(R.id.project_code));
    }
}
