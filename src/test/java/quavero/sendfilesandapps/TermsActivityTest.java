/*
 * Opens the terms screen from the landing menu and checks its text. The menu is driven with a fake
 * item for R.id.terms. The activity intent Robolectric records is then used to build the terms
 * activity, and its text view must start with the usage section and include the liability heading.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J11: the terms screen, opened from the landing menu. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void landingMenuTermsShowsTheTermsText() {
        WiFi_landing_Activity landing = Robolectric.buildActivity(WiFi_landing_Activity.class).setup().get();
        landing.onOptionsItemSelected(new RoboMenuItem(R.id.terms));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(display_termsActivity.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent, so any extras the landing screen sent reach the terms
        // screen.
        display_termsActivity terms = Robolectric.buildActivity(display_termsActivity.class, started).setup().get();
        String text = ((TextView) terms.findViewById(R.id.terms_textView15)).getText().toString();
        assertTrue(text, text.startsWith("Using the application:"));
        assertTrue(text, text.contains("Limitation of liability:"));
    }
}
